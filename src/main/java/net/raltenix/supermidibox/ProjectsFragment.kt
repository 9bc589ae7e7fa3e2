/*
 * Lets the user browse folders and open a project file with the "mdc" extension, either under a
 * user storage root or under an app-private catalog folder. onCreate reads the mode flag from
 * shared preferences and resolves both roots. onStart restores the last folder for that mode
 * through setLastDirPath, and setDirPath sets the action bar, rebuilds the list with loadFileList
 * and saves the folder back. Tapping a folder row calls setDirPath again, and tapping a file tries
 * to load it as a zip project, then as a plain project. A slide-up panel built from
 * getStorageDirectories jumps to another storage root, and mCatalog picks the root, title and
 * preference key used everywhere.
 */
package net.raltenix.supermidibox

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Environment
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
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.EnvironmentCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import java.io.File

import net.raltenix.supermidibox.utils.BridgeProjectActivity
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils

/**
 * Implements OnItemClickListener so that loadFileList can install the fragment itself as the click
 * handler of every new adapter.
 */
class ProjectsFragment : Fragment(), AdapterView.OnItemClickListener {
    private var mActivity: MainActivity? = null

    private var mMenu: Menu? = null


    /**
     * Holds lowercase extensions without the dot, because both the list filter and the row tint
     * lowercase the name before checking it; onCreate adds only "mdc".
     */
    private var mAllowedExtensions = ArrayList<String>()
    /**
     * Rows of the folder currently shown, replaced on each loadFileList call; onItemClick and
     * scrollTo index it by adapter position, so it must stay the list the adapter holds.
     */
    private var mItems = ArrayList<MyFile>()

    private var mListView: ListView? = null

    /**
     * Container that receives one inflated button per drive each time the panel opens.
     */
    private var mSelectDriveDrivesLayout: ViewGroup? = null
    /**
     * The panel that slides in and out; its visibility is the only state toggleSelectDriveLayout
     * and requestOnBackPressed look at.
     */
    private var mSelectDriveLayout: ViewGroup? = null

    /**
     * Set by setDirPath before loadFileList reads it; false at the current mode's root so no "../"
     * row leads above it.
     */
    private var mUpDirectoryAllowed = false

    private var mRootView: View? = null

    /**
     * True while browsing the catalog; kept in preferences under prefs_open_project_catalog so the
     * mode survives restarts.
     */
    private var mCatalog = false

    /**
     * "<external files dir>/catalog/projects"; stays null when onCreate gets no external files
     * directory.
     */
    private var mCatalogProjectsDirPath:String? = null


    /**
     * Root of user mode, set together with the catalog path, so the two are either both null or
     * both set.
     */
    private var mExternalStorageFolderPath: String? = null


    /**
     * Builds the drive panel entries in order: the default folder, primary external storage, then
     * any secondary volumes, which are labelled with their own path.
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun getStorageDirectories(): List<DriveData> {
        val result:MutableList<DriveData> = ArrayList()

        // The first entry is the app's default folder; it is left out when onCreate found no
        // external files directory.
        mExternalStorageFolderPath?.let { result.add(DriveData(it, "Default")) }

        // Regular storage
        val externalStorageDirectory = Environment.getExternalStorageDirectory()
        result.add(DriveData(externalStorageDirectory.path, "Internal storage"))

        // External storage
        val candidates = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Returns one app-specific folder per storage volume; entries can be null for volumes
            // that are not available, hence the skip below.
            val externalDirs = mActivity!!.getExternalFilesDirs(null)
            val path = Environment.getExternalStorageDirectory().absolutePath
            val internalPath = path.toLowerCase()
            for (file in externalDirs) {
                if (file == null) continue

                // Keeps the part before "/Android" as the volume root, so
                // "/storage/sdcard1/Android/data/x/files" becomes "/storage/sdcard1".
                val split = file.path.split("/Android".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
                val externalPath = split[0]
                val testPath = externalPath.toLowerCase()
                // Both sides are lowercased, so the primary volume, whose root starts with the
                // internal storage path, is skipped whatever its case.
                if (testPath.startsWith(internalPath)) continue

                // On Lollipop and later a volume counts when it is reported removable; before
                // that, when its state is MEDIA_MOUNTED.
                val isReady = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Environment.isExternalStorageRemovable(file) else Environment.MEDIA_MOUNTED == EnvironmentCompat.getStorageState(file)
                if (isReady) {
                    candidates.add(externalPath)
                }
            }
        }

        // The mount output is consulted only when the volume scan found nothing.
        if (candidates.isEmpty()) {
            // try to check devb
            val sb = StringBuilder()
            try {
                val process = ProcessBuilder()
                .command("mount | grep /dev/block/vold")
                .redirectErrorStream(true).start()
                // The process is waited on before its output is read; redirectErrorStream puts
                // error text into the same stream.
                process.waitFor()
                val inputStream = process.inputStream
                val buffer = ByteArray(1024)
                while (inputStream.read(buffer) != -1) {
                    sb.append(String(buffer))
                }
                inputStream.close()
            } catch (e: Exception) {
                // Any failure leaves the builder empty, so the blank check below adds no
                // candidates.
                e.printStackTrace()
            }

            val line = sb.toString()
            // Trimming every character up to a space removes whitespace and control characters, so
            // output that is only blanks is ignored.
            if (line.trim { it <= ' ' } .isNotEmpty()) {
                val devpoints = line.split("\n".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
                for (point in devpoints) {
                    val cols = point.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                    // The third space-separated column of each line is used as the path: for "a b
                    // c d" that is "c".
                    candidates.add(cols[2])
                }
            }
        }
        for (s in candidates) {
            result.add(
                DriveData(s, s)           )

        }
        return result
    }

    /**
     * Only reads state here; the list itself is filled in onStart, after the views exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mAllowedExtensions = ArrayList()
        mAllowedExtensions.add("mdc")

        // The host must be a MainActivity, since the cast to MainActivity? fails for any other
        // activity type.
        mActivity = activity as MainActivity?
        mActivity?.let {
            val prefs = PreferenceManager.getDefaultSharedPreferences(mActivity)
            mCatalog = prefs.getBoolean(getString(R.string.prefs_open_project_catalog), false)
            val externalFilesDir = mActivity?.getExternalFilesDir(null)

            externalFilesDir?.let {
                mCatalogProjectsDirPath = it.path + "/catalog/projects"

                val externalStoragePath = Environment.getExternalStorageDirectory()
                // The user root is the external storage path plus the
                // external_storage_default_folder_name string.
                mExternalStorageFolderPath = externalStoragePath.absolutePath + "/" + getString(
                    R.string.external_storage_default_folder_name)
            }

        }


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Without this call onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)
        mRootView = inflater.inflate(R.layout.fragment_projects, container, false)

        mListView = mRootView?.findViewById(R.id.list)
        mSelectDriveLayout = mRootView?.findViewById(R.id.layout_select_drive)
        mSelectDriveDrivesLayout = mRootView?.findViewById(R.id.select_drive_drives_layout)


        // Shown only until onStart, where setDirPath replaces it with the mode title and a
        // subtitle.
        mActivity?.supportActionBar?.setTitle(R.string.open_project)
        return mRootView
    }



    override fun onStart() {
        super.onStart()  // Always call the superclass method first
        MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
        MainActivityLayoutUtils.showTransportControl(mActivity, false, false)

        // The listener consumes every touch on the open panel, so taps do not reach the list
        // beneath it.
        mSelectDriveLayout?.setOnTouchListener { _, _ -> true }

        // Runs on every start, so returning to the screen shows the current mode and the current
        // contents of the disk.
        setLastDirPath()

        // Posted so the selection is applied after the list has taken the adapter set by
        // setLastDirPath.
        mListView?.post {
            val currentPath = mActivity?.currentProjectFilePath
            scrollTo(currentPath)
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_projects, menu)
        super.onCreateOptionsMenu(menu, inflater)

        // Kept so that refreshMenu can switch item visibility later when setCatalog changes the
        // mode.
        mMenu = menu

        refreshMenu()
    }

    /**
     * action_catalog flips the mode, action_folders always leaves catalog mode, and
     * action_select_drive opens or closes the drive panel.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            R.id.action_catalog -> {
                setCatalog(!mCatalog)
                return true
            }
            R.id.action_folders -> {
                setCatalog(false)
                return true
            }
            R.id.action_select_drive -> {
                toggleSelectDriveLayout()
                return true
            }
            else                             -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only the item that leads away from the current mode is visible; does nothing before the menu
     * exists.
     */
    private fun refreshMenu() {
        mMenu?.let {
            val itemCatalog = it.findItem(R.id.action_catalog)
            val itemFolders = it.findItem(R.id.action_folders)
            if (mCatalog) {
                itemCatalog?.isVisible = false
                itemFolders?.isVisible = true
            } else {
                itemCatalog?.isVisible = true
                itemFolders?.isVisible = false
            }

        }
    }

    /**
     * Each mode keeps its own last folder; a key that was never written yields null, which
     * setDirPath turns into the mode root.
     */
    private fun setLastDirPath() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(mActivity)
        val dirPath: String?

        if (mCatalog) {
            dirPath = prefs.getString(getString(R.string.prefs_open_project_catalog_last_folder_path),
                                      null)
        } else {
            dirPath = prefs.getString(getString(R.string.prefs_open_project_last_folder_path), null)
        }


        setDirPath(dirPath)
    }

    /**
     * Accepts any path; a null or missing path falls back to the current mode's root, which itself
     * is null when no external files directory was found.
     */
    fun setDirPath(dirPath: String?) {
        var dirPath = dirPath
        dirPath = if (dirPath == null || !File(dirPath).exists()) {
            if (mCatalog) mCatalogProjectsDirPath else mExternalStorageFolderPath
        } else {
            dirPath
        }

        // The root check ignores case, so with root "/x/Box" the path "/x/box" also hides the
        // "../" row.
        mUpDirectoryAllowed = true

        if (mCatalog) {
            if (dirPath?.toLowerCase() == mCatalogProjectsDirPath?.toLowerCase()) {
                mUpDirectoryAllowed = false
            }
        } else {
            if (dirPath?.toLowerCase() == mExternalStorageFolderPath?.toLowerCase()) {
                mUpDirectoryAllowed = false
            }
        }

        mActivity?.supportActionBar?.let {
            it.setTitle(if (mCatalog) R.string.open_project_catalog else R.string.open_project_user)

            // In catalog mode the subtitle is the path relative to the catalog root, with the +1
            // skipping the slash: root "/a/catalog/projects" and path "/a/catalog/projects/drums"
            // give "drums". At the root itself, where the lengths are equal, it is empty.
            val subTitle: String? = if (mCatalog) {
                val catalogRoot = mCatalogProjectsDirPath
                if (catalogRoot != null && catalogRoot.length < (dirPath?.length ?: 0)) {
                    if (dirPath != null) dirPath.substring(catalogRoot.length + 1) else null
                } else {
                    ""
                }
            } else {
                dirPath
            }
            it.subtitle = subTitle
        }
        // Must come after mUpDirectoryAllowed is set, because loadFileList decides on the "../"
        // row from it.
        loadFileList(dirPath)

        val prefs = PreferenceManager.getDefaultSharedPreferences(mActivity)
        val prefsEditor = prefs.edit()

        // Stores the resolved path, so a saved folder that has disappeared is replaced by the
        // root; apply writes in the background.
        if (mCatalog) {
            prefsEditor.putString(getString(R.string.prefs_open_project_catalog_last_folder_path),
                                  dirPath)
        } else {
            prefsEditor.putString(getString(R.string.prefs_open_project_last_folder_path), dirPath)
        }
        prefsEditor.apply()
    }

    /**
     * Row order is an optional "../" row, then subfolders, then matching files, each group in
     * File's path ordering. When listFiles returns null the list is empty with no "../" row.
     */
    private fun loadFileList(dirPath: String?) {
        mItems = ArrayList()

        var files: Array<File>? = null
        // A null path is replaced by an empty one, which does not exist and yields an empty list.
        val myDir = File(dirPath ?: "")
        if (myDir.exists()) {
            files = myDir.listFiles()
        }

        if (files != null) {

            files.sort()

            // No up row at "/" or at the mode root; the up row points at the parent path and is
            // the only row with upFolder true.
            if (dirPath != "/" && mUpDirectoryAllowed) {

                val parent = myDir.parent
                mItems.add(MyFile(parent, "../", true))
            }

            // directories
            for (file in files) {
                if (file.isDirectory) {
                    mItems.add(MyFile(file.path, file.name, false))
                }
            }

            // files

            for (file in files) {
                if (file.isFile) {
                    // The extension is the text after the last dot: "Song.MDC" gives "mdc" and is
                    // listed, ".mdc" gives "mdc", and "song" or "song." are checked as "song".
                    val arr = file.name.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    val lastPtr = arr[arr.size - 1]
                    val lastPtrLC = lastPtr.toLowerCase()
                    if (mAllowedExtensions.contains(lastPtrLC)) {
                        mItems.add(MyFile(file.path, file.name, false))
                    }
                }
            }
        }

        // A new adapter over the new mItems, so click positions keep matching the list that
        // onItemClick reads.
        val listAdapter = FilesAdapter(mActivity as Context, mItems)
        mListView?.adapter = listAdapter
        mListView?.onItemClickListener = this
    }

    /**
     * The "../" row is a directory like any other, so going up uses the same readable check and
     * setDirPath call as going down.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val mFile = File(mItems[position].path)
        if (mFile.isDirectory) {
            if (mFile.canRead()) {
                setDirPath(mItems[position].path)
            } else {
                AlertDialog.Builder(mActivity as Context).setIcon(
                    R.drawable.icon_folder_open_ffffff).setTitle(
                    "[" + mFile.name + "] folder can't be read!").setPositiveButton("OK"
                ) { _, _ -> }.show()
            }

        } else {

            // A zip load is tried first; only when it reports failure is the plain loader tried,
            // and both get the same !mCatalog flag.
            var load: Boolean = BridgeProjectActivity.loadZipProject(mActivity, mFile.path,
                                                                     mFile.name, !mCatalog)
            if (!load) {
                load = BridgeProjectActivity.loadProject(mActivity, mFile, mFile.path, mFile.path,
                                                         mFile.name, !mCatalog)
            }
            if (load) {
                Toast.makeText(activity, String.format(
                    getString(R.string.project_loaded),
                    mFile.name), Toast.LENGTH_LONG).show()

                val fm = mActivity?.supportFragmentManager
                val count = fm?.backStackEntryCount ?: 0

                // After a successful load one back-stack entry is popped, and only when one
                // exists.
                if (count > 0 && fm != null) {
                    fm.popBackStack()
                }
            } else {
                Toast.makeText(activity, String.format(
                    getString(R.string.project_not_loaded),
                    mFile.name), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Selects the first row whose path equals the given one; with a null path or no match the list
     * goes to the top.
     */
    private fun scrollTo(filePath:String?) {
        var position:Int = 0
        for (i in mItems.indices) {
            if (mItems[i].path == filePath) {
                position = i
                break
            }
        }

        mListView?.setSelection(position)
    }

    /**
     * Opens the panel when it is missing or not visible, otherwise closes it.
     */
    fun toggleSelectDriveLayout() {
        showSelectDriveLayout(mSelectDriveLayout == null || mSelectDriveLayout?.visibility != View.VISIBLE)
    }


    private fun showSelectDriveLayout(show: Boolean) {
        if (show) {
            val inflater = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Buttons are rebuilt on every opening, so volumes that appeared since the last
            // opening are listed.
            mSelectDriveDrivesLayout?.removeAllViews()

            val devices = getStorageDirectories()
            for (i in devices.indices) {
                val path = devices[i].path
                val label = devices[i].label

                val actButton = inflater.inflate(R.layout.fragment_projects_drive,
                                                 mSelectDriveDrivesLayout, false) as Button
                actButton.text = label
                // Each button keeps its own path; after navigating it toggles the panel, which is
                // visible at that point and therefore closes.
                actButton.setOnClickListener {
                    setDirPath(path)
                    mActivity?.runOnUiThread { toggleSelectDriveLayout() }
                }


                mSelectDriveDrivesLayout?.addView(actButton)
            }

            mSelectDriveLayout?.visibility = View.VISIBLE
            val anim = AnimationUtils.loadAnimation(mActivity, R.anim.slide_in_bottom)
            mSelectDriveLayout?.startAnimation(anim)


        } else {
            // Closing animates only a visible panel; GONE is set when the slide-out ends, so the
            // animation is seen before the panel disappears.
            if (mSelectDriveLayout != null && mSelectDriveLayout?.visibility == View.VISIBLE) {
                val anim = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_bottom)
                mSelectDriveLayout?.startAnimation(anim)
                anim.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationEnd(arg0: Animation) {
                        mSelectDriveLayout?.visibility = View.GONE
                    }

                    override fun onAnimationRepeat(animation: Animation) {}
                })
            }
        }
    }


    /**
     * One drive panel entry: the folder opened on click and the button text.
     */
    inner class DriveData(var path: String?, var label: String)

    /**
     * mCatalog must be set before setLastDirPath, because it chooses the preference key and the
     * fallback root; the drive panel is closed when catalog mode is entered.
     */
    private fun setCatalog(enable: Boolean) {
        mCatalog = enable

        val prefs = PreferenceManager.getDefaultSharedPreferences(mActivity)
        val prefsEditor = prefs.edit()
        prefsEditor.putBoolean(getString(R.string.prefs_open_project_catalog), mCatalog)
        prefsEditor.apply()

        if (mCatalog) {
            showSelectDriveLayout(false)
        }

        setLastDirPath()
        refreshMenu()
    }




    /**
     * One list row: the path opened on click, the text shown, and whether it is the "../" row.
     */
    inner class MyFile(val path: String, val title: String, val upFolder: Boolean)

    /**
     * Passes resource id 0 because getView inflates its own row layout.
     */
    private inner class FilesAdapter(context: Context, files: ArrayList<MyFile>) : ArrayAdapter<MyFile>(
        context, 0, files) {

        /**
         * Files get the app icon, tinted accent when their extension is allowed; folders and the
         * up row are tinted with the danger colour when unreadable, matching the alert in
         * onItemClick.
         */
        override fun getView(position: Int, convertView: View?,
                             parent: ViewGroup): View {
            var convertView = convertView

            // Get the data item for this position
            val file = getItem(position)
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                R.layout.fragment_projects_row, parent,
                false)
            }
            // Lookup view for data population
            val iconImageView = convertView?.findViewById<ImageView>(R.id.iconImageView)
            val text = convertView?.findViewById<TextView>(R.id.text)

            // Populate the data into the template view using the data object

            file?.let {
                val f = File(file.path)

                text?.text = file.title

                if (!f.isDirectory) {
                    val ext = getExtension(f.name)

                    iconImageView?.setImageResource(R.drawable.icon_app_ffffff)
                    // Rows that reach here are files that passed the extension filter; a name
                    // without a dot is checked whole, as the filter does.
                    if (mAllowedExtensions.contains((ext ?: f.name).toLowerCase())) {
                        iconImageView?.setColorFilter(ContextCompat.getColor(mActivity!!,R.color.color_accent))
                    } else {
                        iconImageView?.setColorFilter(ContextCompat.getColor(mActivity!!,R.color.text_color))
                    }
                } else {
                    if (file.upFolder) {
                        iconImageView?.setImageResource(R.drawable.icon_arrow_up_ffffff)
                        if (!f.canRead())
                            iconImageView?.setColorFilter(ContextCompat.getColor(mActivity!!,R.color.danger))
                        else
                            iconImageView?.setColorFilter(ContextCompat.getColor(mActivity!!,R.color.text_color))
                    } else {
                        iconImageView?.setImageResource(R.drawable.icon_folder_ffffff)
                        if (!f.canRead())
                            iconImageView?.setColorFilter(ContextCompat.getColor(mActivity!!,R.color.danger))
                        else
                            iconImageView?.setColorFilter(ContextCompat.getColor(mActivity!!,R.color.folder))
                    }
                }

                val currentPath = mActivity?.currentProjectFilePath
                // The row of the project MainActivity reports as currently loaded gets accent text
                // and is marked selected; other rows get the normal text colour reset, as recycled
                // views may carry the accent.
                if (file.path == currentPath) {
                    text?.setTextColor(ContextCompat.getColor(mActivity!!,R.color.color_accent))
                    convertView?.isSelected = true
                    iconImageView?.isSelected = true
                    text?.isSelected = true
                } else {
                    text?.setTextColor(ContextCompat.getColor(mActivity!!,R.color.text_color))
                }
            }


            return convertView as View
        }
    }


    /**
     * Returns true while the drive panel is visible and false otherwise; it does not change the
     * panel itself.
     */
    internal fun requestOnBackPressed(): Boolean {
        if (mSelectDriveLayout != null && mSelectDriveLayout?.visibility == View.VISIBLE) {
            return true
        } else {
            return false
        }
    }


    companion object {
        const val TAG = "projects_fragment"

        /**
         * The arguments bundle is empty; no other code shown here reads it.
         */
        fun newInstance(): ProjectsFragment {
            val f = ProjectsFragment()
            val args = Bundle()
            f.arguments = args
            return f
        }

        /**
         * Returns the text after the last dot: "a.mdc" gives "mdc" and "x." gives an empty string.
         * It returns null for a null name, a name of one character or less, or a name without a
         * dot.
         */
        private fun getExtension(fileName: String?): String? {
            var ext: String? = null

            if (fileName != null && fileName.length > 1) {
                val lastPoint = fileName.lastIndexOf(".")
                if (lastPoint >= 0) {
                    ext = fileName.substring(lastPoint + 1)
                }
            }

            return ext
        }


    }


}
