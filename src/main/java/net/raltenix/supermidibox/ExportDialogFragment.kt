/*
 * Shows a small chooser dialog with one button per export format (MIDI, WAV and OGG) plus a cancel
 * button. Each format button passes the host MainActivity and a storage permission request code
 * specific to that format to the matching FragmentUtils helper, then closes this chooser so only
 * the next dialog remains. The activity reference is captured in onCreate and must be non-null by
 * the time a button is pressed.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatDialogFragment
import net.raltenix.supermidibox.utils.FragmentUtils

class ExportDialogFragment : AppCompatDialogFragment() {

    companion object {
        const val TAG = "export_song_dialog_fragment"

        /**
         * The arguments bundle is empty, and nothing reads from it.
         */
        fun newInstance() =
            ExportDialogFragment().apply {
                arguments = Bundle()
            }
    }

    private var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The nullable cast yields null when there is no activity, yet the button handlers
        // dereference it with !!.
        mActivity = activity as MainActivity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity as Context?)
        val view = View.inflate(activity as Context?, R.layout.dialog_fragment_export, null)
        builder.setView(view)
        val dialog = builder.create()

        dialog.setTitle(R.string.export)

        view.findViewById<Button>(R.id.exportMidiButton)
            .setOnClickListener {
                // Each format passes its own request code constant, so the three export paths can
                // be told apart by that value.
                FragmentUtils.showExportMidiDialogFragment(
                    mActivity!!,
                    MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_MIDI
                )
                this@ExportDialogFragment.dismiss()
            }
        view.findViewById<Button>(R.id.exportWavButton)
            .setOnClickListener {
                FragmentUtils.showExportWavDialogFragment(
                    mActivity!!,
                    MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_WAV
                )
                this@ExportDialogFragment.dismiss()
            }

        view.findViewById<Button>(R.id.exportOggButton)
            .setOnClickListener {
                FragmentUtils.showExportOggDialogFragment(
                    mActivity!!,
                    MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_OGG
                )
                this@ExportDialogFragment.dismiss()
            }

        // Cancel only closes the chooser without opening any export dialog.
        view.findViewById<Button>(R.id.cancelButton)
            .setOnClickListener {
                this@ExportDialogFragment.dismiss()
            }


        return dialog
    }

}
