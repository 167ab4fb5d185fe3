package com.mr.aida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;

/* The back key and links that leave the app. */
public class NavigationTest extends AppTest {

    @Test public void backGoesThroughTheWebViewHistoryFirst() {
        sweb().pushEntryToHistory(MAIN_URL);
        sweb().pushEntryToHistory("https://appassets.androidplatform.net/page2.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, sweb().getGoBackInvocations());
        assertFalse(act.isFinishing());

        act.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        act.onBackPressed();
        assertEquals(1, sweb().getGoBackInvocations());
        assertTrue(act.isFinishing());
    }

    @Test public void otherHostsOpenOutside() {
        assertFalse(sweb().getWebViewClient().shouldOverrideUrlLoading(web(),
            request("https://appassets.androidplatform.net/page2.html", true)));
        assertNull(shadowOf(act).getNextStartedActivity());

        assertTrue(sweb().getWebViewClient().shouldOverrideUrlLoading(web(),
            request("https://example.com/help", true)));
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/help"), view.getData());
    }
}
