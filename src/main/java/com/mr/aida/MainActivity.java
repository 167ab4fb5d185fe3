/*
 * Hosts one WebView that shows a web app bundled in the APK's assets, served under a virtual https
 * host, and adds diagnostics, file picking, camera capture and download saving around it. onCreate
 * builds the red error bar and the diagnostic overlay, builds the WebView, loads MAIN_URL and arms
 * a 12-second watchdog; onPageFinished disarms it through the shared finished flag. Every request
 * to HOST is answered from assets, and after each load inject() adds the error collector and
 * update helpers while probe() and readStoredErrors() report back. note() feeds both Logcat and
 * the text that showDiag displays. The chooser and camera flows share cameraOut and
 * pendingCallback between the launching methods and onActivityResult, and photos reach the page
 * through window.__aidaCam.
 */
package com.mr.aida;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * WebView shell that serves the bundled app from assets.
 *
 *   - Watchdog: if onPageFinished hasn't fired in 12s, show a visible
 *     diagnostic screen instead of hanging.
 *   - Captures WebView console output, renderer death, HTTP errors and
 *     load errors into one visible log.
 *   - A "reload" button re-opens index.html.
 */
public class MainActivity extends Activity implements AttNative.CamHost {

    /**
     * Logcat tag for every note() entry, which is always logged at error level.
     */
    private static final String TAG = "AIDA";
    /**
     * Shown in the diagnostic header; the update helpers in UPD_JS carry their own CUR literal, so
     * the version compared against the manifest is set separately from this one.
     */
    private static final String APP_VER = "1.9.11";
    /**
     * The request code routes the file chooser result in onActivityResult; REQ_CAM routes the
     * direct camera result. REQ_STORAGE only labels the permission requests, and no result for it
     * is read in this class.
     */
    private static final int    REQ_FILE = 4321;
    private static final int    REQ_STORAGE = 4322;
    private static final int    REQ_CAM  = 4323;

    /**
     * Virtual origin for the bundled app. Requests to it are served from assets, links under it
     * stay inside the WebView, and downloads under it are ignored.
     */
    private static final String HOST = "appassets.androidplatform.net";
    /**
     * asset() looks only at the path, so the query string does not change which file is served;
     * index.html is always returned for this URL.
     */
    private static final String MAIN_URL = "https://" + HOST + "/index.html?v=16";

    /* Update manifest read by the page's update check. */
    private static final String MANIFEST_URL =
        "https://aida-updates.example/storage/v1/object/public/app-dist/aida.json";
    /* Update helpers for the page: window.__aidaUpdCheck(cb) compares the
       installed version with the manifest, window.__aidaUpdInstall calls the
       native installUpdate/startUpdate if exposed, and __updProgress /
       __updInstall / __updFail render progress into #updrow. Each is only
       defined if the page doesn't already define it. */
    private static final String UPD_JS =
        "(function(){try{" +
        "var N=(window.Android||window.AttNative||window.PanelNative);" +
        "var CUR='1.9.11';"+
        "function cmp(a,b){a=String(a||'').split('.');b=String(b||'').split('.');for(var i=0;i<Math.max(a.length,b.length);i++){var x=parseInt(a[i]||'0',10),y=parseInt(b[i]||'0',10);if(x>y)return 1;if(x<y)return -1;}return 0;}" +
        "if(typeof window.__aidaUpdCheck!=='function'){" +
        "window.__aidaUpdCheck=function(cb,tries){if(tries==null)tries=1;function again(){if(tries>0){setTimeout(function(){window.__aidaUpdCheck(cb,tries-1);},2500);}else{cb(null);}}try{fetch('" + MANIFEST_URL + "?t='+Date.now()).then(function(r){return r.ok?r.json():null;}).then(function(j){if(!j||!j.ver){again();return;}cb({cur:CUR,avail:j.ver,newer:cmp(j.ver,CUR)>0,apkvc:j.apkvc});}).catch(function(){again();});}catch(e){again();}};" +
        "}" +
        "if(typeof window.__aidaUpdInstall!=='function'){window.__aidaUpdInstall=function(){try{if(N&&typeof N.installUpdate==='function'){N.installUpdate();return;}if(N&&typeof N.startUpdate==='function'){N.startUpdate();return;}}catch(e){}};}" +
        "if(typeof window.__updProgress!=='function'){window.__updProgress=function(p){try{var el=document.getElementById('updrow');if(!el)return;var d=el.querySelector('.updprog');if(!d){d=document.createElement('div');d.className='hint updprog';el.appendChild(d);}d.textContent='بينزّل التحديث '+p+'%';}catch(e){}};}" +
        "if(typeof window.__updInstall!=='function'){window.__updInstall=function(){try{window.__updProgress(100);}catch(e){}};}" +
        "if(typeof window.__updFail!=='function'){window.__updFail=function(m){try{var el=document.getElementById('updrow');if(!el)return;var d=el.querySelector('.updprog');if(d)d.textContent='التحديث فشل: '+m;}catch(e){}};}" +
        "}catch(e){}})();";

    /* Error collector injected after each load: catches script/resource
       errors and unhandled rejections, reports them as "MRERR" console
       errors and keeps the last 20 in localStorage so they survive a reload. */
    private static final String COLLECTOR =
        "(function(){try{if(window.__mrinst)return;window.__mrinst=1;}catch(e){return;}" +
        "function push(m){try{window.__mrerrs=window.__mrerrs||[];window.__mrerrs.push(m);if(window.__mrerrs.length>20)window.__mrerrs.shift();}catch(x){}" +
        "try{localStorage.setItem('mr_errlog',JSON.stringify((window.__mrerrs||[]).slice(-20)));}catch(x){}" +
        "try{console.error('MRERR '+m);}catch(x){}}" +
        "try{window.addEventListener('error',function(e){var t=(e&&e.target&&e.target.tagName)?('res:'+e.target.tagName+' '+(e.target.src||e.target.href||'')):((e&&e.message)||'error');push(t+' @'+(e&&e.lineno||0)+':'+(e&&e.colno||0));},true);}catch(x){}" +
        "try{window.addEventListener('unhandledrejection',function(e){var r=e&&e.reason;push('rej: '+(r&&r.message?r.message:String(r)));},true);}catch(x){}" +
        "})();";

    /**
     * evaluateJavascript hands the return value back JSON-encoded, so readStoredErrors runs it
     * through unjson before use; an empty string comes back when nothing is stored or storage
     * throws.
     */
    private static final String READ_ERRLOG =
        "(function(){try{return localStorage.getItem('mr_errlog')||'';}catch(e){return '';}})();";

    /* Camera photos up to this size are delivered untouched; bigger ones are
       downscaled to CAM_MAX_LONG and recompressed. */
    private static final long CAM_KEEP_BYTES = 4L * 1024 * 1024;   // 4 MB of file bytes
    /**
     * Applied after sampled decoding as an exact scale of the long edge. For example, a 4000x3000
     * bitmap is scaled by 0.65 to 2600x1950.
     */
    private static final int  CAM_MAX_LONG   = 2600;                // px, long edge

    /**
     * The current WebView. rebuildWebView replaces it with a new instance, so code reads the field
     * each time instead of keeping its own reference.
     */
    private WebView      web;
    /**
     * Child order sets the z-order: the WebView sits at index 0, below the diagnostic overlay and
     * the error bar.
     */
    private FrameLayout  root;
    /**
     * Red strip pinned to the top over the page, filled by showBar.
     */
    private TextView     bar;
    /**
     * Full-screen overlay with the log text and two buttons, filled by showDiag.
     */
    private LinearLayout diag;
    private TextView     diagText;

    /**
     * Every note() line, newline-separated. It grows only while under 8000 characters and is
     * printed in full below the headline of each diagnostic screen.
     */
    private final StringBuilder log = new StringBuilder();
    /**
     * Set by onPageFinished and cleared by rebuildWebView. Every pending watchdog check reads it.
     */
    private boolean finished = false;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler ui = new Handler();
    /**
     * WebView callback for the open file chooser. It must be answered exactly once: by
     * finishChooser, or with null when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> pendingCallback;
    /**
     * MediaStore row that a camera app writes into. Both the chooser's camera option and
     * openCamera set it, and onActivityResult and finishChooser clear it once the result is
     * handled.
     */
    private Uri cameraOut;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);

        // buildChrome must run before the views are added, because it creates bar and diag.
        // buildWebView assigns web, so the WebView goes in first and stays lowest.
        root = new FrameLayout(this);
        buildChrome();

        root.addView(buildWebView(), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(diag, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(bar,  new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
            android.view.Gravity.TOP));              // thin error bar over the page
        setContentView(root);

        // Logs the byte size of index.html, or that it is missing, before the load starts, so the
        // diagnostic screen shows whether the asset exists.
        try { note("assets: " + readAssetProbe()); }
        catch (Throwable t) { note("assets check threw " + t); }

        note("load " + MAIN_URL);
        // The watchdog is armed right after the load starts, so the 12-second budget counts from
        // this call.
        web.loadUrl(MAIN_URL);

        startWatchdog();

        // Android 6-9: ask for write permission (camera saves through MediaStore).
        // Android 10-12: ask for read permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // API 23 to 28, matching the range in which openCamera and cameraIntent refuse to run
            // without this permission.
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                try { requestPermissions(new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORAGE); }
                catch (Exception ignored) {}
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            // API 29 to 32 asks for read access only. From API 33 neither permission is requested
            // here.
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                try { requestPermissions(new String[]{
                    android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_STORAGE); }
                catch (Exception ignored) {}
            }
        }
    }

    /* ---- error bar + diagnostics screen -------------------------------- */
    private void buildChrome() {
        bar = new TextView(this);
        bar.setTextColor(Color.WHITE);
        bar.setBackgroundColor(Color.parseColor("#B3261E"));
        bar.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11f);
        bar.setPadding(16, 12, 16, 12);
        bar.setTextIsSelectable(true);
        // Starts hidden. showBar shows it, and a tap hides it again while the text stays
        // selectable for copying.
        bar.setVisibility(View.GONE);
        bar.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            v.setVisibility(View.GONE);
        }});

        diag = new LinearLayout(this);
        diag.setOrientation(LinearLayout.VERTICAL);
        diag.setBackgroundColor(Color.parseColor("#FFF7E0"));
        // Hidden until showDiag. While visible, the overlay covers the page completely.
        diag.setVisibility(View.GONE);
        diag.setPadding(16, 16, 16, 16);

        diagText = new TextView(this);
        diagText.setTextColor(Color.parseColor("#111111"));
        diagText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 11f);
        diagText.setTextIsSelectable(true);
        ScrollView sv = new ScrollView(this);
        sv.addView(diagText, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Zero height with weight 1 lets the scrolling log take all the space above the button
        // row.
        diag.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        Button reload = new Button(this);
        reload.setText("رجّع الصفحة");
        // Reloads MAIN_URL into the current WebView only. It does not reset finished or start a
        // new watchdog, so a reload that hangs is not reported by the timer.
        reload.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            hideDiag();
            if (web != null) {
                note("manual reload");
                web.loadUrl(MAIN_URL);
            }
        }});
        Button close = new Button(this);
        close.setText("قفل الشاشة دي");
        // Only hides the overlay; the page and the log are left as they are.
        close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            hideDiag();
        }});
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(reload, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        row.addView(close, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        diag.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /* ---- hidden diagnostics toggle (5 taps in the top strip) ----------- */
    private long[] taps = new long[5];
    private int tapN = 0;

    /* ---- watchdog: guard the silent freeze ----------------------------- */
    private void startWatchdog() {
        // A one-shot check 12000 ms out. Earlier checks are never cancelled; each one reads the
        // same finished flag when it fires.
        ui.postDelayed(new Runnable() { @Override public void run() {
            if (!finished) {
                note("onPageFinished ما جاش خلال ١٢ ثانية");
                showDiag("الصفحة ما خلصتش تحميل خلال ١٢ ثانية");
            }
        }}, 12000);
    }

    /* ---- WebView wiring ------------------------------------------------- */
    private WebView buildWebView() {
        // Called from onCreate and from rebuildWebView. Each call creates a new WebView with new
        // clients and bridge objects, assigns it to web and returns it for the caller to attach.
        web = new WebView(this);

        WebSettings s = web.getSettings();
        // JavaScript and DOM storage are required by the injected collector, which keeps its log
        // in localStorage.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // File URLs are not used: all app files arrive through shouldInterceptRequest under HOST.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // Together with the no-store headers that asset() sends, every load reads the assets
        // again.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // The same native bridge is exposed under three names.
        web.addJavascriptInterface(new AttNative(this), "AttNative");
        // Each name gets its own AttNative instance. UPD_JS picks whichever of Android, AttNative
        // or PanelNative exists, while the blob download script calls PanelNative by name.
        web.addJavascriptInterface(new AttNative(this), "PanelNative");
        web.addJavascriptInterface(new AttNative(this), "Android");

        web.setWebChromeClient(new WebChromeClient() {
            // Every console message of any level is logged and shown in the bar, not only errors;
            // for example, console.log('x') shows "console: x". The most recent message replaces
            // the bar text.
            @Override public boolean onConsoleMessage(ConsoleMessage cm) {
                try {
                    String m = cm.message() == null ? "" : cm.message();
                    // MRERR markers are the explicit collector channel — always surface them.
                    if (m.startsWith("MRERR")) {
                        note("JS " + m);
                        showBar("خطأ في الصفحة: " + m);
                    } else {
                        note("console " + cm.messageLevel() + ": " + m
                             + " @" + cm.lineNumber());
                        showBar("console: " + m);
                    }
                } catch (Throwable ignored) {}
                // Returning true marks the message as handled by this client.
                return true;
            }

            // Returning true from here commits the activity to answer cb later through
            // finishChooser.
            @Override public boolean onShowFileChooser(
                    WebView view, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // never leak the previous pending callback
                if (pendingCallback != null) {
                    try { pendingCallback.onReceiveValue(null); } catch (Exception ignored) {}
                    pendingCallback = null;
                }
                pendingCallback = cb;
                Intent pick = null;
                // createIntent may throw or p may be null. A null intent makes launchChooser build
                // its own GET_CONTENT intent.
                try { pick = (p != null) ? p.createIntent() : null; }
                catch (Exception ignored) { pick = null; }

                note("onShowFileChooser accept=" + safeAccept(p));
                launchChooser(pick, p);
                return true;
            }
        });

        // Only the listener of the current WebView is active; a rebuilt WebView gets a new one.
        web.setDownloadListener(new android.webkit.DownloadListener() {
            @Override public void onDownloadStart(String url, String ua,
                    String cd, String mime, long size) {
                if (url == null) return;
                // Only URLs under https://HOST return here without saving; a blob: URL that the
                // page made still names HOST and goes on to handleDownload.
                if (url.startsWith("https://" + HOST)) return; // same origin, never a real download
                handleDownload(url, mime, cd);
            }
        });

        web.setWebViewClient(new WebViewClient() {
            // Only an exact host match is served from assets; returning null for other hosts lets
            // the WebView fetch them from the network.
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (u != null && HOST.equals(u.getHost())) {
                    return asset(u.getPath());
                }
                return null;
            }
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, String url) {
                if (url != null
                        && url.startsWith("https://" + HOST)) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception ignored) {}
                return true;
            }
            // Marks the load finished for the watchdog, then injects right away. The probe and the
            // stored-error read are staggered at 700 and 1400 ms so the page's own scripts can run
            // first.
            @Override public void onPageFinished(WebView view, String url) {
                MainActivity.this.finished = true;
                note("onPageFinished " + url);
                inject();
                // probe in a moment, after the page's own scripts ran
                ui.postDelayed(new Runnable() { @Override public void run() {
                    probe();
                }}, 700);
                // read any error the collector persisted
                ui.postDelayed(new Runnable() { @Override public void run() {
                    readStoredErrors();
                }}, 1400);
            }
            // Reloads and in-page navigations: re-inject and re-probe.
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // The collector guards itself with window.__mrinst and each update helper is only
                // defined if missing, so injecting again on every history change does not
                // duplicate them.
                note("history " + url + (isReload ? " (reload)" : ""));
                inject();
                ui.postDelayed(new Runnable() { @Override public void run() {
                    probe();
                }}, 500);
            }
            // Older callback that reports by URL. Only failures of URLs containing HOST open the
            // diagnostic screen; the rest are only logged.
            @Override public void onReceivedError(
                    WebView view, int code, String desc, String url) {
                note("onReceivedError " + code + " " + desc + " @ " + url);
                if (url != null && url.contains(HOST)) {
                    showDiag("خطأ تحميل " + code + " " + desc);
                }
            }
            // Subresource failures return early. A null request is treated as a main-frame error
            // and opens the diagnostic screen.
            @Override public void onReceivedError(
                    WebView view, WebResourceRequest req, WebResourceError err) {
                if (req != null && !req.isForMainFrame()) return;
                String desc = "";
                int code = -1;
                try { desc = String.valueOf(err.getDescription()); code = err.getErrorCode(); }
                catch (Exception ignored) {}
                note("onReceivedError(main) " + code + " " + desc);
                showDiag("خطأ تحميل " + code + " " + desc);
            }
            // asset() always answers with status 200, so this only fires for main-frame pages
            // loaded from other hosts.
            @Override public void onReceivedHttpError(
                    WebView view, WebResourceRequest req, WebResourceResponse errResp) {
                if (req != null && req.isForMainFrame()) {
                    int sc = -1;
                    try { sc = errResp.getStatusCode(); } catch (Exception ignored) {}
                    note("onReceivedHttpError(main) " + sc);
                    showDiag("رد سيرفر " + sc);
                }
            }
            // The renderer died, so the current WebView cannot be used again. rebuildWebView swaps
            // it out, and returning true keeps the app process alive.
            @Override public boolean onRenderProcessGone(
                    WebView view, RenderProcessGoneDetail d) {
                boolean didCrash = false;
                int prio = -1;
                try { didCrash = d.didCrash();
                      prio = d.rendererPriorityAtExit(); } catch (Throwable ignored) {}
                note("onRenderProcessGone didCrash=" + didCrash + " prio=" + prio);
                showBar("انهيار محرك العرض — الصفحة هتترجع بالزرار");
                // The renderer is gone: replace the whole WebView with a fresh one.
                rebuildWebView("انهيار محرك الـWebView نفسه (didCrash="
                    + didCrash + ") — الصفحة اللي كانت شغالة اتمسحت. دوس «رجّع الصفحة».");
                // true = we handled it, so the app is not killed.
                return true;
            }
        });

        return web;
    }

    private String safeAccept(WebChromeClient.FileChooserParams p) {
        try {
            String[] a = p.getAcceptTypes();
            if (a == null) return "null";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.length; i++) sb.append(a[i]).append(" ");
            return sb.toString().trim();
        } catch (Exception e) { return "?"; }
    }

    /* ---- last-ditch recovery ------------------------------------------- */
    /** Destroy the dead/hung WebView, build a fresh one, reload the main page.
     *  Safe to call from any thread. */
    private void rebuildWebView(final String why) {
        // Posted to ui so the swap runs on the main thread. The order is: clear finished, detach
        // and destroy the old view, build the new one (which reassigns web), insert it at index 0
        // so it stays below the overlay and bar, load it and arm a new watchdog. The diagnostic
        // screen is shown even if any step throws.
        ui.post(new Runnable() { @Override public void run() {
            try {
                finished = false;
                if (web != null) {
                    root.removeView(web);
                    web.destroy();
                }
                WebView nw = buildWebView();
                root.addView(nw, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                nw.loadUrl(MAIN_URL);
                startWatchdog();
            } catch (Throwable e) {
                note("rebuild failed " + e);
            }
            showDiag(why);
        }});
    }

    /* ---- diagnostics plumbing ------------------------------------------ */
    private void inject() {
        // error collector
        try { web.evaluateJavascript(COLLECTOR, null); } catch (Throwable ignored) {}
        // update helpers
        try { web.evaluateJavascript(UPD_JS, null); } catch (Throwable ignored) {}
    }

    /**
     * The stored value is a JSON array inside a JSON string. For example, the quoted form of
     * ["rej: x"] becomes ["rej: x"] after unjson. Results of two characters or fewer, such as "[]"
     * or an empty string, are ignored. Nothing is cleared here, so the same entries reappear on
     * later loads until the collector overwrites the stored list.
     */
    private void readStoredErrors() {
        try {
            web.evaluateJavascript(READ_ERRLOG, new ValueCallback<String>() {
                @Override public void onReceiveValue(String v) {
                    String s = unjson(v);
                    if (s != null && s.length() > 2 && !"null".equals(s)) {
                        note("stored errors: " + s);
                        showBar("أخطاء من آخر مرة: " + s);
                    }
                }
            });
        } catch (Throwable ignored) {}
    }

    /** One line only. Reads index.html from assets to confirm it exists. */
    private String readAssetProbe() {
        // Reads the whole file only to report its length; any failure, including a missing file,
        // returns the MISSING text instead of throwing.
        try {
            byte[] bytes = readAll(getAssets().open("index.html"));
            return "index.html=" + bytes.length;
        } catch (Exception e) {
            return "index.html MISSING (" + e.getClass().getSimpleName() + ")";
        }
    }

    /**
     * Called from the UI thread, from WebView callbacks and from the camera worker thread. Once
     * log reaches 8000 characters, later lines go to Logcat only; the line that crosses the limit
     * is still appended.
     */
    private void note(String s) {
        Log.e(TAG, s);
        synchronized (log) { if (log.length() < 8000) log.append('\n').append(s); }
    }

    /** Show the thin red error bar at the top; a tap hides it. */
    private void showBar(final String s) {
        // Runs through runOnUiThread so the bridge and worker threads can call it. bringToFront
        // puts the bar above the diagnostic overlay too.
        runOnUiThread(new Runnable() { @Override public void run() {
            try {
                bar.setText(s);
                bar.setVisibility(View.VISIBLE);
                bar.bringToFront();

            } catch (Throwable ignored) {}
        }});
    }

    /**
     * Takes a copy of log at the moment it runs, under a header with the app version and the given
     * headline; later notes appear only when it is called again.
     */
    private void showDiag(final String headline) {
        runOnUiThread(new Runnable() { @Override public void run() {
            try {
                String text; synchronized (log) { text = log.toString(); }
                diagText.setText("AIDA vc16 / " + APP_VER + "\n"
                    + headline + "\n" + text);
                diag.setVisibility(View.VISIBLE);
                diag.bringToFront();
            } catch (Throwable ignored) {}
        }});
    }

    /**
     * Called only from button clicks, which already run on the UI thread.
     */
    private void hideDiag() {
        try { diag.setVisibility(View.GONE); } catch (Throwable ignored) {}
    }

    private void probe() {
        try {
            // Collects readyState, the markup length, whether #app exists and its display value,
            // the child count of #main, the first 50 characters of body text with whitespace
            // collapsed, window.APP_VER and the type of window.MR_ACT. It returns them as JSON
            // text, or a PROBE_ERR: string if any of that throws.
            web.evaluateJavascript("(function(){try{var o={};"
              + "o.rs=document.readyState;"
              + "o.len=(document.documentElement?document.documentElement.outerHTML.length:-1);"
              + "var a=document.getElementById('app');o.app=a?1:0;o.disp=a?String(getComputedStyle(a).display||'-'):'-';"
              + "var mn=document.getElementById('main');o.mainKids=mn?mn.children.length:-1;o.txt=document.body?String(document.body.innerText||'').replace(/[\\s\\u00a0]+/g,' ').slice(0,50):'';o.ver=window.APP_VER||'-';o.act=(typeof window.MR_ACT);return JSON.stringify(o);"
              + "}catch(e){return 'PROBE_ERR:'+e;}})()",
              new ValueCallback<String>() {
                @Override public void onReceiveValue(String v) { onProbe(unjson(v)); }
              });
        } catch (Throwable t) { note("probe threw " + t); }
    }

    /**
     * All three conditions are needed for a blank page. For example, len 500 with app 0 and empty
     * txt counts as blank, but the same page with any visible text does not.
     */
    private void onProbe(String result) {
        note("probe " + result);
        // Only a page with no #app, almost no markup and no text counts as blank.
        try {
            // A PROBE_ERR result, an empty string and "null" all fail the brace test and are only
            // logged.
            if (result == null || !result.startsWith("{")) { note("probe unreadable — no action"); return; }
            org.json.JSONObject j = new org.json.JSONObject(result);
            int len = j.optInt("len", -1);
            int app = j.optInt("app", 0);
            String txt = j.optString("txt", "");
            boolean blank = (app == 0) && (len < 800) && (txt.length() == 0);
            if (!blank) { note("الصفحة فيها محتوى"); return; }
            showDiag("الصفحة فاضية تمامًا (مفيش #app ومفيش نص)");
        } catch (Throwable t) {
            note("probe parse failed — no action");   // never block on a diagnostic
        }
    }

    /** Hidden gesture: five taps in the top 22% of the screen within 2.5s. */
    @Override public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
        try {
            // Only finger-up events in the top 22% of the root count, and every event still
            // reaches super, so the page keeps receiving these taps.
            if (ev != null && ev.getAction() == android.view.MotionEvent.ACTION_UP) {
                int h = root == null ? 0 : root.getHeight();
                if (h > 0 && ev.getY() < h * 0.22f) {
                    long now = System.currentTimeMillis();
                    taps[tapN % 5] = now;
                    tapN++;
                    // Compares the newest tap with the one four taps earlier. For example, taps at
                    // 0, 400, 800, 1200 and 1600 ms open the screen because 1600 is less than
                    // 2500; on a sixth tap the comparison moves to the second tap. The counter
                    // then restarts at zero.
                    if (tapN >= 5 && now - taps[(tapN-5) % 5] < 2500) {
                        tapN = 0;
                        note("hidden gesture");
                        showDiag("شاشة التشخيص (٥ دوسات)");
                    }
                }
            }
        } catch (Throwable ignored) {}
        return super.dispatchTouchEvent(ev);
    }

    private static String unjson(String s) {
        if (s == null) return "";
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length()-1) == '"') {
            // strip quotes and unescape minimally
            String body = s.substring(1, s.length()-1);
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < body.length(); i++) {
                char c = body.charAt(i);
                if (c == '\\' && i+1 < body.length()) {
                    char n = body.charAt(i+1);
                    if (n == 'n') { out.append('\n'); i++; }
                    else if (n == 't') { out.append('\t'); i++; }
                    else if (n == 'r') { out.append('\r'); i++; }
                    else if (n == 'u' && i+5 < body.length()) {
                        try {
                            int cp = Integer.parseInt(body.substring(i+2, i+6), 16);
                            out.append((char) cp); i += 5;
                        } catch (Exception e) { out.append(n); i++; }
                    } else { out.append(n); i++; }
                } else out.append(c);
            }
            return out.toString();
        }
        return s;
    }

    /* ---- file chooser + download bridge -------------------------------- */
    private void launchChooser(Intent pick, WebChromeClient.FileChooserParams p) {
        // Cleared first because cameraIntent sets it again when it adds the camera option.
        cameraOut = null;
        try {
            if (pick == null) {
                pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                pick.setType("*/*");
                if (p != null) {
                    String[] at = p.getAcceptTypes();
                    if (at != null && at.length > 0 && at[0] != null
                            && at[0].indexOf('/') > 0) {
                        pick.setType(at[0]);
                    }
                    if (at != null && at.length > 1) {
                        pick.putExtra(Intent.EXTRA_MIME_TYPES, at);
                    }
                    if (p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                }
            }
            Intent chooser = Intent.createChooser(pick, "اختر صورة أو ملف");

            // Offer the camera when no accept types are given, or when any of
            // them mentions images or a wildcard.
            boolean wantCam = true;
            String[] at = (p == null) ? null : p.getAcceptTypes();
            if (at != null && at.length > 0) {
                wantCam = false;
                for (int i = 0; i < at.length; i++) {
                    String t = at[i];
                    if (t != null && (t.indexOf("image") >= 0 || t.indexOf("*") >= 0)) {
                        wantCam = true; break;
                    }
                }
            }
            // cameraIntent stores the new MediaStore row in cameraOut as a side effect, and
            // onActivityResult reads it there.
            Intent cam = wantCam ? cameraIntent() : null;
            if (cam != null) {
                // The camera is offered as an extra entry next to the pick targets in the same
                // chooser.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ cam });
            }
            note("chooser start cam=" + (cam != null));
            startActivityForResult(chooser, REQ_FILE);
        } catch (Exception e) {
            note("chooser failed " + e);
            // Answers the WebView callback with null so the page is not left waiting.
            finishChooser(null);
        }
    }

    /* ---- camera hook: CamHost ------------------------------------------
       Launches ACTION_IMAGE_CAPTURE into a new MediaStore row; the result is
       read back, base64-encoded and passed to window.__aidaCam. */
    @Override public void openCamera() {
        // Called through the CamHost interface, so it moves to the UI thread first. Each failure
        // path calls deliverCam with empty data and an "err:" reason, so the page always gets
        // exactly one answer.
        runOnUiThread(new Runnable() { @Override public void run() {
            try {
                /* Only Android 6-9 need WRITE_EXTERNAL_STORAGE here. Android
                   10+ saves through MediaStore without it. */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    note("camera: no storage permission");
                    showBar("الكاميرا محتاجة إذن التخزين");
                    deliverCam("", "err:permission");
                    return;
                }
                android.content.ContentValues cv = new android.content.ContentValues();
                // The millisecond timestamp makes the display name distinct for each capture.
                cv.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "aida-cam-" + System.currentTimeMillis() + ".jpg");
                cv.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // RELATIVE_PATH exists only from API 29, so older devices store the photo in the
                // default image location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cv.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES + "/Aida");
                }
                Uri out = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                if (out == null) { note("camera: mediastore insert null"); deliverCam("", "err:mediastore"); return; }

                Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, out);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // With no camera app, the empty row just inserted is deleted before the error is
                // reported.
                if (i.resolveActivity(getPackageManager()) == null) {
                    note("camera: no camera app");
                    try { getContentResolver().delete(out, null, null); } catch (Exception ignored) {}
                    deliverCam("", "err:no_camera");
                    return;
                }
                // Stored only after every check has passed; onActivityResult for REQ_CAM takes it
                // from here.
                cameraOut = out;
                note("camera start");
                startActivityForResult(i, REQ_CAM);
            } catch (Throwable t) {
                note("camera failed " + t);
                deliverCam("", "err:" + t.getClass().getSimpleName());
            }
        }});
    }

    /**
     * Decoding and Base64 encoding happen on a new thread. deliverCam moves the result back to the
     * UI thread.
     */
    private void readAndDeliver(final Uri u) {
        // Decode + recompress off the UI thread.
        new Thread(new Runnable() { @Override public void run() {
            try {
                byte[] b = readAllBytes(u);
                if (b == null || b.length == 0) {
                    note("camera: empty read");
                    deliverCam("", "err:read");
                    return;
                }
                BitmapFactory.Options bo = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels;
                // both are -1 if the bytes are not a decodable image.
                bo.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(b, 0, b.length, bo);
                int w = bo.outWidth, h = bo.outHeight;
                note("camera original " + b.length + " bytes " + w + "x" + h);

                // For example, a 3 MB photo is delivered byte for byte with its EXIF intact, while
                // a 6 MB photo goes through shrink.
                if (b.length <= CAM_KEEP_BYTES) {
                    note("camera keep original bytes"); // Actual pixels pass untouched.
                } else {
                    b = shrink(b, w, h);
                    if (b == null) { deliverCam("", "err:decode"); return; }
                }

                // NO_WRAP keeps the text on one line so it fits in the JavaScript string literal
                // that deliverCam builds.
                String b64 = Base64.encodeToString(b, Base64.NO_WRAP);
                note("camera final " + b.length + " bytes b64 " + b64.length());
                // 8 Mi Base64 characters is about 6 MB of image bytes; beyond that a warning is
                // shown, but the photo is still delivered.
                if (b64.length() > 8 * 1024 * 1024) {
                    // Warn only; the photo is still delivered.
                    note("camera WARN b64 over 8MB");
                    showBar("الصورة كبيرة على التسليم المباشر");
                }
                deliverCam(b64, "image/jpeg");
            } catch (Throwable t) {
                note("camera read failed " + t);
                deliverCam("", "err:read");
            }
        }}).start();
    }

    /**
     * Returns null when the resolver gives no stream; readAll copies the rest and closes the
     * stream even when a read fails.
     */
    private byte[] readAllBytes(Uri u) throws IOException {
        InputStream in = getContentResolver().openInputStream(u);
        if (in == null) return null;
        return readAll(in);
    }

    /** Downsample to CAM_MAX_LONG, fix EXIF rotation, recompress. Returns
     *  null if the image can't be decoded even at sample size 32, or on error. */
    private byte[] shrink(byte[] b, int w, int h) {
        // Picks a power-of-two sample so the long edge is at most 5200 before decoding. For
        // example, an 8000x6000 photo gives sample 2, which decodes to about 4000x3000, and the
        // exact scale then brings it to 2600x1950. After an OutOfMemoryError or a null decode the
        // sample doubles again, up to 32.
        try {
            int sample = 1;
            int longEdge = Math.max(w, h);
            while (longEdge / sample > 5200) sample *= 2;
            Bitmap bm = null;
            while (bm == null && sample <= 32) {
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inSampleSize = sample;
                    bm = BitmapFactory.decodeByteArray(b, 0, b.length, o);
                } catch (OutOfMemoryError oom) { note("camera oom at sample " + sample); bm = null; }
                if (bm == null) sample *= 2;
            }
            if (bm == null) { note("camera decode null"); return null; }

            // exact scale to the cap
            int bw = bm.getWidth(), bh = bm.getHeight();
            int lb = Math.max(bw, bh);
            if (lb > CAM_MAX_LONG) {
                float s = CAM_MAX_LONG / (float) lb;
                bm = Bitmap.createScaledBitmap(bm,
                    Math.max(1, Math.round(bw * s)), Math.max(1, Math.round(bh * s)), true);
            }

            // EXIF rotation
            int deg = exifDegrees(b);
            if (deg != 0) {
                android.graphics.Matrix mtx = new android.graphics.Matrix();
                mtx.postRotate(deg);
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
            }
            note("camera shrunk to " + bm.getWidth() + "x" + bm.getHeight() + " rot=" + deg);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Quality 92 is applied to the scaled and rotated bitmap, so the rotation is part of
            // the pixels in the output.
            bm.compress(Bitmap.CompressFormat.JPEG, 92, out);
            return out.toByteArray();
        } catch (Throwable t) {
            note("camera shrink failed " + t);
            return null;
        }
    }

    /**
     * The stream constructor of ExifInterface needs API 24, so older devices always get 0.
     * Mirrored orientations and read errors also give 0.
     */
    private int exifDegrees(byte[] b) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return 0;
            ExifInterface ex = new ExifInterface(new ByteArrayInputStream(b));
            int o = ex.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (o == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (o == ExifInterface.ORIENTATION_ROTATE_270) return 270;
            return 0;
        } catch (Throwable t) { note("camera exif failed " + t); return 0; }
    }

    /**
     * JSONObject.quote turns both values into valid JavaScript string literals. The call runs only
     * if the page defines window.__aidaCam. Empty data with an empty type means the user
     * cancelled, and an "err:" type means a failure.
     */
    private void deliverCam(final String b64, final String mime) {
        try {
            final String js = "window.__aidaCam&&window.__aidaCam("
                + org.json.JSONObject.quote(b64 == null ? "" : b64) + ","
                + org.json.JSONObject.quote(mime == null ? "" : mime) + ")";
            note("camera deliver b64=" + (b64 == null ? 0 : b64.length()) + " mime=" + mime);
            runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    if (web != null) web.evaluateJavascript(js, null);
                } catch (Throwable t) { note("camera deliver js failed " + t); }
            }});
        } catch (Throwable t) { note("camera deliver failed " + t); }
    }

    /** Build (but do not launch) an ACTION_IMAGE_CAPTURE intent writing to a
     * new MediaStore row. Returns null if storage access is denied or no camera
     * app exists — the chooser then offers only the file pick. */
    private Intent cameraIntent() {
        // Returns null on API 23 to 28 without write permission, when the row cannot be inserted,
        // when no camera app resolves (the row is deleted again) or on any exception. No
        // RELATIVE_PATH is set here, unlike openCamera.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) return null;
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "aida-" + System.currentTimeMillis() + ".jpg");
            cv.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cameraOut = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (cameraOut == null) return null;
            Intent cap = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cap.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraOut);
            cap.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (cap.resolveActivity(getPackageManager()) == null) {
                try { getContentResolver().delete(cameraOut, null, null); } catch (Exception ignored) {}
                cameraOut = null;
                return null;
            }
            return cap;
        } catch (Exception e) {
            note("camera intent failed " + e);
            cameraOut = null;
            return null;
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // The row is taken and cleared first, so a later result cannot reuse it. On cancel or on a
        // missing row, the row is deleted and the page gets deliverCam with empty data and an
        // empty type.
        if (req == REQ_CAM) {
            Uri out = cameraOut; cameraOut = null;
            if (res == RESULT_OK && out != null) {
                note("onActivityResult cam ok");
                readAndDeliver(out);
            } else {
                note("onActivityResult cam cancel res=" + res);
                if (out != null) { try { getContentResolver().delete(out, null, null); } catch (Exception ignored) {} }
                deliverCam("", "");
            }
            return;
        }
        // Results with other request codes are passed to Activity unchanged.
        if (req != REQ_FILE) { super.onActivityResult(req, res, data); return; }
        Uri[] out = null;
        // parseResult turns the chooser result into Uris and returns null on cancel; if it throws,
        // out stays null.
        try { out = WebChromeClient.FileChooserParams.parseResult(res, data); } catch (Exception ignored) {}
        // When the result is OK but carries no Uri and a camera row was prepared, the photo in
        // that row is taken as the result.
        if ((out == null || out.length == 0) && res == RESULT_OK && cameraOut != null) {
            out = new Uri[]{ cameraOut };
        }
        // Nothing picked, or a file picked instead of a photo: remove the unused camera
        // placeholder row.
        if (cameraOut != null && (out == null || !java.util.Arrays.asList(out).contains(cameraOut))) {
            try { getContentResolver().delete(cameraOut, null, null); } catch (Exception ignored) {}
        }
        note("onActivityResult res=" + res + " uris=" + (out == null ? 0 : out.length));
        // finishChooser also clears cameraOut, so the next chooser starts without a row.
        finishChooser(out);
    }

    /**
     * Clears cameraOut on every call, and answers the callback at most once; a null array tells
     * the WebView the pick was cancelled.
     */
    private void finishChooser(Uri[] uris) {
        cameraOut = null;
        if (pendingCallback != null) {
            try { pendingCallback.onReceiveValue(uris); } catch (Exception ignored) {}
            pendingCallback = null;
        }
    }

    /**
     * Answers any open chooser with null before the activity goes away.
     */
    @Override protected void onDestroy() {
        finishChooser(null);
        super.onDestroy();
    }

    private void handleDownload(String url, String mime, String cd) {
        if (url == null) return;
        // The name is worked out before choosing a branch, so all three branches save under the
        // same name.
        String name = guessName(cd, mime, url);

        if (url.startsWith("data:")) {
            try {
                int comma = url.indexOf(',');
                if (comma < 0) { toast("تعذّر الحفظ، جرّب تاني"); return; }
                // For example, with "data:text/plain;base64,..." meta is "text/plain;base64" and
                // the content type becomes "text/plain" unless the listener supplied a MIME type.
                // A body without ";base64" is percent-decoded and saved as UTF-8 bytes.
                String meta = url.substring(5, comma);
                String body = url.substring(comma + 1);
                String ct = (mime != null && mime.length() > 0) ? mime
                          : (meta.indexOf(';') > 0 ? meta.substring(0, meta.indexOf(';')) : meta);
                String path;
                if (meta.endsWith(";base64")) {
                    byte[] data = Base64.decode(body, Base64.DEFAULT);
                    // saveRaw reports through a string, which saved() reads by its "ok:" prefix.
                    path = AttNative.saveRaw(this, name, ct, data);
                } else {
                    path = AttNative.saveRaw(this, name, ct, Uri.decode(body).getBytes("UTF-8"));
                }
                toast(saved(path, name));
            } catch (Exception e) { toast("تعذّر الحفظ، جرّب تاني"); }
            return;
        }

        if (url.startsWith("blob:")) {
            // Blob URLs are only readable from JS — pull it back as base64 and
            // save it through PanelNative.saveBase64.
            String m = (mime == null || mime.length() == 0) ? "application/octet-stream" : mime;
            // The script fetches the blob with XMLHttpRequest, reads it as a data URL, drops
            // everything up to the first comma and passes the Base64 rest with the quoted name and
            // MIME type to PanelNative.saveBase64. Nothing reports the outcome back here, so no
            // toast follows a successful save.
            String js = "(function(){try{var x=new XMLHttpRequest();"
                + "x.open('GET'," + org.json.JSONObject.quote(url) + ");"
                + "x.responseType='blob';x.onload=function(){var r=new FileReader();"
                + "r.onload=function(){var d=String(r.result);var i=d.indexOf(',');"
                + "PanelNative.saveBase64(" + org.json.JSONObject.quote(name) + ","
                + org.json.JSONObject.quote(m) + ",d.substring(i+1));};r.readAsDataURL(x.response);};x.send();"
                + "}catch(e){}})()";
            try { web.evaluateJavascript(js, null); }
            catch (Exception e) { toast("تعذّر الحفظ، جرّب تاني"); }
            return;
        }

        // anything else: hand it to the system downloader
        try {
            // Saves into the public Downloads folder under Aida/ with the guessed name, and shows
            // a notification when it completes.
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            r.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS, "Aida/" + name);
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(r);
            toast("بيتنزّل في التنزيلات: " + name);
        } catch (Exception e) {
            // If the system download request fails, the URL is offered to an external viewer
            // instead.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception e2) { toast("تعذّر التنزيل"); }
        }
    }

    private String saved(String path, String name) {
        // For example, a path that starts with "ok:" and contains "Pictures/Aida" produces the
        // gallery message, any other "ok:" path the downloads message, and null or any other
        // prefix the failure text.
        if (path == null || !path.startsWith("ok:")) return "تعذّر الحفظ، جرّب تاني";
        return (path.indexOf("Pictures/Aida") >= 0)
            ? "اتحفظت في المعرض: " + name
            : "اتحفظ في التنزيلات: " + name;
    }

    /**
     * For example, attachment; filename="report 1.pdf" yields report 1.pdf: the text after
     * filename= is trimmed, a leading quote is dropped, and the name is cut at the next quote or
     * semicolon. The lookup ignores case, and a filename*= parameter does not match.
     */
    private String guessName(String cd, String mime, String url) {
        String name = null;
        if (cd != null) {
            int i = cd.toLowerCase().indexOf("filename=");
            if (i >= 0) {
                name = cd.substring(i + 9).trim();
                if (name.startsWith("\"")) name = name.substring(1);
                int q = name.indexOf('"');
                if (q >= 0) name = name.substring(0, q);
                int semi = name.indexOf(';');
                if (semi >= 0) name = name.substring(0, semi);
            }
        }
        if (name == null || name.length() == 0) {
            try {
                String seg = Uri.parse(url).getLastPathSegment();
                // The last path segment is used only if it has a dot after its first character.
                if (seg != null && seg.indexOf('.') > 0) name = seg;
            } catch (Exception ignored) {}
        }
        if (name == null || name.length() == 0) {
            String ext = "bin";
            if (mime != null) {
                if (mime.startsWith("image/jpeg")) ext = "jpg";
                else if (mime.startsWith("image/png")) ext = "png";
                else if (mime.indexOf("json") >= 0) ext = "json";
                else if (mime.startsWith("text/")) ext = "txt";
                else if (mime.indexOf("pdf") >= 0) ext = "pdf";
            }
            // For example, an unnamed PDF becomes aida-<millis>.pdf. Before returning, characters
            // that are not allowed in file names, such as / : * ? and quotes, are replaced with
            // underscores.
            name = "aida-" + System.currentTimeMillis() + "." + ext;
        }
        // sanitize for any filesystem
        return name.replace('\\', '_').replace('/', '_').replace(':', '_')
                   .replace('*', '_').replace('?', '_').replace('"', '_')
                   .replace('<', '_').replace('>', '_').replace('|', '_');
    }

    /**
     * Callable from any thread; the toast is always shown on the UI thread.
     */
    private void toast(final String s) {
        try {
            runOnUiThread(new Runnable() { @Override public void run() {
                try { Toast.makeText(MainActivity.this, s, Toast.LENGTH_LONG).show(); }
                catch (Exception ignored) {}
            }});
        } catch (Exception ignored) {}
    }

    /* Back goes to the previous page first, and only exits from home. */
    @Override public void onBackPressed() {
        // Goes back in the WebView history while there is any, and only otherwise leaves the
        // activity.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key whenever the WebView has history. Otherwise the default handling
        // runs, which leads to onBackPressed with no history left.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (web != null && web.canGoBack()) {
                web.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /* ---- helpers --------------------------------------------------------- */
    private static byte[] readAll(InputStream in) throws IOException {
        // Always closes the stream, even when reading fails. It starts with 256 KB capacity and
        // reads 16 KB at a time.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(256 * 1024);
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            try { in.close(); } catch (Exception ignored) {}
        }
    }

    private static String mimeOf(String p) {
        // Suffix match that ignores case. For example, "fonts/X.WOFF2" gives font/woff2, and any
        // unlisted suffix gives application/octet-stream.
        String l = p.toLowerCase();
        if (l.endsWith(".html") || l.endsWith(".htm")) return "text/html";
        if (l.endsWith(".js"))   return "application/javascript";
        if (l.endsWith(".css"))  return "text/css";
        if (l.endsWith(".png"))  return "image/png";
        if (l.endsWith(".jpg") || l.endsWith(".jpeg")) return "image/jpeg";
        if (l.endsWith(".svg"))  return "image/svg+xml";
        if (l.endsWith(".json")) return "application/json";
        if (l.endsWith(".woff2")) return "font/woff2";
        if (l.endsWith(".ttf"))  return "font/ttf";
        return "application/octet-stream";
    }

    private WebResourceResponse asset(String path) {
        // For example, "/" and an empty or null path map to index.html, and "/css/a.css" becomes
        // "css/a.css" for the asset lookup.
        if (path == null || path.length() == 0 || path.equals("/")) path = "/index.html";
        if (path.startsWith("/")) path = path.substring(1);
        if (path.length() == 0) path = "index.html";
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        // Every answer, including the missing-file page, allows any origin and forbids caching.
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Cache-Control", "no-store, no-cache, must-revalidate");
        headers.put("Pragma", "no-cache");
        try {
            byte[] body = readAll(getAssets().open(path));
            return new WebResourceResponse(mimeOf(path), "utf-8", 200, "OK", headers,
                new ByteArrayInputStream(body));
        } catch (Throwable t) {
            // A missing file still gets status 200 with an HTML page, so onReceivedHttpError never
            // fires for HOST and a missing script or image receives HTML. The path is escaped
            // before it is placed in the page.
            note("asset missing: " + path + " (" + t.getClass().getSimpleName() + ")");
            // the requested path is shown as text, not markup
            String shown = path.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
            String html = "<!doctype html><meta charset=\"utf-8\"><body style=\"font:16px system-ui;"
                + "padding:20px;direction:rtl;background:#fff;color:#111\"><h3>ملف مش موجود جوه البرنامج</h3>"
                + "<p dir=\"ltr\" style=\"font-family:monospace\">" + shown + "</p>"
                + "<p>" + t.getClass().getSimpleName() + "</p></body>";
            byte[] body;
            // If UTF-8 encoding fails, the response body is empty.
            try { body = html.getBytes("UTF-8"); } catch (Exception e) { body = new byte[0]; }
            return new WebResourceResponse("text/html", "utf-8", 200, "OK", headers,
                new ByteArrayInputStream(body));
        }
    }
}
