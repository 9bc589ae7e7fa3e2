/*
 * Starts the app, reaches each project screen through a drawer header button, and checks the
 * project the activity holds, the header and toolbar texts, and the files written under the user
 * folder in external storage. saveAs and userFolder share one path rule: the typed name plus
 * ".mdc" in the folder that external_storage_default_folder_name names. Project files made by the
 * tests are zips of one entry holding the project's Gson JSON, except the file named "mdc", which
 * is plain JSON, and "broken.mdc", which is plain text. rows and clickRow find list rows by the
 * text in their R.id.text view.
 */
package net.raltenix.supermidibox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.raltenix.supermidibox.enums.EnumScale;
import net.raltenix.supermidibox.project.Project;
import net.raltenix.supermidibox.utils.BridgeProjectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The project jobs, each driven from the app's start through the drawer header. */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    @Test
    public void autosaveRestoresTheSavedProjectsNameAndSaveTarget() {
        MainActivity activity = AppHost.start();
        // Saved through the save screen, so the activity's file path is set before the restart.
        File song = saveAs(activity, "song");

        // The restart goes through the autosave, which must bring back the file path and name.
        activity = AppHost.restart();

        assertEquals(song.getPath(), activity.getCurrentProjectFilePath());
        assertEquals("song", headerProjectName(activity));
        Ui.headerButton(activity, R.id.projectSaveImageButton);
        View screen = Ui.onScreen(activity).requireView();
        // The save screen starts filled with the name of the current project file.
        assertEquals("song", ((EditText) screen.findViewById(R.id.fileNameEditText)).getText().toString());
    }

    @Test
    public void newProjectReplacesTheOldOneWithTheChosenSettings() {
        MainActivity activity = AppHost.start();
        saveAs(activity, "old");
        // Kept to check that the settings change nothing until create is pressed.
        Project old = activity.mProject;

        Ui.headerButton(activity, R.id.projectNewImageButton);
        View screen = Ui.onScreen(activity).requireView();
        // Positions on the spinners: tonic index 2, numerator position 2 gives 3, denominator
        // position 3 gives 8, bars position 1 gives 2, as read back below.
        select(screen, R.id.scaleTonicSpinner, 2);
        select(screen, R.id.scaleSpinner, EnumScale.mNatural.ordinal());
        select(screen, R.id.numeratorSpinner, 2);
        select(screen, R.id.denominatorSpinner, 3);
        select(screen, R.id.barsSpinner, 1);
        // Two presses give 122 here, and the settings test's plus, plus, minus gives 121, so the
        // tempo starts at 120 and each press moves it by 1.
        Ui.click(screen.findViewById(R.id.bpmPlusButton));
        Ui.click(screen.findViewById(R.id.bpmPlusButton));
        // Until create is pressed the old project stays in place.
        assertSame(old, activity.mProject);
        Ui.click(screen.findViewById(R.id.createButton));

        Project project = activity.mProject;
        assertNotSame(old, project);
        assertEquals(2, project.getScaleTonic());
        assertArrayEquals(EnumScale.mNatural.intervals, project.getScaleIntervals());
        assertEquals(3, project.getTimeSignatureNumerator());
        assertEquals(8, project.getTimeSignatureDenominator());
        assertEquals(2, project.getSequence(0).getNumberOfBars());
        assertEquals(122, project.getBpm(), 0.001);
        assertEquals(122, activity.getMidiClock().getBpm(), 0.001);
        // The new project has no file, so the header shows the default project name.
        assertNull(activity.getCurrentProjectFilePath());
        assertEquals(activity.getString(R.string.project), headerProjectName(activity));
        assertTrue(Ui.onScreen(activity) instanceof PadsFragment);
    }

    @Test
    public void projectSettingsScreenEditsTheProjectAndTheClock() {
        MainActivity activity = AppHost.start();

        Ui.headerButton(activity, R.id.settingsImageView);
        View screen = Ui.onScreen(activity).requireView();
        // The settings screen hides the new project buttons; every change applies at once, with no
        // create press.
        assertEquals(View.GONE, screen.findViewById(R.id.newProjectButtonsLayout).getVisibility());
        select(screen, R.id.scaleTonicSpinner, 7);
        select(screen, R.id.scaleSpinner, EnumScale.PentatonicMinor.ordinal());
        // Numerator position 5 gives 6 and bars position 3 gives 4, one more than the position, as
        // read back below.
        select(screen, R.id.numeratorSpinner, 5);
        select(screen, R.id.denominatorSpinner, 3);
        select(screen, R.id.barsSpinner, 3);
        Ui.click(screen.findViewById(R.id.bpmPlusButton));
        Ui.click(screen.findViewById(R.id.bpmPlusButton));
        Ui.click(screen.findViewById(R.id.bpmMinusButton));

        Project project = activity.mProject;
        assertEquals(7, project.getScaleTonic());
        assertArrayEquals(EnumScale.PentatonicMinor.intervals, project.getScaleIntervals());
        assertEquals(6, project.getTimeSignatureNumerator());
        assertEquals(8, project.getTimeSignatureDenominator());
        // Bars set here change the project's default number of bars, not a sequence's.
        assertEquals(4, project.getDefaultNumberOfBars());
        assertEquals(121, project.getBpm(), 0.001);
        // The tempo reaches the clock as well as the project.
        assertEquals(121, activity.getMidiClock().getBpm(), 0.001);
        assertEquals("121 BPM", toolbarBpm(activity));
    }

    @Test
    public void saveWritesAProjectFileInANewFolderThatTheAppOpens() {
        MainActivity activity = AppHost.start();
        activity.mProject.setBpm(97);

        Ui.headerButton(activity, R.id.projectSaveImageButton);
        // The create folder menu item on the save screen opens the folder dialog.
        shadowOf(activity).clickMenuItem(R.id.action_create_folder);
        AppHost.idle();
        Dialog dialog = ((FolderCreateDialogFragment) Ui.byTag(activity, "folder_create_dialog_fragment")).getDialog();
        ((EditText) dialog.findViewById(R.id.folderNameEditText)).setText("Beats");
        Ui.click(dialog.findViewById(R.id.addFolderButton));
        ListView files = activity.findViewById(R.id.filesListView);
        // Tapping the new folder's row opens it, so the save goes into Beats.
        clickRow(files, "Beats");
        View screen = Ui.onScreen(activity).requireView();
        ((EditText) screen.findViewById(R.id.fileNameEditText)).setText("song");
        Ui.click(screen.findViewById(R.id.saveButton));

        File song = new File(userFolder(), "Beats/song.mdc");
        assertTrue(song.isFile());
        assertEquals(song.getPath(), activity.getCurrentProjectFilePath());
        assertEquals("song", headerProjectName(activity));
        // After the save the app returns to the pads screen.
        assertTrue(Ui.onScreen(activity) instanceof PadsFragment);
        // Changed after saving, so that reading 97 back below proves the tempo came from the file.
        activity.mProject.setBpm(140);
        assertTrue(BridgeProjectActivity.INSTANCE.loadZipProject(activity, song.getPath(), song.getName(), true));
        assertEquals(97, activity.mProject.getBpm(), 0.001);
    }

    @Test
    public void openListsProjectFilesOfFoldersAndCatalogAndLoadsTheChosenOne() throws IOException {
        File folder = userFolder();
        folder.mkdirs();
        JsonObject old = new Gson().toJsonTree(new Project("", "", 3, 4, 90, 0, EnumScale.M.intervals, 2, null, 115, true)).getAsJsonObject();
        // Marks the JSON as version 10 with a bass range start of 0, so opening it must bring both
        // up to date.
        old.addProperty("Version", 10);
        for (JsonElement channel : old.getAsJsonArray("Channels")) {
            channel.getAsJsonObject().addProperty("AutoFillFromChordsBassNotesRangeStart", 0);
        }
        writeProjectFile(new File(folder, "old.mdc"), old.toString());
        // Not a project file, so the list must leave it out.
        Files.write(new File(folder, "notes.txt").toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = AppHost.start();

        Ui.headerButton(activity, R.id.projectOpenImageButton);
        ListView list = activity.findViewById(R.id.list);
        // Only the .mdc file is listed.
        assertEquals(List.of("old.mdc"), rows(list));
        clickRow(list, "old.mdc");

        Project project = activity.mProject;
        // Opening raised the version to 11 and the bass range start from 0 to 24.
        assertEquals(11, project.getVersion());
        assertEquals(24, project.getChannel(0).getAutoFillFromChordsBassNotesRangeStart());
        assertEquals(90, project.getBpm(), 0.001);
        assertEquals("old", headerProjectName(activity));
        assertEquals("90 BPM", toolbarBpm(activity));
        assertTrue(Ui.onScreen(activity) instanceof PadsFragment);

        Ui.headerButton(activity, R.id.projectOpenImageButton);
        // The catalog menu item switches the open list to the app's catalog projects.
        shadowOf(activity).clickMenuItem(R.id.action_catalog);
        AppHost.idle();
        list = activity.findViewById(R.id.list);
        assertTrue(rows(list).contains("Demo beat.mdc"));
        clickRow(list, "Demo beat.mdc");

        assertEquals(100, activity.mProject.getBpm(), 0.001);
        // A catalog project has no file path, so the header shows the default name.
        assertNull(activity.getCurrentProjectFilePath());
        assertEquals(activity.getString(R.string.project), headerProjectName(activity));
        assertEquals("100 BPM", toolbarBpm(activity));
    }

    @Test
    public void folderCreationRefusesAnEmptyOrExistingName() {
        MainActivity activity = AppHost.start();
        // An existing folder, to make the dialog refuse its name.
        new File(userFolder(), "Taken").mkdirs();
        Ui.headerButton(activity, R.id.projectSaveImageButton);
        shadowOf(activity).clickMenuItem(R.id.action_create_folder);
        AppHost.idle();
        Dialog dialog = ((FolderCreateDialogFragment) Ui.byTag(activity, "folder_create_dialog_fragment")).getDialog();
        EditText name = dialog.findViewById(R.id.folderNameEditText);
        View add = dialog.findViewById(R.id.addFolderButton);
        View exists = dialog.findViewById(R.id.folderExistsTextView);

        // With the name field empty the add button is off.
        assertFalse(add.isEnabled());
        assertEquals(View.GONE, exists.getVisibility());
        name.setText("Taken");
        // A name that exists turns the add button off and shows the exists text; a free name turns
        // it on and hides the text.
        assertFalse(add.isEnabled());
        assertEquals(View.VISIBLE, exists.getVisibility());
        name.setText("Free");
        assertTrue(add.isEnabled());
        assertEquals(View.GONE, exists.getVisibility());
    }

    @Test
    public void tappingAnExistingFileTakesItsNameAndOffersReplace() {
        MainActivity activity = AppHost.start();
        saveAs(activity, "song");

        Ui.headerButton(activity, R.id.projectSaveImageButton);
        View screen = Ui.onScreen(activity).requireView();
        EditText name = screen.findViewById(R.id.fileNameEditText);
        Button save = screen.findViewById(R.id.saveButton);
        name.setText("other");
        // A new name shows no exists text and the plain save label.
        assertEquals(View.GONE, screen.findViewById(R.id.fileExistsTextView).getVisibility());
        assertEquals(activity.getString(R.string.save), save.getText().toString());
        // Tapping a saved file puts its name without the extension in the field and turns save
        // into replace.
        clickRow(activity.findViewById(R.id.filesListView), "song.mdc");

        assertEquals("song", name.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fileExistsTextView).getVisibility());
        assertEquals(activity.getString(R.string.replace), save.getText().toString());
    }

    @Test
    public void openingAFileThatIsNotAProjectKeepsTheProject() throws IOException {
        File folder = userFolder();
        folder.mkdirs();
        // Plain text under a project file name, so opening it fails.
        Files.write(new File(folder, "broken.mdc").toPath(), "not a project".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = AppHost.start();
        Project project = activity.mProject;

        Ui.headerButton(activity, R.id.projectOpenImageButton);
        clickRow(activity.findViewById(R.id.list), "broken.mdc");

        // The old project stays, a toast names the file, and the open screen stays shown.
        assertSame(project, activity.mProject);
        assertEquals(activity.getString(R.string.project_not_loaded, "broken.mdc"), ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.onScreen(activity) instanceof ProjectsFragment);
    }

    /** Without storage, saving asks for it with a code the platform takes, and the grant opens no other screen. */
    @Test
    public void saveWithoutStorageAsksForItAndTheGrantOpensNothingElse() {
        MainActivity activity = AppHost.start();
        Ui.headerButton(activity, R.id.projectSaveImageButton);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denied after the save screen is open, so the refusal meets the save press.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
        View screen = Ui.onScreen(activity).requireView();
        ((EditText) screen.findViewById(R.id.fileNameEditText)).setText("song");
        Ui.click(screen.findViewById(R.id.saveButton));
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertTrue("request code " + code, code >= 0);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Answers the request as the platform would, with both permissions granted.
        activity.onRequestPermissionsResult(code, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Pauses and resumes the activity, so the grant is seen on resume as after the platform's
        // prompt.
        AppHost.controller.pause().resume();
        AppHost.idle();
        // The grant must not open the MIDI mapping save dialog.
        assertNull(Ui.byTag(activity, "save_midi_mapping_dialog_fragment"));
        assertTrue(Ui.onScreen(activity) instanceof SaveProjectFragment);
    }

    /** A project file named just "mdc", which the list takes, opens and names the drawer header and the MIDI export. */
    @Test
    public void projectFileWithoutADotOpensAndNamesTheHeaderAndTheExport() throws IOException {
        File folder = userFolder();
        folder.mkdirs();
        String json = new Gson().toJson(new Project("", "", 4, 4, 90, 0, EnumScale.M.intervals, 2, null, 115, true));
        // Plain JSON, not zipped, under the bare name "mdc".
        Files.write(new File(folder, "mdc").toPath(), json.getBytes(StandardCharsets.UTF_8));
        MainActivity activity = AppHost.start();

        Ui.headerButton(activity, R.id.projectOpenImageButton);
        clickRow(activity.findViewById(R.id.list), "mdc");
        assertEquals(90, activity.mProject.getBpm(), 0.001);
        assertEquals("mdc", headerProjectName(activity));

        Ui.drawerItem(activity, R.id.nav_sequencer);
        shadowOf(activity).clickMenuItem(R.id.action_export);
        AppHost.idle();
        // From the sequencer's export menu: the export dialog, then its MIDI button.
        Ui.click(((DialogFragment) Ui.byTag(activity, "export_song_dialog_fragment")).getDialog().findViewById(R.id.exportMidiButton));
        Dialog export = ((DialogFragment) Ui.byTag(activity, "export_song_midi_dialog_fragment")).getDialog();
        // The MIDI export dialog takes the project name as its file name.
        assertEquals("mdc", ((EditText) export.findViewById(R.id.exportNameEditText)).getText().toString());
    }

    /** Saves the project under the name in the save screen's first folder, as a user does. */
    private static File saveAs(MainActivity activity, String name) {
        Ui.headerButton(activity, R.id.projectSaveImageButton);
        View screen = Ui.onScreen(activity).requireView();
        ((EditText) screen.findViewById(R.id.fileNameEditText)).setText(name);
        Ui.click(screen.findViewById(R.id.saveButton));
        // Asserts the file now exists, so a failed save stops the test here.
        File file = new File(userFolder(), name + ".mdc");
        assertTrue(file.isFile());
        return file;
    }

    private static File userFolder() {
        // The app's default folder name, under the external storage root.
        return new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.external_storage_default_folder_name));
    }

    private static String headerProjectName(MainActivity activity) {
        // The project name is in the first header view of the drawer.
        NavigationView navigationView = activity.findViewById(R.id.navigationView);
        return ((TextView) navigationView.getHeaderView(0).findViewById(R.id.projectTextView)).getText().toString();
    }

    private static String toolbarBpm(MainActivity activity) {
        View transport = activity.findViewById(R.id.transportControlLayout);
        // The tempo text inside the transport controls.
        return ((TextView) transport.findViewById(R.id.bpmTextView)).getText().toString();
    }

    private static void select(View screen, int spinnerId, int position) {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
        // Lets the spinner's selection listener run before the next step reads the project.
        AppHost.idle();
    }

    /** The titles the file list shows, row by row. */
    private static List<String> rows(ListView list) {
        List<String> titles = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is expected to hold a TextView with id text.
            titles.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.text)).getText().toString());
        }
        return titles;
    }

    private static void clickRow(ListView list, String title) {
        int position = rows(list).indexOf(title);
        // Fails with the title when no row shows it.
        assertTrue(title + " listed", position >= 0);
        // Takes the row view from the adapter for the click, with the position as both position
        // and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppHost.idle();
    }

    private static void writeProjectFile(File file, String json) throws IOException {
        // Try-with-resources closes the zip, and closing is what finishes the archive.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // One entry, named like the file itself, holding the JSON.
            zip.putNextEntry(new ZipEntry(file.getName()));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }
}
