package net.raltenix.supermidibox

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.EnvironmentCompat
import androidx.fragment.app.Fragment

import java.io.File

import kotlin.text.Charsets

class SelectSoundfontFragment : Fragment(), AdapterView.OnItemClickListener {
    /**
     *  Parent activity.
     */
    var mActivity: MainActivity? = null

    /**
     *  Root view.
     */
    private var mRootView: View? = null

    /**
     *  Breadcrumbs textview.
     */
    private var mBreadcrumbsTextView: TextView? = null

    /**
     *  Container for the Select Drive button.
     */
    private var mSelectDriveLayout: ViewGroup? = null

    /**
     *  Drives layout as a ViewGroup.
     */
    private var mSelectDriveDrivesLayout: ViewGroup? = null

    /**
     *  List of allowed file extensions.
     */
    private var mAllowedExtensions = ArrayList<String>()

    /**
     *  List of items in the current working directory.
     */
    private var mItems = ArrayList<MyFile>()

    /**
     *  Determine if and what external storages there are.
     *
     * @return The internal storage followed by any external storages found.
     */
    private val storageDirectories: List<DriveData>
        get() {
            val returnValue = ArrayList<DriveData>()

            val internalStorage = Environment.getExternalStorageDirectory()

            // Primary storage always comes first, so the drive list is never empty.
            returnValue.add(DriveData(internalStorage.path, "Internal storage"))

            // Final set of paths
            val availableDirectories = ArrayList<String>()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Requires onCreate to have run first, because mActivity is only set there.
                val externalDirs = mActivity!!.getExternalFilesDirs(null)
                // Primary external storage path
                val rawExternalStorage = Environment.getExternalStorageDirectory().absolutePath.toLowerCase()
                // All Secondary SD-CARDs (all exclude primary)
                for (file in externalDirs) {
                    // getExternalFilesDirs can return null entries for volumes that are not
                    // currently available.
                    file?.let {
                        // Path before the /Android segment
                        val name = it.path.split("/Android".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                        val lowerName = name.toLowerCase()
                        // (/storage/emulated) != (/storage/extSdCard)
                        if (!lowerName.startsWith(rawExternalStorage) && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                    Environment.isExternalStorageRemovable(it)
                                else
                                    Environment.MEDIA_MOUNTED == EnvironmentCompat.getStorageState(it))) {
                            availableDirectories.add(name)
                        }
                    }
                }
            }

            // The mount-table fallback runs only when the files-dir scan found no secondary
            // storage, including on pre-KitKat devices where that scan is skipped.
            if (availableDirectories.isEmpty()) {
                // Fall back to parsing the mount table.
                val output = StringBuilder()

                try {
                    // ProcessBuilder runs no shell, so the whole string is taken as one program
                    // name; the pipe and grep are not interpreted. A failed start throws and is
                    // caught below, leaving the output empty so no drives are added from this
                    // fallback.
                    val process = ProcessBuilder().command("mount | grep /dev/block/vold").redirectErrorStream(true).start()
                    // Waits for the process to exit before reading its output, so the read below
                    // sees whatever output the process left behind.
                    process.waitFor()
                    val`is` = process.inputStream
                    val buffer = ByteArray(1024)
                    while (`is`.read(buffer) != -1) {
                        // Appends the whole 1024-byte buffer each time, not only the bytes just
                        // read, so a short final read carries stale bytes from the previous read
                        // into the output.
                        output.append(String(buffer, Charsets.UTF_8))
                    }
                    `is`.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                val response = output.toString()

                if (response.trim { it <= ' ' }.isNotEmpty()) {
                    val outputList = response.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                    outputList.indices.forEach {
                        val row = outputList[it].split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                        // Takes the third space-separated field of each mount line as the mount
                        // point. A line with fewer than three fields throws here, and this
                        // exception is not caught.
                        availableDirectories.add(row.toTypedArray()[2])
                    }
                }
            }

            // Add all the directories to the DriveData list.
            availableDirectories.indices.forEach {
                // Drives found this way use their path as their button label.
                returnValue.add(DriveData(availableDirectories[it], availableDirectories[it]))
            }

            return returnValue
        }

    /**
     *  Inner class for Drive data.
     */
    internal inner class DriveData(var path: String, var label: String)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The options menu holds the select-drive toggle handled in onOptionsItemSelected.
        setHasOptionsMenu(true)

        val actionBar = mActivity?.supportActionBar
        actionBar?.title = getString(R.string.soundfonts)
        actionBar?.subtitle = getString(R.string.select_soundfont)

        val defaultLastOpenDirPath = Environment.getExternalStorageDirectory().path

        // Initialize the array list.
        mAllowedExtensions = ArrayList()
        // Only sf2 and sf3 files are listed; other files are hidden while all folders stay
        // visible.
        mAllowedExtensions.add("sf2")
        mAllowedExtensions.add("sf3")

        mRootView = View.inflate(activity, R.layout.fragment_select_soundfont, null)

        mBreadcrumbsTextView = mRootView!!.findViewById(R.id.breadcrumbsTextView)
        mSelectDriveLayout = mRootView!!.findViewById(R.id.select_drive_layout_container)
        mSelectDriveDrivesLayout = mRootView!!.findViewById(R.id.select_drive_drives_layout)

        val prefs = PreferenceManager.getDefaultSharedPreferences(mActivity)

        val path = prefs.getString(PREFS_LAST_SOUNDFONT_OPEN_DIR_PATH,
                defaultLastOpenDirPath)

        // Check if the returned path still exists.
        // It may have changed or been deleted!
        var dir = defaultLastOpenDirPath

        val f = File(path)

        // The saved folder is used only if it still exists; otherwise browsing starts at primary
        // storage.
        if (f.exists()) {
            // The path is fine. Use that.
            dir = path
        }

        setDir(dir)

        return mRootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.fragment_select_soundfont, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_select_drive -> {
                toggleSelectDriveLayout()

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     *  Set the current working directory.
     *
     * @param dirPath Directory path to be used.
     */
    fun setDir(dirPath: String) {
        mBreadcrumbsTextView!!.text = dirPath

        // Clear the list of paths.
        mItems = ArrayList()

        val f = File(dirPath)

        var files = f.listFiles()

        if (files != null) {
            // File sorts by path name, so folders and files each appear in name order within their
            // group.
            files.sort()
        }

        // Every directory but "/" gets a "../" entry pointing at its parent, which is shown first
        // in the list.
        if (dirPath != "/") {
            // Not the root folder, so add the "../" item!
            val parent = f.parent
            mItems.add(MyFile(parent, "../"))
        }

        if (files != null) {
            // Loop through all the files.

            // Add folders first.
            files.indices.forEach {
                if (files[it].isDirectory) {
                    mItems.add(MyFile(files[it].path, files[it].name))
                }
            }

            // Loop through again and add the files.
            files.indices.forEach {
                if (files[it].isFile) {
                    // Check if allowed extension
                    val fileName = files[it].name
                    // The last dot-separated part is the extension. A name with no dot yields the
                    // whole name, which fails the check unless it equals an allowed extension.
                    val path = fileName.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val extension = path[path.size - 1]

                    // Matching ignores case, so "FONT.SF2" is accepted.
                    if (mAllowedExtensions.contains(extension.toLowerCase())) {
                        // Selected file type, so add to the list.
                        mItems.add(MyFile(files[it].path, files[it].name))
                    }
                }
            }
        }

        val filesAdapter = FilesAdapter(mActivity!!, mItems)

        val listView = mRootView!!.findViewById<ListView>(R.id.listView)
        listView.adapter = filesAdapter
        listView.onItemClickListener = this

        val prefs = PreferenceManager.getDefaultSharedPreferences(mActivity)
        val editor = prefs.edit()

        // Each directory change is persisted, so the next onCreateView reopens the last folder
        // shown.
        editor.putString(PREFS_LAST_SOUNDFONT_OPEN_DIR_PATH,
                dirPath)
        editor.apply()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val path = mItems[position].path

        val f = File(path)

        if (f.isDirectory) {
            // This is a folder.
            if (f.canRead()) {
                // Read access.
                setDir(mItems[position].path)
            } else {
                // No read access.
                AlertDialog.Builder(mActivity!!)
                        .setIcon(R.drawable.icon_folder_open_ffffff)
                        .setTitle("[" + f.name + "] folder can't be read!")
                        .setPositiveButton("OK"
                        ) { dialog, which -> }.show()
            }
        } else {
            // This is a file.
            if (mActivity!!.fluidSynthServiceBound) {
                // Load the soundfont.
                val soundfontPath = f.path

                mActivity!!.mProject.addSoundfontPath(soundfontPath)

                mActivity!!.fluidSynthService.addSoundFont(soundfontPath)
            }
        }
    }

    /**
     *  Create a custom list adapter.
     */
    internal inner class FilesAdapter(context: Context, files: ArrayList<MyFile>) : ArrayAdapter<MyFile>(context, 0, files) {
        override fun getView(position: Int, convertViewTmp: View?, parent: ViewGroup): View {
            var convertView = convertViewTmp
            // Get the data item for this position.
            val containedFile = getItem(position)

            // A null item leaves convertView as passed, so a null convertView would fail at the
            // return.
            if (containedFile != null) {
                // Check if an existing view is being reused, otherwise inflate the view.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.fragment_select_soundfont_item, parent, false)
                }

                // Lookup view for data population.
                val soundfontTextView = convertView!!.findViewById<TextView>(R.id.soundFontTextView)

                val file = File(containedFile.path)

                // Populate the data into the template view using the data object.
                soundfontTextView.text = containedFile.title

                if (!file.isDirectory) {
                    // This is a file.
                    if (mActivity != null) {
                        val icon = ContextCompat.getDrawable(mActivity!!, R.drawable.icon_file_ffffff)
                        soundfontTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
                        DrawableCompat.setTint(icon!!, getColorByAttributeId(mActivity!!, android.R.attr.textColorPrimary))

                        // Any name containing ".sf2" gets the accent tint over the primary-text
                        // tint; sf3 files keep the primary tint.
                        if (file.name.toLowerCase().contains(".sf2")) {
                            DrawableCompat.setTint(icon, getColorByAttributeId(mActivity!!, android.R.attr.colorAccent))
                        }
                    }
                } else {
                    if (mActivity != null) {
                        val icon = ContextCompat.getDrawable(mActivity!!, R.drawable.icon_folder_ffffff)
                        soundfontTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)

                        // Red marks unreadable folders, since clicking them shows an error instead
                        // of opening them.
                        if (!file.canRead()) {
                            // Can't read this folder!
                            DrawableCompat.setTint(icon!!, Color.parseColor("#E53935"))
                        } else {
                            DrawableCompat.setTint(icon!!, Color.parseColor("#fbc02d"))
                        }
                    }
                }
            }

            return convertView!!
        }
    }

    /**
     *  Inner class to keep all the data together.
     */
    internal inner class MyFile(val path: String, val title: String)

    /**
     *  Toggle the select drive layout.
     */
    fun toggleSelectDriveLayout() {
        val visible = mSelectDriveLayout!!.visibility == View.VISIBLE

        showSelectDriveLayout(!visible)
    }

    /**
     *  Show the available drives.
     */
    private fun showSelectDriveLayout(show: Boolean) {
        if (show) {
            // The drive list is rebuilt on each show, so storage mounted or removed meanwhile is
            // reflected.
            val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            // Clear the root layout.
            mSelectDriveDrivesLayout?.removeAllViews()

            val paths = storageDirectories

            paths.indices.forEach {
                val path = paths[it].path
                val label = paths[it].label

                val view = inflater.inflate(R.layout.fragment_select_soundfont_drive, mSelectDriveDrivesLayout, false)

                val button = view as Button

                button.text = label
                button.setOnClickListener {
                    // Set the directory to the one we've selected.
                    setDir(path)

                    // Hide the drives view.
                    mActivity!!.runOnUiThread { toggleSelectDriveLayout() }
                }

                mSelectDriveDrivesLayout!!.addView(button)
            }

            mSelectDriveLayout!!.visibility = View.VISIBLE

            // Do the animation.
            val animation = AnimationUtils.loadAnimation(mActivity, android.R.anim.slide_in_left)

            mSelectDriveLayout!!.startAnimation(animation)
        } else {
            // The panel stays visible until the slide-out animation ends, then becomes GONE.
            if (mSelectDriveLayout!!.visibility == View.VISIBLE) {
                // Do the animation.
                val animation = AnimationUtils.loadAnimation(mActivity, android.R.anim.slide_out_right)

                mSelectDriveLayout!!.startAnimation(animation)

                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {

                    }

                    override fun onAnimationEnd(animation: Animation) {
                        mSelectDriveLayout!!.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation) {

                    }
                })
            }
        }
    }

    /**
     *  Convenience method to read a color from the attributes of a context.
     *
     * @param context Context to find the color in.
     * @param attrIdForColor AttrId that refers to a color to read.
     *
     * @return The color set on that attr.
     */
    fun getColorByAttributeId(context: Context, attrIdForColor: Int): Int {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(attrIdForColor, typedValue, true)

        // Returns the raw data of the resolved attribute; this is only a color when the attribute
        // resolves to a color value.
        return typedValue.data
    }

    companion object {
        const val TAG = "select_soundfont_dialog_fragment"

        //region Preference constants
        private const val PREFS_LAST_SOUNDFONT_OPEN_DIR_PATH = "prefs_last_soundfont_open_dir_path"

        fun newInstance(): SelectSoundfontFragment {
            val fragment = SelectSoundfontFragment()

            val args = Bundle()
            // Sets an empty arguments bundle; the fragment reads no arguments.
            fragment.arguments = args

            return fragment
        }
    }
}
