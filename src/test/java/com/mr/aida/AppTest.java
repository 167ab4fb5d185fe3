package com.mr.aida;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/* Starts MainActivity as Android does and finds the views and objects it registered. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String MAIN_URL = "https://appassets.androidplatform.net/index.html?v=16";

    MainActivity act;

    @Before public void start() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    FrameLayout root() {
        return (FrameLayout) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    /* The WebView stays at index 0, below the overlay and the bar. */
    WebView web() { return (WebView) root().getChildAt(0); }

    ShadowWebView sweb() { return shadowOf(web()); }

    LinearLayout diag() { return (LinearLayout) child(LinearLayout.class); }

    TextView bar() { return (TextView) child(TextView.class); }

    private View child(Class<?> type) {
        for (int i = 0; i < root().getChildCount(); i++) {
            if (type.isInstance(root().getChildAt(i))) return root().getChildAt(i);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    boolean diagShown() { return diag().getVisibility() == View.VISIBLE; }

    String diagText() {
        return ((TextView) ((ScrollView) diag().getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /* 0: reload, 1: close */
    Button diagButton(int i) {
        return (Button) ((LinearLayout) diag().getChildAt(1)).getChildAt(i);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    int rowCount(Uri row) {
        try (Cursor c = act.getContentResolver().query(row, null, null, null, null)) {
            return c.getCount();
        }
    }

    void registerCamera() {
        ComponentName cam = new ComponentName("com.example.camera", "com.example.camera.Shoot");
        shadowOf(act.getPackageManager()).addActivityIfNotPresent(cam);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(act.getPackageManager()).addIntentFilterForActivity(cam, filter);
    }
}
