package com.valtabex.sendeleistung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Starts the manifest's launcher activity as the launcher does, on a device whose WebView has
    // the given version.
    static MainActivity start(String webViewVersion) throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    }

    @Test
    public void startsTwiceWithFilesPluginAndAppServer() throws Exception {
        for (int i = 0; i < 2; i++) {
            MainActivity activity = start("139.0");
            assertNotNull(activity.getBridge().getPlugin("SendeleistungFiles"));
            assertEquals("http://localhost:8080",
                    shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        }
    }
}
