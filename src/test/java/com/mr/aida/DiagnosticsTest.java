package com.mr.aida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

/* The diagnostic screen, the red error bar, renderer recovery, the hidden gesture. */
public class DiagnosticsTest extends AppTest {

    @Test public void watchdogShowsTheDiagnosticScreen() {
        idle(11_900);
        assertFalse(diagShown());
        idle(100);
        assertTrue(diagShown());
        assertTrue(diagText().startsWith("AIDA vc16 / 1.9.11\nالصفحة ما خلصتش تحميل خلال ١٢ ثانية\n"));
        assertTrue(diagText().contains("load " + MAIN_URL));

        diagButton(1).performClick();                  // close: only hides
        assertFalse(diagShown());
        assertEquals(MAIN_URL, sweb().getLastLoadedUrl());

        idle(12_000);                                  // no second watchdog is pending
        assertFalse(diagShown());
        web().loadUrl("about:blank");
        diagButton(0).performClick();                  // reload: hides and loads MAIN_URL again
        assertFalse(diagShown());
        assertEquals(MAIN_URL, sweb().getLastLoadedUrl());
    }

    @Test public void finishedLoadStaysQuietUntilALoadError() {
        client().onPageFinished(web(), MAIN_URL);
        idle(12_000);
        assertFalse(diagShown());

        client().onReceivedError(web(), request(MAIN_URL, false), error(-2, "sub"));
        assertFalse(diagShown());
        client().onReceivedError(web(), request(MAIN_URL, true), error(-2, "net::ERR_FAILED"));
        assertTrue(diagShown());
        assertTrue(diagText().contains("خطأ تحميل -2 net::ERR_FAILED"));
    }

    @Test public void probeReportsOnlyABlankPage() {
        client().onPageFinished(web(), MAIN_URL);
        idle(700);
        assertTrue(sweb().getLastEvaluatedJavascript().contains("getElementById('app')"));
        sweb().getLastEvaluatedJavascriptCallback().onReceiveValue(
            JSONObject.quote("{\"len\":500,\"app\":0,\"txt\":\"مرحبا\"}"));
        assertFalse(diagShown());
        sweb().getLastEvaluatedJavascriptCallback().onReceiveValue(
            JSONObject.quote("{\"len\":500,\"app\":0,\"txt\":\"\"}"));
        assertTrue(diagShown());
        assertTrue(diagText().contains("الصفحة فاضية تمامًا"));
    }

    @Test public void pageErrorsShowInTheBar() {
        client().onPageFinished(web(), MAIN_URL);
        // the update helpers are injected last, after the error collector
        assertTrue(sweb().getLastEvaluatedJavascript().contains("window.__aidaUpdCheck=function"));
        assertTrue(sweb().getLastEvaluatedJavascript().contains("var CUR='1.9.11'"));

        idle(1400);
        assertTrue(sweb().getLastEvaluatedJavascript().contains("localStorage.getItem('mr_errlog')"));
        sweb().getLastEvaluatedJavascriptCallback().onReceiveValue("\"[]\"");
        assertEquals(View.GONE, bar().getVisibility());
        sweb().getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("[\"rej: x\"]"));
        assertEquals(View.VISIBLE, bar().getVisibility());
        assertEquals("أخطاء من آخر مرة: [\"rej: x\"]", bar().getText().toString());

        console("hello");
        assertEquals("console: hello", bar().getText().toString());
        console("MRERR boom @3:4");
        assertEquals("خطأ في الصفحة: MRERR boom @3:4", bar().getText().toString());
        bar().performClick();
        assertEquals(View.GONE, bar().getVisibility());
    }

    @Test public void rendererCrashRebuildsTheWebView() {
        WebView old = web();
        assertTrue(client().onRenderProcessGone(old, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        idle(0);
        assertNotSame(old, web());
        assertTrue(shadowOf(old).wasDestroyCalled());
        assertEquals(MAIN_URL, sweb().getLastLoadedUrl());
        assertTrue(diagShown());
        assertTrue(diagText().contains("انهيار محرك الـWebView"));
    }

    @Test public void fiveQuickTapsAtTheTopOpenDiagnostics() {
        int h = root().getHeight();
        assertTrue(h > 0);
        for (int i = 0; i < 5; i++) tap(h * 0.5f);
        assertFalse(diagShown());
        for (int i = 0; i < 4; i++) tap(h * 0.1f);
        assertFalse(diagShown());
        tap(h * 0.1f);
        assertTrue(diagShown());
        assertTrue(diagText().contains("شاشة التشخيص (٥ دوسات)"));
    }

    /* MainActivity times the taps by the real clock: these come well within 2.5 s. */
    private void tap(float y) {
        long t = SystemClock.uptimeMillis();
        act.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
    }

    private void console(String m) {
        sweb().getWebChromeClient().onConsoleMessage(
            new ConsoleMessage(m, MAIN_URL, 1, ConsoleMessage.MessageLevel.LOG));
    }

    private WebViewClient client() { return sweb().getWebViewClient(); }

    private void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private static WebResourceError error(int code, String desc) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return desc; }
        };
    }
}
