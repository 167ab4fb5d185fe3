package com.mr.aida;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.DownloadListener;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/* Downloads that the page starts, through the WebView's DownloadListener. */
public class DownloadTest extends AppTest {
    private static final String CD = "attachment; filename=\"%s\"";

    @Test public void savesDataAndBlobDownloads() throws Exception {
        download("data:text/plain;base64," + b64("hello"), String.format(CD, "a.txt"), "");
        assertEquals("اتحفظ في التنزيلات: a.txt", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(utf8("hello"), saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/Aida", "a.txt"));

        download("data:text/plain,hi%20there", String.format(CD, "b.txt"), null);
        assertArrayEquals(utf8("hi there"), saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/Aida", "b.txt"));

        download("data:image/png;base64," + b64("png"), String.format(CD, "c.png"), "image/png");
        assertEquals("اتحفظت في المعرض: c.png", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(utf8("png"), saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/Aida", "c.png"));

        // The page's blob is fetched by the script, which hands its Base64 to PanelNative.
        download("blob:https://appassets.androidplatform.net/1f2e", String.format(CD, "d.txt"), "text/plain");
        assertTrue(sweb().getLastEvaluatedJavascript().contains("'GET',\"blob:https:\\/\\/appassets"));
        assertTrue(sweb().getLastEvaluatedJavascript()
            .contains("PanelNative.saveBase64(\"d.txt\",\"text\\/plain\",d.substring(i+1))"));
        AttNative panel = (AttNative) sweb().getJavascriptInterface("PanelNative");
        assertEquals("ok:Download/Aida/d.txt", panel.saveBase64("d.txt", "text/plain", b64("blob")));
        assertArrayEquals(utf8("blob"), saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/Aida", "d.txt"));
    }

    @Test public void queuesOtherUrlsAndIgnoresTheAppsOwn() {
        download("https://example.com/files/report.pdf", null, "application/pdf");
        assertEquals("بيتنزّل في التنزيلات: report.pdf", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads().getRequestCount());
        assertTrue(shadowOf(downloads().getRequest(0)).getDestination().getPath()
            .endsWith("/Download/Aida/report.pdf"));

        int toasts = ShadowToast.shownToastCount();
        download("https://appassets.androidplatform.net/data/x.json", null, "application/json");
        assertEquals(1, downloads().getRequestCount());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test public void namesTheFile() {
        download("https://example.com/get?id=1", String.format(CD, "report 1.pdf") + "; size=3", null);
        assertEquals("بيتنزّل في التنزيلات: report 1.pdf", ShadowToast.getTextOfLatestToast());
        download("https://example.com/files/a.zip", null, null);
        assertEquals("بيتنزّل في التنزيلات: a.zip", ShadowToast.getTextOfLatestToast());
        download("https://example.com/get", null, "application/pdf");
        assertTrue(ShadowToast.getTextOfLatestToast().matches("بيتنزّل في التنزيلات: aida-\\d+\\.pdf"));
        download("https://example.com/get", "attachment; filename=a/b:c*d?<e>|f\\g.txt", null);
        assertEquals("بيتنزّل في التنزيلات: a_b_c_d__e__f_g.txt", ShadowToast.getTextOfLatestToast());
    }

    private void download(String url, String cd, String mime) {
        DownloadListener l = sweb().getDownloadListener();
        l.onDownloadStart(url, "test", cd, mime, 0);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /* The bytes of the MediaStore row with that name, which must lie in that folder. */
    private byte[] saved(Uri collection, String folder, String name) throws Exception {
        try (Cursor c = act.getContentResolver().query(collection,
                new String[]{ MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH },
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{ name }, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(c.getString(1).startsWith(folder));
            Uri row = Uri.withAppendedPath(collection, c.getString(0));
            return readAll(act.getContentResolver().openInputStream(row));
        }
    }

    private static String b64(String s) { return Base64.encodeToString(utf8(s), Base64.NO_WRAP); }

    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
