package com.mr.aida;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/* The app starts, loads MAIN_URL and serves the bundled files from assets. */
public class StartTest extends AppTest {

    @Test public void startsAndServesTheBundledApp() throws Exception {
        byte[] index = Files.readAllBytes(Paths.get("src/main/assets/index.html"));
        assertEquals(MAIN_URL, sweb().getLastLoadedUrl());
        assertTrue(ShadowLog.getLogsForTag("AIDA").stream()
            .anyMatch(l -> l.msg.equals("assets: index.html=" + index.length)));

        WebResourceResponse r = serve(MAIN_URL);
        assertEquals("text/html", r.getMimeType());
        assertArrayEquals(index, readAll(r.getData()));
        Map<String, String> h = r.getResponseHeaders();
        assertEquals("no-store, no-cache, must-revalidate", h.get("Cache-Control"));
        assertEquals("no-cache", h.get("Pragma"));

        WebResourceResponse missing = serve("https://appassets.androidplatform.net/js/<x>.js");
        assertEquals(200, missing.getStatusCode());
        assertEquals("no-store, no-cache, must-revalidate",
            missing.getResponseHeaders().get("Cache-Control"));
        String page = new String(readAll(missing.getData()), StandardCharsets.UTF_8);
        assertTrue(page.contains("ملف مش موجود"));
        assertTrue(page.contains("js/&lt;x&gt;.js"));

        assertNull(serve("https://example.com/index.html"));
    }

    private WebResourceResponse serve(String url) {
        return sweb().getWebViewClient().shouldInterceptRequest(web(), request(url, true));
    }
}
