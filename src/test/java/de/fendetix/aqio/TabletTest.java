/*
 * Runs PhoneTest's shared helpers against the tablet package, which opens index.html and adds its
 * own behaviour: full screen with the screen kept on, a hint on small screens, links limited to
 * measurements, files opened from outside handed to the page through the bridge, and a
 * confirmation before leaving.
 */
package de.fendetix.aqio;

import static de.fendetix.aqio.PhoneTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

/** Jobs of the tablet package de.fendetix.aqio.badplaner. */
@RunWith(TabletRunner.class)
public class TabletTest {

    @Test public void startImVollbildMitHinweisFuerHandys() throws Exception {
        MainActivity a = starten(null).get();
        assertEquals("de.fendetix.aqio.badplaner", a.getPackageName());
        assertEquals(A + "index.html", seite(a));
        // The screen must stay on while the activity is shown.
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int voll = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        View d = a.getWindow().getDecorView();
        assertEquals(voll, d.getSystemUiVisibility() & voll);
        // Clearing the flags and then regaining focus must bring full screen back.
        d.setSystemUiVisibility(0);
        a.onWindowFocusChanged(true);
        assertEquals(voll, d.getSystemUiVisibility() & voll);
        // On the default small-screen configuration a toast warns that the app is made for
        // tablets.
        assertTrue(meldung().contains("für Tablets gemacht"));
    }

    /**
     * sw600dp counts as tablet, so no toast is shown and meldung returns null.
     */
    @Config(qualifiers = "sw600dp")
    @Test public void keinHinweisAufTablets() {
        starten(null);
        assertNull(meldung());
    }

    @Test public void nurMessungsLinksOeffnenIhreSeite() throws Exception {
        // Only messung links reach the page, as a fragment; a short d value and other link types
        // open index.html plain.
        String[][] faelle = {
            { "aqio://messung?d=mess012345", "index.html#messung=mess012345" },
            { "aqio://messung?d=kurz", "index.html" },
            { "aqio://zeit?d=abcd", "index.html" },
        };
        for (String[] f : faelle) assertEquals(f[0], A + f[1], seite(starten(f[0]).get()));
    }

    @Test public void geoeffneteDateiGehtEinmalAnDieSeite() throws Exception {
        File datei = File.createTempFile("projekt", ".txt");
        datei.deleteOnExit();
        Files.write(datei.toPath(), "Wand 2,40 m".getBytes("UTF-8"));
        ActivityController<MainActivity> c = starten(Uri.fromFile(datei).toString());
        MainActivity a = c.get();
        assertEquals(A + "index.html", seite(a));
        // The file content is handed over once; a second call returns the empty string.
        assertEquals("Wand 2,40 m", app(a).dateiHolen());
        assertEquals("", app(a).dateiHolen());
        Uri zweite = Uri.parse("content://dateien/2");
        shadowOf(a.getContentResolver()).registerInputStream(zweite, new ByteArrayInputStream("Boden".getBytes("UTF-8")));
        c.newIntent(new Intent(Intent.ACTION_VIEW, zweite));
        // A file arriving while running is announced by this script; the && guard skips the call
        // when the page has not defined the function.
        assertEquals("window.__aqioDateiDa && window.__aqioDateiDa()", skript(a));
        assertEquals("Boden", app(a).dateiHolen());
        File privat = new File(a.getFilesDir(), "privat.txt");
        Files.write(privat.toPath(), "intern".getBytes("UTF-8"));
        // A file from the app's own files directory is not handed over, so the result stays empty.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(privat)));
        assertEquals("", app(a).dateiHolen());
    }

    @Test public void zuGrosseOderUnlesbareDateiMeldetSich() throws Exception {
        Uri gross = Uri.parse("content://dateien/gross");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
            .registerInputStreamSupplier(gross, () -> new InputStream() {
                // One byte past 60 MiB of zeros; the shell must reject it with a toast, still open
                // index.html and hand nothing to the page.
                int rest = 60 * 1024 * 1024 + 1;
                @Override public int read() { return rest-- > 0 ? 0 : -1; }
            });
        MainActivity a = starten(gross.toString()).get();
        assertEquals("Die Datei ist zu groß.", meldung());
        assertEquals(A + "index.html", seite(a));
        assertEquals("", app(a).dateiHolen());
        // A path that does not exist gives a read-error toast but still opens index.html.
        a = starten("file:///fehlt/projekt.txt").get();
        assertTrue(meldung().startsWith("Datei konnte nicht gelesen werden"));
        assertEquals(A + "index.html", seite(a));
    }

    @Test public void zurueckAufDerStartseiteFragtErst() {
        MainActivity a = starten(null).get();
        // On the start page a 0 from the page does not finish but opens a confirmation dialog;
        // only the positive button finishes.
        zurueck(a, "\"0\"");
        AlertDialog frage = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(frage.isShowing());
        assertFalse(a.isFinishing());
        frage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
