package com.test.ytb_webview_component.utils;

import android.os.Build;
import android.webkit.WebView;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class Tools {
    /** Before any WebView is made: let it draw the whole document, so that a whole page can be captured. */
    public static void checkSdkVersion() {
        // The method exists only from API 21; below that nothing is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
    }

    /** A new .jpg path in the images folder of the instance context's external cache, the folder created. */
    public static String getSavePath(UniSDKInstance instance) {
        // Under the instance's context, so each plugin instance saves into its own app's cache.
        File folder = new File(instance.getContext().getExternalCacheDir(), "images");
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return new File(folder, System.currentTimeMillis() + ".jpg").getAbsolutePath();
    }

    /** Closes the stream if there is one (a screenshot's file, also when saving it failed). */
    public static void close(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }
}
