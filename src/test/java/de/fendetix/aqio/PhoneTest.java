/*
 * Drives the phone build's MainActivity under Robolectric the way the system and the embedded page
 * would. It starts the activity from launcher or VIEW intents, calls the JavaScript bridge object
 * and the WebView clients directly, and reads back what the shell did through shadows. The static
 * helpers are shared with the tablet tests and the Start runner through static imports, so
 * changing one changes what both packages are checked against. Scripts sent to the page and toasts
 * are only seen after the main looper is drained, which skript and meldung do before reading.
 * Permission requests are answered by granting through the application shadow and then calling
 * onRequestPermissionsResult with the matching request code.
 */
package de.fendetix.aqio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs of the phone package de.fendetix.aqio, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    /**
     * Base URL of packaged pages; every expected page URL in these tests is this prefix plus an
     * asset name and an optional fragment.
     */
    static final String A = "file:///android_asset/";

    /** MainActivity from a launcher intent (link null) or a VIEW intent of the link. */
    static ActivityController<MainActivity> starten(String link) {
        // A null link gives a plain launcher start; anything else, including file: or content:
        // URIs, goes in as the data of a VIEW intent.
        Intent i = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // setup() runs create, start and resume, so the first page is already loaded when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }

    static WebView web(Activity a) {
        // Assumes the shell puts its WebView as the first child of the content frame; any other
        // layout makes this cast fail.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The page last loaded, which must be packaged among the assets. */
    static String seite(Activity a) throws Exception {
        String url = shadowOf(web(a)).getLastLoadedUrl();
        // Opening the asset throws if it is missing, so a page that is not packaged fails the test
        // here. getLastPathSegment leaves out the fragment: zeit.html#einrichten=abcd opens
        // zeit.html.
        a.getAssets().open(Uri.parse(url).getLastPathSegment()).close();
        return url;
    }

    /** The last script that the shell sent to the page. */
    static String skript(Activity a) {
        // Scripts are evaluated through posted work, so the looper is drained first; only the most
        // recent script is returned, so callers always test the latest message.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web(a)).getLastEvaluatedJavascript();
    }

    static MainActivity.Schnittstelle app(Activity a) {
        // The bridge object is looked up under the name the page uses, AndroidApp; the cast fails
        // if another type is registered there.
        return (MainActivity.Schnittstelle) shadowOf(web(a)).getJavascriptInterface("AndroidApp");
    }

    static void zurueck(MainActivity a, String antwortDerSeite) {
        // Back asks the page first: the shell must evaluate window.__appZurueck() and act on the
        // value the page reports.
        a.onBackPressed();
        assertTrue(skript(a).contains("window.__appZurueck()"));
        // evaluateJavascript delivers results JSON-encoded, so a page answer of 1 arrives as the
        // quoted string "1".
        shadowOf(web(a)).getLastEvaluatedJavascriptCallback().onReceiveValue(antwortDerSeite);
    }

    static String text(Activity a, Uri u) throws Exception {
        try (InputStream in = a.getContentResolver().openInputStream(u)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token; an empty stream makes next() throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The latest toast. */
    static String meldung() {
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no toast was shown, which the tablet tests rely on.
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Advances the main looper clock so delayed callbacks such as timeouts and restarts fire
     * without real waiting.
     */
    static void warten(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void startZeigtStartseiteMitSchnittstelle() throws Exception {
        MainActivity a = starten(null).get();
        assertEquals("de.fendetix.aqio", a.getPackageName());
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        assertTrue(web(a).getSettings().getDomStorageEnabled());
        // The bridge must be registered before the page can call it.
        assertNotNull(app(a));
        assertEquals(A + "start.html", seite(a));
    }

    @Test public void linksOeffnenIhreSeite() throws Exception {
        // Each case is a link and the expected page. A d value with a character the shell rejects,
        // as ab!d, keeps the zeit fragment key with an empty value; a d too short for einsaetze
        // drops the fragment, and for messung falls back to start.html.
        String[][] faelle = {
            { "aqio://zeit?d=abcd", "zeit.html#einrichten=abcd" },
            { "aqio://zeit?d=ab!d", "zeit.html#einrichten=" },
            { "aqio://einsaetze?d=plan012345", "einsaetze.html#plan=plan012345" },
            { "aqio://einsaetze?d=kurz", "einsaetze.html" },
            { "aqio://messung?d=mess012345", "aufmass.html#messung=mess012345" },
            { "aqio://messung?d=kurz", "start.html" },
        };
        // The link is the assertion message, so a failing case names itself.
        for (String[] f : faelle) assertEquals(f[0], A + f[1], seite(starten(f[0]).get()));
    }

    @Test public void linkKommtAlsNeuerIntent() throws Exception {
        ActivityController<MainActivity> c = starten(null);
        // A link arriving while the activity runs goes through onNewIntent and must load its page.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("aqio://zeit?d=abcd")));
        assertEquals(A + "zeit.html#einrichten=abcd", seite(c.get()));
        // An unusable link on a running activity leaves the current page alone instead of
        // switching to the start page.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("aqio://messung?d=kurz")));
        assertEquals(A + "zeit.html#einrichten=abcd", seite(c.get()));
    }

    @Test public void nachNeuaufbauBleibtDieSeiteOhneLinkErneut() {
        ActivityController<MainActivity> c = starten("aqio://zeit?d=abcd");
        shadowOf(web(c.get())).pushEntryToHistory(A + "start.html");    // the user went on
        // Recreation must restore the WebView's state rather than apply the starting link again,
        // otherwise the user would land on zeit.html once more.
        c.recreate();
        assertEquals(A + "start.html", web(c.get()).getUrl());
    }

    static WebChromeClient.FileChooserParams wahl(final boolean kamera) {
        return new WebChromeClient.FileChooserParams() {
            // Multiple images; the capture flag alone decides between picker and camera.
            // createIntent returns null, so the intents checked below come from the shell, not
            // from these params.
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            @Override public boolean isCaptureEnabled() { return kamera; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /** Opens the chooser as the page does and returns the intent that the shell started. */
    static ShadowActivity.IntentForResult waehlen(MainActivity a, boolean kamera, List<Uri[]> antworten) {
        // The method reference antworten::add is the ValueCallback, so each delivered result, null
        // included, is appended in order; true means the shell took over the chooser.
        assertTrue(shadowOf(web(a)).getWebChromeClient()
            .onShowFileChooser(web(a), antworten::add, wahl(kamera)));
        // The shell starts the picker for a result; the returned record holds the intent to answer
        // with receiveResult.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test public void dateiwahlGibtGewaehlteDateienOderNull() {
        MainActivity a = starten(null).get();
        List<Uri[]> antworten = new ArrayList<>();
        ShadowActivity.IntentForResult r = waehlen(a, false, antworten);
        // The gallery intent is wrapped as EXTRA_INTENT inside a chooser.
        Intent i = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, i.getAction());
        assertEquals("image/*", i.getType());
        assertTrue(i.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent daten = new Intent();
        // Two URIs in ClipData; index 1 of the delivered array must be the second, so the clip
        // items are passed in order.
        daten.setClipData(ClipData.newRawUri("", Uri.parse("content://x/1")));
        daten.getClipData().addItem(new ClipData.Item(Uri.parse("content://x/2")));
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, daten);
        assertEquals(Uri.parse("content://x/2"), antworten.get(0)[1]);
        // A cancelled pick must still answer the callback, with null.
        shadowOf(a).receiveResult(waehlen(a, false, antworten).intent, Activity.RESULT_CANCELED, null);
        assertNull(antworten.get(1));
    }

    @Test public void kameraGibtFotoOderLoeschtEintrag() {
        MainActivity a = starten(null).get();
        List<Uri[]> antworten = new ArrayList<>();
        ShadowActivity.IntentForResult r = waehlen(a, true, antworten);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        // The camera writes into the URI the shell prepared beforehand; the result data here is
        // null, so the shell must answer with that prepared URI.
        Uri foto = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { foto }, antworten.get(0));
        r = waehlen(a, true, antworten);
        Uri leer = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        assertNull(antworten.get(1));
        // After a cancel the prepared entry must be deleted, so querying its URI finds no rows.
        assertEquals(0, a.getContentResolver().query(leer, null, null, null, null).getCount());
    }

    static WebResourceRequest anfrage(final String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // A main-frame GET with a user gesture, the way a tapped link reaches
            // shouldOverrideUrlLoading.
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test public void aeussereLinksOeffnenAussen() {
        MainActivity a = starten(null).get();
        WebViewClient c = shadowOf(web(a)).getWebViewClient();
        // True means the shell handled it: a mailto link leaves the WebView through an external
        // activity carrying the same URI.
        assertTrue(c.shouldOverrideUrlLoading(web(a), anfrage("mailto:a@example.org")));
        assertEquals(Uri.parse("mailto:a@example.org"), shadowOf(a).getNextStartedActivity().getData());
        // Asset pages stay in the WebView: false, and nothing is started.
        assertFalse(c.shouldOverrideUrlLoading(web(a), anfrage(A + "zeit.html")));
        assertNull(shadowOf(a).getNextStartedActivity());
        app(a).openUrl("https://example.org/aqio-messen/1");
        // A URL opened through the bridge must target one fixed browser package rather than any
        // handler.
        assertEquals("com.android.chrome", shadowOf(a).getNextStartedActivity().getPackage());
    }

    @Test public void zurueckFragtSeiteDannStartseiteDannEnde() throws Exception {
        MainActivity a = starten("aqio://zeit?d=abcd").get();
        // Page answers 1: it handled back itself, so the page stays.
        zurueck(a, "\"1\"");
        assertEquals(A + "zeit.html#einrichten=abcd", seite(a));
        // Page answers 0 away from the start page: the shell goes to start.html instead of
        // finishing.
        zurueck(a, "\"0\"");
        assertEquals(A + "start.html", seite(a));
        assertFalse(a.isFinishing());
        // On start.html a 0 ends the activity.
        zurueck(a, "\"0\"");
        assertTrue(a.isFinishing());
    }

    static Location ort(long zeit) {
        Location l = new Location("gps");
        // Fixed 50.1, 8.6 and 5 m accuracy so the JSON can be matched against ORT.
        l.setLatitude(50.1); l.setLongitude(8.6); l.setAccuracy(5); l.setTime(zeit);
        return l;
    }

    static ShadowLocationManager ortung(Activity a) {
        return shadowOf((LocationManager) a.getSystemService(Activity.LOCATION_SERVICE));
    }

    /**
     * Prefix of the location JSON with six decimals, so 50.1 appears as 50.100000; it is left open
     * so later fields do not affect the match.
     */
    static final String ORT = "{\"lat\":50.100000,\"lon\":8.600000,\"genau\":5";

    @Test public void standortNachErlaubnisFrischOderLive() {
        MainActivity a = starten(null).get();
        ortung(a).setProviderEnabled("gps", true);
        // A last known fix stamped now counts as fresh and should be answered as soon as
        // permission is given.
        ortung(a).setLastKnownLocation("gps", ort(System.currentTimeMillis()));
        app(a).standort("s1");
        // Without permission the call only requests it, with request code 43.
        assertEquals(43, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The arrays are empty, so the outcome depends on the shell checking the granted
        // permission itself.
        a.onRequestPermissionsResult(43, new String[0], new int[0]);
        assertTrue(skript(a).contains("window.__standortAntwort(\"s1\"," + ORT));
        // No cached fix: the answer must wait for a live update, which simulateLocation supplies.
        ortung(a).setLastKnownLocation("gps", null);
        app(a).standort("s2");
        ortung(a).simulateLocation(ort(System.currentTimeMillis()));
        assertTrue(skript(a).contains("(\"s2\"," + ORT));
    }

    @Test public void standortVerweigertAusgeschaltetOderAlt() {
        MainActivity a = starten(null).get();
        app(a).standort("s1");
        // Not granted: the request is answered with an error object ending the script.
        a.onRequestPermissionsResult(43, new String[0], new int[0]);
        assertTrue(skript(a).endsWith("(\"s1\",{\"fehler\":\"Standort nicht erlaubt\"})"));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both providers off: an error at once, without waiting.
        ortung(a).setProviderEnabled("gps", false);
        ortung(a).setProviderEnabled("network", false);
        app(a).standort("s2");
        assertTrue(skript(a).endsWith("(\"s2\",{\"fehler\":\"Standort ist am Handy ausgeschaltet\"})"));
        ortung(a).setProviderEnabled("network", true);
        // A fix 600000 ms, ten minutes, old is not answered at once: nothing for s3 after 19 s,
        // then the old fix after 20 s, so the shell falls back to it only after waiting.
        ortung(a).setLastKnownLocation("network", ort(System.currentTimeMillis() - 600000));
        app(a).standort("s3");
        warten(19000);
        assertFalse(skript(a).contains("s3"));
        warten(1000);
        assertTrue(skript(a).contains("(\"s3\"," + ORT));
    }

    /** A speech recognition service that SpeechRecognizer can find, and the microphone allowed. */
    static void erkennerDa(Activity a, boolean mikrofon) {
        ComponentName dienst = new ComponentName("de.test", "Erkenner");
        // Registering a service for RecognitionService.SERVICE_INTERFACE lets SpeechRecognizer
        // find a recogniser.
        shadowOf(a.getPackageManager()).addServiceIfNotPresent(dienst);
        shadowOf(a.getPackageManager()).addIntentFilterForService(dienst,
            new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        if (mikrofon) shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Shadow of the most recently created recogniser, so after a restart it refers to the new one.
     */
    static ShadowSpeechRecognizer erkenner() { return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()); }

    static Bundle gehoert(String text) {
        Bundle b = new Bundle();
        // Results are delivered as a list under RESULTS_RECOGNITION; one hypothesis is enough
        // here.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return b;
    }

    @Test public void diktatMeldetBereitTeilTextUndEnde() {
        MainActivity a = starten(null).get();
        erkennerDa(a, false);
        app(a).diktat("d1");
        // The microphone is requested with code 44 before listening starts.
        assertEquals(44, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        a.onRequestPermissionsResult(44, new String[0], new int[0]);
        // Once granted the page first hears bereit, then partial results as teil and final ones as
        // text.
        assertTrue(skript(a).contains("(\"d1\",{\"art\":\"bereit\""));
        erkenner().triggerOnPartialResults(gehoert("Fli"));
        assertTrue(skript(a).contains("{\"art\":\"teil\",\"text\":\"Fli\""));
        erkenner().triggerOnResults(gehoert("Fliesen"));
        assertTrue(skript(a).contains("{\"art\":\"text\",\"text\":\"Fliesen\""));
        // Ende is checked only after advancing 4 s, so it may arrive with a delay after stopping.
        app(a).diktatStopp();
        warten(4000);
        assertTrue(skript(a).contains("(\"d1\",{\"art\":\"ende\""));
    }

    @Test public void diktatVerweigertStilleUmschaltenPause() {
        ActivityController<MainActivity> c = starten(null);
        MainActivity a = c.get();
        erkennerDa(a, false);
        app(a).diktat("d1");
        // Still no RECORD_AUDIO: an error object with its text reaches the page.
        a.onRequestPermissionsResult(44, new String[0], new int[0]);
        assertTrue(skript(a).contains("(\"d1\",{\"art\":\"fehler\",\"text\":\"Mikrofon nicht erlaubt\""));
        erkennerDa(a, true);
        app(a).diktat("d2");
        // Each NO_MATCH restarts listening, seen as bereit again after 150 ms, three times in a
        // row.
        for (int n = 0; n < 3; n++) {
            erkenner().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
            warten(150);
            assertTrue(skript(a).contains("(\"d2\",{\"art\":\"bereit\""));
        }
        // A speech timeout ends dictation instead of restarting.
        erkenner().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertTrue(skript(a).contains("(\"d2\",{\"art\":\"ende\""));
        // With on-device recognition available the shell reports modus geraet.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        app(a).diktat("d3");
        assertTrue(skript(a).contains("\"modus\":\"geraet\""));
        SpeechRecognizer geraet = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // An unsupported language makes the shell create another recogniser and continue with
        // modus offline-bevorzugt.
        erkenner().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
        assertNotSame(geraet, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        erkenner().triggerOnResults(gehoert("Wand"));
        assertTrue(skript(a).contains("\"text\":\"Wand\",\"modus\":\"offline-bevorzugt\""));
        // Pausing the activity ends an active dictation.
        c.pause();
        assertTrue(skript(a).contains("(\"d3\",{\"art\":\"ende\""));
    }

    @Test public void speichernSchreibtNachDownloadAqio() throws Exception {
        MainActivity a = starten(null).get();
        assertTrue(app(a).save("a/b:c.txt", "text/plain", "SGFsbG8="));
        assertEquals("Gespeichert: Download/AQIO/a_b_c.txt", meldung());
        // Finds the row in MediaStore downloads by display name to check its relative path and
        // content.
        android.database.Cursor c = a.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            new String[] { "_id", "relative_path" }, "_display_name = ?", new String[] { "a_b_c.txt" }, null);
        assertTrue(c.moveToFirst());
        assertEquals("Download/AQIO", c.getString(1));
        assertEquals("Hallo", text(a, Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(0))));
        // This call must return false and show a failure toast.
        assertFalse(app(a).save("x", "", "A"));
        assertTrue(meldung().startsWith("Speichern fehlgeschlagen"));
    }

    @Test public void teilenSpeichertUndOeffnetAuswahl() throws Exception {
        MainActivity a = starten(null).get();
        assertTrue(app(a).teilen("Aufmaß.txt", "text/plain", "SGFsbG8=", "a@example.org", "Aufmaß", "Anbei"));
        // The chooser is started through looper work, hence the idle before looking for it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent wahl = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, wahl.getAction());
        Intent send = wahl.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Recipient, subject and body go into the standard SEND extras; the stream URI must be
        // readable and return the saved content.
        assertArrayEquals(new String[] { "a@example.org" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Aufmaß", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Anbei", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Hallo", text(a, (Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test public void druckenLaedtDokumentUnsichtbarUndDruckt() throws Exception {
        MainActivity a = starten(null).get();
        app(a).printHtml("<p>Aufmaß</p>", "");
        // The print WebView is private, so reflection reads the druckView field; renaming that
        // field breaks this test.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("druckView");
        f.setAccessible(true);
        WebView druck = (WebView) f.get(a);
        ShadowWebView.LoadDataWithBaseURL l = shadowOf(druck).getLastLoadDataWithBaseURL();
        // The document is loaded against the asset base, so relative references resolve to
        // packaged files, with JavaScript off.
        assertEquals(A, l.baseUrl);
        assertEquals("<p>Aufmaß</p>", l.data);
        assertFalse(druck.getSettings().getJavaScriptEnabled());
        // Nothing is printed before the page has finished loading.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").isEmpty());
        // Finishing the load is what triggers printing.
        shadowOf(druck).getWebViewClient().onPageFinished(druck, A);
        // Robolectric has no print service: the print call is seen by the warning it logs.
        assertEquals("Feature android.software.print not available",
            ShadowLog.getLogsForTag("PrintManager").get(0).msg);
    }
}
