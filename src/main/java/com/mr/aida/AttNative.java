/*
 * The native bridge that MainActivity gives the page under three names: AttNative, PanelNative
 * and Android. openCamera hands on to the activity's CamHost, and saveBase64 and saveRaw store
 * downloaded bytes in the public Pictures/Aida or Download/Aida folder.
 */
package com.mr.aida;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class AttNative {

    /**
     * Implemented by the activity that starts the camera; the photo reaches the page through
     * window.__aidaCam.
     */
    public interface CamHost { void openCamera(); }

    private final Activity act;

    AttNative(Activity act) { this.act = act; }

    /* Called from the page on the WebView's bridge thread; the host moves to the UI thread. */
    @JavascriptInterface public void openCamera() {
        ((CamHost) act).openCamera();
    }

    /**
     * Used by the blob: download script, which reads the blob as a data URL and passes the Base64
     * part here. Answers saveRaw's "ok:" path or an "err:" reason.
     */
    @JavascriptInterface public String saveBase64(String name, String mime, String b64) {
        try { return saveRaw(act, name, mime, Base64.decode(b64, Base64.DEFAULT)); }
        catch (Exception e) { return "err:" + e.getClass().getSimpleName(); }
    }

    /**
     * image/* goes to Pictures/Aida and anything else to Download/Aida, the folder that the
     * DownloadManager branch uses too. From API 29 through MediaStore with RELATIVE_PATH, below it
     * as a file in that public folder. For example, an image/png named x.png answers
     * "ok:Pictures/Aida/x.png"; any failure answers "err:" and the exception's name.
     */
    static String saveRaw(Context ctx, String name, String mime, byte[] data) {
        boolean image = mime != null && mime.startsWith("image/");
        String dir = image ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS;
        String folder = dir + "/Aida";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                Uri u = ctx.getContentResolver().insert(image
                    ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (u == null) return "err:mediastore";
                // A row whose bytes could not be written is removed again.
                try (OutputStream out = ctx.getContentResolver().openOutputStream(u)) {
                    out.write(data);
                } catch (Exception e) {
                    ctx.getContentResolver().delete(u, null, null);
                    throw e;
                }
            } else {
                File d = new File(Environment.getExternalStoragePublicDirectory(dir), "Aida");
                d.mkdirs();
                try (OutputStream out = new FileOutputStream(new File(d, name))) {
                    out.write(data);
                }
            }
            return "ok:" + folder + "/" + name;
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        }
    }
}
