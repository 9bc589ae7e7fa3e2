/*
 * Builds a dialog that lists the mapping files in a folder on external storage and loads the
 * chosen one into the current project. onCreate keeps the host MainActivity and the folder name,
 * then onCreateDialog inflates the layout into mRootView and calls refreshMappingsLayout, which
 * adds one button per file with the mapping extension. A button click reads that file as UTF-8
 * text, parses it with Gson into a ProjectMidiInputsMapping and hands it to the activity's
 * project. The dialog closes only after a mapping has been parsed and set.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment
import com.google.gson.Gson
import net.raltenix.supermidibox.project.ProjectMidiInputsMapping
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader

class MidiInputsMappingsDialogFragment : AppCompatDialogFragment() {

    companion object {
        const val TAG = "midi_inputs_mappings_dialog_fragment"

        fun newInstance(): MidiInputsMappingsDialogFragment {
            val frag = MidiInputsMappingsDialogFragment()
            return frag
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the host is some other activity type; later project updates go
        // through this reference.
        mActivity = activity as MainActivity?
        mExternalStorageFolder = getString(R.string.external_storage_default_folder_name)
        setStyle(STYLE_NORMAL, 0)
    }


    private var mActivity: MainActivity? = null
    private var mExternalStorageFolder: String? = null

    private var mRootView: View? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        // Kept in a field because refreshMappingsLayout finds its views through it, so it must be
        // set before that call.
        mRootView = View.inflate(activity, R.layout.dialog_fragment_mappings, null)
        builder.setView(mRootView)

        // Create the dialog object
        val dialog = builder.create()
        dialog.setTitle(R.string.load_midi_inputs_mapping)

        // Fill in the mappings list
        refreshMappingsLayout()
        return dialog
    }


    // Refresh Mappings Layout
    private fun refreshMappingsLayout() {
        val layoutInflater = mActivity?.layoutInflater
        val layout = mRootView?.findViewById(R.id.mappingsLayout) as LinearLayout?
        layout?.removeAllViews()

        // List the files of the external storage folder
        val directory = Environment.getExternalStorageDirectory()
        val dirPath = directory.absolutePath + "/" + mExternalStorageFolder
        // listFiles returns null when the path is not a readable directory, which is handled as
        // the empty case below.
        val fileList = File(dirPath).listFiles()

        val noMappingFoundTextView = mRootView?.findViewById(R.id.noMappingFoundTextView) as TextView?
        if (fileList != null && fileList.isNotEmpty()) {
            noMappingFoundTextView?.visibility = View.GONE
            for (mappingFile in fileList) {
                // Split on dots, dropping trailing empty parts
                val fileNameSplit = mappingFile.name.split(Regex("""\.""")).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (fileNameSplit[fileNameSplit.size - 1] == getString(R.string.midi_mapping_file_extension)) {
                    val mappingButton = layoutInflater?.inflate(R.layout.dialog_fragment_mappings_mapping, layout, false) as Button
                    val mappingFileNameSplitIndex = mappingFile.name?.lastIndexOf('.')
                    // The button shows the name without its extension, e.g. "drums.x" becomes
                    // "drums".
                    val mappingFileName = mappingFile.name?.substring(0, mappingFileNameSplitIndex!!)
                    mappingButton.text = mappingFileName
                    mappingButton.setOnClickListener {
                        try {
                            // Each click re-reads the file, so edits made on disk after the list
                            // was built are picked up.
                            val fileInputStream = FileInputStream(mappingFile.path)
                            val reader = InputStreamReader(fileInputStream, Charsets.UTF_8)
                            val buffer = CharArray(128)
                            val stringBuilder = StringBuilder()
                            var result: Int
                            do {
                                // Reads up to 128 chars at a time and appends only the count
                                // returned; a negative count means end of stream.
                                result = reader.read(buffer, 0, buffer.size)
                                if (result < 0)
                                    break
                                stringBuilder.append(buffer, 0, result)
                            } while (true)
                            val gson = Gson()
                            try {
                                // Any parse exception is only logged, leaving the dialog open and
                                // the project unchanged.
                                val midiInputsMapping = gson.fromJson(stringBuilder.toString(), ProjectMidiInputsMapping::class.java)
                                // Gson returns null for empty input, in which case nothing is
                                // loaded and no message is shown.
                                if (midiInputsMapping != null) {
                                    mActivity?.mProject?.setMidiInputsMapping(midiInputsMapping)
                                    val mappingLoadedTemplate = getString(R.string.mapping_loaded)
                                    // The message uses the full file name, extension included.
                                    val mappingLoadedText = String.format(mappingLoadedTemplate, mappingFile.name)
                                    Toast.makeText(activity, mappingLoadedText, Toast.LENGTH_LONG).show()
                                    dismiss()       // close the dialog after loading the mapping successfully
                                }
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                            fileInputStream.close()
                        }
                        catch (ex: IOException) {
                            // Reached when the file cannot be opened or read; the dialog stays
                            // open so another file can be tried.
                            val projectNotLoadedTemplate = getString(R.string.project_not_loaded) + "\n"
                            val projectNotLoadedText = String.format(projectNotLoadedTemplate, mappingFile.name)
                            Toast.makeText(activity, projectNotLoadedText, Toast.LENGTH_LONG).show()
                            ex.printStackTrace()
                        }

                    }

                    layout?.addView(mappingButton)
                }

            }
        }
        else {
            // Shown only when the folder listing is null or empty.
            noMappingFoundTextView?.visibility = View.VISIBLE
        }

    }


}
