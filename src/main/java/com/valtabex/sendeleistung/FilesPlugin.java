package com.valtabex.sendeleistung;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Objects;

// Saves files for the web app. The web app hands over the download URL and this plugin lets
// DownloadManager fetch it from the same app server.
@CapacitorPlugin(name = "SendeleistungFiles")
public class FilesPlugin extends Plugin {

    /**
     * Resolves as soon as DownloadManager has queued the file, not when the download finishes.
     * Rejects a URL from another server or a failed enqueue.
     */
    @PluginMethod
    public void save(PluginCall call) {
        // Only http(s) URLs on the app server's host and port can be saved, so a spoofed address
        // can't make this plugin fetch some other server.
        Uri download = Uri.parse(Objects.toString(call.getString("url"), ""));
        String serverUrl = getBridge().getServerUrl();
        Uri app = serverUrl == null
                ? null
                : Uri.parse(serverUrl);
        if (
                !(
                        "https".equals(download.getScheme()) ||
                                "http".equals(download.getScheme())
                ) ||
                        app == null ||
                        !Objects.equals(download.getHost(), app.getHost()) ||
                        download.getPort() != app.getPort()
        ) {
            call.reject("This file can't be saved from here.");
            return;
        }

        String name = fileName(call.getString("name"), download.getLastPathSegment());

        DownloadManager.Request request = new DownloadManager.Request(download)
                .setTitle(name)
                .setDescription(getContext().getString(R.string.app_name))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        String mime = call.getString("mime");
        // An empty or missing mime leaves the type unset on the request.
        if (mime != null && !mime.isEmpty()) {
            request.setMimeType(mime);
        }
        // Android 10+ saves into the public Downloads directory. Before Android 10 the file goes
        // to the app specific Downloads directory instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        } else {
            request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, name);
        }

        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        long id;
        // A failure in enqueue goes back to the page as a rejection instead of escaping the plugin
        // call.
        try {
            id = manager.enqueue(request);
        } catch (RuntimeException e) {
            call.reject("The file couldn't be downloaded. Try again.");
            return;
        }

        // A toast confirms the download started, while the Downloads notification names the
        // finished file.
        getActivity().runOnUiThread(() ->
                Toast.makeText(getContext(), "Saving " + name + " to Downloads", Toast.LENGTH_SHORT).show());

        JSObject result = new JSObject();
        result.put("completed", true);
        result.put("activity", "download");
        // This is the DownloadManager id of the queued request, which can later be used to query
        // or remove it.
        result.put("download", id);
        call.resolve(result);
    }

    // Replaces path separators so the name stays a single file name; falls back to the URL's
    // last path segment, then to "file".
    static String fileName(String requested, String downloadName) {
        // Separators are replaced before trimming. For example, " a/b:c.txt " becomes "a-b-c.txt",
        // and a name of only spaces becomes empty and falls back.
        String stamm = requested == null
                ? ""
                : requested.replace('/', '-')
                        .replace('\\', '-')
                        .replace(':', '-')
                        .trim();
        // "." and ".." would name a directory rather than a file, so they fall back too.
        if (stamm.isEmpty() || ".".equals(stamm) || "..".equals(stamm)) {
            stamm = downloadName == null || downloadName.isEmpty()
                    ? "file"
                    : downloadName;
        }
        return stamm;
    }
}
