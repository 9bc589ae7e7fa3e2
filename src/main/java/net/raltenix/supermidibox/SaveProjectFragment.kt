/*
 * Shows a folder browser with a name field and saves the current project into the shown folder
 * under the typed name plus the project extension. onCreate reads the starting path from the
 * arguments. onStart wires the name field, the Close and Save buttons, then calls
 * setCurrentDirPath, setDirPath and loadFileList to fill the list with an up entry, subfolders and
 * allowed files. Tapping a row either enters that folder or copies the file's name into the field.
 * Each name or folder change reruns checkFileExists, which toggles the exists notice and the
 * Save/Replace label. mDirPath and mItems are shared state, and mItems order must match the
 * adapter positions used by onItemClick and scrollTo.
 */
package net.raltenix.supermidibox

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.os.EnvironmentCompat
import androidx.fragment.app.Fragment

import java.io.File
import java.util.Locale

import net.raltenix.supermidibox.utils.BridgeProjectActivity
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityLayoutUtils
import net.raltenix.supermidibox.utils.PermissionsUtils

// SaveProjectFragment

class SaveProjectFragment : Fragment(), AdapterView.OnItemClickListener {
  /**
   * Set in onCreate by casting the host activity; several methods dereference it with !!, so they
   * assume the fragment is attached to a MainActivity.
   */
  @JvmField
  var mActivity: MainActivity? = null
  private var mRootView: View? = null
  private var mMenu: Menu? = null
  /**
   * Text placed in the name field in onStart; it stays null when the given file is the auto-save
   * project, so that name is not offered.
   */
  private var mFileNameNoExtension: String? = null
  /**
   * Path passed in through ARG_FILE_PATH; it seeds both the initial name and the starting folder.
   */
  private var mFilePath: String? = null
  /**
   * Folder being listed, and the folder Save writes into; changed only through setDirPath.
   */
  private var mDirPath: String? = null
  /**
   * Lowercase extensions without the dot; only files with one of these are listed and tinted with
   * the accent colour.
   */
  private var mAllowedExtensions = ArrayList<String>()
  /**
   * Rows in display order; an index here equals the ListView position.
   */
  private var mItems = ArrayList<MyFile>()

  /**
   * Whether loadFileList adds the "../" row; false while the default folder is shown.
   */
  private var mUpDirectoryAllowed = false
  /**
   * Default folder under the external storage root; setDirPath falls back to it whenever a path
   * does not exist.
   */
  private var mExternalStorageFolderPath: String? = null

  /**
   * One list row: path is what gets opened or saved against, and title is what is shown; upFolder
   * marks the "../" row, whose path is the parent folder.
   */
  inner class MyFile(val path: String, val title: String, val upFolder: Boolean)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    mAllowedExtensions = ArrayList()
    mAllowedExtensions.add("mdc")

    val mArgs: Bundle? = arguments
    if (mArgs != null) {
      mFilePath = mArgs.getString(ARG_FILE_PATH)
    }
    /**
     * For "/x/song.mdc" the name is "song.mdc", and cutting at the last dot gives "song".
     */
    if (mFilePath != null) {
      val fileName = File(mFilePath).name
      if (fileName != getString(R.string.auto_save_project_file_name)) {
        val pos = fileName.lastIndexOf('.')
        mFileNameNoExtension = fileName.substring(0, pos)
      }
    } else {
      // With no path given, the name field starts empty.
      mFileNameNoExtension = ""
    }

    mActivity = activity as MainActivity?

    if (mActivity != null && mActivity?.getExternalFilesDir(null) != null) {
      mExternalStorageFolderPath = Environment.getExternalStorageDirectory().absolutePath +
          "/" + getString(R.string.external_storage_default_folder_name)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Inflate the layout for this fragment
    setHasOptionsMenu(true)

    mActivity?.supportActionBar?.setTitle(R.string.save_project)
    mActivity?.supportActionBar?.subtitle = ""

    mRootView = inflater.inflate(R.layout.fragment_save_project, container, false)
    return mRootView
  }

  override fun onStart() {
    super.onStart()

    // hide top control bars
    MainActivityLayoutUtils.showPatternSelectLayout(mActivity, false)
    MainActivityLayoutUtils.showTransportControl(mActivity, false, true)

    // Pre-fills the name chosen in onCreate.
    val fileNameEditText = requireView().findViewById(R.id.fileNameEditText) as EditText?
    if (fileNameEditText != null) {
      fileNameEditText.setText(mFileNameNoExtension)
    }

    val fileNameET = requireView().findViewById(R.id.fileNameEditText) as EditText?
    fileNameET?.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        checkFileExists()
      }

      override fun afterTextChanged(s: Editable) {}

    })

    val closeButton = requireView().findViewById(R.id.closeButton) as AppCompatButton
    // Closing only pops the back stack; nothing is saved.
    closeButton.setOnClickListener { mActivity?.supportFragmentManager?.popBackStack() }

    val saveButton = requireView().findViewById(R.id.saveButton) as AppCompatButton?
    if (saveButton != null) {
      saveButton.setOnClickListener {
        // When storage permission is missing, a request is made instead and the user has to tap
        // Save again after granting it.
        val isGranted = PermissionsUtils.isStoragePermissionGranted(mActivity, -1, false)
        if (isGranted) {
          // The file name is the typed text, a dot and the extension resource, so "song" becomes
          // "song." plus that extension; the same rule is used by checkFileExists.
          val fileName = StringBuilder((requireView().findViewById(R.id.fileNameEditText) as EditText?)?.text
              .toString())
            .append(".")
            .append(getString(R.string.project_file_extension))
            .toString()
          val filePath = File(mDirPath, fileName).path
          // The full path with its extension cut off is passed to the activity alongside the full
          // path.
          val filePathWithoutExtension = removeExtension(filePath)

          // Only a successful save makes this the current project and closes the screen; on
          // failure the screen stays open.
          val ok = BridgeProjectActivity.saveCurrentProject(mActivity, filePath)
          if (ok) {
            // set as curent project
            mActivity?.setCurrentProjectFilePath(filePath, filePathWithoutExtension,
              "SaveProjectFragment::onCreateView")

            // close fragment
            mActivity?.supportFragmentManager?.popBackStack()
          }
        } else {
          // permission failed
          PermissionsUtils.requestPermissionsStorage(mActivity)
        }
      }
    }

    // The label is checked again inside setDirPath once the starting folder is known.
    checkFileExists()

    setCurrentDirPath()

    // Posting defers the selection until the list has been laid out with the adapter set by
    // loadFileList.
    val filesListView = requireView().findViewById(R.id.filesListView) as ListView?
    filesListView?.post {
      // scroll to current file
      val mCurrentProjectFilePath = mActivity?.currentProjectFilePath
      scrollTo(mCurrentProjectFilePath)
    }
  }

  /**
   * Builds the same file name as the Save button and looks it up in mDirPath; if the file exists,
   * the notice is shown and the button reads Replace, otherwise the notice is hidden and the
   * button reads Save.
   */
  private fun checkFileExists() {
    val fileExtension = getString(R.string.project_file_extension)
    val fileName = StringBuilder((requireView().findViewById(R.id.fileNameEditText) as EditText?)?.text
        .toString())
      .append(".")
      .append(fileExtension)
      .toString()
    if (File(mDirPath, fileName).exists()) {
      (requireView().findViewById(R.id.fileExistsTextView) as TextView?)?.visibility = View.VISIBLE
      (requireView().findViewById(R.id.saveButton) as AppCompatButton?)?.setText(R.string.replace)
    } else {
      (requireView().findViewById(R.id.fileExistsTextView) as TextView?)?.visibility = View.GONE
      (requireView().findViewById(R.id.saveButton) as AppCompatButton?)?.setText(R.string.save)
    }
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.fragment_save_project, menu)
    super.onCreateOptionsMenu(menu, inflater)

    // Keeps the inflated menu for later use by the fragment.
    mMenu = menu
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      // Opens the folder-creation dialog for the folder currently shown.
      R.id.action_create_folder -> FragmentUtils.showFolderCreateDialogFragment(mActivity, mDirPath)

      R.id.action_select_drive -> toggleSelectDriveLayout()

      else -> return super.onOptionsItemSelected(item)
    }

    return true
  }


  // project file path
  private fun setCurrentDirPath() {
    // Starts from the default folder and switches to the parent of mFilePath only when that file
    // exists.
    var dirPath = mExternalStorageFolderPath
    if (mFilePath != null) {
      val mFile = File(mFilePath)
      if (mFile.exists()) {
        val dir = mFile.parentFile
        if (mFile.exists()) {
          dirPath = dir.path
        }
      }
    }

    setDirPath(dirPath)
  }

  /**
   * Sets the shown folder, replacing a missing one with the default folder, then updates the
   * subtitle, the "../" flag, the exists check and the list, in that order.
   */
  internal fun setDirPath(dirPath: String?) {
    mDirPath = dirPath

    // check folder existing
    if (!File(mDirPath).exists()) {
      // set to default
      mDirPath = mExternalStorageFolderPath
    }
    mActivity?.supportActionBar?.subtitle = mDirPath

    // check if '/../' should be shown
    mUpDirectoryAllowed = true
    // The comparison ignores case, so "/Storage/App" and "/storage/app" both count as the default
    // folder and hide "../".
    if (mDirPath?.lowercase(Locale.getDefault()) == mExternalStorageFolderPath?.lowercase(Locale.getDefault())) {
      mUpDirectoryAllowed = false
    }

    checkFileExists()

    loadFileList(mDirPath)
  }

  fun refreshFileList() {
    loadFileList(mDirPath)
  }

  /**
   * Rebuilds mItems and the adapter: the "../" row first, then subfolders, then files with an
   * allowed extension. If the folder is missing or cannot be listed, the list ends up empty.
   */
  private fun loadFileList(dirPath: String?) {
    // create list
    mItems = ArrayList()

    // get current Dir
    var files: Array<File>? = null
    val mFile = File(dirPath)
    if (mFile.exists()) {
      files = mFile.listFiles()
    }

    if (files != null) {
      // sort by name
      files.sort()

      // The filesystem root has no parent, so no "../" row is added there.
      if (dirPath != "/") {
        // up folder
        if (mUpDirectoryAllowed) {
          val upFolderPath = mFile.parent
          val file = MyFile(upFolderPath, "../", true)
          mItems.add(file)
        }
      }

      // add dirs
      for (f in files) {
        if (f.isDirectory) {
          val file = MyFile(f.path, f.name, false)
          mItems.add(file)
        }
      }

      // add files
      for (f in files) {
        if (f.isFile) {
          // The extension is the lowercased text after the last dot, so "Song.MDC" gives "mdc"; a
          // name without a dot yields the whole name.
          val extension = f.name.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }[f.name.split("\\.".toRegex())
            .dropLastWhile { it.isEmpty() }.size - 1].lowercase(Locale.getDefault())
          if (mAllowedExtensions.contains(extension)) {
            val file = MyFile(f.path, f.name, false)
            mItems.add(file)
          }
        }
      }
    }

    // A new adapter and click listener are attached on every reload, so positions always refer to
    // the fresh mItems.
    val adapter = FilesAdapter(mActivity!!, mItems)
    val filesListView = requireView().findViewById(R.id.filesListView) as ListView?
    filesListView?.adapter = adapter

    // callback
    val filesLV = requireView().findViewById(R.id.filesListView) as ListView?
    filesLV?.onItemClickListener = this
  }

  /**
   * Binds each MyFile to a fragment_projects_row view, choosing the icon and tint by row type and
   * highlighting the current project.
   */
  private inner class FilesAdapter(context: Context, users: ArrayList<MyFile>) :
    ArrayAdapter<MyFile>(context, 0, users) {

    override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
      // Get the data item for this position
      val user = getItem(position)
      // Check if an existing view is being reused, otherwise inflate the view
      val convertView = _convertView ?: LayoutInflater.from(context)
        .inflate(R.layout.fragment_projects_row, parent, false)
      // Lookup view for data population
      val iconIV = convertView?.findViewById<View?>(R.id.iconImageView) as ImageView?
      val tvName = convertView?.findViewById<View?>(R.id.text) as TextView?
      // Populate the data into the template view using the data object
      if (user != null) {
        val file = File(user.path)
        tvName?.text = user.title

        // Files get the app icon, tinted with the accent colour when the extension is allowed and
        // with the text colour otherwise.
        if (!file.isDirectory) {
          // app icon
          val fileExtension = getExtension(file.name)
          iconIV?.setImageResource(R.drawable.icon_app_ffffff)
          if (mAllowedExtensions.contains(fileExtension!!.lowercase(Locale.getDefault()))) {
            iconIV?.setColorFilter(ContextCompat.getColor(mActivity!!, R.color.color_accent))
          } else {
            iconIV?.setColorFilter(ContextCompat.getColor(mActivity!!, R.color.text_color))
          }
        } else {
          // folder icon
          if (user.upFolder) {
            // The "../" row gets an up arrow, tinted with the danger colour when the parent folder
            // cannot be read.
            iconIV?.setImageResource(R.drawable.icon_arrow_up_ffffff)

            // check if folder can be read by the app
            if (!file.canRead()) {
              iconIV?.setColorFilter(ContextCompat.getColor(mActivity!!, R.color.danger))
            } else {
              iconIV?.setColorFilter(ContextCompat.getColor(mActivity!!, R.color.text_color))
            }
          } else {
            // folder icon
            iconIV?.setImageResource(R.drawable.icon_folder_ffffff)

            // check if folder can be read by the app
            if (!file.canRead()) {
              // Unreadable folders are tinted with the danger colour so they stand out before a
              // tap opens the error dialog.
              iconIV?.setColorFilter(ContextCompat.getColor(mActivity!!, R.color.danger))
            } else {
              iconIV?.setColorFilter(ContextCompat.getColor(mActivity!!, R.color.folder))
            }
          }
        }  // end if/else is/isNot dir

        // check if its active project show its color differently
        val currentProjectPath = mActivity?.currentProjectFilePath
        // The row whose path equals the activity's current project path is drawn in the accent
        // colour and marked selected.
        if (user.path == currentProjectPath) {
          tvName?.setTextColor(ContextCompat.getColor(mActivity!!, R.color.color_accent))
          convertView.isSelected = true
          iconIV?.isSelected = true
          tvName?.isSelected = true
        } else {
          tvName?.setTextColor(ContextCompat.getColor(mActivity!!, R.color.text_color))
        }
      }
      // Return the completed view to render on screen
      return convertView
    }
  }

  /**
   * A readable folder is entered through setDirPath, and an unreadable one shows a dialog. A file
   * puts its name, without extension, into the field; that fires the TextWatcher, so the button
   * then reads Replace.
   */
  override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
    val filePath = mItems[position].path


    val file = File(filePath)
    if (file.isDirectory) {
      if (file.canRead()) {
        val newPath = mItems[position].path
        setDirPath(newPath)
      } else {
        AlertDialog.Builder(mActivity!!)
          .setIcon(R.drawable.icon_folder_open_ffffff)
          .setTitle("[" + file.name + "] folder can't be read!")
          // Set the action buttons
          .setPositiveButton("OK") { _, _ -> }
          .show()
      }
    } else {
      val fileNameWithoutExtension = removeExtension(file.name)
      val fileNameEV = requireView().findViewById(R.id.fileNameEditText) as EditText?
      fileNameEV?.setText(fileNameWithoutExtension)
    }
  }

  /**
   * Linear search of mItems for the path; if nothing matches, position stays 0 and the list shows
   * its top.
   */
  private fun scrollTo(filePath: String?) {
    // find position of active file
    var position = 0
    var found = false
    var index = 0
    while (index < mItems.size && !found) {
      if (mItems[index].path == filePath) {
        found = true
        position = index
      }
      index++
    }

    val filesLV = requireView().findViewById(R.id.filesListView) as ListView?
    filesLV?.setSelection(position)
  }  // end scrollTo()

  //----------------------------------------------------------------------------------------------
  // SELECT DRIVE
  //----------------------------------------------------------------------------------------------
  internal fun toggleSelectDriveLayout() {
    // The chooser is shown when it is hidden and hidden when it is visible.
    var isVisibleSDLayout = false

    // check if layout is visible
    val rl = requireView().findViewById<View?>(R.id.selectDriveLayout) as RelativeLayout?
    if (rl != null && rl.visibility == View.VISIBLE) {
      isVisibleSDLayout = true
    }

    showSelectDriveLayout(!isVisibleSDLayout)
  }

  /**
   * Showing rebuilds one button per entry from getStorageDirectories, then slides the panel in.
   * Hiding slides it out and only then sets it GONE.
   */
  private fun showSelectDriveLayout(show: Boolean) {

    // fill layout with drives
    if (show) {
      // create drives buttons
      val itmInfl = mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

      val selectDriveDrivesLayout = requireView().findViewById(R.id.selectDriveDrivesLayout) as LinearLayout?
      selectDriveDrivesLayout?.removeAllViews()
      val storageDirectories: List<DriveData> = getStorageDirectories()
      for (drive in storageDirectories) {
        val path = drive.path
        val label = drive.label

        val contentView = itmInfl.inflate(R.layout.fragment_projects_drive,
          requireView().findViewById(R.id.selectDriveDrivesLayout) as LinearLayout?, false)


        val driveButton = contentView as Button
        driveButton.text = label

        driveButton.setOnClickListener {
          // Picking a drive lists that path and then closes the chooser.
          setDirPath(path)

          mActivity?.runOnUiThread { toggleSelectDriveLayout() }
        }  // setOnClickListener

        val selectDriveDrivesLayoutLL = requireView().findViewById(R.id.selectDriveDrivesLayout) as LinearLayout?
        selectDriveDrivesLayoutLL?.addView(driveButton)
      }

      // show layout
      val rl = requireView().findViewById<View?>(R.id.selectDriveLayout) as RelativeLayout?
      rl?.visibility = View.VISIBLE

      // anim
      val animation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_in_bottom)
      val rll = requireView().findViewById(R.id.selectDriveLayout) as RelativeLayout?
      rll?.startAnimation(animation)

    } else {
      // hide layout

      // check if its visible
      val rl = requireView().findViewById<View>(R.id.selectDriveLayout) as RelativeLayout?
      if (rl != null && rl.visibility == View.VISIBLE) {
        // anim
        val animation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_bottom)
        val rll = requireView().findViewById(R.id.selectDriveLayout) as RelativeLayout?
        rll?.startAnimation(animation)

        // when finished animation->run this
        animation.setAnimationListener(object : Animation.AnimationListener {
          override fun onAnimationStart(animation: Animation) {}

          override fun onAnimationEnd(animation: Animation) {
            val rl = requireView().findViewById(R.id.selectDriveLayout) as RelativeLayout?
            rl?.visibility = View.GONE
          }

          override fun onAnimationRepeat(animation: Animation) {}
        })
      }  // end if is visible
    }  // end if/else show/!show
  }  // end showSelectDriveLayout()


  /**
   * Returns the default folder labelled "Default" first, then further storage roots, each labelled
   * with its own path.
   */
  private fun getStorageDirectories(): List<DriveData> {
      val results: MutableList<DriveData> = ArrayList()
      // default path
      results.add(DriveData(mExternalStorageFolderPath, "Default"))

      var storageDirs: MutableList<String> = ArrayList()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // add mount points: all returned directories include "/Android", so we will remove "/Android[...]" from folder name
        val externalMediaDirs = mActivity!!.getExternalFilesDirs(null)
        var emDir = Environment.getExternalStorageDirectory().absolutePath
        emDir = emDir.lowercase(Locale.getDefault())
        for (extMediaDir in externalMediaDirs) {
          if (extMediaDir == null) continue
          val mediaDir = extMediaDir.path.split("/Android".toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()[0]
          val lmediaDir = mediaDir.lowercase(Locale.getDefault())
          // Roots under the primary external storage (compared lowercase) are skipped, since the
          // default entry already covers them.
          if (lmediaDir.startsWith(emDir)) continue
          var isRemovable = false
          // From Lollipop on, only removable volumes are kept; on older versions, any volume
          // reported as mounted is kept.
          isRemovable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Environment.isExternalStorageRemovable(extMediaDir)
          } else {
            Environment.MEDIA_MOUNTED == EnvironmentCompat.getStorageState(extMediaDir)
          }
          if (isRemovable) storageDirs.add(mediaDir)
        }
      }

      // Only when no roots were found this way does it fall back to reading mount output for vold
      // block devices.
      if (storageDirs.isEmpty()) {
        val s = StringBuilder()
        try {
          val process = ProcessBuilder()
            .command("mount | grep /dev/block/vold")
            .redirectErrorStream(true)
            .start()
          process.waitFor()
          val `is` = process.inputStream
          val buffer = ByteArray(1024)
          //read data sent to the standard output stream of the subprocess.
          while (`is`.read(buffer) != -1) {
            // Output is read in chunks of up to 1024 bytes, and each chunk is decoded as UTF-8 and
            // appended.
            s.append(String(buffer, Charsets.UTF_8))
          }
          `is`.close()
        } catch (e: Exception) {
          e.printStackTrace()
        }

        val s2 = s.toString()

        // parse output
        if (s2.trim { it <= ' ' }.isNotEmpty()) {
          val res = s.toString().split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
          for (line in res) {
            val parts = line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // The third space-separated field of each mount line is taken as the mount point.
            storageDirs.add(parts[2])
          }
        }
      }

      // add drives
      for (path in storageDirs) {
        // labels
        val driveData = DriveData(path, path)
        results.add(driveData)
      }

      return results
    }

  /**
   * A chooser entry: the path passed to setDirPath and the text shown on the button.
   */
  inner class DriveData(var path: String?, var label: String)

  companion object {
    const val TAG: String = "save_project_fragment"

    const val ARG_FILE_PATH: String = "file_path"

    /**
     * Creates the fragment with the starting path stored under ARG_FILE_PATH, where onCreate reads
     * it.
     */
    fun newInstance(filePath: String?): SaveProjectFragment {
      val fragment = SaveProjectFragment()
      val args = Bundle()
      args.putString(ARG_FILE_PATH, filePath)
      fragment.arguments = args
      return fragment
    }

    /**
     * Returns the text after the last dot, so "a.b.mdc" gives "mdc". It returns null for null
     * input, for one-character names and for names without a dot.
     */
    internal fun getExtension(fileName: String?): String? {
      if (fileName != null && fileName.length > 1) {
        if (fileName.lastIndexOf(".") >= 0) {
          return fileName.substring(fileName.lastIndexOf(".") + 1)
        }
      }

      return null
    }

    /**
     * Cuts at the last dot, so "/x/song.mdc" gives "/x/song". Null, one-character input and names
     * without a dot are returned unchanged.
     */
    internal fun removeExtension(fileName: String?): String? {
      if (fileName != null && fileName.length > 1) {
        if (fileName.lastIndexOf(".") >= 0) {
          return fileName.substring(0, fileName.lastIndexOf("."))
        }
      }
      return fileName
    }  // end removeExtension(fileName):String
  }
}  // end SaveProjectFragment
