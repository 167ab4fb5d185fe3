/*
 * Stand-in for the WebView host's part of WebChromeClient.FileChooserParams.parseResult, which the
 * WebView provider answers on a device and which throws under Robolectric (no provider). Written
 * from what MainActivity needs of it: RESULT_OK with several Uris in ClipData, or with a data Uri,
 * gives those Uris; anything else gives null. Tests only; robolectric.properties registers it.
 */
package com.mr.aida.stubs;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
        return data.getData() == null ? null : new Uri[]{ data.getData() };
    }
}
