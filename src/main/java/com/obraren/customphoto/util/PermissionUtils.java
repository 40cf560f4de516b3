/*
 * Runs a runtime permission request from any context. permission builds the list, and callback and
 * theme are optional. request either answers onGranted at once or hands itself to
 * PermissionActivity through the static sRequest. That activity asks for the whole list, splits
 * the answers into granted, denied and denied-forever, clears sRequest and finishes before calling
 * back.
 */
package com.obraren.customphoto.util;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    /**
     * Holds one pending request; a later request() replaces it before PermissionActivity reads it.
     */
    private static PermissionUtils sRequest;

    private final List<String> permissions = new ArrayList<>();
    private FullCallback fullCallback;
    private ThemeCallback themeCallback;

    public interface FullCallback {
        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }

    public interface ThemeCallback {
        void onActivityCreate(Activity activity);
    }

    // 权限组代表其中的权限
    public static PermissionUtils permission(String... permissions) {
        PermissionUtils request = new PermissionUtils();
        for (String permission : permissions) {
            // The camera group is asked for as the single CAMERA permission; other names pass
            // through unchanged.
            if ("android.permission-group.CAMERA".equals(permission)) {
                request.permissions.add(android.Manifest.permission.CAMERA);
            } else {
                request.permissions.add(permission);
            }
        }
        return request;
    }

    public PermissionUtils callback(FullCallback callback) {
        fullCallback = callback;
        return this;
    }

    public PermissionUtils theme(ThemeCallback callback) {
        themeCallback = callback;
        return this;
    }

    // 都已授予则直接回调, 否则由透明页面申请
    public void request() {
        Application app = currentApplication();
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // Below API 23 nothing counts as denied, so onGranted follows at once.
            if (Build.VERSION.SDK_INT >= 23 && app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            if (fullCallback != null) {
                fullCallback.onGranted(permissions);
            }
            return;
        }
        // Must be set before the activity starts, since its onCreate reads it.
        sRequest = this;
        // Started from the Application context, which needs FLAG_ACTIVITY_NEW_TASK.
        app.startActivity(new Intent(app, PermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static Application currentApplication() {
        try {
            // Calls the hidden ActivityThread.currentApplication by reflection, so no context is
            // passed in; a reflection failure becomes IllegalStateException.
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class PermissionActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Opened with no pending request, it closes without asking.
            if (sRequest == null) {
                finish();
                return;
            }
            // Gives the caller this activity before the system request starts.
            if (sRequest.themeCallback != null) {
                sRequest.themeCallback.onActivityCreate(this);
            }
            // Asks for every listed permission, already granted ones too, so the answer covers the
            // whole list.
            requestPermissions(sRequest.permissions.toArray(new String[0]), 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Taken and cleared first, so the next request starts from an empty slot.
            PermissionUtils request = sRequest;
            sRequest = null;
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            List<String> deniedForever = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                } else {
                    denied.add(permissions[i]);
                    // A denial with no rationale to show is counted as forever as well as denied.
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        deniedForever.add(permissions[i]);
                    }
                }
            }
            // Finishes before calling back, so the callback runs with this activity already
            // closing.
            finish();
            if (request != null && request.fullCallback != null) {
                if (permissions.length > 0 && denied.isEmpty()) { // 被中断的申请没有结果，不算授予
                    request.fullCallback.onGranted(granted);
                } else {
                    request.fullCallback.onDenied(deniedForever, denied);
                }
            }
        }
    }
}
