/* Stand-ins for the devices a calls file names (part of the uni-app host stand-in): each kind is a plain stand-in. */
package io.dcloud.feature.uniapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

final class Devices {
    private Devices() {
    }

    static UniAppHost.Device create(UniAppHost host, JSONObject spec) {
        switch (String.valueOf(spec.getString("kind"))) {
            case "ble-printer":
                return new BlePrinter(host, spec);
            case "camera":
                return new Camera(spec.getIntValue("width"), spec.getIntValue("height"));
            default:
                throw new IllegalArgumentException("unknown device kind " + spec.getString("kind"));
        }
    }

    /** Answers an intent that no Activity of the app takes, as a device's app would; false if none does. */
    static boolean answer(List<UniAppHost.Device> devices, Activity caller, Intent intent) {
        for (UniAppHost.Device device : devices) {
            if (device instanceof Camera && MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                ((Camera) device).capture(caller, intent);
                return true;
            }
        }
        return false;
    }

    /** The camera app: takes a photo of its size into the intent's EXTRA_OUTPUT and answers RESULT_OK. */
    static final class Camera implements UniAppHost.Device {
        private final int width;
        private final int height;

        Camera(int width, int height) {
            this.width = width;
            this.height = height;
        }

        void capture(Activity caller, Intent intent) {
            Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(90, 140, 200));
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = caller.getContentResolver().openOutputStream(output)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, new Intent());
        }
    }
}
