/*
 * Writes the current project's MIDI inputs mapping as JSON to a file in a fixed folder on external
 * storage, named from the text field plus a fixed extension. onCreateDialog inflates the layout
 * into mRootView, and onStart then finds the views and wires the listeners, so the views exist
 * only after the dialog is built. The dialog switches between a settings mode (name field, Close,
 * Save) and a files mode that lists existing mapping files. Picking a file copies its base name
 * back into the field. Each text change runs checkFileExists, which labels Save as save or
 * replace.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.DialogFragment

import com.google.gson.Gson

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import net.raltenix.supermidibox.utils.PermissionsUtils

class SaveMidiInputsMappingDialogFragment : AppCompatDialogFragment() {

    /**
     * The save path reads mProject.midiInputsMapping through this and passes it with !! to the
     * permission check, so the host must be a MainActivity; the nullable cast throws if the host
     * is some other non-null activity type.
     */
    private var mActivity: MainActivity? = null
    /**
     * Every findViewById call in this class goes through this view, so each lookup yields null
     * until onCreateDialog has run.
     */
    private var mRootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        setStyle(DialogFragment.STYLE_NORMAL, 0)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val b = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_save_midi_inputs_mapping, null)
        b.setView(mRootView)
        val dialog = b.create()
        dialog.setTitle(R.string.save_midi_inputs_mapping)
        return dialog
    }

    /**
     * These five view fields are assigned in onStart; listeners read them when clicked, not when
     * they are registered.
     */
    private var mFileNameEditText: EditText? = null
    private var mCloseButton: Button? = null
    private var mSaveButton: Button? = null
    private var mFilesLayout: ViewGroup? = null
    private var mFilesModeButtonsLayout: ViewGroup? = null

    override fun onStart() {
        super.onStart()
        mFileNameEditText = mRootView?.findViewById(R.id.fileNameEditText)
        // Every edit re-checks the name, including edits made by setText when a file is picked in
        // files mode.
        mFileNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(cs: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
                checkFileExists()
            }

            override fun beforeTextChanged(arg0: CharSequence, arg1: Int, arg2: Int, arg3: Int) {
            }

            override fun afterTextChanged(arg0: Editable) {
            }
        })

        (mRootView?.findViewById(R.id.showFilesButton) as ImageButton?)?.setOnClickListener(object : View.OnClickListener {
            // Enters files mode by hiding the settings, Close, Save and the already-exists
            // warning, showing the list and its buttons, then rebuilding the list from disk.
            override fun onClick(arg0: View) {
                (mRootView?.findViewById(R.id.settingsLayout) as LinearLayout?)?.visibility = View.GONE
                mCloseButton?.visibility = View.GONE
                mSaveButton?.visibility = View.GONE
                mFilesLayout?.visibility = View.VISIBLE
                mFilesModeButtonsLayout?.visibility = View.VISIBLE
                (mRootView?.findViewById(R.id.fileAlreadyExistsTextView) as TextView?)?.visibility = View.GONE
                refreshFilesLayout()
            }
        })

        mCloseButton = mRootView?.findViewById(R.id.closeButton)
        mCloseButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        mSaveButton = mRootView?.findViewById(R.id.saveButton)
        mSaveButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Without the permission, nothing is saved; a permission request is made instead
                // and the user must press Save again.
                if (PermissionsUtils.isStoragePermissionGranted(mActivity!!, -1, false)) {
                    // For example, the text drums becomes drums followed by a dot and the
                    // extension string; an empty field yields a name that is only the dot and the
                    // extension.
                    val fileName = "${mFileNameEditText?.text.toString()}.${getString(R.string.midi_mapping_file_extension)}"
                    val externalStorageDefaultFolderName = getString(R.string.external_storage_default_folder_name)
                    val path = Environment.getExternalStorageDirectory().absolutePath + "/" + externalStorageDefaultFolderName
                    val dir = File(path)
                    // When the folder is missing, the click writes nothing, shows no message and
                    // leaves the dialog open.
                    if (dir.exists()) {
                        val file = File(dir, fileName)

                        try {
                            // Opening without append truncates an existing file, which is what the
                            // replace label offers.
                            val out = FileOutputStream(file)
                            val data = ByteArray(2048)
                            var count: Int
                            Log.d("LYDE", "LYDE MainActivity::saveProject saveCurrentProject zip=${file.path}")
                            val gson = Gson()
                            // Gson turns the mapping into JSON text, and the text is encoded to
                            // bytes for the copy loop below.
                            val projectMidiInputsMappingJson = gson.toJson(mActivity?.mProject?.midiInputsMapping).toByteArray()
                            val origin = BufferedInputStream(projectMidiInputsMappingJson.inputStream(),
                                2048
                            )

                            // Copies in chunks of up to 2048 bytes until read returns -1; a
                            // 5000-byte JSON is written as 2048, 2048 and 904 bytes.
                            count = origin.read(data, 0, 2048)
                            while (count != -1) {
                                out.write(data, 0, count)
                                count = origin.read(data, 0, 2048)
                            }

                            origin.close()

                            out.flush()
                            out.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            Toast.makeText(activity, e.toString(), Toast.LENGTH_LONG).show()
                            return
                        }

                        // Dismissed only after a write that completed without an IOException.
                        dismiss()
                    }
                } else {
                    PermissionsUtils.requestPermissionsStorage(mActivity)
                }
            }
        })

        // Assigned after the files-mode listener is registered, which works because that listener
        // reads these fields only when it is clicked.
        mFilesLayout = mRootView?.findViewById(R.id.filesLayout)
        mFilesModeButtonsLayout = mRootView?.findViewById(R.id.filesModeButtonsLayout)

        (mRootView?.findViewById(R.id.closeFilesModeButton) as Button?)?.setOnClickListener(object : View.OnClickListener {
            // Returns to settings mode and hides the no-file message that refreshFilesLayout may
            // have shown.
            override fun onClick(arg0: View) {
                (mRootView?.findViewById(R.id.settingsLayout) as LinearLayout?)?.visibility = View.VISIBLE
                mCloseButton?.visibility = View.VISIBLE
                mSaveButton?.visibility = View.VISIBLE
                mFilesLayout?.visibility = View.GONE
                mFilesModeButtonsLayout?.visibility = View.GONE
                (mRootView?.findViewById(R.id.noFileFoundTextView) as TextView?)?.visibility = View.GONE
            }
        })

        // Sets the Save label and warning for whatever text the field holds when the dialog
        // starts.
        checkFileExists()
    }

    /**
     * Rebuilds the file list from scratch, adding one button for each file in the folder whose
     * last dot-separated part equals the mapping extension.
     */
    private fun refreshFilesLayout() {
        val externalStorageDefaultFolderName = getString(R.string.external_storage_default_folder_name)
        val inflater = mActivity?.layoutInflater
        val layout = mRootView?.findViewById(R.id.filesLayout) as LinearLayout?
        layout?.removeAllViews()
        val path = Environment.getExternalStorageDirectory().absolutePath + "/" + externalStorageDefaultFolderName
        val dir = File(path)
        // listFiles returns null when the folder is missing or can't be read; both null and an
        // empty array show the no-file message.
        val listOfFiles = dir.listFiles()
        val noFileFoundTextView: TextView? = mRootView?.findViewById(R.id.noFileFoundTextView)
        if (listOfFiles != null && !listOfFiles.isEmpty()) {
            var projectCount = 0
            for (file in listOfFiles) {
                // Splits on dots and drops trailing empty parts, so a.b followed by the extension
                // gives three parts and only the last is compared.
                val fileNameSplit = file.name.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (fileNameSplit[fileNameSplit.size-1] == getString(R.string.midi_mapping_file_extension)) {
                    val button = inflater?.inflate(R.layout.dialog_fragment_save_midi_inputs_mapping_file, layout, false) as Button
                    // The label is the name up to its last dot, so a.b plus the extension shows as
                    // a.b.
                    button.text = file.name.substring(0, file.name.lastIndexOf('.'))
                    button.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Filling the field triggers the text watcher, so the Save label
                            // switches to replace for this existing file.
                            mFileNameEditText?.setText(file.name.replace(".${getString(R.string.midi_mapping_file_extension)}", ""))
                            (mRootView?.findViewById(R.id.settingsLayout) as LinearLayout?)?.visibility = View.VISIBLE
                            mCloseButton?.visibility = View.VISIBLE
                            mSaveButton?.visibility = View.VISIBLE
                            mFilesLayout?.visibility = View.GONE
                            mFilesModeButtonsLayout?.visibility = View.GONE
                        }
                    })
                    layout?.addView(button)
                    projectCount++
                }
            }
            // The folder can hold files but no mapping files, in which case the message is still
            // shown.
            if (projectCount == 0) {
                noFileFoundTextView?.visibility = View.VISIBLE
            } else {
                noFileFoundTextView?.visibility = View.GONE
            }
        } else {
            noFileFoundTextView?.visibility = View.VISIBLE
        }

    }

    /**
     * Builds the same path that the save click writes to, so the warning and the replace label
     * match the file a save would overwrite.
     */
    private fun checkFileExists() {
        val fileName = "${mFileNameEditText?.text.toString()}.${getString(R.string.midi_mapping_file_extension)}"
        val externalStorageDefaultFolderName = getString(R.string.external_storage_default_folder_name)
        val path = Environment.getExternalStorageDirectory().absolutePath + "/" + externalStorageDefaultFolderName
        val dir = File(path)
        val file = File(dir, fileName)
        val fileAlreadyExistsTextView: TextView? = mRootView?.findViewById(R.id.fileAlreadyExistsTextView)
        if (file.exists()) {
            fileAlreadyExistsTextView?.visibility = View.VISIBLE
            mSaveButton?.setText(R.string.replace)
        } else {
            fileAlreadyExistsTextView?.visibility = View.GONE
            mSaveButton?.setText(R.string.save)
        }
    }

    companion object {
        const val TAG = "save_midi_mapping_dialog_fragment"

        /**
         * The argument bundle is empty, and nothing in the class reads it.
         */
        fun newInstance(): SaveMidiInputsMappingDialogFragment {
            val dialog = SaveMidiInputsMappingDialogFragment()
            val args = Bundle()
            dialog.arguments = args
            return dialog
        }
    }
}
