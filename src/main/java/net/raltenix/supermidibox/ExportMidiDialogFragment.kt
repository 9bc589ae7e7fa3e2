/*
 * Exports the open project as a .mid file into a fixed folder on external storage. onCreateDialog
 * stops the clock and inflates the layout into rootView. onStart then wires the views once, fills
 * in a name taken from the project file, keeps slashes and backslashes out of that name, and
 * checks whether the target file already exists. OK or Replace runs saveFile, which hides the
 * inputs, runs MainActivityProjectUtils.exportProjectToMidi and passes the result to
 * exportFinished. exportFinished stores the path that the share, open and open-folder buttons
 * read.
 */
package net.raltenix.supermidibox

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.TextWatcher
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.content.FileProvider

import java.io.File

import kotlin.text.Regex

import net.raltenix.supermidibox.utils.FragmentUtils
import net.raltenix.supermidibox.utils.MainActivityProjectUtils

class ExportMidiDialogFragment : AppCompatDialogFragment() {

	private var rootView: View? = null
	private var inputsScrollView: ScrollView? = null
	private var sequencesDotsLayout: LinearLayout? = null
	private var exportNameEditText: EditText? = null
	private var finishedTextView: TextView? = null
	private var finishedFailTextView: TextView? = null
	private var cancelButton: Button? = null
	private var okButton: Button? = null
	private var replaceButton: Button? = null
	private var fileExistsTextView: TextView? = null
	/**
	 * Holds "" after the first onStart until an export finishes, then holds the saved path; the
	 * share and open buttons build their File from it.
	 */
	private var mFilePath: String? = null
	/**
	 * Becomes null when the fragment has no host activity, and every button handler checks for
	 * that before it uses it.
	 */
	private var mActivity: MainActivity? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		mActivity = activity as MainActivity?
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		mActivity?.stopClock()

		val builder = AlertDialog.Builder(activity)
		// The inflated view is kept in rootView because onStart looks up all widgets from it and
		// not from the dialog.
		val inflater = android.view.View.inflate(activity, R.layout.dialog_fragment_export_midi, null)
		this.rootView = inflater
		builder.setView(inflater)

		val dialog = builder.create()
		dialog.setTitle(R.string.export_midi)

		return dialog
	}

	override fun onStart() {
		super.onStart()

		// Views are wired on the first start only, so a restart keeps the typed name and adds no
		// second text listener.
		if (this.inputsScrollView != null) return

		this.inputsScrollView = this.rootView?.findViewById(R.id.inputsScrollView)
		this.sequencesDotsLayout = this.rootView?.findViewById(R.id.sequencesDotsLayout)
		this.exportNameEditText = this.rootView?.findViewById(R.id.exportNameEditText)

		// Set name for exported file
		val currentFilePath = mActivity?.getCurrentProjectFilePath()
		if (currentFilePath != null) {
			if (currentFilePath.isNotEmpty()) {
				// Drops the extension: "/x/song.proj" gives "/x/song". A path with no "." is kept
				// whole.
				val projectFileName = currentFilePath.substringBeforeLast(".")
				// lastIndexOf returns -1 when the path has no separator, so the +1 makes the
				// substring start at 0 and the whole name is kept.
				val exportFileName = projectFileName.substring(projectFileName.lastIndexOf(File.separator) + 1)
				// Inside a character class this is a slash and a backslash, so a name such as
				// "a/b" becomes "a b".
				val unauthorizedChars = "/\\\\"
				val exportName =
					exportFileName.replace(Regex("[$unauthorizedChars]"), " ")
				// This text is set before the watcher is added, so it does not trigger a check;
				// the checkFileNameExists call at the end of onStart covers it.
				this.exportNameEditText?.setText(exportName)
			}
		}

		this.exportNameEditText?.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

			}

			override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
				val newTitle = charSequence.toString()
				val unauthorizedChars = "/\\\\"

				// matches() must match the whole string, so the class is wrapped in .* to find a
				// forbidden character anywhere.
				if (newTitle.matches(".*[$unauthorizedChars].*".toRegex())) {
					Toast.makeText(this@ExportMidiDialogFragment.activity, resources.getString(R.string.unauthorized_character), Toast.LENGTH_SHORT).show()
					val cleanedTitle = charSequence.toString()
						.replace("[$unauthorizedChars]".toRegex(), " ")
					// Each forbidden character is replaced by one space, so the length does not
					// change and the saved cursor position stays valid after setText.
					val editTextCurLocation = exportNameEditText?.selectionEnd ?: 0
					// setText fires onTextChanged again; the cleaned text has no forbidden
					// character, so that second pass goes to the else branch and runs the
					// existence check.
					exportNameEditText?.setText(cleanedTitle)
					exportNameEditText?.setSelection(editTextCurLocation, editTextCurLocation)
				} else {
					checkFileNameExists()
				}
			}

			override fun afterTextChanged(editable: Editable) {

			}
		})

		val selectFileButton = this.rootView?.findViewById<ImageButton>(R.id.selectFileButton)
		selectFileButton?.setOnClickListener {
			// Opens the file picker for the .mid extension and passes this request code to
			// FragmentUtils.
			FragmentUtils.showExportSelectFileDialogFragment(mActivity, getString(R.string.select_midi_file), ArrayList(listOf(getString(R.string.extension_midi))), MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_EXPORT_MIDI_SELECT_FILE)
		}

		this.mFilePath = ""
		this.finishedTextView = this.rootView?.findViewById(R.id.finishedTextView)
		this.finishedFailTextView = this.rootView?.findViewById(R.id.finishedFailTextView)

		val shareFileButton = this.rootView?.findViewById<ImageButton>(R.id.shareFileButton)
		shareFileButton?.setOnClickListener {

			if (mActivity != null) {
				val file = File(this.mFilePath)

				//Create the send intent
				val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND_MULTIPLE)
				shareIntent.type = "text/html"

				//Add the message with a string resource
				val subject = resources.getString(R.string.share_file_subject, file.name)
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject)
				// The body resource is parsed as HTML through fromHtml, so markup in it becomes
				// styled text.
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, fromHtml(getString(R.string.share_midi_file_body)))

				val uri =
					FileProvider.getUriForFile(mActivity!!, mActivity!!.applicationContext.packageName + ".provider", file)
				val uris = ArrayList<Uri>()
				uris.add(uri)
				shareIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris)

				//Inflate the chooser
				startActivity(android.content.Intent.createChooser(shareIntent, getString(R.string.share)))
			}
		}

		val openFileInAppButton = this.rootView?.findViewById<ImageButton>(R.id.openFileInAppButton)
		openFileInAppButton?.setOnClickListener {
			if (mActivity != null) {

				val file = File(this.mFilePath)
				if (file.exists()) {
					val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
					val exportedFileUri = FileProvider.getUriForFile(mActivity!!, mActivity!!.applicationContext.packageName + ".provider", file)
					intent.setDataAndType(exportedFileUri, "audio/midi")
					// The read grant lets the chosen app open the content URI, which it could not
					// read otherwise.
					intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
					val choose = android.content.Intent.createChooser(intent, "Choose an application to open with:")
					startActivity(choose)
				} else {
					Toast.makeText(activity, "File not exists", Toast.LENGTH_SHORT).show()
				}
			}
		}

		val openFileFolderButton = this.rootView?.findViewById<ImageButton>(R.id.openFileFolderButton)
		openFileFolderButton?.setOnClickListener {
			if (mActivity != null) {
				val file = File(this.mFilePath)
				val folder = file.parentFile
				// The folder is the parent of mFilePath, so it only exists once an export has set
				// a full path.
				if (folder.exists() && folder.isDirectory) {
					val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
					val folderUri = FileProvider.getUriForFile(mActivity!!, mActivity!!.applicationContext.packageName + ".provider", folder)
					intent.setDataAndType(folderUri, "resource/folder")
					intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
					val chooser = android.content.Intent.createChooser(intent, "Choose an application to open the folder with:")
					startActivity(chooser)
				} else {
					Toast.makeText(activity, "Folder not exists", Toast.LENGTH_SHORT).show()
				}
			}
		}

		this.fileExistsTextView = this.rootView?.findViewById(R.id.fileExistsTextView)

		this. cancelButton = this.rootView?.findViewById(R.id.cancelButton)
		this.cancelButton?.setOnClickListener {
			// When allowFragmentCommit does not return true, the click does nothing and the dialog
			// stays open.
			if (mActivity?.allowFragmentCommit() == true) {
				dismiss()
			}
		}

		this.okButton = this.rootView?.findViewById(R.id.okButton)
		this.okButton?.setOnClickListener {
			saveFile()
		}

		this.replaceButton = this.rootView?.findViewById(R.id.replaceButton)
		// Replace runs the same save as OK; it is shown only when checkFileNameExists finds that
		// the target file already exists.
		this.replaceButton?.setOnClickListener {
			saveFile()
		}

		// Sets the button state for the prefilled name, since filling it in did not go through the
		// watcher.
		this.checkFileNameExists()
	}

	/**
	 * The clock is stopped again on dismiss, as it was when the dialog was created.
	 */
	override fun onDismiss(dialog: DialogInterface) {
		mActivity?.stopClock()
		super.onDismiss(dialog)
	}

	private fun checkFileNameExists() {
		val filename = this.exportNameEditText?.text.toString()
		val root = Environment.getExternalStorageDirectory().toString()
		val myDir = File("$root/${resources.getString(R.string.external_storage_default_folder_name)}")
		// This resolves to the same path that saveFile writes: a name of "song" gives
		// <root>/<folder>/song.mid.
		val file = File(myDir, File.separator + "$filename.mid")
		if (file.exists()) {
			// OK stays visible but disabled here, so a second click cannot overwrite the file;
			// only the Replace button saves.
			this.okButton?.isEnabled = false
			this.replaceButton?.visibility = View.VISIBLE
			this.fileExistsTextView?.visibility = View.VISIBLE
		} else {
			// saveFile hides OK, so it is shown again here as well as enabled.
			this.okButton?.visibility = View.VISIBLE
			this.okButton?.isEnabled = true
			this.replaceButton?.visibility = View.GONE
			this.fileExistsTextView?.visibility = View.GONE
		}
	}

	/**
	 * Replacing the text fires the watcher, so the new name is filtered and checked like typed
	 * input.
	 */
	fun setFileName(fileName: String) {
		exportNameEditText?.setText(fileName)
	}

	/**
	 * Sets up both result texts and shows only the one that matches fileSaved; the input area
	 * stays hidden, leaving Cancel as the only way out.
	 */
	private fun exportFinished(fileSaved: Boolean, filePathSaved: String) {
		this.cancelButton?.visibility = View.VISIBLE
		this.mFilePath = filePathSaved

		val file = File(filePathSaved)

		this.finishedTextView?.text =
			getString(R.string.file_exported_with_file_name_and_folder_name, file.name, file.parentFile.name)
		this.finishedFailTextView?.text = resources.getString(R.string.midi_file_not_exported)

		if (fileSaved) {
			this.finishedTextView?.visibility = View.VISIBLE
			val fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
			this.finishedTextView?.startAnimation(fadeInAnimation)

			val intentsLinksLayout = this.rootView?.findViewById<LinearLayout>(R.id.intentsLinksLayout)
			intentsLinksLayout?.visibility = View.VISIBLE
			intentsLinksLayout?.startAnimation(fadeInAnimation)
		} else {
			this.finishedFailTextView?.visibility = View.VISIBLE
		}

		// The progress dots are hidden in both the success and failure cases.
		this.sequencesDotsLayout?.visibility = View.GONE
	}

	/**
	 * Hides every action button and the inputs before the export, so no second save can start
	 * while one runs.
	 */
	private fun saveFile() {
		this.cancelButton?.visibility = View.GONE
		this.okButton?.visibility = View.GONE
		this.replaceButton?.visibility = View.GONE

		this.inputsScrollView?.visibility = View.GONE
		this.sequencesDotsLayout?.visibility = View.VISIBLE

		val root = Environment.getExternalStorageDirectory().toString()
		val filePathExternalStorage =
			"$root/${resources.getString(R.string.external_storage_default_folder_name)}"
		val filename = this.exportNameEditText?.text.toString()
		val filePath = filePathExternalStorage + File.separator + filename + ".mid"
		// The export runs directly in this call, and its boolean result chooses between the
		// success and failure views.
		exportFinished(MainActivityProjectUtils.exportProjectToMidi(mActivity?.mProject, filePath), filePath)
	}

	companion object {

		/**
		 * Tag string for this dialog fragment.
		 */
		const val TAG: String = "export_song_midi_dialog_fragment"

		fun newInstance(): ExportMidiDialogFragment {
			return ExportMidiDialogFragment()
		}

		/**
		 * Uses the flag-taking Html.fromHtml from API 24 (N) on; older versions get the
		 * single-argument form.
		 */
		@Suppress("DEPRECATION")
		private fun fromHtml(html: String): Spanned {
			return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
				html,
				Html.FROM_HTML_MODE_LEGACY
			)
			else Html.fromHtml(html)
		}
	}
}
