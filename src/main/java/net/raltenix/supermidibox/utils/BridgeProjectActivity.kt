/*
 * Connects a MainActivity to its current Project. It creates, saves, auto-saves and loads
 * projects, then pushes the project's state to the FluidSynth service, to MIDI output and to
 * whichever fragments are on screen. A project is serialized with Gson to JSON and written as a
 * zip with a single entry. Loading unzips the JSON entry to a temp file, parses it and installs it
 * on the activity, then reloads soundfonts, re-evaluates the local synth flag and refreshes the
 * UI, in that order. The reverb and channel-controller setters write the value into the Project
 * before forwarding it, so the Project stays the record that later saves and resends read.
 */
package net.raltenix.supermidibox.utils

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader
import java.util.Arrays
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.supermidibox.ChannelsControlChangeFragment
import net.raltenix.supermidibox.MainActivity
import net.raltenix.supermidibox.MixerFragment
import net.raltenix.supermidibox.MixerPagerFragment
import net.raltenix.supermidibox.R
import net.raltenix.supermidibox.SequencerFragment
import net.raltenix.supermidibox.SequencesFragment
import net.raltenix.supermidibox.SequencesSimpleFragment
import net.raltenix.supermidibox.project.Project
import net.raltenix.supermidibox.project.ProjectSounfont

/**
 * Holds no fields of its own; every method reads and writes state kept on the MainActivity or
 * Project passed in.
 */
object BridgeProjectActivity {
    fun createNewProject(activity: MainActivity?, timeSignatureNumerator: Int, timeSignatureDenominator: Int,
                         soundFontPath: String?, bpm: Int, scaleTonic: Int, scaleIntervals: IntArray?,
                         sequencesNumberOfBar: Int, artist: String?, title: String?) {
        activity ?: return

        activity.stopClock()

        // The new Project is assigned before the following steps because each of them reads
        // activity.project rather than a parameter.
        activity.project = Project(artist, title, timeSignatureNumerator, timeSignatureDenominator, bpm, scaleTonic,
                scaleIntervals, sequencesNumberOfBar, soundFontPath, 115, true)

        // A null path and name mean the new project is not linked to any file opened earlier.
        activity.setCurrentProjectFilePath(null, null, "MainActivity::createNewProject")

        // Re-derives the effective local synth flag from the preference and the new project's own
        // flag.
        setLocalSynthEnable(activity)

        BridgeProjectActivity.loadProjectRefreshUI(activity)

        Toast.makeText(activity, activity.getString(R.string.project_created), Toast.LENGTH_SHORT).show()

        // Soundfonts are requested last; when the service is not bound, loadProjectSoundFonts only
        // logs.
        BridgeProjectActivity.loadProjectSoundFonts(activity, activity.fluidSynthServiceBound, activity.fluidSynthService, activity.project)
    }

    /**
     * Saves only when the storage permission check passes. Otherwise it returns false without
     * writing a file or showing a toast. On an attempted save, a toast reports the outcome with
     * the target path.
     */
    fun saveCurrentProject(activity: MainActivity?, filePath: String?): Boolean {
        activity ?: return false

        var fileSaved = false

        if(PermissionsUtils.isStoragePermissionGranted(activity, -1, true)) {
            val project = activity.project

            val outFile = File(filePath)

            fileSaved = BridgeProjectActivity.saveProject(project, outFile)

            val toastString: String = if(fileSaved)
                activity.getString(R.string.project_saved, filePath)
            else
                activity.getString(R.string.project_not_saved, filePath)

            Toast.makeText(activity, toastString, Toast.LENGTH_LONG).show()
        }

        return fileSaved
    }

    @JvmStatic
    fun autoSaveCurrentProject(activity: MainActivity?): Boolean {
        activity ?: return false

        var fileSaved = false

        val appFilesDir = activity.filesDir

        val dstPath = File(appFilesDir, activity.getString(R.string.auto_save_project_file_name))
        Log.d("Volcano", "Volcano MainActivity::autoSaveCurrentProject dstPath: ${dstPath.path}")

        Log.d("Volcano", "Volcano MainActivity::autoSaveCurrentProject activity.getCurrentProjectName(): "
                + activity.currentProjectName)
        Log.d("Volcano", "Volcano MainActivity::autoSaveCurrentProject activity.getCurrentProjectFilePath: "
                + activity.currentProjectFilePath)

        //save current opened project name and path
        val sharedPrefs = activity.getPreferences(Context.MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        editor.putString(activity.getString(R.string.prefs_last_opened_project_name),
                activity.currentProjectName)
        editor.putString(activity.getString(R.string.prefs_last_opened_project_path),
                activity.currentProjectFilePath)
        // apply() queues the preference write asynchronously and does not report failure.
        editor.apply()

        //save project
        val project = activity.project

        fileSaved = BridgeProjectActivity.saveProject(project, dstPath)

        if(!fileSaved) {
            Log.d("Volcano", "Volcano MainActivity::saveCurrentProject file not saved")
        }

        return fileSaved
    }

    /**
     * Save project Json to file
     */
    private fun saveProject(project: Project?, outFile: File): Boolean {
        val buffer = ByteArray(2048)

        try {
            val fos = FileOutputStream(outFile.path)

            // json
            val json = Gson().toJson(project)

            // zip
            val out = ZipOutputStream(BufferedOutputStream(fos))

            // The JSON bytes are encoded as UTF-8, matching the UTF-8 reader that loadProject
            // uses.
            val inputStream = BufferedInputStream(ByteArrayInputStream(json.toByteArray(Charsets.UTF_8)), 2048)

            var dstFileName = outFile.path
            // The entry name is the last path segment: "/a/b/song.zip" gives "song.zip". When
            // there is no slash, lastIndexOf returns -1, so the substring starts at 0 and the
            // whole path is kept.
            dstFileName = dstFileName.substring(dstFileName.lastIndexOf("/") + 1)

            out.putNextEntry(ZipEntry(dstFileName))

            // Copies in chunks of up to 2048 bytes until read returns -1 at the end of the stream.
            var count = inputStream.read(buffer, 0, 2048)
            while (count != -1) {
                out.write(buffer, 0, count)
                count = inputStream.read(buffer, 0, 2048)
            }

            inputStream.close()

            // flush
            out.close()
            Log.d("Volcano", "Volcano MainActivity::saveProject FINISHED !!!!")

            return true
        } catch (e: IOException) {
            Log.d("Volcano", "Volcano MainActivity::saveProject IOException: " + Log.getStackTraceString(e))
            e.printStackTrace()
            return false
        }
    }

    @JvmStatic
    fun loadAutoSavedProject(activity: MainActivity?): Boolean {
        activity ?: return false

        val appFilesDir = activity.filesDir
        val srcPath = File(appFilesDir, activity.getString(R.string.auto_save_project_file_name))

        var fileLoaded = false

        if(srcPath.exists()) {
            //try to load zipped project
            fileLoaded = BridgeProjectActivity.loadZipProject(activity, srcPath.path, srcPath.name, false)

            // try to load JSON project
            if(!fileLoaded) {
                // The same path is passed as JSON path and zip path. Because saveFilePath is
                // false, that internal path is never set as the current project file.
                fileLoaded = BridgeProjectActivity.loadProject(activity, srcPath, srcPath.path, srcPath.path, srcPath.name,
                        false)
            }

            if(fileLoaded) {
                //restore last opened project name and path
                val sharedPrefs = activity.getPreferences(Context.MODE_PRIVATE)
                // Replaces the null path that loadProject set with the path and name persisted by
                // autoSaveCurrentProject; either may be null if nothing was stored.
                activity.setCurrentProjectFilePath(
                        sharedPrefs.getString(activity.getString(R.string.prefs_last_opened_project_path), null),
                        sharedPrefs.getString(activity.getString(R.string.prefs_last_opened_project_name), null),
                        "MainActivity::loadAutoSavedProject"
                )
            }
            else {
                val toastString = String.format(activity.getString(R.string.project_not_loaded), srcPath.name)

                Toast.makeText(activity, toastString, Toast.LENGTH_LONG).show()
            }
        }
        else {
            Log.d("Volcano", "Volcano MainActivity::loadAutoSavedProject file not exists: ${srcPath.path}")
        }

        return fileLoaded
    }

    /**
     * Scans every entry of the archive. Each non-directory entry whose name contains the project
     * extension or ends with ".json" is extracted to "extract.tmp" in the external files
     * directory, and when several match, the last one written wins. A file that is not a zip
     * produces no entries, so the method returns false and callers can fall back to loadProject.
     */
    fun loadZipProject(activity: MainActivity?, filePath: String?, fileName: String?,
                       saveFilePath: Boolean): Boolean {
        activity ?: return false

        val file = File(filePath)
        var jsonFile: File? = null
        val buffer = ByteArray(8192)
        var count: Int

        try {
            val zis = ZipInputStream(BufferedInputStream(FileInputStream(file)))

            var ze: ZipEntry?
            while ((zis.nextEntry.also { ze = it }) != null) {
                if (!ze!!.isDirectory) {
                    val filePathz = activity.getExternalFilesDir(null)
                    if (ze!!.name.contains("." + activity.getString(R.string.project_file_extension)) ||
                            ze!!.name.endsWith(".json")) {
                        val newFile = File(filePathz, "extract.tmp")
                        jsonFile = newFile

                        val fos = FileOutputStream(newFile)
                        try {
                            // read on a ZipInputStream returns bytes of the current entry only and
                            // stops at that entry's end.
                            while (zis.read(buffer).also { count = it } > 0) {
                                fos.write(buffer, 0, count)
                            }
                        } finally {
                            fos.close()
                        }
                    }
                }
            }
            zis.close()
        } catch (e: IOException) {
            Log.e("Volcano", "Volcano BridgeProjectActivity::loadZipProject IOException: "
                    + Arrays.toString(e.stackTrace))
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            Log.e("Volcano", "Volcano BridgeProjectActivity::loadZipProject IllegalStateException: "
                    + Arrays.toString(e.stackTrace))
            e.printStackTrace()
        }

        // Load the extracted project, then delete the temp file
        jsonFile?.let {
            if (it.exists()) {
                return BridgeProjectActivity.loadProject(activity, it, it.path, file.path, file.name, saveFilePath).let { success ->
                    if (!it.delete()) {
                        Log.d("Volcano", "Volcano BridgeProjectActivity::loadZipProject temp file not deleted: ${it.path}")
                    }
                    success
                }
            }
        }

        return false
    }

    /**
     * Reads the whole file as UTF-8 and parses it with Gson into a Project. A parse error returns
     * false at once. A read error shows a toast and leaves project null. On success the project is
     * version-checked, installed, linked to a file, and has soundfonts, the local synth flag and
     * the UI refreshed.
     */
    fun loadProject(
        activity: MainActivity?,
        jsonFile: File?,
        jsonFilePath: String?,
        zipFilePath: String?,
        fileName: String,
        saveFilePath: Boolean
    ): Boolean {
        activity ?: return false

        var exception: IOException? = null
        var project: Project? = null

        if (jsonFile != null && jsonFile.exists()) {
            try {
                val fin = FileInputStream(jsonFile.path)
                val buffer = CharArray(128)
                val reader: Reader = InputStreamReader(fin, "UTF-8")

                val stringBuilder = StringBuilder()
                var lengthRead: Int
                // read returns -1 at end of input. The loop appends exactly lengthRead characters
                // from each chunk of up to 128.
                while (reader.read(buffer, 0, buffer.size).also { lengthRead = it } >= 0) {
                    stringBuilder.appendRange(buffer, 0, lengthRead)
                }

                val gson = Gson()
                try {
                    project = gson.fromJson(stringBuilder.toString(), Project::class.java)
                } catch (e: Exception) {
                    Log.e("Volcano", "Volcano MainActivity::loadProject error=${Log.getStackTraceString(e)}")
                    e.printStackTrace()
                    return false
                }
                fin.close()
            } catch (e: IOException) {
                exception = e
            }

            if (exception != null) {
                // The resource string is used as a format string, filled with the JSON file's
                // name.
                val toastString = activity.getString(R.string.project_not_loaded) + "\nFileInputStream"
                Toast.makeText(activity, String.format(toastString, jsonFile.name), Toast.LENGTH_LONG).show()
                exception.printStackTrace()
            }
        } else {
            Log.d("Volcano", "Volcano MainActivity::loadProject file not exists jsonFile.getPath(): ${jsonFile?.path}, fileName: $fileName")
            Toast.makeText(activity, "File ${jsonFile?.path} not exists", Toast.LENGTH_LONG).show()
        }

        project?.let {
            // checkVersion runs before the project is assigned, so every later step sees the
            // checked project.
            it.checkVersion()
            activity.project = it
            // The name is always set, but the path only when saveFilePath is true; auto-save loads
            // pass false so the internal file never becomes the save target.
            activity.setCurrentProjectFilePath(if (saveFilePath) zipFilePath else null, fileName, "MainActivity::loadProject")
            // Playback is reset to sequence 0 here; loadProjectRefreshUI then sets it to the
            // project's editSequenceIndex.
            BridgeProjectActivityPlayingMode.setPlayingSequenceIndex(activity, 0)
            // Soundfonts are only requested while the service is bound.
            if (activity.fluidSynthServiceBound) {
                BridgeProjectActivity.loadProjectSoundFonts(activity, activity.fluidSynthServiceBound, activity.fluidSynthService, it)
            }
            setLocalSynthEnable(activity)
            BridgeProjectActivity.loadProjectRefreshUI(activity)
        } ?: Log.d("Volcano", "Volcano MainActivity::loadProject project is null")
        return project != null
    }

    @JvmStatic
    fun loadProjectRefreshUI(activity: MainActivity?) {
        activity ?: return

        activity.project?.let { project ->
            BridgeProjectActivityMetronome.setMetronome(activity, project.metronomeClick, true)
            BridgeProjectActivityArpeggiator.setArpeggiatorEnable(activity, project.arpeggiatorEnable, true)
            //refresh UI
            MainActivityLayoutUtils.refreshSequencesSpinner(activity, activity.sequenceSpinner, project.editSequenceIndex, false, true)
            MainActivityLayoutUtils.refreshChannelsSpinner(activity, activity.channelSpinner, false, true)
            BridgeProjectActivityPlayingMode.setPlayingSequenceIndex(activity, project.editSequenceIndex)
            BridgeProjectActivityBpm.setBpm(activity, project.bpm, true)
            MainActivityLayoutUtils.refreshDrawerHeaderProjectInfo(activity)
            MainActivityLayoutUtils.refreshQuantize(activity, activity.quantizeTextView)
            MainActivityLayoutUtils.refreshBeatsLayout(activity, activity.midiClock, -1, activity
                    .beatsMainLayout, activity.beatsTextView, activity.barTextView)
            BridgeProjectActivityEditPattern.setEditModeFillType(activity, project.editModeFillType)

            //refresh fragments UI if displayed
            val sequencesFragment = activity.supportFragmentManager.findFragmentByTag(
                    SequencesFragment.TAG) as SequencesFragment?
            sequencesFragment?.refreshSequences()

            // A tag lookup returns null when the fragment is absent, and the nullable cast keeps
            // that null, so the refresh is skipped.
            val sequencesSimpleFragment = activity.supportFragmentManager
                    .findFragmentByTag("sequences_simple_fragment") as SequencesSimpleFragment?
            sequencesSimpleFragment?.let {
                it.refreshProjectInfo()
                it.initSequencesLayout()
            }

            val sequencerFragment = activity.supportFragmentManager.findFragmentByTag(
                    "sequencer_fragment") as SequencerFragment?
            sequencerFragment?.createSequencesLayout()
        }
    }

    @JvmStatic
    fun sendProjectSettings(activity: MainActivity?, from: String?) {
        sendProjectMidiSettings(activity, "MainActivity::sendProjectSettings")
        sendProjectFluidSynthSettings(activity)
    }

    @JvmStatic
    fun sendProjectMidiSettings(activity: MainActivity?, from: String?) {
        activity ?: return

        activity.project?.let { project ->
            for (i in 0 until project.channelsCount) {
                val channel = project.getChannel(i)
                channel?.let {
                    MainActivityMidiSendUtils.sendMidiProgramMessage(activity,
                        MainActivityFluidSynthUtils.getSoundFontId(activity, it.programSoundFontPath),
                        it.programBanknum, it.program, i)

                    //set channels expression
                    MainActivityMidiSendUtils.sendMidiControllerMessage(activity, i,
                        MidiTools.CONTROL_EXPRESSION_CONTROLLER,
                        it.getCc(MidiTools.CONTROL_EXPRESSION_CONTROLLER),
                        false)
                    //set channels volume
                    MainActivityMidiSendUtils.sendMidiControllerMessage(activity, i,
                        MidiTools.CONTROL_CHANNEL_VOLUME,
                        it.getCc(MidiTools.CONTROL_CHANNEL_VOLUME),
                        false)
                }
            }
        }
    }

    /**
     * Runs only when the service is bound and both the project and the service are non-null.
     * Applies the five reverb settings, then re-applies eight controller values on every channel.
     */
    fun sendProjectFluidSynthSettings(activity: MainActivity?) {
        activity ?: return

        if(activity.fluidSynthServiceBound) {
            val project = activity.project
            val fluidSynthService = activity.fluidSynthService

            if (project != null && fluidSynthService != null) {
                //set fluid synth reverb
                setFluidSynthReverbActive(fluidSynthService, project, (project.fluiSynthReverbActive > 0))
                setFluidSynthReverbRoomSize(fluidSynthService, project, project.fluiSynthReverbRoomSize)
                setFluidSynthReverbDamp(fluidSynthService, project, project.fluiSynthReverbDamping)
                setFluidSynthReverbWidth(fluidSynthService, project, project.fluiSynthReverbWidth)
                setFluidSynthReverbLevel(fluidSynthService, project, project.fluiSynthReverbLevel)

                val ccs = intArrayOf(7, 10, 11, 37, 65, 84, 91, 93)

                for (i in 0 until project.channelsCount) {
                    val channel = project.getChannel(i)

                    if (channel != null && activity.fluidSynthServiceBound) {
                        //set channel cc
                        for (cc in ccs) {
                            // Passes the channel's own current value, so the project is unchanged
                            // while MIDI is resent. The synth is updated only if its value
                            // differs.
                            BridgeProjectActivity.setChannelCc(activity, fluidSynthService, project, i, cc, channel.getCc(cc))
                        }
                    }
                }
            }
        }
    }

    /**
     * After deleting, the spinner is refreshed with whatever editSequenceIndex the project holds
     * then, and the fill type display is reapplied.
     */
    fun deleteSequence(activity: MainActivity?, sequenceIndex: Int) {
        activity ?: return

        activity.project?.let { project ->
            project.deleteSequence(sequenceIndex)

            MainActivityLayoutUtils.refreshSequencesSpinner(activity, activity.sequenceSpinner, project.editSequenceIndex,
                    false, true)

            BridgeProjectActivityEditPattern.setEditModeFillType(activity, project.editModeFillType)
        }
    }

    @JvmStatic
    fun loadProjectSoundFonts(activity: MainActivity, fluidSynthServiceBound: Boolean,
                              fluidSynthService: FluidSynthService?, project: Project?) {
        project ?: run {
            Log.d("Volcano", "Volcano BridgeProjectActivity::loadProjectSoundFonts project is null")
            return
        }

        if (fluidSynthServiceBound) {
            if (fluidSynthService != null && fluidSynthService.soundFontCount > 0) {
                fluidSynthService.nativeUnloadAllSoundFonts()
            }

            for (i in project.soundFonts.indices) {
                // Null entries in the list are skipped by the following let.
                val projectSoundfont = project.soundFonts[i] as ProjectSounfont?

                projectSoundfont?.let {
                    val sfPath = projectSoundfont.path
                    if (sfPath != null) {
                        if (File(sfPath).exists()) {
                            // Counts each requested soundfont load on the activity before the
                            // request is made.
                            activity.mFluidSynthServiceLoadingSoundFont++
                            fluidSynthService?.addSoundFont(sfPath)
                        } else {
                            Log.d("Volcano", "Volcano BridgeProjectActivity::loadProjectSoundFonts $i not loaded sfPath: $sfPath")
                        }
                    } else {
                        //default instrument
                        val appExternalFilesDir = activity.getExternalFilesDir(null)
                        if (appExternalFilesDir != null) {
                            val defaultSoundFont = "${appExternalFilesDir.path}/${activity.getString(R.string.default_soundfont_file_name)}"
                            activity.mFluidSynthServiceLoadingSoundFont++
                            fluidSynthService?.addSoundFont(defaultSoundFont)
                        } else {
                            Log.d("Volcano", "Volcano BridgeProjectActivity::loadProjectSoundFonts $i appExternalFilesDir not exists")
                        }
                    }
                }
            }
        } else {
            Log.d("Volcano", "Volcano BridgeProjectActivity::loadProjectSoundFonts fluidSynthService is not Bound")
        }
    }

    /**
     * Stores the gain in the project and applies it to the service if one is given; with a null
     * service only the project changes.
     */
    fun setFluidSynthGain(fluidSynthService: FluidSynthService?, project: Project?, gain: Float) {
        project ?: return

        project.fluiSynthGain = gain
        fluidSynthService?.setGain(project.fluiSynthGain)
    }

    fun setFluidSynthReverbActive(fluidSynthService: FluidSynthService?, project: Project?, active: Boolean) {
        project ?: return

        project.fluiSynthReverbActive = if(active) 1 else 0
        // Sets FluidSynth's reverb-enable setting by name with the stored 1 or 0.
        fluidSynthService?.settingsSetInt("synth.reverb.active", project.fluiSynthReverbActive)
    }

    fun setFluidSynthReverbRoomSize(fluidSynthService: FluidSynthService?, project: Project?, roomSize: Double) {
        project ?: return

        project.fluiSynthReverbRoomSize = roomSize
        // The remaining reverb setters follow the same pattern: store in the project, then set the
        // named FluidSynth numeric setting.
        fluidSynthService?.settingsSetNum("synth.reverb.room-size", project.fluiSynthReverbRoomSize)
    }

    fun setFluidSynthReverbDamp(fluidSynthService: FluidSynthService?, project: Project?, damp: Double) {
        project ?: return

        project.fluiSynthReverbDamping = damp
        fluidSynthService?.settingsSetNum("synth.reverb.damp", project.fluiSynthReverbDamping)
    }

    fun setFluidSynthReverbWidth(fluidSynthService: FluidSynthService?, project: Project?, width: Double) {
        project ?: return

        project.fluiSynthReverbWidth = width
        fluidSynthService?.settingsSetNum("synth.reverb.width", project.fluiSynthReverbWidth)
    }

    fun setFluidSynthReverbLevel(fluidSynthService: FluidSynthService?, project: Project?, level: Double) {
        project ?: return

        project.fluiSynthReverbLevel = level
        fluidSynthService?.settingsSetNum("synth.reverb.level", project.fluiSynthReverbLevel)
    }

    /**
     * Stores the project's local synth flag, then recomputes the effective value; does nothing
     * when there is no project.
     */
    fun setLocalSynthEnable(activity: MainActivity?, enable: Boolean) {
        activity ?: return

        activity.project?.let { project ->
            project.sendMidiEventsToLocalSynth = enable
            setLocalSynthEnable(activity)
        }
    }

    /**
     * The effective flag is the preference (default true) ANDed with the project flag. For
     * example, preference true and project false give false. With no project, the preference alone
     * decides.
     */
    private fun setLocalSynthEnable(activity: MainActivity?) {
        activity ?: return

        val btSyncOn = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(
                activity.getString(R.string.prefs_enable_local_synth), true)

        val localSynthEnable = activity.project?.let { project ->
            btSyncOn and project.sendMidiEventsToLocalSynth
        } ?: btSyncOn

        activity.setLocalSynthEnable2(localSynthEnable)
    }

    @JvmStatic
    fun setChannelCc(activity: MainActivity?, fluidSynthService: FluidSynthService?, project: Project?,
                     channel: Int, type: Int, value: Int) {
        project ?: return

        val projectChannel = project.getChannel(channel)

        projectChannel?.let {
            it.setCc(type, value)

            MainActivityMidiSendUtils.sendMidiControllerMessage(activity, channel, type, value, false)

            // Comparing with the synth's current value avoids sending a cc call that changes
            // nothing.
            if(fluidSynthService != null && value != fluidSynthService.getCc(channel, type)) {
                fluidSynthService.cc(channel, type, value)
            }

            //refresh UI
            when(type) {
                // Controller 7 drives the volume seekbars and 11 the expression seekbars, in both
                // mixer fragments if present.
                7 -> {
                    it.setCc(type, value)

                    activity?.supportFragmentManager?.findFragmentByTag(
                            "mixer_fragment")?.let { fragment ->
                        val mixerFragment = fragment as MixerFragment
                        // The 0–127 value is scaled to a percentage: 127 gives 100 and 64 gives
                        // about 50.4.
                        mixerFragment.refreshVolumeSeekbar(channel, 100f * projectChannel.getCc(type) / 127)
                    }

                    activity?.supportFragmentManager?.findFragmentByTag(
                            "mixer_pager_fragment")?.let { fragment ->
                        val mixerPagerFragment = fragment as MixerPagerFragment
                        mixerPagerFragment.refreshVolumeSeekbar(channel, 100f * projectChannel.getCc(type) / 127)
                    }
                }
                11 -> {
                    it.setCc(type, value)

                    activity?.supportFragmentManager?.findFragmentByTag(
                            "mixer_fragment")?.let { fragment ->
                        val mixerFragment = fragment as MixerFragment
                        mixerFragment.refreshExpressionSeekbar(channel, 100f * projectChannel.getCc(type) / 127)
                    }

                    activity?.supportFragmentManager?.findFragmentByTag(
                            "mixer_pager_fragment")?.let { fragment ->
                        val mixerPagerFragment = fragment as MixerPagerFragment
                        mixerPagerFragment.refreshExpressionSeekbar(channel, 100f * projectChannel.getCc(type) / 127)
                    }
                }
                10 -> it.setCc(type, value)
                // Controllers 91 and 93 refresh the channel info in the control change fragment,
                // when that fragment is shown.
                91 -> activity?.supportFragmentManager?.findFragmentByTag(
                        "channels_control_change_fragment")?.let { fragment ->
                    val channelsFragment = fragment as ChannelsControlChangeFragment
                    channelsFragment.refreshChannelInfo(channel)
                }
                93 -> activity?.supportFragmentManager?.findFragmentByTag(
                        "channels_control_change_fragment")?.let { fragment ->
                    val channelsFragment = fragment as ChannelsControlChangeFragment
                    channelsFragment.refreshChannelInfo(channel)
                }
            }
        }
    }

    @JvmStatic
    fun autoFillSequencePatternsBass(project: Project?, sequenceIndex: Int, fillType: Int) {
        project ?: return

        for (i in 0 until project.channelsCount) {
            project.autoFillPatternBass(sequenceIndex, i, fillType)
        }
    }

    /**
     * Fills the channel's pattern for all three fill modes, in the order none, break, end.
     */
    fun autoFillPatterns(project: Project?, sequenceIndex: Int, channelIndex: Int) {
        project?.let {
            it.autoFillPattern(sequenceIndex, channelIndex, Project.FILL_MODE_NONE)
            it.autoFillPattern(sequenceIndex, channelIndex, Project.FILL_MODE_BREAK)
            it.autoFillPattern(sequenceIndex, channelIndex, Project.FILL_MODE_END)
        }
    }

    /**
     * Fills one fill mode only; a null project makes this a no-op.
     */
    fun autoFillPattern(project: Project?, sequenceIndex: Int, channelIndex: Int, fillType: Int) {
        project?.autoFillPattern(sequenceIndex, channelIndex, fillType)
    }
}
