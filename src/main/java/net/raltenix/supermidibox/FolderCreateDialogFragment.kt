/*
 * Shows a dialog that creates a new subfolder inside a directory whose path is passed in the
 * arguments. onStart attaches the listeners: each edit to the name re-runs checkValidFolderName,
 * which disables the add button while the target already exists. Add creates the folder, then asks
 * the fragment tagged "save_project_fragment" to reload its file list, then dismisses the dialog.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment

import java.io.File

class FolderCreateDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null
    private var mRootView: View? = null
    private var mDirPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // mDirPath stays null without arguments, and File(null, name) then resolves the name
            // on its own.
            mDirPath = arguments?.getString(ARG_DIR_PATH)
        }
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_folder_create, null)
        builder.setView(mRootView)
        val dialog = builder.create()
        dialog.setTitle(R.string.create_folder)

        // Show the directory name
        mRootView?.findViewById<TextView>(R.id.subTitleTextView)?.text = mDirPath

        return dialog
    }

    /**
     * Listeners are attached here rather than in onCreateDialog, once the dialog is starting and
     * its views are in place.
     */
    override fun onStart() {
        super.onStart()

        // Set listener for name field
        mRootView?.findViewById<EditText>(R.id.folderNameEditText)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                checkValidFolderName()
            }
        })

        // Set listener for cancel button
        mRootView?.findViewById<Button>(R.id.cancelButton)?.setOnClickListener { dismiss() }


        // Set listener for add button
        mRootView?.findViewById<Button>(R.id.addFolderButton)?.setOnClickListener {
            // createDir runs before dismiss, so the save-project list is refreshed while this
            // dialog is still attached to the activity.
            createDir()
            dismiss()
        }

        // Sets the initial button and warning state before the user types anything.
        checkValidFolderName()
    }

    private fun checkValidFolderName() {
        val folderNameEditText: EditText? = mRootView?.findViewById(R.id.folderNameEditText)
        val folderNameStr: String? = folderNameEditText?.text.toString()
        // With an empty name, File(dir, "") points at the parent directory itself, which exists,
        // so the add button is disabled and the warning stays hidden.
        val folder = File(mDirPath, folderNameStr)
        val folderExistsTextView: TextView? = mRootView?.findViewById(R.id.folderExistsTextView)
        val addFolderButton: Button? = mRootView?.findViewById(R.id.addFolderButton)

        if (folder.exists()) {
            addFolderButton?.isEnabled = false
            // The "already exists" text is shown only for a non-empty name; an empty name just
            // disables the button.
            if (folderNameStr?.isEmpty() ?: return)
                folderExistsTextView?.visibility = View.GONE
            else
                folderExistsTextView?.visibility = View.VISIBLE
        }
        else {
            addFolderButton?.isEnabled = true
            folderExistsTextView?.visibility = View.GONE
        }
    }

    private fun createDir() {
        // Create new folder with name, but only if it does not already exist
        val folderNameEditText: EditText? = mRootView?.findViewById(R.id.folderNameEditText)
        val folderNameStr: String? = folderNameEditText?.text.toString()
        val folder = File(mDirPath, folderNameStr)

        if (!folder.exists()) {
            // mkdirs also creates any missing parent directories; the toast appears only on
            // success, and a failure shows no message.
            if (folder.mkdirs()) {
                Toast.makeText(mActivity, "Directory created", Toast.LENGTH_SHORT).show()
            }
        }

        // Refresh file list
        var saveProjectFragment = mActivity?.supportFragmentManager?.findFragmentByTag("save_project_fragment") as SaveProjectFragment?
        saveProjectFragment?.refreshFileList()
    }

    /**
     * Other code can open the dialog with TAG; ARG_DIR_PATH is used only inside this class.
     */
    companion object {
        const val TAG = "folder_create_dialog_fragment"
        private const val ARG_DIR_PATH = "dir_path"

        fun newInstance(dirPath: String): FolderCreateDialogFragment {
            val fragment = FolderCreateDialogFragment()
            val args = android.os.Bundle()
            args.putString(ARG_DIR_PATH, dirPath)
            fragment.arguments = args
            return fragment
        }
    }
}
