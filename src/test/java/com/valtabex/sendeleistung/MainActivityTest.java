/*
 * Robolectric tests of how MainActivity starts and how it handles window insets. The tests
 * dispatch insets to the decor view, then check the decor padding and the keyboard event evaluated
 * in the WebView. start is also used by FilesPluginTest to get a running bridge. Expected keyboard
 * heights are in dp, which at the xhdpi density set here is pixels divided by two, after
 * subtracting any bottom padding.
 */
package com.valtabex.sendeleistung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

/**
 * With xhdpi, one dp is two pixels, so a 700 px keyboard above a 100 px padded bar is reported as
 * (700 - 100) / 2 = 300.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class MainActivityTest {

    // Starts the manifest's launcher activity as the launcher does, on a device whose WebView has
    // the given version.
    static MainActivity start(String webViewVersion) throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = webViewVersion;
        // Sets the WebView package version the activity will read, which selects between the
        // padding behaviours tested below.
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = RuntimeEnvironment.getApplication();
        // The activity class is found through the manifest's launch intent, so a change to the
        // launcher entry breaks the tests. If the launcher is not a MainActivity, the cast fails.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void startsTwiceWithFilesPluginAndAppServer() throws Exception {
        // A second launch in the same process must again register the plugin and load the app
        // server.
        for (int i = 0; i < 2; i++) {
            MainActivity activity = start("139.0");
            assertNotNull(activity.getBridge().getPlugin("SendeleistungFiles"));
            assertEquals("http://localhost:8080",
                    shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        }
    }

    // Hands the decor view insets with a 100 px bottom bar and the given keyboard, as the system
    // does, and returns what was last evaluated in the page.
    private static String dispatch(MainActivity activity, int keyboardBottom) {
        ViewCompat.dispatchApplyWindowInsets(activity.getWindow().getDecorView(), new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 50, 0, 100))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, keyboardBottom))
                .setVisible(WindowInsetsCompat.Type.ime(), keyboardBottom > 0)
                .build());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void padsForBarsOnlyBelowWebView140() throws Exception {
        MainActivity activity = start("139.0.6");
        dispatch(activity, 0);
        View decor = activity.getWindow().getDecorView();
        // Below 140, the decor is padded by the system bars: 50 on top and 100 at the bottom.
        assertEquals(List.of(0, 50, 0, 100), List.of(decor.getPaddingLeft(), decor.getPaddingTop(),
                decor.getPaddingRight(), decor.getPaddingBottom()));

        activity = start("140.0.1");
        dispatch(activity, 0);
        // From 140 on, the bottom bar is not padded, so keyboard heights are measured from zero.
        assertEquals(0, activity.getWindow().getDecorView().getPaddingBottom());
    }

    @Test
    public void reportsKeyboardBeyondBottomPaddingInDp() throws Exception {
        // Duration is 0 because no insets animation is running.
        assertEquals("window.Capacitor.triggerEvent(\"sendeleistungkeyboard\", \"window\", { 'height': 300, 'duration': 0 })",
                dispatch(start("139.0"), 700));
    }

    @Test
    public void keyboardReportCarriesAnimationAndSkipsRepeats() throws Exception {
        MainActivity activity = start("140.0");
        View decor = activity.getWindow().getDecorView();
        // Two animations run at once. The report must take its duration from the keyboard (250),
        // not from the bars (90).
        WindowInsetsAnimation keyboard = new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 250);
        WindowInsetsAnimation bars = new WindowInsetsAnimation(WindowInsets.Type.systemBars(), null, 90);
        decor.dispatchWindowInsetsAnimationPrepare(keyboard);
        decor.dispatchWindowInsetsAnimationPrepare(bars);
        // On 140 there is no bottom padding, so 600 px becomes 300 dp.
        assertTrue(dispatch(activity, 600).endsWith("{ 'height': 300, 'duration': 250 })"));

        // A marker is placed in the page so that a repeated 600 px report, which must evaluate
        // nothing, leaves it as the last script.
        activity.getBridge().getWebView().evaluateJavascript("unchanged", null);
        assertEquals("unchanged", dispatch(activity, 600));

        // Ending the bars animation leaves the keyboard's 250 in place, and 400 px becomes 200 dp.
        decor.dispatchWindowInsetsAnimationEnd(bars);
        assertTrue(dispatch(activity, 400).endsWith("{ 'height': 200, 'duration': 250 })"));
        // Once the keyboard animation ends, the duration falls back to 0, and 200 px becomes 100
        // dp.
        decor.dispatchWindowInsetsAnimationEnd(keyboard);
        assertTrue(dispatch(activity, 200).endsWith("{ 'height': 100, 'duration': 0 })"));
    }
}
