/*
 * Exports the current project as a WAV file into a folder on external storage and then offers to
 * share or open the result. onCreateDialog stops the activity clock, inflates the layout and wires
 * every view. The name field is pre-filled from the project path. Each edit either replaces slash
 * characters or re-checks whether the target file exists, which switches between the OK and
 * Replace buttons. Either button runs saveFile, which hides the inputs and renders on a background
 * thread, then calls exportFinished on the UI thread. exportFinished stores the path that the
 * share and open buttons read.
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

import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityProjectUtils

class ExportWavDialogFragment : AppCompatDialogFragment() {

	/**
	 * Host activity, cast in onCreateDialog. The cast throws if the host is not a MainActivity,
	 * and yields null if the fragment has no activity.
	 */
	internal var mActivity: MainActivity? = null

	private var mRootView: View? = null
	private var fileExistsTextView: TextView? = null
	private var fileNameEmptyTextView: TextView? = null
	private var exportFinishedTextView: TextView? = null
	private var exportFinishedFailTextView: TextView? = null
	private var wavExportTextView: TextView? = null
	private var wavCreationProgressBar: ProgressBar? = null
	private var inputsScrollView: ScrollView? = null
	private var exportNameEditText: EditText? = null
	private var okButton: Button? = null
	private var replaceButton: Button? = null
	private var cancelButton: Button? = null
	/**
	 * Path of the last export result. It is written by exportFinished and read by the share, open
	 * and open-folder buttons, so those buttons only make sense after an export.
	 */
	private var mFilePath = ""

	companion object {
		const val TAG = "export_wav_dialog_fragment"

		fun newInstance(): ExportWavDialogFragment {
			return ExportWavDialogFragment()
		}

		/**
		 * API 24 (N) and later take the flag argument; older versions use the single-argument
		 * overload.
		 */
		@SuppressWarnings("deprecation")
		private fun fromHtml(html: String): Spanned {
			return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
			} else {
				Html.fromHtml(html)
			}
		}
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// The clock is stopped while the dialog is open, and onDismiss stops it again when the
		// dialog closes.
		mActivity = activity as MainActivity?
		mActivity?.stopClock()

		val builder = AlertDialog.Builder(activity)
		mRootView = View.inflate(activity, R.layout.dialog_fragment_export_wav, null)
		builder.setView(mRootView)

		val dialog = builder.create()
		dialog.setTitle(getString(R.string.export_wav))

		// Clears any path left over from an earlier dialog instance, so the finished-state buttons
		// start with no file.
		mFilePath = ""
		loadViews()
		return dialog
	}

	override fun onStart() {
		super.onStart()

		// Runs after the views are bound in onCreateDialog, so the buttons match the pre-filled
		// name when the dialog first shows.
		checkFileNameExists()
	}

	override fun onDismiss(dialog: DialogInterface) {
		mActivity?.stopClock()
		super.onDismiss(dialog)
	}

	private fun loadViews() {
		inputsScrollView = mRootView?.findViewById(R.id.inputsScrollView)
		fileExistsTextView = mRootView?.findViewById(R.id.fileExistsTextView)
		fileNameEmptyTextView = mRootView?.findViewById(R.id.fileNameEmptyTextView)
		exportFinishedTextView = mRootView?.findViewById(R.id.exportFinishedTextView)
		exportFinishedFailTextView = mRootView?.findViewById(R.id.exportFinishedFailTextView)
		wavExportTextView = mRootView?.findViewById(R.id.wavExportTextView)
		wavCreationProgressBar = mRootView?.findViewById(R.id.wavCreationProgressBar)

		loadInputsViews()
		loadButtonViews()
		loadFinishedButtonsViews()

		// A missing activity or project counts as zero notes. In that case the inputs are hidden
		// and only the no-note message shows.
		if ((mActivity?.mProject?.getNoteCount() ?: 0) <= 0) {
			mRootView?.findViewById<View>(R.id.inputsLayout)?.visibility = View.GONE
			mRootView?.findViewById<View>(R.id.projectNoNoteTextView)?.visibility = View.VISIBLE
		}
	}

	private fun loadInputsViews() {
		exportNameEditText = mRootView?.findViewById(R.id.exportNameEditText)
		val currentProjectFilePath = mActivity?.getCurrentProjectFilePath()
		if (currentProjectFilePath != null && currentProjectFilePath.isNotEmpty()) {
			// Strips the extension from the project path. A path with no dot is kept whole.
			val filePath = currentProjectFilePath.substringBeforeLast(".")
			// Keeps the last path segment. For example, "/x/Music/song.mid" becomes
			// "/x/Music/song" and then "song".
			val fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1)
					.replace("[/\\\\]".toRegex(), " ")
			exportNameEditText?.setText(fileName)
		}

		exportNameEditText?.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
			}

			override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
				// Matches any text that contains a slash or a backslash.
				val regexPatternWithAuthorized = ".*[" + "/\\\\" + "].*"

				if (sequence.toString().matches(regexPatternWithAuthorized.toRegex())) {
					val toastUnauthorized = resources.getString(R.string.unauthorized_character)
					Toast.makeText(activity, toastUnauthorized, Toast.LENGTH_SHORT).show()
					// Each forbidden character becomes one space, so the length is unchanged and
					// the old selectionEnd stays a valid index. setText fires this watcher again,
					// and the clean text then reaches checkFileNameExists.
					val newText = sequence.toString().replace(("[" + "/\\\\" + "]").toRegex(), " ")
					val selectionEnd = exportNameEditText?.selectionEnd ?: 0
					exportNameEditText?.setText(newText)
					exportNameEditText?.setSelection(selectionEnd, selectionEnd)
				} else {
					checkFileNameExists()
				}
			}

			override fun afterTextChanged(s: Editable) {
			}
		})

		mRootView?.findViewById<ImageButton>(R.id.selectFileButton)?.setOnClickListener {
			val allowedExtensions = arrayListOf(getString(R.string.extension_wav))
			// Opens a picker limited to the WAV extension. The request code tells MainActivity
			// which flow the result belongs to.
			FragmentUtils.showExportSelectFileDialogFragment(mActivity, getString(R.string.select_wav_file), allowedExtensions, MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_WAV_SELECT_FILE)
		}
	}

	private fun loadButtonViews() {
		okButton = mRootView?.findViewById(R.id.okButton)
		replaceButton = mRootView?.findViewById(R.id.replaceButton)
		// Both buttons run the same export. Replace simply overwrites the existing file of that
		// name.
		okButton?.setOnClickListener { saveFile() }
		replaceButton?.setOnClickListener { saveFile() }
		cancelButton = mRootView?.findViewById(R.id.cancelButton)
		cancelButton?.setOnClickListener {
			// If the activity does not allow a fragment commit, the click does nothing and the
			// dialog stays open.
			if (mActivity?.allowFragmentCommit() == true) {
				dismiss()
			}
		}
	}

	private fun loadFinishedButtonsViews() {
		mRootView?.findViewById<ImageButton>(R.id.shareFileButton)?.setOnClickListener {
			val midiFile = File(mFilePath)

			val share = Intent()

			share.action = Intent.ACTION_SEND_MULTIPLE
			share.type = "text/html"

			val subject = resources.getString(R.string.share_file_subject, midiFile.name)
			share.putExtra(Intent.EXTRA_SUBJECT, subject)
			share.putExtra(Intent.EXTRA_TEXT, fromHtml(getString(R.string.share_midi_file_body)))
			// The URI comes from the FileProvider authority packageName + ".provider". The !!
			// throws if the dialog has lost its activity.
			val midiFileUri = FileProvider.getUriForFile(mActivity!!,
					mActivity!!.applicationContext.packageName + ".provider",
					midiFile)
			val listUri = ArrayList<Uri>()
			listUri.add(midiFileUri)
			share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, listUri)

			startActivity(Intent.createChooser(share, getString(R.string.share)))
		}

		mRootView?.findViewById<ImageButton>(R.id.openFileButton)?.setOnClickListener {
			val midiFile = File(mFilePath)

			val openFile = Intent(Intent.ACTION_VIEW)
			openFile.setDataAndType(
					FileProvider.getUriForFile(
							mActivity!!,
							mActivity!!.applicationContext.packageName + ".provider",
							midiFile
					),
					"audio/x-wav"
			)
			// Lets the chosen app read the content URI, which it could not open without this
			// grant.
			openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

			val intent = Intent.createChooser(openFile, "Choose an application to open with:")
			startActivity(intent)
		}

		mRootView?.findViewById<ImageButton>(R.id.openFileFolderButton)?.setOnClickListener {
			val midiFile = File(mFilePath)

			val openFile = Intent(Intent.ACTION_VIEW)
			// Points at the parent directory of the exported file instead of the file itself.
			openFile.setDataAndType(
					FileProvider.getUriForFile(
							mActivity!!,
							mActivity!!.applicationContext.packageName + ".provider",
							midiFile.parentFile
					),
					"resource/folder"
			)
			openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

			val intent = Intent.createChooser(openFile, "Choose an application to open the folder with:")
			startActivity(intent)
		}
	}

	/**
	 * Maps the name field to three UI states. Take "song", which resolves to <external
	 * storage>/<default folder>/song.wav. If that file exists, OK is disabled and Replace and the
	 * exists hint are shown. If it does not exist, only OK is shown. If the name is empty, both
	 * buttons are hidden and the empty-name hint is shown.
	 */
	private fun checkFileNameExists() {
		val fileName = exportNameEditText?.text.toString()
		if (fileName.isNotEmpty()) {
			val mainPath = Environment.getExternalStorageDirectory().toString()
			val folder = File(mainPath + "/" + resources.getString(R.string.external_storage_default_folder_name))
			// The leading separator in the child name is absorbed when it is joined to folder,
			// giving folder/name.wav.
			val file = File(folder, File.separator + fileName + ".wav")
			val exists = file.exists()
			if (exists) {
				okButton?.isEnabled = false
				replaceButton?.visibility = View.VISIBLE
				fileExistsTextView?.visibility = View.VISIBLE
				fileNameEmptyTextView?.visibility = View.GONE
			} else {
				okButton?.visibility = View.VISIBLE
				okButton?.isEnabled = true
				replaceButton?.visibility = View.GONE
				fileExistsTextView?.visibility = View.GONE
				fileNameEmptyTextView?.visibility = View.GONE
			}
		} else {
			okButton?.visibility = View.GONE
			replaceButton?.visibility = View.GONE
			fileExistsTextView?.visibility = View.GONE
			fileNameEmptyTextView?.visibility = View.VISIBLE
		}
	}

	/**
	 * Setting the text triggers the watcher, so the slash replacement and the existence check both
	 * apply to names set this way.
	 */
	fun setFileName(fileName: String) {
		exportNameEditText?.setText(fileName)
	}

	/**
	 * Runs on the UI thread when the background render ends. The inputs stay hidden and only
	 * Cancel returns, either with the success message and links or with the failure message.
	 */
	internal fun exportFinished(exported: Boolean, savedFilePath: String) {
		wavExportTextView?.visibility = View.GONE
		wavCreationProgressBar?.visibility = View.GONE
		cancelButton?.visibility = View.VISIBLE

		mFilePath = savedFilePath
		val file = File(savedFilePath)
		if (exported) {
			// The message shows the file name together with the name of its parent folder.
			exportFinishedTextView?.text = mActivity?.getString(R.string.file_exported_with_file_name_and_folder_name,
					file.name,
					file.parentFile.name)
			exportFinishedTextView?.visibility = View.VISIBLE

			val intentsLinksLayout = mRootView?.findViewById<LinearLayout>(R.id.intentsLinksLayout)
			intentsLinksLayout?.visibility = View.VISIBLE

			mActivity?.let {
				val animationFadeIn = AnimationUtils.loadAnimation(it, R.anim.fade_in)
				exportFinishedTextView?.startAnimation(animationFadeIn)
				intentsLinksLayout?.startAnimation(animationFadeIn)
			}
		} else {
			exportFinishedFailTextView?.visibility = View.VISIBLE
		}
	}

	/**
	 * Switches the UI to the progress state before the work starts, so the buttons cannot be
	 * pressed again during an export. It always returns false.
	 */
	private fun saveFile(): Boolean {
		inputsScrollView?.visibility = View.GONE
		wavExportTextView?.visibility = View.VISIBLE
		wavCreationProgressBar?.visibility = View.VISIBLE
		cancelButton?.visibility = View.GONE
		okButton?.visibility = View.GONE
		replaceButton?.visibility = View.GONE

		val mainPath = Environment.getExternalStorageDirectory().toString()
		val folderName = mainPath + "/" + resources.getString(R.string.external_storage_default_folder_name)
		val fileName = exportNameEditText?.text.toString()
		// Uses the same folder and name rule as checkFileNameExists, so the existence check
		// matches the file written here.
		val wavFilePathName = folderName + File.separator + fileName + ".wav"

		// The MIDI export and render run off the UI thread. The results come back to the UI
		// through runOnUiThread.
		object : Thread() {
			override fun run() {
				// The intermediate MIDI file lives in the app's external files directory under a
				// fixed name, so each export overwrites it.
				val currentProjectMidiExportTmpFilePath = mActivity?.getExternalFilesDir(null)?.path + File.separator + "export_wav_tmp.mid"
				// The !! here throws inside the thread if the activity is gone before the export
				// starts.
				if (MainActivityProjectUtils.exportProjectToMidi(mActivity!!.mProject, currentProjectMidiExportTmpFilePath)) {
					// The intermediate PCM file sits in the export folder next to the target WAV.
					// render receives the MIDI, PCM and WAV paths in that order.
					val currentProjectWavExportTmpFilePath = folderName + File.separator + "export_wav_tmp.pcm"
					// If fluidSynthService is null this call is skipped and the export is
					// reported as failed below.
					val synthService = mActivity?.fluidSynthService
					synthService?.render(currentProjectMidiExportTmpFilePath, currentProjectWavExportTmpFilePath, wavFilePathName)
					mActivity?.runOnUiThread {
						exportFinished(synthService != null, wavFilePathName)
					}
				} else {
					// When the MIDI step fails, nothing is rendered and the dialog shows the
					// failure message.
					Log.d("Volcano", "Volcano ExportWavDialogFragment::SaveFile ERROR exporting midi file: $currentProjectMidiExportTmpFilePath")
					mActivity?.runOnUiThread {
						exportFinished(false, wavFilePathName)
					}
				}
			}
		}.start()
		return false
	}

}
