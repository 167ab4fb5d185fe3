package com.mr.aida;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

/* <input type=file> opens the chooser, and what was picked goes back to the page. */
public class ChooserTest extends AppTest {
    private final List<Uri[]> first = new ArrayList<>();
    private final List<Uri[]> second = new ArrayList<>();

    @Test public void pickedFileReachesThePage() {
        registerCamera();
        Intent chooser = choose(first::add);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera(chooser).getAction());

        Uri row = camera(chooser).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Uri picked = Uri.parse("content://com.example.docs/document/7");
        shadowOf(act).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, first.size());
        assertArrayEquals(new Uri[]{ picked }, first.get(0));
        assertEquals(0, rowCount(row));
    }

    @Test public void cancelAndANewerChooserAnswerNull() {
        registerCamera();
        choose(first::add);
        Intent chooser = choose(second::add);
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Uri row = camera(chooser).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(act).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, second.size());
        assertNull(second.get(0));
        assertEquals(0, rowCount(row));
    }

    /* The page's <input type=file accept=image/*>; the WebView gives no intent of its own. */
    private Intent choose(ValueCallback<Uri[]> cb) {
        sweb().getWebChromeClient().onShowFileChooser(web(), cb, new FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{ "image/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        IntentForResult started = shadowOf(act).getNextStartedActivityForResult();
        return started.intent;
    }

    private static Intent camera(Intent chooser) {
        return (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    }
}
