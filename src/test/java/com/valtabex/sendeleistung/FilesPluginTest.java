/*
 * Robolectric tests of the SendeleistungFiles plugin's save call and its file-name helper. Each
 * test launches the app through MainActivityTest.start and posts a save message through the
 * WebView's androidBridge interface, just as the page would. It then reads the reply that is
 * evaluated back into the page and checks the requests queued on the shadow DownloadManager.
 * fileName is called directly, with no bridge.
 */
package com.valtabex.sendeleistung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FilesPluginTest {
    private Bridge bridge;
    private ShadowDownloadManager downloads;

    @Before
    public void start() throws Exception {
        // Each test gets a freshly launched activity on WebView 139.0, so request counts and
        // toasts start from nothing.
        bridge = MainActivityTest.start("139.0").getBridge();
        downloads = shadowOf((DownloadManager) bridge.getContext().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    // Posts save as the page's bridge does and returns what goes back to the page.
    private String save(String options) throws Exception {
        WebView webView = bridge.getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
                "{\"callbackId\":\"1\",\"pluginId\":\"SendeleistungFiles\",\"methodName\":\"save\",\"options\":"
                        + options + "}");
        // The posted call runs on the bridge's own thread. Queueing a countdown through
        // bridge.execute and waiting for it means the save has been handled before the reply is
        // read.
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await();
        // Runs the main-thread work that is still pending, such as evaluating the reply and
        // showing the toast, so that getLastEvaluatedJavascript sees the reply.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void savesFileFromAppServer() throws Exception {
        // The name has surrounding spaces and a slash, so the expected title " Mai/Juni.pdf " →
        // "Mai-Juni.pdf" shows both trimming and separator replacement.
        String reply = save("{\"url\":\"http://localhost:8080/files/42\",\"name\":\" Mai/Juni.pdf \","
                + "\"mime\":\"application/pdf\"}");

        assertTrue(reply.startsWith("window.Capacitor.fromNative("));
        // The reply is a fromNative(...) call, so its JSON result is cut out from the first
        // opening brace to the last closing brace.
        JSONObject result = new JSONObject(reply.substring(reply.indexOf('{'), reply.lastIndexOf('}') + 1));
        assertTrue(result.getBoolean("success"));
        JSONObject data = result.getJSONObject("data");
        assertTrue(data.getBoolean("completed"));
        assertEquals("download", data.getString("activity"));

        assertEquals(1, downloads.getRequestCount());
        // The id returned in data.download is the one the DownloadManager request was queued
        // under.
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(data.getLong("download")));
        assertEquals("Mai-Juni.pdf", request.getTitle());
        assertEquals("Sendeleistung", request.getDescription());
        assertEquals("application/pdf", request.getMimeType());
        assertTrue(request.getDestination().getPath().endsWith("/Download/Mai-Juni.pdf"));
        assertEquals("Saving Mai-Juni.pdf to Downloads", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rejectsUrlsOffTheAppServer() throws Exception {
        // Each URL differs from the app server in only one way: the host, then the port, then the
        // scheme. Each is rejected, and no request is ever queued.
        for (String url : new String[] {"http://example.org:8080/a", "http://localhost:9090/a", "ftp://localhost:8080/a"}) {
            String reply = save("{\"url\":\"" + url + "\"}");
            assertTrue(reply, reply.contains("This file can't be saved from here."));
        }
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void fileNameReplacesSeparatorsAndFallsBack() {
        // Trims the name and turns both slash and backslash into a hyphen.
        assertEquals("a-b-c.txt", FilesPlugin.fileName(" a/b\\c.txt ", "42"));
        assertEquals("x.pdf", FilesPlugin.fileName("   ", "x.pdf"));
        // A name of "." or ".." counts as unusable and falls back to the second argument. When
        // that is null or empty as well, as in the next lines, the result is "file".
        assertEquals("42", FilesPlugin.fileName("..", "42"));
        assertEquals("file", FilesPlugin.fileName(".", null));
        assertEquals("file", FilesPlugin.fileName(null, ""));
    }
}
