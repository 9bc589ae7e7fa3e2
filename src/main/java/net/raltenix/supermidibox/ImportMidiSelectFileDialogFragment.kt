/*
 * Lets the user browse the device's folders and pick a file ending in kar, mid or midi for import.
 * On every start it reopens the folder saved in the activity's private preferences, or the
 * external storage root if none is saved. It lists a parent entry, then subfolders, then matching
 * files, and saves the shown folder back to preferences each time. Tapping a readable folder lists
 * it. Tapping a file pops this fragment off the back stack and passes the path to the fragment
 * tagged "import_midi_fragment". The storage button slides in a panel with one button per volume
 * found by getStorageDirectories.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.TypedValue
import android.view.LayoutInflater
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
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.EnvironmentCompat
import androidx.fragment.app.Fragment

import java.io.File
import java.io.InputStream

/**
 * Implements OnItemClickListener itself so that setDirPath can register this fragment as the click
 * handler of every list it builds.
 */
class ImportMidiSelectFileDialogFragment : Fragment(), AdapterView.OnItemClickListener {
    private lateinit var mRootView:                     View
    private lateinit var mBreadcrumbsTextView:          TextView
    private lateinit var mSelectDriveLayout:            ViewGroup
    /**
     * Nullable and always used with ?., so if the layout lacks this view the drive panel just
     * shows no buttons.
     */
    private var mSelectDriveDrivesLayout:               ViewGroup?             = null
    /**
     * Set in onCreate by casting the host activity; the !! there throws if the host is not a
     * MainActivity.
     */
    internal lateinit var mActivity:                    MainActivity
    private lateinit var mExternalStorageDirectoryPath: String
    /**
     * Replaced on each setDirPath call; onItemClick reads it by list position, so it must stay the
     * same list the adapter shows.
     */
    private var mItems:                                 ArrayList<MyFile>      = ArrayList()
    /**
     * Lowercase entries, compared against the lowercased last dot-separated part of each file
     * name.
     */
    private val mAllowedExtensions:                     ArrayList<String?>     = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity                    = (activity as MainActivity?)!!
        // Serves both as the default start folder and as the fallback when a requested folder no
        // longer exists.
        mExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().path
        mAllowedExtensions.add("kar")
        mAllowedExtensions.add("mid")
        mAllowedExtensions.add("midi")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView                = View.inflate(activity, R.layout.dialog_fragment_import_midi_select_file, null)
        mBreadcrumbsTextView     = mRootView.findViewById(R.id.breadcrumbsTextView)
        mSelectDriveLayout       = mRootView.findViewById(R.id.selectDriveLayout)
        mSelectDriveDrivesLayout = mRootView.findViewById(R.id.selectDriveDrivesLayout)

        return mRootView
    }

    override fun onStart() {
        super.onStart()
        setupInputs()
        // Runs on every onStart, so coming back to this fragment lists the saved folder again.
        setDirPath(mActivity.getPreferences(Context.MODE_PRIVATE).getString(getString(R.string.prefs_last_import_midi_file_dir_path), mExternalStorageDirectoryPath))
    }

    private fun setupInputs() {
        // An empty listener makes the root clickable, so touches on it are consumed here instead
        // of passing to views beneath it.
        mRootView.setOnClickListener {}
        mRootView.findViewById<AppCompatImageButton>(R.id.closeButton).setOnClickListener{ mActivity.supportFragmentManager.popBackStack() }
        mRootView.findViewById<AppCompatImageButton>(R.id.storageButton).setOnClickListener { toggleSelectDriveLayout() }
    }

    /**
     * Rebuilds mItems and the list for one folder and persists the folder; a path that does not
     * exist is replaced by the external storage root.
     */
    internal fun setDirPath(dirPathTmp: String?) {
        var dirPath  = dirPathTmp
        mItems       = ArrayList()
        var root     = File(dirPath)
        if (!root.exists()) {
            dirPath = mExternalStorageDirectoryPath
            root    = File(dirPath)
        }
        mBreadcrumbsTextView.text = dirPath
        // listFiles returns null when root is not a readable directory; the list then holds only
        // the "../" entry.
        val files = root.listFiles()
        files?.sort()
        // For "/sdcard/Music" this adds "../" pointing at "/sdcard"; the filesystem root gets no
        // parent entry.
        if (dirPath != "/") mItems.add(MyFile(root.parent, "../"))
        if (files != null) {
            // Two passes over the same sorted array put all folders before all files.
            for (file in files) {
                if (file.isDirectory) mItems.add(MyFile(file.path, file.name))
            }
            for (file in files) {
                if (file.isFile) {
                    // "Song.Final.MID" splits into Song, Final, MID and gives "mid"; a name with
                    // no dot, such as "README", yields the whole name and is not matched.
                    val extension = file.name.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().last().toLowerCase()
                    if (mAllowedExtensions.contains(extension)) mItems.add(MyFile(file.path, file.name))
                }
            }
        }
        val adapter = FilesAdapter(mActivity, mItems)
        val listView = mRootView.findViewById<ListView>(R.id.filesList)
        listView.adapter = adapter
        listView.onItemClickListener = this
        // Stores dirPath after any fallback, so the saved value is always a folder that existed
        // when it was listed.
        val editor: SharedPreferences.Editor = mActivity.getPreferences(Context.MODE_PRIVATE).edit()
        editor.putString(getString(R.string.prefs_last_import_midi_file_dir_path), dirPath)
        editor.apply()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // position indexes mItems directly, since the adapter was built from that same list.
        val newPath = mItems[position].path
        val root    = File(newPath)
        if (root.isDirectory) {
            when {
                // Lists the chosen folder; an unreadable folder instead shows an alert and stays
                // put.
                root.canRead()               -> { setDirPath(mItems[position].path) }
                else                         -> AlertDialog.Builder(mActivity).setIcon(R.drawable.icon_folder_open_ffffff).setTitle("[" + root.name + "] folder can't be read!").setPositiveButton("OK") { _, _ -> }.show()
            }
        } else {
            // This fragment is popped before the import fragment is looked up by tag; if that
            // lookup finds nothing, the chosen path is dropped.
            mActivity.supportFragmentManager.popBackStack()
            val fmip = mActivity.supportFragmentManager.findFragmentByTag("import_midi_fragment") as ImportMidiFragment?
            fmip?.refreshControls(root.path, true)
        }
    }

    /**
     * The first entry is always the external storage root, labelled "Default"; other volumes are
     * labelled with their own path.
     */
    private fun getStorageDirectories(): List<DriveData> {
        val list: MutableList<DriveData> = ArrayList()
        list.add(DriveData(mExternalStorageDirectoryPath, "Default"))
        val storages: MutableList<String?> = ArrayList()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Gives one app-specific folder per storage volume; entries can be null for volumes
            // that are not available.
            val externalStorageVolumes: Array<out File>       = mActivity.getExternalFilesDirs(null)
            val primaryExternalStorage: String                = Environment.getExternalStorageDirectory().absolutePath
            val primaryExternalStorageTmp                     = primaryExternalStorage.toLowerCase()
            for (externalStorageVolume in externalStorageVolumes) {
                if (externalStorageVolume != null) {
                    val path      = externalStorageVolume.path
                    // Volume root is the part before the app-specific "/Android/..." directory
                    val s         = path.split("/Android".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                    val pathTmp   = s.toLowerCase()
                    // Keeps a volume root only if it is not under primary storage (a
                    // case-insensitive prefix check) and is removable (Lollipop and up) or mounted
                    // (KitKat).
                    if (!pathTmp.startsWith(primaryExternalStorageTmp) && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Environment.isExternalStorageRemovable(externalStorageVolume) else Environment.MEDIA_MOUNTED == EnvironmentCompat.getStorageState(externalStorageVolume))) storages.add(s)
                }
            }
        }
        // Runs only when no extra volume was found, which is always the case below KitKat.
        if (storages.isEmpty()) {
            // Fall back to the mount points of vold block devices
            val strings = StringBuilder()
            try {
                // Output and error streams are merged, and the output is read only after the
                // process ends.
                val pb      = ProcessBuilder().command("mount | grep /dev/block/vold").redirectErrorStream(true).start()
                pb.waitFor()
                val inp:InputStream = pb.inputStream
                var read: Int
                val buff    = ByteArray(1024)
                while (inp.read(buff).also { read = it } != -1) {
                    strings.append(String(buff, 0, read, Charsets.UTF_8))
                }
                inp.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // The third space-separated field of each output line is added as a storage path.
            if (strings.toString().trim { it <= ' ' }.isNotEmpty()) {
                val tmp = strings.toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                for (x in tmp) {
                    val strs = x.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    storages.add(strs[2])
                }
            }
        }
        for (storage in storages) {
            // The label is the path itself.
            list.add(DriveData(storage, storage!!))
        }
        return list
    }

    /**
     * Shows the panel when it is not visible and hides it otherwise, so one button both opens and
     * closes it.
     */
    internal fun toggleSelectDriveLayout() { showSelectDriveLayout((mSelectDriveLayout.visibility != View.VISIBLE)) }

    private fun showSelectDriveLayout(show: Boolean) {
        if (show) {
            val vi      = mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Old buttons are removed and the volumes are scanned again each time the panel opens.
            mSelectDriveDrivesLayout?.removeAllViews()
            val drives = getStorageDirectories()
            for (i in drives.indices) {
                val drivePath  = drives[i].path
                val driveLabel = drives[i].label
                val tmp        = vi.inflate(R.layout.fragment_projects_drive, mSelectDriveDrivesLayout, false) as Button
                tmp.text       = driveLabel
                // Lists the volume's root, then closes the panel through the same toggle.
                tmp.setOnClickListener {
                    setDirPath(drivePath)
                    mActivity.runOnUiThread { toggleSelectDriveLayout() }
                }
                mSelectDriveDrivesLayout?.addView(tmp)
            }
            mSelectDriveLayout.visibility = View.VISIBLE
            mSelectDriveLayout.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.slide_in_bottom))
        } else {
            // Sets GONE only when the slide-out ends, so the animation stays visible while it
            // plays.
            if (mSelectDriveLayout.visibility == View.VISIBLE) {
                val animation = AnimationUtils.loadAnimation(mActivity,R.anim.slide_out_bottom)
                mSelectDriveLayout.startAnimation(animation)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation)                 { }
                    override fun onAnimationRepeat(animation: Animation)                { }
                    override fun onAnimationEnd(arg0: Animation)                        { mSelectDriveLayout.visibility = View.GONE }
                })
            }
        }
    }

    /**
     * path is what gets opened or imported; title is the text shown, which is "../" for the parent
     * entry.
     */
    inner class MyFile(val path:  String, val title:    String)
    inner class DriveData(var path: String?, var label: String)

    /**
     * Resource id 0 is passed because getView inflates its own row layout.
     */
    inner class FilesAdapter(context: Context, files: ArrayList<MyFile>) : ArrayAdapter<MyFile>(context, 0, files) {
        override fun getView(position: Int, convertViewTmp: View?, parent: ViewGroup): View {
            val item        = getItem(position)
            // Reuses a recycled row when one is given; the row layout's root must be a TextView
            // for the cast below.
            val convertView = convertViewTmp ?: LayoutInflater.from(context).inflate(R.layout.dialog_fragment_import_midi_select_file_row, parent, false)
            if (item != null) {
                val icon                = File(item.path)
                val tv                  = convertView as TextView
                tv.text                 = item.title
                if (!icon.isDirectory) {
                    val drawable = ContextCompat.getDrawable(mActivity, R.drawable.icon_file_ffffff)
                    if (drawable != null) {
                        tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                        val typedValue = TypedValue()
                        // Matches ".mid", ".kar" or ".midex" anywhere in the name, case-sensitive,
                        // so "a.midi" matches through ".mid" but "SONG.MID" gets the text-colour
                        // tint.
                        if (icon.name.contains(".mid") || icon.name.contains(".kar") || icon.name.contains(".midex")) { mActivity.theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true) }
                        else                                                                                                          { mActivity.theme.resolveAttribute(android.R.attr.textColor, typedValue, true) }
                        DrawableCompat.setTint(drawable, typedValue.data)
                    }
                } else {
                    val drawable = ContextCompat.getDrawable(mActivity, R.drawable.icon_folder_ffffff)
                    if (drawable != null) {
                        tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                        when {
                            // Unreadable folders get the danger tint, the same case where
                            // onItemClick shows an alert.
                            !icon.canRead() -> DrawableCompat.setTint(drawable, ContextCompat.getColor(mActivity, R.color.danger))
                            else            -> DrawableCompat.setTint(drawable, ContextCompat.getColor(mActivity, R.color.folder))
                        }
                    }
                }
            }
            return convertView
        }
    }

    companion object {
        /**
         * Tag string for finding this fragment in the fragment manager.
         */
        const val TAG = "import_midi_select_file_dialog_fragment"
        /**
         * Takes no arguments, since all state is loaded from preferences in onStart.
         */
        fun newInstance() = ImportMidiSelectFileDialogFragment()
    }
}
