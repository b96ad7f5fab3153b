/*
 * Checks and requests the runtime permissions and notification access the app needs, then runs one
 * shared callback once everything is in place. requestPermissions hands a permission list chosen
 * by API level to com.c.a.g. Its anonymous handler then opens the notice dialog when notifications
 * are off, opens the permission dialog, or runs invokeCallback. The callback and the two dialog
 * fields are static, so every caller shares them, and setCallback must run before the request
 * completes or invokeCallback does nothing. Methods that start dialogs or activities cast the
 * context to Activity.
 */
package cc.garmenix.yunfan.config;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import cc.garmenix.yunfan.view.dialog.VpnDialog;

import java.util.List;

public class PermissionHelper {
    /**
     * Set through setCallback and read by invokeCallback; null means there is nothing to run.
     */
    static PermissionCallback callback;
    /**
     * requestPermissions opens the matching dialog only while its field is null, so a non-null
     * value stops a second dialog from being created there.
     */
    public static Dialog storageDialog, notificationDialog;

    public interface PermissionCallback {
        public abstract void onCallback();
    }

    public static void invokeCallback() {
        if (callback != null) {
            callback.onCallback();
        }
    }

    public static boolean hasAllPermissions(Context context) {
        boolean allPermissions = false;
        // Above API 28, READ_PHONE_STATE is left out of the check; on API 29, for example, the
        // result is the first com.c.a.g.a result combined only with notifications being enabled.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            allPermissions = com.c.a.g.a(context, com.c.a.c_2.a_2.d) && areNotificationsEnabled(context);
        } else {
            allPermissions = com.c.a.g.a(context, com.c.a.c_2.a_2.d) && com.c.a.g.a(context, Manifest.permission.READ_PHONE_STATE) && areNotificationsEnabled(context);
        }
        return allPermissions;
    }

    public static void requestPermissions(final Context context) {
        // The context must be an Activity, or this cast throws ClassCastException.
        com.c.a.g request = com.c.a.g.a((Activity) context);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            request.a(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            request.a(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        request.a(new com.c.a.b_2() {
            @Override
            public void a(List<String> permissions, boolean allGranted) {
                if (allGranted) {
                    // Even when allGranted is true, the callback runs only if notifications are
                    // enabled; otherwise the notice dialog is opened instead.
                    if (!areNotificationsEnabled(context)) {
                        if (notificationDialog == null) {
                            VpnDialog.createNoticeDialog(context);
                        }
                    } else {
                        invokeCallback();
                    }
                }
            }

            @Override
            public void b(List<String> permissions, boolean never) {
                // Every call of b opens the permission dialog unless one is already held in
                // storageDialog.
                if (storageDialog == null) {
                    VpnDialog.createPermissionDialog(context);
                }
            }
        });
    }

    public static boolean areNotificationsEnabled(Context context) {
        boolean notificationEnabled = false;
        // Any exception from the notification manager is logged and reported as false.
        try {
            notificationEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notificationEnabled;
    }

    public static void openNotificationSettings(Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        try {
            // Branches are tested in order, so the KITKAT branch serves only API 19 and anything
            // older falls to general settings. Every path uses request code 119 so the Activity
            // can match the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, uid);
                // Extras are set under both the Settings keys and plain string keys.
                intent.putExtra("app_package", pkg);
                intent.putExtra("app_uid", uid);
                ((Activity) context).startActivityForResult(intent, 119);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                ((Activity) context).startActivityForResult(intent, 119);
            } else {
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                ((Activity) context).startActivityForResult(intent, 119);
            }
        } catch (Exception e) {
            // If any branch throws, general settings open instead; this fallback casts too, so a
            // non-Activity context still throws from here.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            ((Activity) context).startActivityForResult(intent, 119);
            Log.e("SplashActivity", e.toString());
        }
    }

    public void setCallback(PermissionCallback callback) {
        // This writes the static field, so setting it on any instance replaces the callback for
        // all callers.
        this.callback = callback;
    }
}
