/*
 * A fragment that lets the user browse the file system and pick a .sf2 or .sf3 soundfont, or the
 * default one, for the activity's project and synth service. onCreate reads the new-project flag
 * and the primary storage path, and onCreateView inflates the layout and opens the last used
 * folder. Each folder change goes through setDirPath, which rebuilds mItems, binds it to the list
 * through FilesAdapter and stores the path in the activity preferences. Taps reach onItemClick,
 * which either descends into a folder or hands the chosen file to the project and service and pops
 * the back stack. A slide-in panel lists storage volumes from getStorageDirectories as buttons
 * that also call setDirPath.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Environment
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
import java.util.Arrays
import net.raltenix.supermidibox.utils.PermissionsUtils

class SelectSoundfontFragmentOld : Fragment(), AdapterView.OnItemClickListener {

    /**
     * Taken from the host in onCreate; most handlers dereference it with !!, so the fragment must
     * be attached to a MainActivity.
     */
    var mActivity: MainActivity? = null
    /**
     * Primary external storage path, used as the "Default" drive and as the fallback start folder
     * when the saved one is gone.
     */
    private var mExternalStorageDirectoryPath: String? = null
    private var mRootView: View? = null
    private var mBreadcrumbsTextView: TextView? = null
    private var mSelectDriveLayout: ViewGroup? = null
    private var mSelectDriveDrivesLayout: ViewGroup? = null
    /**
     * Stays true unless the arguments Bundle says otherwise; when true, picking a file only closes
     * the fragment without adding it.
     */
    private var mNewProject = true

    /**
     * Replaced on every setDirPath; onItemClick indexes it by list position, which lines up
     * because the adapter is built over this same list.
     */
    private var mItems = ArrayList<MyFile>()
    private var mAllowedExtensions = ArrayList<String>()

    companion object {
        const val TAG = "select_soundfont_fragment"

        // Stores the flag under "newProject", the key onCreate reads back.
        internal fun newInstance(_newProject: Boolean): SelectSoundfontFragmentOld {

            val fragment = SelectSoundfontFragmentOld()

            val args = Bundle()
            args.putBoolean("newProject", _newProject)
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Returns the primary storage first, labelled "Default", followed by each extra volume found,
     * labelled with its own path.
     */
    private fun getStorageDirectories(): List<DriveData> {

        val drives = ArrayList<DriveData>()
        drives.add(DriveData(mExternalStorageDirectoryPath, "Default"))
        val externalDrives = ArrayList<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val storages = mActivity!!.getExternalFilesDirs(null)
            // Local lowercased copy that shadows the field, used only for the case-insensitive
            // prefix test below.
            val mExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().absolutePath
                    .toLowerCase()

            for (file in storages) {
                if (file != null) {
                    // Root of the storage volume is the part before "/Android"
                    val applicationSpecificAbsolutePath = file.path
                    // For example "/storage/ABCD-1234/Android/data/pkg/files" splits to a first
                    // part of "/storage/ABCD-1234".
                    val root = applicationSpecificAbsolutePath.split("/Android")
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()[0]
                    var removable: Boolean

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        removable = Environment.isExternalStorageRemovable(file)
                    }
                    else {
                        // Below Lollipop there is no per-file removable check, so a volume counts
                        // as removable when its storage state is mounted.
                        removable = Environment.MEDIA_MOUNTED == EnvironmentCompat.getStorageState(file)
                    }

                    // Only volumes outside the primary storage path that are also removable are
                    // listed, so the primary volume does not appear twice.
                    if (root.toLowerCase().startsWith(mExternalStorageDirectoryPath) == false && removable) {
                        externalDrives.add(root)
                    }
                }
            }
        }

        // Fallback: look for mounted volumes in the mount table output
        if (externalDrives.isEmpty()) {
            val output = StringBuilder()
            try {
                val shellCmd = "mount | grep /dev/block/vold"
                val process = ProcessBuilder()
                    .command(shellCmd)
                    .redirectErrorStream(true)
                    .start()
                // Waits for the process to finish before reading its output; failures are printed
                // and leave the output empty.
                process.waitFor()
                val lsOut = process.inputStream
                val readBuf = ByteArray(1024)
                while (lsOut.read(readBuf) != -1) {
                    output.append(String(readBuf, Charsets.UTF_8))
                }
                lsOut.close()
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
            // Blank output skips the parsing, so no fallback drives are added.
            if (output.toString().trim { it <= ' ' }.isNotEmpty()) {

                val devMountsArray = output.toString().split("\n")
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()

                for (i in devMountsArray.indices) {
                    val possibleDrive = devMountsArray[i]

                    val devMountsInfo = possibleDrive.split(" ")
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()

                    // Takes the third space-separated field of each output line as the drive path.
                    externalDrives.add(devMountsInfo[2])
                }
            }
        }

        for (externalDrive in externalDrives) {
            drives.add(DriveData(externalDrive, externalDrive))
        }

        return drives
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Arguments are only present when the fragment was built through newInstance;
            // otherwise the default of true holds.
            mNewProject = arguments!!.getBoolean("newProject")
        }

        mActivity = (activity as MainActivity?)
        mExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().path
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Asks for storage permission when it is missing, using the activity's request code for
        // soundfont selection.
        PermissionsUtils.isStoragePermissionGranted(mActivity, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_SELECT_SOUNDFONT, true)

        mAllowedExtensions = ArrayList()
        mAllowedExtensions.add("sf2")
        mAllowedExtensions.add("sf3")

        mRootView = android.view.View.inflate(activity, R.layout.fragment_select_soundfont_old, null)
        mSelectDriveLayout = mRootView!!.findViewById(R.id.selectDriveLayout)
        mSelectDriveDrivesLayout = mRootView!!.findViewById(R.id.selectDriveDrivesLayout)
        mBreadcrumbsTextView = mRootView!!.findViewById(R.id.breadcrumbsTextView)

        setupInputs()

        // The last folder opened is restored from preferences, defaulting to the primary storage
        // path.
        val defaultStartPath = mActivity!!.getPreferences(android.content.Context.MODE_PRIVATE)
            .getString(
                getString(R.string.prefs_last_soundfont_open_dir_path),
                mExternalStorageDirectoryPath
            )

        // A saved folder that no longer exists falls back to the primary storage path.
        setDirPath(
            if ( File(defaultStartPath).exists() == false )
                mExternalStorageDirectoryPath
            else
                defaultStartPath
        )

        return mRootView
    }

    private fun setupInputs() {

        // An empty listener makes the root clickable, so it takes touches itself instead of
        // letting them fall through to views underneath.
        mRootView!!.setOnClickListener {  }

        mRootView!!.findViewById<Button>(R.id.defaultSoundfontButton).setOnClickListener {

            // A null path stands for the default soundfont; the service only gets it while bound.
            mActivity?.mProject?.addSoundfontPath(null)

            if(mActivity?.fluidSynthServiceBound == true) {
                mActivity?.fluidSynthService?.addSoundFont(null)
            }

            mActivity!!.supportFragmentManager.popBackStack()
        }

        mRootView!!.findViewById<AppCompatImageButton>(R.id.backButton).setOnClickListener {

            mActivity!!.supportFragmentManager.popBackStack()
        }

        mRootView!!.findViewById<AppCompatImageButton>(R.id.storageButton).setOnClickListener {
            toggleSelectDriveLayout()
        }
    }

    /**
     * Sets the breadcrumb, rebuilds mItems as parent, then folders, then allowed files, attaches a
     * new adapter and saves the path as the next start folder.
     */
    fun setDirPath(dirPath: String?) {

        mBreadcrumbsTextView!!.text = dirPath

        mItems = ArrayList()

        val dir = File(dirPath)
        val directoryFiles = dir.listFiles()

        if (directoryFiles != null) {
            // Sorting by File order keeps folders and files each in alphabetical path order, since
            // both loops below walk the sorted array.
            Arrays.sort(directoryFiles)
        }

        // The "../" entry points to the parent path, e.g. "/storage/emulated" from
        // "/storage/emulated/0"; at "/" there is no parent, so it is left out.
        if (dirPath != "/") {
            mItems.add(
                MyFile(dir.parent, "../")
            )
        }

        if (directoryFiles != null) {

            for (directoryFile in directoryFiles) {
                if (directoryFile.isDirectory) {
                    mItems.add(MyFile(directoryFile.path, directoryFile.name))
                }
            }

            for (directoryFile in directoryFiles) {
                if (directoryFile.isFile) {

                    val extArray = directoryFile.name
                        .split(Regex("\\."))
                        .dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    // The extension is the text after the last dot, lowercased, so "Piano.SF2"
                    // gives "sf2" and is listed; "README" has no dot, gives "readme", and is
                    // hidden.
                    val ext = extArray[extArray.size - 1]
                    val extLower = ext.toLowerCase()

                    if (mAllowedExtensions.contains(extLower)) {
                        mItems.add(MyFile(directoryFile.path, directoryFile.name))
                    }
                }
            }
        }

        val adapter = FilesAdapter(mActivity as Context, mItems)
        val list = mRootView?.findViewById<ListView>(R.id.filesListView)
        list?.adapter = adapter
        // The fragment itself handles taps, and positions match mItems built above.
        list?.onItemClickListener = this

        val editor = mActivity!!.getPreferences(android.content.Context.MODE_PRIVATE).edit()
        editor.putString(getString(R.string.prefs_last_soundfont_open_dir_path), dirPath)
        editor.apply()
    }

    override fun onItemClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {

        // The tapped entry is checked on disk again, so a folder that became unreadable since
        // listing gets the dialog instead of an empty listing.
        val file = File(mItems[position].path)

        if (file.isDirectory ) {

            if( file.canRead() ) {
                setDirPath(mItems[position].path)
            }
            else {

                AlertDialog.Builder(mActivity!!)
                    .setIcon(R.drawable.icon_folder_open_ffffff)
                    .setTitle("[" + file.name + "] folder can't be read!")
                    .setPositiveButton("OK") { _, _ -> }
                    .show()
            }
        }
        else {

            // In a new project the file is not added here; the back stack is popped in both cases.
            if( mNewProject == false ) {
                mActivity!!.mProject.addSoundfontPath(file.path)

                mActivity!!.fluidSynthService.addSoundFont(file.path)
            }

            mActivity!!.supportFragmentManager.popBackStack()
        }
    }

    inner class MyFile(var path: String, var title: String)

    inner class DriveData(var path: String?, var label: String)

    fun toggleSelectDriveLayout() {
        /**
         * Visibility decides direction: a hidden or gone panel is shown, a visible one is hidden.
         */
        showSelectDriveLayout( mSelectDriveLayout!!.visibility != android.view.View.VISIBLE)
    }

    private fun showSelectDriveLayout(show: Boolean) {

        if( show ) {

            // Without a layout inflater the panel is not shown at all.
            val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater ?: return

            // Old buttons are removed first, so volumes are listed again on each opening without
            // duplicates.
            mSelectDriveDrivesLayout!!.removeAllViews()

            for (driveData in getStorageDirectories()) {

                val driveButton = inflater.inflate(R.layout.fragment_projects_drive, mSelectDriveDrivesLayout, false) as Button
                driveButton.text = driveData.label
                driveButton.setOnClickListener {

                    // Opens the volume root and then closes the panel, which is visible at that
                    // moment.
                    setDirPath(driveData.path)

                    mActivity!!.runOnUiThread(Runnable {
                        toggleSelectDriveLayout()
                    })
                }
                mSelectDriveDrivesLayout!!.addView(driveButton)
            }

            mSelectDriveLayout!!.visibility = android.view.View.VISIBLE
            val slide = AnimationUtils.loadAnimation(mActivity, R.anim.slide_in_bottom)
            mSelectDriveLayout!!.startAnimation(slide)
        }
        else {

            // Nothing animates unless the panel is visible, so a second hide request does nothing.
            if( mSelectDriveLayout!!.visibility == android.view.View.VISIBLE ) {

                val slide = AnimationUtils.loadAnimation(
                    mActivity,
                    R.anim.slide_out_bottom
                )

                mSelectDriveLayout!!.startAnimation(slide)

                slide.setAnimationListener(object : Animation.AnimationListener{

                    override fun onAnimationStart(animation: Animation) { }

                    // Visibility switches to GONE only after the slide ends, so the panel stays on
                    // screen while it animates out.
                    override fun onAnimationEnd(animation: Animation) {
                        mSelectDriveLayout!!.visibility = android.view.View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation) { }
                })
            }
        }
    }

    /**
     * Each row is a single TextView whose left icon shows the entry type and state.
     */
    inner class FilesAdapter(context: Context, files: ArrayList<MyFile>) :
        ArrayAdapter<MyFile?>(context, 0, files) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val myFile = getItem(position)

            var convertViewTmp = convertView

            if (myFile != null) {
                if (convertViewTmp == null) {
                    convertViewTmp = LayoutInflater.from(context).inflate(
                        R.layout.fragment_select_soundfont_row_old,
                        parent,
                        false
                    )
                }
                // The row layout's root is used directly as the TextView.
                val textView = convertViewTmp as TextView
                val file = File(myFile.path)
                textView.text = myFile.title

                val activity = mActivity!!

                if ( file.isDirectory == false ) {

                    val drawable = ContextCompat.getDrawable(
                        activity,
                        R.drawable.icon_file_ffffff
                    )
                    textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)

                    // MIDI files are highlighted with the accent color
                    val fileName = file.name
                    // A substring test, so any name containing ".mid", ".kar" or ".midex" anywhere
                    // gets the accent tint, not only names ending with it.
                    if ( fileName.contains(".mid")
                        || fileName.contains(".kar")
                        || fileName.contains(".midex") ) {
                        DrawableCompat.setTint(
                            drawable!!,
                            ContextCompat.getColor(activity, R.color.color_accent)
                        )
                    } else {
                        DrawableCompat.setTint(
                            drawable!!,
                            ContextCompat.getColor(activity, R.color.text_color)
                        )
                    }
                } else {

                    val drawable = ContextCompat.getDrawable(activity, R.drawable.icon_folder_ffffff)
                    textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)

                    // Folders the app can't read get the danger color, matching the dialog
                    // onItemClick shows when one is tapped.
                    if( file.canRead() == false ) {

                        DrawableCompat.setTint(
                            drawable!!,
                            ContextCompat.getColor(activity, R.color.danger)
                        )
                    }
                    else {

                        DrawableCompat.setTint(
                            drawable!!,
                            ContextCompat.getColor(activity, R.color.folder)
                        )
                    }
                }
            }
            return convertViewTmp!!
        }
    }
}
