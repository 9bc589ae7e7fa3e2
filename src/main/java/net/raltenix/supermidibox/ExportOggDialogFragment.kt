/*
 * Exports the current project as an Ogg Vorbis file in the app's folder on external storage. The
 * user types or picks a name, then a background thread writes a temporary MIDI file, has the synth
 * service render it to WAV, and passes that WAV to OggVorbisConverter. The converter's listener
 * posts each callback to the UI thread, where it swaps the progress views and finally calls
 * exportFinished. exportFinished stores the result path that the share and open buttons read.
 * onCreateDialog must inflate mRootView before onStart loads the views, and every handler that
 * uses `!!` on a view relies on that order.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.FileProvider

import java.io.File
import java.util.ArrayList

import kotlin.text.Regex

import net.raltenix.androidliboggvorbis.OggVorbisConverter
import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityProjectUtils

class ExportOggDialogFragment : AppCompatDialogFragment() {
    /**
     * Set in onCreateDialog from the host activity. The `as MainActivity?` cast gives null when
     * there is no activity and throws when the host is another Activity type.
     */
    internal var mActivity: MainActivity? = null

    /**
     * Created per dialog instance in onCreateDialog. The same listener object is attached there
     * and removed in onDestroy, so callbacks reach this fragment for its whole life.
     */
    private var mOggCreator: OggVorbisConverter? = null

    private var mRootView: View? = null

    /**
     * Besides holding the name inputs, a null value here tells onStart that the views have not
     * been looked up yet.
     */
    private var inputsScrollView: ScrollView? =null
    private var exportNameEditText: EditText? = null

    private var fileExistsTextView: TextView? = null

    private var okButton: Button? = null
    private var replaceButton: Button? = null
    private var cancelButton: Button? = null

    internal var wavExportTextView: TextView? = null
    internal var wavCreationProgressBar: ProgressBar? = null

    internal var convertProgressTextView: TextView? = null
    internal var convertProgressBar: ProgressBar? = null

    private var exportFinishedTextView: TextView? = null
    private var exportFinishedFailTextView: TextView? = null

    /**
     * Empty until exportFinished stores the converter's output path. The share and open buttons
     * build a File from it, and their layout is only made visible after a successful export.
     */
    private var mFilePath: String = ""

    /**
     * Converter callbacks are not assumed to run on the main thread, so each one posts its view
     * changes through runOnUiThread. If the activity is null, the update is dropped.
     */
    private val mOggVorbisCreatorOnConvertListener = object : OggVorbisConverter.OnConvertListener {
        override fun OnStart(wavFilePath: String) {
            mActivity?.runOnUiThread(object : Runnable {
                override fun run() {
                    wavExportTextView?.visibility = View.GONE
                    wavCreationProgressBar?.visibility = View.GONE
                    convertProgressTextView?.visibility = View.VISIBLE
                    convertProgressBar?.visibility = View.VISIBLE
                    // Switches the bar from the spinner style to a filled bar so the percentages
                    // set in OnConvert are drawn.
                    convertProgressBar?.isIndeterminate = false
                }
            })
        }

        // The percent uses integer division. For example, cpt 30 of total 120 gives 3000 / 120 =
        // 25, and the same value goes to both the label and the bar.
        override fun OnConvert(cpt: Int, total: Int) {
            mActivity?.runOnUiThread(object : Runnable {
                override fun run() {
                    convertProgressTextView?.text =
                            getString(R.string.compression_with_percent, cpt * 100 / total)
                    convertProgressBar?.progress = cpt * 100 / total
                }
            })
        }

        // The success flag and path go to exportFinished on the UI thread, the same entry point
        // saveFile uses when the MIDI step fails.
        override fun OnFinished(success: Boolean, oggFilePath: String) {
            mActivity?.runOnUiThread(object : Runnable {
                override fun run() {
                    exportFinished(success, oggFilePath)
                }
            })
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        //prepare the libogg object
        mOggCreator = OggVorbisConverter()

        // The listener stays attached until the fragment is destroyed, so a result reported
        // while the dialog is stopped still updates it.
        mOggCreator?.addOnConvertListener(mOggVorbisCreatorOnConvertListener)

        mActivity = activity as MainActivity?

        mActivity?.stopClock()

        val builder = AlertDialog.Builder(activity)

        // Inflate the dialog layout
        mRootView = View.inflate(activity, R.layout.dialog_fragment_export_ogg, null)

        builder.setView(mRootView)

        // Create the AlertDialog object and return it
        val d = builder.create()

        d.setTitle(getString(R.string.export_ogg))

        // Cleared on each new dialog, so the share and open buttons never point at an earlier
        // export.
        mFilePath = ""

        return d
    }

    override fun onStart() {
        super.onStart()

        // Views are looked up on the first start only, so the text listener is added once and
        // the typed export name is kept when the dialog restarts.
        if (inputsScrollView == null) {
            loadViews()
        }

        // Runs on every start, not only the first, so a file created while the dialog was hidden
        // switches the OK and Replace buttons correctly.
        checkFileNameExists()
    }

    override fun onDestroy() {
        super.onDestroy()

        mOggCreator?.removeOnConvertListener(mOggVorbisCreatorOnConvertListener)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The clock is stopped again on dismissal as well as in onCreateDialog.
        mActivity!!.stopClock()

        super.onDismiss(dialog)
    }

    private fun loadViews() {
        // Needs mRootView, which onCreateDialog inflates; calling this earlier would throw on the
        // `!!`.
        inputsScrollView = mRootView!!.findViewById(R.id.inputsScrollView)

        fileExistsTextView = mRootView!!.findViewById(R.id.fileExistsTextView)

        wavExportTextView = mRootView!!.findViewById(R.id.wavExportTextView)
        wavCreationProgressBar = mRootView!!.findViewById(R.id.wavCreationProgressBar)

        convertProgressTextView = mRootView!!.findViewById(R.id.convertProgressTextView)
        convertProgressBar = mRootView!!.findViewById(R.id.convertProgressBar)

        exportFinishedTextView = mRootView!!.findViewById(R.id.exportFinishedTextView)

        exportFinishedFailTextView = mRootView!!.findViewById(R.id.exportFinishedFailTextView)

        // The helpers below assign okButton, replaceButton and exportNameEditText, which
        // checkFileNameExists dereferences right after loadViews in onStart.
        loadInputsViews()

        loadButtonViews()

        loadFinishedButtonsViews()
    }

    private fun loadInputsViews() {
        exportNameEditText = mRootView?.findViewById(R.id.exportNameEditText)

        // Prefills the name from the project path. For example, "/dir/My.song.mid" loses its last
        // extension to give "/dir/My.song", and the part after the last separator leaves
        // "My.song". An empty path leaves the field as inflated.
        mActivity?.getCurrentProjectFilePath()
                ?.let { currentProjectFilePath ->
                    if (currentProjectFilePath.length > 0) {
                        // Drops the extension; a path with no dot is kept whole.
                        val filenameWithoutExtension = currentProjectFilePath.substringBeforeLast(".")
                        val filenameWithoutPath = filenameWithoutExtension.substring(
                                filenameWithoutExtension.lastIndexOf(File.separator) + 1)
                        // The character class holds a slash and a backslash, so "a\b" becomes "a
                        // b". Spaces replace them one for one, which keeps the length unchanged.
                        val filenameSafe = filenameWithoutPath.replace(Regex("[" + "/\\\\" + "]"), " ")
                        exportNameEditText?.setText(filenameSafe)
                    }
                }

        exportNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // A name with a slash or backslash gets a toast and is rewritten with spaces. The
                // setText call fires this watcher again, and that second pass finds no such
                // character and runs checkFileNameExists. Each replacement swaps one character for
                // one, so the cursor index read before setText is still in range afterwards.
                if (s.toString().matches(Regex(".*[" + "/\\\\" + "].*"))) {
                    // Display a message
                    val mToast = Toast.makeText(this@ExportOggDialogFragment.activity,
                            this@ExportOggDialogFragment.resources.getString(R.string.unauthorized_character),
                            Toast.LENGTH_SHORT)
                    mToast.show()
                    val filenameSafe = s.toString().replace(Regex("[" + "/\\\\" + "]"), " ")
                    // put the cursor where it was
                    val selectionIndex = exportNameEditText!!.selectionEnd
                    exportNameEditText!!.setText(filenameSafe)
                    exportNameEditText!!.setSelection(selectionIndex, selectionIndex)
                } else {
                    checkFileNameExists()
                }
            }
        })

        // Opens the file picker for .ogg files with a request code that ties the result to this
        // export.
        mRootView!!.findViewById<ImageButton>(R.id.selectFileButton)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        FragmentUtils.showExportSelectFileDialogFragment(
                                mActivity!!,
                                getString(R.string.select_ogg_file),
                                arrayListOf(getString(R.string.extension_ogg)),
                                MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_OGG_SELECT_FILE)
                    }
                })
    }

    private fun loadButtonViews() {
        okButton = mRootView!!.findViewById(R.id.okButton)
        replaceButton = mRootView!!.findViewById(R.id.replaceButton)

        okButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                saveFile()
            }
        })

        // Replace is only shown when the target file exists, and it runs the same saveFile as OK.
        // The existence check changes which button is offered, not how the file is written.
        replaceButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                saveFile()
            }
        })

        cancelButton = mRootView!!.findViewById(R.id.cancelButton)

        cancelButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // If allowFragmentCommit returns false, the tap does nothing and the dialog stays
                // open.
                if(mActivity!!.allowFragmentCommit()) {
                    dismiss()
                }
            }
        })
    }

    private fun loadFinishedButtonsViews() {
        // Shares the exported file through a FileProvider URI in a one-item EXTRA_STREAM list. The
        // authority, package name plus ".provider", must match a provider declared for the app, or
        // getUriForFile throws.
        mRootView!!.findViewById<ImageButton>(R.id.shareFileButton).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val file = File(mFilePath)
                        val intent = Intent()
                        intent.action = Intent.ACTION_SEND_MULTIPLE
                        intent.type = "text/html"
                        val extra_subject: String = resources.getString(R.string.share_file_subject,
                                file.name)
                        intent.putExtra(Intent.EXTRA_SUBJECT, extra_subject)
                        val textHtml: String = getString( R.string.share_midi_file_body)
                        intent.putExtra(Intent.EXTRA_TEXT, fromHtml(textHtml))
                        val fileUri: Uri = FileProvider.getUriForFile(
                                mActivity!!,
                                mActivity!!.applicationContext.packageName + ".provider", file)
                        val fileUris = ArrayList<Uri>()
                        fileUris.add(fileUri)
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
                        startActivity(Intent.createChooser(intent, getString(R.string.share)))
                    }
                })

        // The read-permission flag lets the chosen app open the content URI without storage access
        // of its own.
        mRootView!!.findViewById<ImageButton>(R.id.openFileButton).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val file = File(mFilePath)
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(FileProvider.getUriForFile(
                                mActivity!!,
                                mActivity!!.applicationContext.packageName + ".provider", file),
                                "audio/x-wav")
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        val chooser = Intent.createChooser(intent,
                                "Choose an application to open with:")
                        startActivity(chooser)
                    }
                })

        // Uses the parent directory of the exported file. FileProvider only maps paths its
        // configuration covers, so a folder outside those paths makes getUriForFile throw.
        mRootView!!.findViewById<ImageButton>(R.id.openFileFolderButton).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val file = File(mFilePath)
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(FileProvider.getUriForFile(
                                mActivity!!,
                                mActivity!!.applicationContext.packageName + ".provider",
                                file.parentFile),
                                "resource/folder")
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        val chooser = Intent.createChooser(intent,
                                "Choose an application to open the folder with:")
                        startActivity(chooser)
                    }
                })
    }

    /**
     * Builds the target path the same way saveFile does: the external storage root, the default
     * folder name, then the typed name plus the dot_ogg string. The two must stay in step, or the
     * warning would describe a different file than the one written. An empty name checks a file
     * named only by the dot_ogg string.
     */
    private fun checkFileNameExists() {
        val fileName: String = exportNameEditText!!.text.toString()
        val root: String = Environment.getExternalStorageDirectory().toString()
        val myDir = File(root + "/" + resources.getString(R.string.external_storage_default_folder_name))
        val file = File(myDir, File.separator + fileName + getString(R.string.dot_ogg))
        if (file.exists()) {
            // When the file exists, OK stays visible but disabled, and Replace is shown next to
            // it. The else branch restores OK's visibility in case it was hidden.
            okButton!!.isEnabled = false
            replaceButton!!.visibility = View.VISIBLE
            fileExistsTextView!!.visibility = View.VISIBLE
        } else {
            okButton!!.visibility = View.VISIBLE
            okButton!!.isEnabled = true
            replaceButton!!.visibility = View.GONE
            fileExistsTextView!!.visibility = View.GONE
        }
    }

    /**
     * Requires the views to be loaded. The new text goes through the watcher, so forbidden
     * characters are replaced and the existence check reruns.
     */
    fun setFileName(fileName: String) {
        exportNameEditText!!.setText(fileName)
    }

    /**
     * Always reached on the UI thread, either from the converter listener or from saveFile's MIDI
     * failure branch. The Cancel button, hidden by saveFile, is shown again so the dialog can be
     * closed.
     */
    internal fun exportFinished(exported: Boolean, savedFilePath: String) {
        Log.d("Volcano",
                "Volcano ExportOggDialogFragment::exportFinished exported: $exported, savedFilePath: $savedFilePath")

        wavExportTextView!!.visibility = View.GONE
        convertProgressTextView!!.visibility = View.GONE
        convertProgressBar!!.visibility = View.GONE

        cancelButton!!.visibility = View.VISIBLE

        mFilePath = savedFilePath
        val file = File(savedFilePath)

        // On success, the message names the file and its parent folder. One fade-in Animation
        // instance is started on both the message and the share/open links layout.
        if (exported) {
            exportFinishedTextView!!.text = getString(
                    R.string.file_exported_with_file_name_and_folder_name,
                    file.name, file.parentFile.name)
            val animation: Animation = AnimationUtils.loadAnimation(
                    activity,
                    R.anim.fade_in)
            exportFinishedTextView!!.visibility = View.VISIBLE
            exportFinishedTextView!!.startAnimation(animation)

            val intentsLinksLayout = mRootView!!.findViewById<LinearLayout>(R.id.intentsLinksLayout)
            intentsLinksLayout.visibility = View.VISIBLE
            intentsLinksLayout.startAnimation(animation)

        } else {
            exportFinishedFailTextView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Hides the inputs and all three buttons before starting, so a second export cannot begin
     * while this one runs.
     */
    private fun saveFile(): Boolean {
        inputsScrollView!!.visibility = View.GONE

        wavExportTextView!!.visibility = View.VISIBLE
        wavCreationProgressBar!!.visibility = View.VISIBLE

        okButton!!.visibility = View.GONE
        replaceButton!!.visibility = View.GONE
        cancelButton!!.visibility = View.GONE

        val folder: String = Environment.getExternalStorageDirectory().toString()
        val externalStorageDefaultFolderPath = folder + "/" +
                resources.getString(R.string.external_storage_default_folder_name)
        val filename: String = exportNameEditText!!.text.toString()
        val oggFilePath: String = (externalStorageDefaultFolderPath + File.separator
                + filename + getString(R.string.dot_ogg))
        // The temporary MIDI goes in the app-specific external files directory. If
        // getExternalFilesDir returns null, the `!!` throws on the UI thread before the worker
        // thread starts.
        val midiFilePathTmp: String = mActivity!!.getExternalFilesDir(null)!!.path +
                File.separator + "export_wav_tmp.mid"

        // Render MIDI -> WAV -> OGG in the background; the converter listener reports progress
        object : Thread() {
            override fun run() {
                // exportProjectToMidi reports success as a Boolean. On false, no render or
                // conversion is attempted, and the failure message is shown through
                // exportFinished.
                if (MainActivityProjectUtils.exportProjectToMidi(
                        mActivity!!.mProject, midiFilePathTmp)) {
                    val pcmFilePathTmp = externalStorageDefaultFolderPath + File.separator +
                            "export_wav_tmp.pcm"
                    val wavFilePathTmp = externalStorageDefaultFolderPath + File.separator +
                            "export_wav_tmp.wav"
                    // The PCM and WAV temporaries sit in the same export folder as the final OGG.
                    // If the activity or its synth service is null, the safe calls skip the
                    // render.
                    mActivity?.getFluidSynthService()?.render(midiFilePathTmp, pcmFilePathTmp,
                            wavFilePathTmp)

                    mOggCreator?.convert(wavFilePathTmp, oggFilePath, 0.9f)

                    // Only the temporary WAV is removed after convert returns. The temporary MIDI
                    // and PCM files are left in place.
                    val wavFile = File(wavFilePathTmp)
                    wavFile.delete()
                } else {
                    Log.d("Volcano",
                            "Volcano ExportOggDialogFragment::SaveFile ERROR exporting midi file: " +
                                    midiFilePathTmp)
                    mActivity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            exportFinished(false, oggFilePath)
                        }
                    })
                }
            }
        }.start()
        return false
    }

    companion object {
        const val TAG = "export_ogg_dialog_fragment"

        fun newInstance() = ExportOggDialogFragment()

        /**
         * From Android N onward, the flag-taking overload is used with legacy mode. Older versions
         * fall back to the single-argument form, which is the only one they have.
         */
        private fun fromHtml(html: String): Spanned {
            val result: Spanned
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            } else {
                result = Html.fromHtml(html)
            }
            return result
        }
    }
}
