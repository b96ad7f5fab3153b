// Stand-in for a runtime-permission library (shrunk name) on Android's own permission API: checks,
// requests through a headless fragment, and opens the app's settings page.
package com.c.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class g {
    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();

    private g(Activity activity) {
        this.activity = activity;
    }

    /** True when every permission is granted. */
    public static boolean a(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < 23) return true;
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Opens the app's page in the system settings. */
    public static void a(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Starts a request from this activity. */
    public static g a(Activity activity) {
        return new g(activity);
    }

    /** Adds permissions to the request. */
    public g a(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    /** Asks for the permissions not yet granted and reports the outcome. */
    public void a(b_2 callback) {
        if (a(activity, permissions.toArray(new String[0]))) {
            callback.a(new ArrayList<>(permissions), true);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions.toArray(new String[0]);
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, null).commitAllowingStateLoss();
    }

    /** Headless fragment that receives the system's answer. */
    public static final class RequestFragment extends Fragment {
        String[] permissions;
        b_2 callback;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            if (permissions != null) requestPermissions(permissions, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean never = false;
            for (int i = 0; i < names.length; i++) {
                if (results[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(names[i]);
                } else {
                    denied.add(names[i]);
                    never |= !shouldShowRequestPermissionRationale(names[i]);
                }
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (!granted.isEmpty()) callback.a(granted, denied.isEmpty());
            if (!denied.isEmpty()) callback.b(denied, never);
        }
    }
}
