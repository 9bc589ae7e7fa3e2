/*
 * Launches the app once, prints the toolbar titles, the screen shown, the drawer entries and each
 * loaded sound font, and saves a PNG of the window before asserting the first-start state. AppHost
 * supplies the synth whose sound fonts and presets are inspected, and Ui finds the fragment on
 * screen. The last step changes the tempo, restarts and checks that the project came back with it.
 */
package net.raltenix.supermidibox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a device does (see AppHost), prints what shows and writes a picture of the
 * window to target/screens/start.png: `mvn -B test -Dtest=StartTest`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsPadsLoadsDefaultSoundFontAndRestoresAutosavedProject() throws IOException {
        MainActivity activity = AppHost.start();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Toolbar: " + toolbar.getTitle() + " / " + toolbar.getSubtitle());
        System.out.println("On screen: " + Ui.onScreen(activity).getClass().getSimpleName());
        Menu drawerMenu = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
        for (int i = 0; i < drawerMenu.size(); i++) {
            System.out.println("Drawer: " + drawerMenu.getItem(i).getTitle());
        }
        for (int i = 0; i < AppHost.synth.getSoundFontCount(); i++) {
            System.out.println("Sound font: " + AppHost.synth.getSoundFont(i).name + ", " + AppHost.synth.getPresets().length + " presets");
        }
        View window = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes the draw produce real pixels; the decor view must already
        // have a nonzero size or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // mkdirs returns false when the folder already exists, which is fine here.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        assertTrue(Ui.onScreen(activity) instanceof PadsFragment);
        File appDir = activity.getExternalFilesDir(null);
        assertTrue(new File(appDir, activity.getString(R.string.default_soundfont_file_name)).isFile());
        // The first start copies the default sound font into the app folder and autosaves at least
        // one project under catalog/projects.
        assertTrue(new File(appDir, "catalog/projects").list().length > 0);
        assertEquals(1, AppHost.synth.getSoundFontCount());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.soundfont_loaded)));
        // Only the default font is loaded, it gives more than 100 presets, and the project has 16
        // channels.
        assertTrue(AppHost.synth.getPresets().length > 100);
        assertEquals(16, activity.mProject.getChannelsCount());

        // A tempo of 133 set before the restart must come back, within 0.001.
        activity.mProject.setBpm(133);
        activity = AppHost.restart();
        assertEquals(133, activity.mProject.getBpm(), 0.001);
    }
}
