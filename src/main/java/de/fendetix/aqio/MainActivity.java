package de.fendetix.aqio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * AQIO APP - lokale Huelle um die HTML-Dateien + Import/Export.
 *
 * Das Badplaner-Paket laeuft im Tablet-Modus (Vollbild, Start-Seite index.html),
 * die anderen Pakete starten mit start.html.
 */
public class MainActivity extends Activity {

    /**
     * Request codes shared by startActivityForResult and requestPermissions; onActivityResult and
     * onRequestPermissionsResult branch on them, so the four values must stay distinct.
     */
    private static final int DATEI_WAHL = 41, KAMERA = 42, STANDORT = 43, MIKROFON = 44;

    /**
     * The one visible WebView; every evaluateJavascript reply to the page goes through it.
     */
    private WebView web;
    private WebView druckView;           // unsichtbarer Drucker-Renderer (pro Druckauftrag neu)
    private String start;                // Start-Seite nach Variante
    /**
     * Volatile because dateiOeffnen writes it on the UI thread while dateiHolen reads and clears
     * it on the bridge thread; the empty string means no file is waiting.
     */
    private volatile String wartendeDatei = "";  // per Teilen/Oeffnen erhaltene Datei
    /**
     * Callback of the open file chooser; it is answered once, with null on cancel, and then
     * cleared, so a new chooser can take its place.
     */
    private ValueCallback<Uri[]> dateiRueckruf;
    /**
     * MediaStore entry created before the camera starts; onActivityResult hands it to the page on
     * success or deletes it otherwise.
     */
    private Uri kameraUri;
    private boolean tablet;              // Badplaner-Paket?
    private String standortWartend = null;       // wartende Standort-Anfrage (Berechtigung)
    private SpeechRecognizer erkenner = null;     // Spracherkenner
    private String diktatId = null;               // Anfrage-ID der laufenden Aufnahme
    private String diktatWartend = null;          // Anfrage, die auf die Mikrofon-Erlaubnis wartet
    private boolean diktatAktiv = false;          // soll nach Erkennung weiterhoeren?
    private boolean diktatGeraet = false;         // On-Device-Erkennung aktiv?
    /**
     * Restarts after silence are allowed while this count, after incrementing, stays below 4, so
     * at most three silent restarts follow one another; diktatStarten and any heard text reset it
     * to 0.
     */
    private int diktatLeer = 0;                   // leere Durchgaenge nacheinander
    /**
     * Main-looper handler for the delayed dictation restarts and the stop timeout; diktatStarten
     * clears all of its callbacks so old restarts cannot reach a new request.
     */
    private final Handler diktatHandler = new Handler(Looper.getMainLooper());

    /**
     * Sets the mode, builds and configures the WebView and its two clients, then restores saved
     * WebView state or opens the launching link or file, falling back to the start page.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Any package name containing ".badplaner" counts as tablet mode; every other mode
        // decision reads this flag.
        tablet = getPackageName().contains(".badplaner");
        // Tablet-Modus nur im Badplaner-Paket
        start = tablet ? "file:///android_asset/index.html"
                       : "file:///android_asset/start.html";
        if (tablet) {          // Tablet-Modus: Bildschirm bleibt an
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // A smallest width below 600 dp is treated as a phone; this only shows a warning
            // toast, the app still runs.
            if (getResources().getConfiguration().smallestScreenWidthDp < 600)
                Toast.makeText(this, "AQIO Badplaner ist für Tablets gemacht"
                    + " – auf dem Handy ist der Bildschirm sehr klein.", Toast.LENGTH_LONG).show();
        }

        web = new WebView(this);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // File pages may load other file URLs such as neighbouring assets, but universal
        // cross-origin access from file URLs stays off.
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // The page is laid out at its viewport width and initially zoomed out to fit, with user
        // zoom disabled below.
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setSupportMultipleWindows(false);

        // Every loaded page gets the Schnittstelle methods; they run on a WebView background
        // thread, not the UI thread.
        web.addJavascriptInterface(new Schnittstelle(), "AndroidApp");

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view,
                    WebResourceRequest request) {
                // Returning true keeps the WebView from loading the URL itself; extern returns
                // true only for http, https, mailto and tel, so asset links still navigate inside
                // the app.
                return extern(request.getUrl());
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                    FileChooserParams p) {
                // An earlier chooser that was never answered is closed with null first, because
                // only one callback can be stored.
                if (dateiRueckruf != null) dateiRueckruf.onReceiveValue(null);
                dateiRueckruf = cb;
                // When capture is requested the camera is tried first; if kamera() cannot start,
                // the normal picker below opens instead.
                if (p.isCaptureEnabled() && kamera()) return true;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                String[] t = p.getAcceptTypes();
                i.setType(t != null && t.length == 1 && t[0] != null
                    && t[0].matches("^[a-z]+/[a-z0-9.*+-]+$") ? t[0] : "*/*");
                if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                // Without any app to pick from, the callback is dropped and false tells the
                // WebView no chooser was shown.
                try { startActivityForResult(Intent.createChooser(i, "Datei wählen"), DATEI_WAHL); }
                catch (Exception e) { dateiRueckruf = null; return false; }
                return true;
            }
        });

        // After recreation the saved page and history return from the bundle; otherwise a link or
        // file in the launch intent wins over the start page.
        if (saved != null) web.restoreState(saved);
        else if (!linkOeffnen(getIntent())) web.loadUrl(start);
        // Applies immersive mode; vollbild itself returns at once outside tablet mode.
        vollbild();
    }

    /** Links aus dem Intent (aqio://messung|zeit|einsaetze?d=...) oder im Tablet-Modus eine geoeffnete Datei */
    private boolean linkOeffnen(Intent in) {
        // Returns true only when a page was loaded or a file accepted; any exception is swallowed
        // and yields false, which makes onCreate load the start page.
        try {
            Uri u = in == null ? null : in.getData();
            if (u == null) return false;
            // im Badplaner-Paket kann eine Datei per Teilen/Oeffnen an die App kommen
            if (tablet && ("content".equals(u.getScheme()) || "file".equals(u.getScheme())))
                return dateiOeffnen(u);
            if (!"aqio".equals(u.getScheme())) return false;
            // getQueryParameter returns the decoded d value, or null when it is absent.
            String d = u.getQueryParameter("d");
            // Das Tablet-Paket nimmt nur Messungen an (index.html)
            if (tablet) {
                // The code goes unchanged into the URL fragment, so only letters, digits,
                // underscore and hyphen, 10 to 200000 of them, are accepted; tablet mode ignores
                // zeit and einsaetze links.
                if ("messung".equals(u.getHost()) && d != null
                        && d.matches("^[A-Za-z0-9_-]{10,200000}$")) {
                    web.loadUrl("file:///android_asset/index.html#messung=" + d);
                    return true;
                }
                return false;
            }
            if ("zeit".equals(u.getHost())) {
                // Einrichtungs-Code -> zeit.html; ungueltiger Code ergibt einen leeren Anker
                String c = (d != null && d.matches("^[A-Za-z0-9_-]{4,4000}$")) ? d : "";
                // Still returns true: a three-character d opens zeit.html with "#einrichten=" and
                // an empty value.
                web.loadUrl("file:///android_asset/zeit.html#einrichten=" + c);
                return true;
            }
            if ("einsaetze".equals(u.getHost())) {
                // Einsatzplan-Code -> einsaetze.html
                String c = (d != null && d.matches("^[A-Za-z0-9_-]{10,400000}$")) ? d : "";
                // Unlike zeit, a missing or invalid plan code opens einsaetze.html without any
                // fragment.
                web.loadUrl("file:///android_asset/einsaetze.html" + (c.length() > 0 ? "#plan=" + c : ""));
                return true;
            }
            if ("messung".equals(u.getHost())) {
                // nur gueltige Messungen-Codes (10-200000 Zeichen)
                if (d == null || !d.matches("^[A-Za-z0-9_-]{10,200000}$")) return false;
                web.loadUrl("file:///android_asset/aufmass.html#messung=" + d);
                return true;
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Per Teilen/Oeffnen erhaltene Datei (hoechstens 60 MB) einlesen; die Seite
     * holt sie ueber dateiHolen() ab.
     */
    private boolean dateiOeffnen(Uri u) {
        // Files in the app's own data folder are not read for other apps.
        try (InputStream in = privat(u) ? null : getContentResolver().openInputStream(u)) {
            // A null stream, including the case of a file inside the app's own data folder,
            // returns false without a message.
            if (in == null) return false;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // Reads in 64 KiB chunks and checks after each write, so reading stops once more than
            // 62914560 bytes (60 × 1024 × 1024) are buffered; a file of exactly that size is
            // accepted.
            byte[] puf = new byte[65536]; int n;
            while ((n = in.read(puf)) > 0) {
                bo.write(puf, 0, n);
                if (bo.size() > 60 * 1024 * 1024) { meldung("Die Datei ist zu groß."); return false; }
            }
            // The whole file becomes one UTF-8 string and replaces any earlier file the page has
            // not fetched yet.
            wartendeDatei = new String(bo.toByteArray(), "UTF-8");
        } catch (Exception e) { meldung("Datei konnte nicht gelesen werden: " + e.getMessage()); return false; }
        // Ist die Start-Seite schon offen, wird sie benachrichtigt, sonst geladen.
        String url = web.getUrl();
        // A start page with a fragment also matches the prefix; it is notified only if it defines
        // window.__aqioDateiDa, otherwise loading the start page gives it the chance to call
        // dateiHolen.
        if (url != null && url.startsWith(start))
            web.evaluateJavascript("window.__aqioDateiDa && window.__aqioDateiDa()", null);
        else web.loadUrl(start);
        return true;
    }

    /** file://-Adresse im eigenen Datenordner der App */
    private boolean privat(Uri u) throws IOException {
        // Only file URIs are checked; content URIs always count as not private.
        if (!"file".equals(u.getScheme())) return false;
        // Both paths are made canonical so ".." segments and symbolic links resolve before
        // comparing; appending the separator to both makes the data folder itself match but not a
        // sibling folder whose name merely starts with the same text.
        String p = new File(u.getPath()).getCanonicalPath(), d = getDataDir().getCanonicalPath();
        return (p + File.separator).startsWith(d + File.separator);
    }

    /** Tablet-Modus: Vollbild (ohne Statusleiste/Navigation) */
    private void vollbild() {
        if (!tablet) return;
        // Sticky immersive mode lets a swipe show the bars briefly and hides them again;
        // onWindowFocusChanged reapplies these flags every time the window regains focus.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) vollbild();
    }

    /** App ist schon offen: Link kommt als neuer Intent */
    @Override protected void onNewIntent(Intent in) {
        // setIntent makes getIntent return the newest intent; the result of linkOeffnen is
        // ignored, so an unknown link leaves the current page as it is.
        super.onNewIntent(in);
        setIntent(in);
        linkOeffnen(in);
    }

    /**
     * Creates a JPEG entry under Pictures/AQIO named from the current time in milliseconds and
     * passes its URI with write permission to the camera app, which writes the photo straight into
     * it; returns false when no camera activity can start.
     */
    private boolean kamera() {
        try {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, "AQIO_" + System.currentTimeMillis() + ".jpg");
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/AQIO");
            kameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            // A null insert means no entry could be made; the caller then opens the normal picker.
            if (kameraUri == null) return false;
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            i.putExtra(MediaStore.EXTRA_OUTPUT, kameraUri);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(i, KAMERA);
            return true;
        } catch (Exception e) {
            // The entry made in advance is deleted again when the camera cannot start.
            try { if (kameraUri != null) getContentResolver().delete(kameraUri, null, null); }
            catch (Exception ignored) {}
            kameraUri = null; return false;
        }
    }

    /** http(s)/mailto/tel in externem Programm oeffnen. */
    private boolean extern(Uri u) {
        // String.valueOf turns a null scheme into "null", which matches none of the four schemes,
        // so such URIs return false.
        String scheme = u == null ? "" : String.valueOf(u.getScheme());
        if (!(scheme.equals("http") || scheme.equals("https")
                || scheme.equals("mailto") || scheme.equals("tel"))) return false;
        Intent i = new Intent(Intent.ACTION_VIEW, u);
        // Links unter /aqio-messen bevorzugt in Chrome oeffnen
        String pfad = String.valueOf(u.getPath());
        if (pfad.startsWith("/aqio-messen")) {
            // The first attempt is pinned to the package com.android.chrome; if that package is
            // missing, startActivity throws and the unpinned intent below is used.
            try { startActivity(new Intent(Intent.ACTION_VIEW, u).setPackage("com.android.chrome")); return true; }
            catch (Exception e) { /* kein Chrome -> normaler Weg */ }
        }
        // A failure to start any app is ignored but still returns true, so the WebView never loads
        // these schemes itself.
        try { startActivity(i); } catch (Exception ignored) {}
        return true;
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        // On success the prepared photo entry goes to the page; on cancel or error the page gets
        // null and the empty entry is deleted, and both fields are cleared for the next chooser.
        if (req == KAMERA && dateiRueckruf != null) {
            if (res == RESULT_OK && kameraUri != null)
                dateiRueckruf.onReceiveValue(new Uri[] { kameraUri });
            else {
                dateiRueckruf.onReceiveValue(null);
                try { if (kameraUri != null) getContentResolver().delete(kameraUri, null, null); }
                catch (Exception ignored) {}
            }
            dateiRueckruf = null; kameraUri = null;
            return;
        }
        if (req == DATEI_WAHL && dateiRueckruf != null) {
            Uri[] ergebnis = null;
            if (res == RESULT_OK && data != null) {
                // Multiple selection arrives as ClipData, a single pick as getData; a cancel or
                // empty result hands null to the page, which the WebView treats as no selection.
                if (data.getClipData() != null) {
                    int n = data.getClipData().getItemCount();
                    ergebnis = new Uri[n];
                    for (int i = 0; i < n; i++) ergebnis[i] = data.getClipData().getItemAt(i).getUri();
                } else if (data.getData() != null) ergebnis = new Uri[] { data.getData() };
            }
            dateiRueckruf.onReceiveValue(ergebnis);
            dateiRueckruf = null;
            return;
        }
        // Any other request code, or a result with no waiting callback, goes to the default
        // handling.
        super.onActivityResult(req, res, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Pairs with web.restoreState in onCreate so the page survives recreation.
        if (web != null) web.saveState(out);
    }

    /**
     * Zurueck-Regel:
     *  1) erst die Seite fragen (window.__appZurueck), dann
     *  2) zur Start-Seite; auf der Start-Seite fragt der Tablet-Modus nach dem
     *     Beenden, die mobile App beendet sofort.
     */
    @Override public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        // The callback receives the script result JSON-encoded, for example "1" including its
        // quotes, so contains("1") is checked rather than equality.
        web.evaluateJavascript("(window.__appZurueck && window.__appZurueck()) ? '1' : '0'",
                new ValueCallback<String>() {
            @Override public void onReceiveValue(String ergebnis) {
                if (ergebnis != null && ergebnis.contains("1")) return;   // in der Seite verarbeitet
                String url = web.getUrl();
                // Any URL starting with the start page, including one with a fragment such as
                // index.html#messung=..., counts as already being on the start page.
                if (url != null && !url.startsWith(start)) { web.loadUrl(start); return; }
                // Phone mode closes without asking; only tablet mode shows the confirmation
                // dialog.
                if (!tablet) { finish(); return; }
                new AlertDialog.Builder(MainActivity.this)
                    .setMessage("AQIO Badplaner schließen? Speichere deine Planung vorher als Projekt.")
                    .setPositiveButton("Schließen", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { finish(); }
                    })
                    .setNegativeButton("Weiter planen", null)
                    .show();
            }
        });
    }

    // ---------- Standort -------------------------------------------------------

    private boolean standortErlaubt() {
        // Either fine or coarse location permission is enough.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Einmaliger Standort fuer die Seite: erst der juengste bekannte, sonst GPS bzw.
     *  Netzwerk fuer hoechstens 20 Sekunden. Die Antwort geht per evaluateJavascript
     *  an die Seite zurueck. */
    private void standortHolen(final String id) {
        // Only one id can wait for the permission answer; a second call before the answer replaces
        // it.
        if (!standortErlaubt()) {
            standortWartend = id;
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION }, STANDORT);
            return;
        }
        final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (lm == null) { standortAntwort(id, null, "Standort ist auf diesem Gerät nicht verfügbar"); return; }
        // juengsten bekannten Standort zuerst probieren (schnell, ohne Suchlauf)
        Location best = null;
        // Keeps whichever provider's last known fix has the newer timestamp; providers that throw
        // are skipped.
        for (String p : new String[] { "gps", "network" }) {
            try {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException ignored) {}
        }
        // 2 × 60 × 1000 = 120000 ms: a fix 90 seconds old is answered at once, while one 3 minutes
        // old triggers a fresh search and is kept in alt as fallback.
        if (best != null && System.currentTimeMillis() - best.getTime() < 2 * 60 * 1000) {
            standortAntwort(id, best, null); return;   // juenger als 2 Minuten -> nutzen
        }
        String anb = null;
        try {
            // GPS is preferred over network; an exception here leaves anb null, reported as
            // location switched off.
            anb = lm.isProviderEnabled("gps") ? "gps" : (lm.isProviderEnabled("network") ? "network" : null);
        } catch (Exception ignored) {}
        if (anb == null) { standortAntwort(id, null, "Standort ist am Handy ausgeschaltet"); return; }
        // One-element array used as a mutable flag shared by the listener and the timeout; both
        // run on the main looper, so whichever runs first answers and the other returns.
        final boolean[] fertig = { false };
        final Location alt = best;
        final LocationListener ll = new LocationListener() {
            @Override public void onLocationChanged(Location l) {
                if (fertig[0]) return; fertig[0] = true;
                try { lm.removeUpdates(this); } catch (Exception ignored) {}
                standortAntwort(id, l, null);
            }
            @Override public void onProviderDisabled(String p) {}
            @Override public void onProviderEnabled(String p) {}
            @Override public void onStatusChanged(String p, int s, Bundle e) {}
        };
        // Zero minimum time and distance deliver the first fix as soon as possible; the listener
        // removes itself after that one fix.
        try { lm.requestLocationUpdates(anb, 0, 0, ll, Looper.getMainLooper()); }
        catch (SecurityException e) { standortAntwort(id, null, "Standort nicht erlaubt"); return; }
        // notfalls den letzten bekannten Standort nutzen (besser als gar keiner)
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                if (fertig[0]) return; fertig[0] = true;
                try { lm.removeUpdates(ll); } catch (Exception ignored) {}
                standortAntwort(id, alt, (alt == null) ? "kein Standort gefunden (kein GPS-Empfang?)" : null);
            }
        }, 20000);
    }

    private void standortAntwort(final String id, Location l, String fehler) {
        // JSON is built by hand: error texts are quoted with JSONObject.quote, coordinates use six
        // decimals with Locale.ROOT so the decimal mark is always a dot, accuracy is rounded to
        // whole metres and zeit is the fix time in milliseconds.
        final String daten = (l == null)
            ? "{\"fehler\":" + JSONObject.quote(fehler == null ? "kein Standort" : fehler) + "}"
            : String.format(Locale.ROOT, "{\"lat\":%.6f,\"lon\":%.6f,\"genau\":%d,\"zeit\":%d}",
                l.getLatitude(), l.getLongitude(), Math.round(l.getAccuracy()), l.getTime());
        runOnUiThread(new Runnable() { @Override public void run() {
            // The id is quoted as a JavaScript string, and the function runs only if the page
            // defines window.__standortAntwort.
            web.evaluateJavascript("window.__standortAntwort && window.__standortAntwort("
                + JSONObject.quote(id) + "," + daten + ")", null);
        }});
    }

    // ---------- Diktat ---------------------------------------------------------

    private boolean mikrofonErlaubt() {
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO)
               == PackageManager.PERMISSION_GRANTED;
    }

    /** Ergebnis per window.__diktatAntwort an die Seite; modus nennt die Art
     *  der Erkennung. */
    private void diktatMelden(final String id, final String art, final String text,
                              final String code) {
        if (id == null) return;      // Anfrage ist schon abgeraeumt
        // art is always present, text and code only when non-null, and modus reflects diktatGeraet
        // at the moment of sending: "geraet" for on-device recognition, otherwise
        // "offline-bevorzugt".
        final String daten = "{\"art\":" + JSONObject.quote(art)
            + (text != null ? ",\"text\":" + JSONObject.quote(text) : "")
            + (code != null ? ",\"code\":" + JSONObject.quote(code) : "")
            + ",\"modus\":" + JSONObject.quote(diktatGeraet ? "geraet" : "offline-bevorzugt") + "}";
        runOnUiThread(new Runnable() { @Override public void run() {
            web.evaluateJavascript("window.__diktatAntwort && window.__diktatAntwort("
                + JSONObject.quote(id) + "," + daten + ")", null);
        }});
    }

    /** Diktat starten (fragt bei Bedarf nach dem Mikrofon). */
    private void diktatStarten(String id) {
        // The id waits for the permission answer; a second call before that answer replaces it.
        if (!mikrofonErlaubt()) {
            diktatWartend = id;
            requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MIKROFON);
            return;
        }
        // A running request ends first and its pending restarts are dropped, then any earlier
        // recognizer is destroyed before a new one is made.
        diktatHandler.removeCallbacksAndMessages(null);
        if (diktatId != null) diktatEnde(diktatId);
        diktatAufraeumen();
        // bevorzugt On-Device-Erkennung (ab Android 12)
        diktatGeraet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(this);
        // Without on-device recognition the regular service is used; if that is missing too, the
        // page gets an error and no state changes.
        if (!diktatGeraet && !SpeechRecognizer.isRecognitionAvailable(this)) {
            diktatMelden(id, "fehler", "Auf diesem Gerät gibt es keine Spracherkennung.", "KEINE_ERKENNUNG");
            return;
        }
        // The fields are set before erkennerAnlegen because the new listener binds to diktatId.
        diktatId = id; diktatAktiv = true; diktatLeer = 0;
        if (!erkennerAnlegen()) {
            diktatMelden(id, "fehler", "Spracherkennung konnte nicht starten.", "KEINE_ERKENNUNG");
            diktatId = null; diktatAktiv = false; return;
        }
        // "bereit" is sent before listening starts so the page can show the recording state.
        diktatMelden(id, "bereit", null, null);   // Seite kann die Aufnahme zeigen
        hoeren();
    }

    /** (Nach-)Anlegen des Erkenners fuer die laufende Anfrage; mit ID-Bindung. */
    private boolean erkennerAnlegen() {
        // On-device recognizer only when the flag is set and the version check passes; otherwise
        // the default recognition service.
        try {
            erkenner = (diktatGeraet && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                ? SpeechRecognizer.createOnDeviceSpeechRecognizer(this)
                : SpeechRecognizer.createSpeechRecognizer(this);
        } catch (Exception e) { erkenner = null; return false; }
        // Each listener keeps the id current at its creation; callbacks from an old recognizer
        // still report under that id, and diktatEnde ignores it once it no longer matches
        // diktatId.
        final String id = diktatId;
        erkenner.setRecognitionListener(new RecognitionListener() {
            @Override public void onResults(Bundle b) {
                ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only non-blank final text is sent; a blank result neither resets nor raises
                // diktatLeer, but still leads to a restart through weiterOderEnde.
                if (r != null && !r.isEmpty() && r.get(0) != null && !r.get(0).trim().isEmpty()) {
                    diktatLeer = 0;      // Text gehoert: Leerzaehler zuruecksetzen
                    diktatMelden(id, "text", r.get(0), null);
                }
                weiterOderEnde(id);
            }
            @Override public void onPartialResults(Bundle b) {
                ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Partial results are not trimmed, so whitespace-only partial text is still sent
                // as "teil".
                if (r != null && !r.isEmpty() && r.get(0) != null && !r.get(0).isEmpty())
                    diktatMelden(id, "teil", r.get(0), null);
            }
            @Override public void onError(int fehler) {
                // Sprache fuer die On-Device-Erkennung nicht verfuegbar:
                // still auf die normale Erkennung umschalten
                if (diktatGeraet && (fehler == SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED
                        || fehler == SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE) && diktatAktiv) {
                    diktatGeraet = false;
                    if (erkenner != null) { try { erkenner.destroy(); } catch (Exception ignored) {} erkenner = null; }
                    if (SpeechRecognizer.isRecognitionAvailable(MainActivity.this) && erkennerAnlegen()) {
                        hoeren(); return;
                    }
                }
                // Stille ist normal - bis zu dreimal neu zuhoeren
                boolean stille = fehler == SpeechRecognizer.ERROR_NO_MATCH
                    || fehler == SpeechRecognizer.ERROR_SPEECH_TIMEOUT;
                // The increment happens before the comparison: from 0, the first three silences
                // give 1, 2 and 3 and restart after 150 ms, while the fourth gives 4 and ends the
                // request through diktatEnde.
                if (stille && diktatAktiv && ++diktatLeer < 4) {
                    diktatHandler.postDelayed(new Runnable() { @Override public void run() {
                        if (diktatAktiv) hoeren();
                    }}, 150);
                    return;
                }
                // Real errors while active are reported with code "MIKROFON" or "E" plus the error
                // number and end the request without an "ende" message; silence past the limit,
                // and any error after stopping, ends through diktatEnde with "ende".
                if (!stille && diktatAktiv) {
                    String m = fehler == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "Mikrofon nicht erlaubt"
                        : (fehler == SpeechRecognizer.ERROR_NETWORK || fehler == SpeechRecognizer.ERROR_NETWORK_TIMEOUT)
                        ? "Für die Spracherkennung fehlt das Internet (deutsches Offline-Sprachpaket nicht installiert)"
                        : fehler == SpeechRecognizer.ERROR_AUDIO ? "Mikrofon-Fehler"
                        : "Spracherkennung: Fehler " + fehler;
                    diktatMelden(id, "fehler", m, fehler == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ? "MIKROFON" : "E" + fehler);
                    diktatAktiv = false; diktatAufraeumen(); diktatId = null;
                } else diktatEnde(id);
            }
            @Override public void onReadyForSpeech(Bundle b) {}
            @Override public void onBeginningOfSpeech() {}
            @Override public void onRmsChanged(float v) {}
            @Override public void onBufferReceived(byte[] b) {}
            @Override public void onEndOfSpeech() {}
            @Override public void onEvent(int e, Bundle b) {}
        });
        return true;
    }

    private void hoeren() {
        // Returns quietly when no recognizer exists, for example after cleanup.
        if (erkenner == null) return;
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition language is fixed to German.
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE");
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "de-DE");
        i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);     // offline bevorzugen
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        i.putExtra("calling_package", getPackageName());
        // Asks the recognizer to finish an utterance after 2500 ms of silence.
        i.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 2500L);
        try { erkenner.startListening(i); }
        catch (Exception e) {
            // Reports under the current diktatId; if that is already null, diktatMelden drops the
            // message.
            diktatMelden(diktatId, "fehler", "Spracherkennung konnte nicht starten.", "KEINE_ERKENNUNG");
            diktatAktiv = false; diktatAufraeumen(); diktatId = null;
        }
    }

    /**
     * After a final result the restart waits 100 ms; if a stop arrives meanwhile, the delayed
     * check ends the request instead of listening again.
     */
    private void weiterOderEnde(final String id) {
        if (diktatAktiv) diktatHandler.postDelayed(new Runnable() {
            @Override public void run() { if (diktatAktiv) hoeren(); else diktatEnde(id); }
        }, 100);
        else diktatEnde(id);
    }

    private void diktatEnde(String id) {
        // Only the current request can be ended, so repeated or late calls for an old id do
        // nothing; the recognizer is released before "ende" is sent and the id is cleared last.
        if (id == null || !id.equals(diktatId)) return;     // fremde Anfrage
        diktatAktiv = false;
        diktatAufraeumen();
        diktatMelden(id, "ende", null, null);
        diktatId = null;
    }

    private void diktatAufraeumen() {
        // cancel then destroy, errors ignored; nulling the field makes later calls no-ops.
        if (erkenner != null) { try { erkenner.cancel(); erkenner.destroy(); } catch (Exception ignored) {} erkenner = null; }
    }

    /** Spracherkenner anweisen, das Gehoerte jetzt zu liefern.
     *  Sicherheitsnetz, falls gar keine Antwort kommt. */
    private void diktatStoppen() {
        // Clearing diktatAktiv makes the final onResults end the request through weiterOderEnde;
        // the 4000 ms timer ends it if no callback comes, and whichever runs second finds diktatId
        // null and does nothing.
        final String id = diktatId;
        if (id == null) return;
        if (!diktatAktiv || erkenner == null) { diktatEnde(id); return; }
        diktatAktiv = false;                 // keine Neustarts mehr
        try { erkenner.stopListening(); } catch (Exception ignored) {}
        diktatHandler.postDelayed(new Runnable() {
            @Override public void run() { diktatEnde(id); }     // falls keine Antwort kommt
        }, 4000);
    }

    @Override protected void onPause() {
        super.onPause();
        // Leaving the foreground ends any dictation and sends "ende" to the page.
        if (diktatId != null) diktatEnde(diktatId);     // kein Mikrofon im Hintergrund
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        // Only requests with a parked id are handled; the retry calls recheck the permission, so a
        // grant continues the request and a denial answers with an error.
        if (code == MIKROFON && diktatWartend != null) {
            String id = diktatWartend; diktatWartend = null;
            if (mikrofonErlaubt()) diktatStarten(id);
            else { diktatGeraet = false; diktatMelden(id, "fehler", "Mikrofon nicht erlaubt", "MIKROFON"); }
            return;
        }
        if (code == STANDORT && standortWartend != null) {
            String id = standortWartend; standortWartend = null;
            if (standortErlaubt()) standortHolen(id);
            else standortAntwort(id, null, "Standort nicht erlaubt");
            return;
        }
        super.onRequestPermissionsResult(code, p, r);
    }

    private void meldung(final String t) {
        // Toasts go through the UI thread because save, teilen and file reading call this from
        // other threads.
        runOnUiThread(new Runnable() { @Override public void run() {
            Toast.makeText(MainActivity.this, t, Toast.LENGTH_LONG).show(); }});
    }

    /**
     * Druckauftrag: fertiges Dokument in einem unsichtbaren WebView laden, dann -
     * sobald es fertig geladen ist - den Android-Druckdialog (A4) ueber einen
     * PrintDocumentAdapter oeffnen.
     */
    private void drucken(final String html, final String jobName) {
        // An empty or blank job name becomes "AQIO Badplaner" in tablet mode and "AQIO" otherwise;
        // other names are trimmed.
        final String auftrag = (jobName == null || jobName.trim().isEmpty())
            ? (tablet ? "AQIO Badplaner" : "AQIO") : jobName.trim();
        // Each print job gets a new off-screen WebView, replacing the one kept from the previous
        // job.
        druckView = new WebView(this);
        druckView.getSettings().setJavaScriptEnabled(false);    // Skripte sind nicht noetig/erwuenscht
        druckView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
                if (pm == null) { meldung("Drucken ist auf diesem Gerät nicht verfügbar."); return; }
                // The print dialog opens with A4 as the preset paper size, and the adapter renders
                // the loaded document.
                pm.print(auftrag, v.createPrintDocumentAdapter(auftrag),
                    new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
            }
        });
        // The asset base URL lets relative image and style paths in the HTML resolve against the
        // bundled assets.
        druckView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    /** Schnittstelle fuer die Web-Seiten (window.AndroidApp) */
    public class Schnittstelle {
        // Diktat starten; nur kurze Anfrage-IDs zulassen
        @JavascriptInterface public void diktat(final String id) {
            // Ids outside 1 to 40 letters, digits, underscores and hyphens are dropped silently,
            // so such calls get no answer at all.
            if (id == null || !id.matches("^[A-Za-z0-9_-]{1,40}$")) return;
            // Bridge calls arrive off the UI thread; recognizer and WebView work is moved onto it.
            runOnUiThread(new Runnable() { @Override public void run() { diktatStarten(id); }});
        }
        @JavascriptInterface public void diktatStopp() {
            runOnUiThread(new Runnable() { @Override public void run() { diktatStoppen(); }});
        }
        // einmaliger Standort. Antwort als
        // window.__standortAntwort(id, {lat,lon,genau,zeit}) bzw. ({fehler:...})
        @JavascriptInterface public void standort(final String id) {
            if (id == null || !id.matches("^[A-Za-z0-9_-]{1,40}$")) return;
            runOnUiThread(new Runnable() { @Override public void run() { standortHolen(id); }});
        }
        // liefert die wartende Datei einmalig und leert sie
        @JavascriptInterface public String dateiHolen() {
            // The file is handed out once; later calls return the empty string until a new file
            // arrives.
            String d = wartendeDatei; wartendeDatei = "";
            return d == null ? "" : d;
        }

        // Link in externem Programm oeffnen
        @JavascriptInterface public void openUrl(final String url) {
            // The URL goes through extern, so only http, https, mailto and tel open another app;
            // other schemes are ignored.
            runOnUiThread(new Runnable() { @Override public void run() { extern(Uri.parse(url)); }});
        }

        @JavascriptInterface public boolean save(String dateiname, String mime, String base64) {
            try {
                // Runs on the bridge thread; invalid base64 throws here, before any MediaStore
                // entry is created.
                byte[] daten = Base64.decode(base64, Base64.DEFAULT);
                String name = (dateiname == null || dateiname.isEmpty()) ? "download" : dateiname;
                // Each of \ / : * ? " < > | becomes an underscore, so "Plan 1/2.pdf" is saved as
                // "Plan 1_2.pdf".
                name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                String m = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, name);
                v.put(MediaStore.Downloads.MIME_TYPE, m);
                v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/AQIO");
                Uri uri = getContentResolver()
                    .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                // A null insert is turned into an exception so it takes the same error path: a
                // toast with the message and false for the page.
                if (uri == null) throw new Exception("kein Speicherplatz verfügbar");
                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    os.write(daten);
                }
                meldung("Gespeichert: Download/AQIO/" + name);
                return true;
            } catch (Exception e) {
                meldung("Speichern fehlgeschlagen: " + e.getMessage());
                return false;
            }
        }

        /** Datei in Download/AQIO speichern und teilen; E-Mail/Betreff/Text werden
         *  als Intent-Extras uebergeben */
        @JavascriptInterface public boolean teilen(String dateiname, String mime,
                String base64, String empfaenger, String betreff, String text) {
            try {
                // Stores the file exactly as save does, with default name "AQIO-Datei", then
                // shares the new MediaStore URI through ACTION_SEND.
                byte[] daten = Base64.decode(base64, Base64.DEFAULT);
                String name = (dateiname == null || dateiname.isEmpty()) ? "AQIO-Datei" : dateiname;
                name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                String m = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, name);
                v.put(MediaStore.Downloads.MIME_TYPE, m);
                v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/AQIO");
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if (uri == null) throw new Exception("kein Speicherplatz verfügbar");
                try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(daten); }
                final Intent send = new Intent(Intent.ACTION_SEND);
                send.setType(m);
                send.putExtra(Intent.EXTRA_STREAM, uri);
                // A recipient is added only if it contains "@", and it is trimmed.
                if (empfaenger != null && empfaenger.contains("@"))
                    send.putExtra(Intent.EXTRA_EMAIL, new String[] { empfaenger.trim() });
                if (betreff != null) send.putExtra(Intent.EXTRA_SUBJECT, betreff);
                if (text != null) send.putExtra(Intent.EXTRA_TEXT, text);
                // The read grant lets the receiving app open the stored URI.
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser starts on the UI thread; true is returned once the file is stored,
                // even when no app can receive it and the toast names the folder instead.
                runOnUiThread(new Runnable() { @Override public void run() {
                    try { startActivity(Intent.createChooser(send, "Senden mit …")); }
                    catch (Exception e) { meldung("Keine App zum Senden gefunden. Die Datei liegt in Download/AQIO."); }
                }});
                return true;
            } catch (Exception e) {
                meldung("Senden fehlgeschlagen: " + e.getMessage());
                return false;
            }
        }

        /**
         * Druckauftrag: Seite uebergibt fertiges Dokument-HTML + Auftragsname;
         * der Android-Druckdialog wird geoeffnet.
         */
        @JavascriptInterface public void printHtml(final String html, final String jobName) {
            // Moved to the UI thread because drucken creates a WebView there.
            runOnUiThread(new Runnable() { @Override public void run() { drucken(html, jobName); }});
        }
    }
}
