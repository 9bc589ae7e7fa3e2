/*
 * Shows a dialog that lists the files in an app folder on external storage whose extension is in
 * an allowed list, and lets the user pick one as an export file name. The title and the allowed
 * extensions come in through the argument bundle built by newInstance and are read in onCreate.
 * onCreateDialog inflates the view before refreshMappingsLayout fills it with one button per
 * matching file. A click passes the name without its extension to whichever of the MIDI, WAV and
 * OGG export dialogs are currently registered under their tags, then closes this dialog.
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

import androidx.appcompat.app.AppCompatDialogFragment

import java.io.File

class ExportSelectFileDialogFragment : AppCompatDialogFragment() {

    private var mActivity: MainActivity? = null
    private var mDialogTitle: String? = null
    /**
     * Stays empty when the argument is missing, in which case no file matches and the list shows
     * no buttons.
     */
    private var mAllowedExtensions = ArrayList<String>()
    private var mRootView: View? = null
    private var mExternalStorageFolder: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mDialogTitle = arguments?.getString(ARG_DIALOG_TITLE)
            mAllowedExtensions = arguments?.getStringArrayList(ARG_ALLOWED_EXTENSIONS) ?: ArrayList()
        }
        // The cast throws if the host activity is not a MainActivity, and gives null when the
        // fragment is not attached.
        mActivity = activity as MainActivity?
        mExternalStorageFolder = getString(R.string.external_storage_default_folder_name)
        setStyle(STYLE_NORMAL, 0)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(mActivity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_export_midi_select_file, null)
        builder.setView(mRootView)
        val dialog: AlertDialog = builder.create()
        dialog.setTitle(mDialogTitle)
        // Must run after mRootView is assigned, because every view lookup in the refresh goes
        // through mRootView.
        refreshMappingsLayout()
        return dialog
    }

    private fun refreshMappingsLayout() {
        val inflater = mActivity?.layoutInflater
        val filesLayout = mRootView?.findViewById<LinearLayout>(R.id.filesLayout)
        filesLayout?.removeAllViews()
        val path = Environment.getExternalStorageDirectory()
        val dirPath = path.absolutePath + "/" + mExternalStorageFolder
        // listFiles returns null when the path is not a readable directory, which the check below
        // treats like an empty folder.
        val fileList = File(dirPath).listFiles()
        val noFileLayout = mRootView?.findViewById<TextView>(R.id.noFileFoundTextView)

        // The "no file" text is shown only when the folder has no entries at all; if it has
        // entries but none match, the list is left empty with the text hidden.
        if (fileList != null && fileList.isNotEmpty()) {
            noFileLayout?.visibility = View.GONE
            for (file in fileList) {
                val filename = file.name
                // Kotlin's split keeps trailing empty parts, so they are dropped here: "song.mid"
                // gives ["song", "mid"], while "song." gives ["song", ""] and then ["song"].
                val filenameArray = filename.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val extension = filenameArray.last()
                // The comparison is exact and case-sensitive, so "MID" does not match "mid".
                if (mAllowedExtensions.contains(extension)) {
                    val button = inflater?.inflate(R.layout.dialog_fragment_export_midi_select_file_file, filesLayout, false) as Button
                    // Only the last extension is cut off, so "my.song.mid" is shown as "my.song".
                    val displayName = filename.substring(0, filename.lastIndexOf('.'))
                    button.text = displayName
                    button.setOnClickListener {
                        val filenameMinusExtension = file.name.substring(0, file.name.lastIndexOf('.'))
                        // Set the file name in each export dialog
                        val midiFragment = mActivity?.supportFragmentManager?.findFragmentByTag("export_song_midi_dialog_fragment") as ExportMidiDialogFragment?
                        midiFragment?.setFileName(filenameMinusExtension)
                        val wavFragment = mActivity?.supportFragmentManager?.findFragmentByTag("export_wav_dialog_fragment") as ExportWavDialogFragment?
                        wavFragment?.setFileName(filenameMinusExtension)
                        val oggFragment = mActivity?.supportFragmentManager?.findFragmentByTag("export_ogg_dialog_fragment") as ExportOggDialogFragment?
                        oggFragment?.setFileName(filenameMinusExtension)
                        dismiss()
                    }
                    filesLayout?.addView(button)
                }
            }
        }
        else {
            // No files found, show nofilefoundlayout
            noFileLayout?.visibility = View.VISIBLE
        }
    }

    companion object {
        const val TAG = "export_select_file_dialog_fragment"
        const val ARG_DIALOG_TITLE = "dialog_title"
        const val ARG_ALLOWED_EXTENSIONS = "allowed_extensions"

        /**
         * Packs the arguments into a Bundle, so they are restored with the fragment and read again
         * in onCreate.
         */
        fun newInstance(dialogTitle: String, allowedExtensions: ArrayList<String>): ExportSelectFileDialogFragment {
            val fragment = ExportSelectFileDialogFragment()
            val args = android.os.Bundle()
            args.putString(ARG_DIALOG_TITLE, dialogTitle)
            args.putStringArrayList(ARG_ALLOWED_EXTENSIONS, allowedExtensions)
            fragment.arguments = args
            return fragment
        }
    }
}
