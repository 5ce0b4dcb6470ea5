package com.valtabex.sendeleistung;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.util.List;
import java.util.Locale;

/**
 * Hosts the Capacitor bridge. It pads the webview for bars and cutouts when the WebView can't, and
 * reports the keyboard to the page as a window event.
 */
public class MainActivity extends BridgeActivity {
    private static final int WEBVIEW_WITH_SAFE_AREA = 140;
    private static final int BARS =
            WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
    private static final int KEYBOARD = WindowInsetsCompat.Type.ime();

    private long keyboardMillis;
    private boolean pageInsets;
    /**
     * -1 matches no real report, since those are never negative, so the first report, even 0,
     * always goes out.
     */
    private int keyboardCover = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate loads the plugins.
        registerPlugin(FilesPlugin.class);
        super.onCreate(savedInstanceState);

        // From version 140 on, the page handles bars and cutouts itself; below that we inset
        // the webview ourselves.
        pageInsets = webViewMajorVersion() >= WEBVIEW_WITH_SAFE_AREA;
        // Remembers the duration of a running keyboard animation so it can be reported with the
        // keyboard height.
        View root = getWindow().getDecorView();
        ViewCompat.setWindowInsetsAnimationCallback(root,
                new WindowInsetsAnimationCompat.Callback(WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE) {
            @Override
            public void onPrepare(WindowInsetsAnimationCompat animation) {
                // Only keyboard animations count, so a bar animation can neither set nor clear the
                // duration.
                if ((animation.getTypeMask() & KEYBOARD) != 0) {
                    keyboardMillis = animation.getDurationMillis();
                }
            }

            @Override
            public void onEnd(WindowInsetsAnimationCompat animation) {
                if ((animation.getTypeMask() & KEYBOARD) != 0) {
                    // Reset so that a later keyboard change without an animation reports duration
                    // 0.
                    keyboardMillis = 0;
                }
            }

            @Override
            public WindowInsetsCompat onProgress(WindowInsetsCompat insets,
                    List<WindowInsetsAnimationCompat> running) {
                return insets;
            }
        });

        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(BARS);
            // The keyboard pads nothing and is handed on as empty, hidden insets.
            WindowInsetsCompat.Builder handedOn = new WindowInsetsCompat.Builder(windowInsets)
                    .setInsets(KEYBOARD, Insets.NONE)
                    .setVisible(KEYBOARD, false);
            int unterePolster;
            if (pageInsets) {
                // The webview handles the safe area itself; padding here too would double the space.
                view.setPadding(0, 0, 0, 0);
                unterePolster = 0;
            } else {
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // The padding now holds the bars and cutouts, so hand them on as zero.
                handedOn.setInsets(BARS, Insets.NONE);
                unterePolster = bars.bottom;
            }
            // Report how much of the content the keyboard covers beyond the bottom padding.
            reportKeyboard(Math.max(0, windowInsets.getInsets(KEYBOARD).bottom - unterePolster));
            return handedOn.build();
        });
    }

    // Sends the covered height in dp and the animation duration to the page when it changes.
    private void reportKeyboard(int covered) {
        // An unchanged height is not sent again. While bridge is null the report is dropped
        // without being stored, so the next one still goes out.
        if (covered == keyboardCover || bridge == null) {
            return;
        }
        keyboardCover = covered;
        // Converts pixels to dp, so 770 px at density 2.75 becomes 280.
        int height = Math.round(covered / getResources().getDisplayMetrics().density);
        bridge.triggerWindowJSEvent("sendeleistungkeyboard",
                String.format(Locale.US, "{ 'height': %d, 'duration': %d }", height, keyboardMillis));
    }

    // Major version of the current WebView package. 0 (below SDK 26, or when the version can't
    // be read) makes the app inset the webview itself.
    private static int webViewMajorVersion() {
        PackageInfo package_ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WebView.getCurrentWebViewPackage()
                : null;
        if (package_ == null || package_.versionName == null) {
            return 0;
        }
        try {
            // Only the part before the first dot counts, so a versionName starting "140." gives
            // 140. A non-numeric start gives 0.
            return Integer.parseInt(package_.versionName.split("\\.")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
