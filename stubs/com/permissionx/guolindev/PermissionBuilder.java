// Stand-in for the PermissionX library's request builder. request() calls back at once when every
// permission is granted; otherwise it asks the Activity for the missing ones through an
// InvisibleFragment, lets the explain / forward callbacks show their dialogs for the denied ones,
// and calls back with the granted and denied lists.
package com.permissionx.guolindev;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PermissionBuilder {
    private static final String FRAGMENT_TAG = "permissionx.InvisibleFragment";
    private final Fragment fragment;
    private final Set<String> granted = new HashSet<>();
    private List<String> permissions = new ArrayList<>();
    private ExplainReasonCallback explainCallback;
    private ForwardToSettingsCallback forwardCallback;
    private RequestCallback requestCallback;
    private InvisibleFragment invisibleFragment;

    PermissionBuilder(Fragment fragment) {
        this.fragment = fragment;
    }

    public PermissionBuilder permissions(String... permissions) {
        this.permissions = Arrays.asList(permissions);
        return this;
    }

    public PermissionBuilder onExplainRequestReason(ExplainReasonCallback callback) {
        explainCallback = callback;
        return this;
    }

    public PermissionBuilder onForwardToSettings(ForwardToSettingsCallback callback) {
        forwardCallback = callback;
        return this;
    }

    public void request(RequestCallback callback) {
        requestCallback = callback;
        checkGranted();
        List<String> missing = denied();
        if (missing.isEmpty()) {
            finish();
            return;
        }
        invisibleFragment = new InvisibleFragment();
        invisibleFragment.builder = this;
        fragment.getChildFragmentManager().beginTransaction().add(invisibleFragment, FRAGMENT_TAG).commitNow();
        ask(missing);
    }

    Context context() {
        return fragment.requireContext();
    }

    void ask(List<String> missing) {
        invisibleFragment.requestPermissions(missing.toArray(new String[0]), InvisibleFragment.REQUEST_PERMISSIONS);
    }

    void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context().getPackageName(), null));
        invisibleFragment.startActivityForResult(intent, InvisibleFragment.REQUEST_SETTINGS);
    }

    void onRequestResult(String[] asked, int[] grantResults) {
        for (int i = 0; i < asked.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(asked[i]);
            }
        }
        List<String> askAgain = new ArrayList<>();
        List<String> deniedForGood = new ArrayList<>();
        for (String permission : denied()) {
            if (invisibleFragment.shouldShowRequestPermissionRationale(permission)) {
                askAgain.add(permission);
            } else {
                deniedForGood.add(permission);
            }
        }
        if (!askAgain.isEmpty() && explainCallback != null) {
            ExplainScope scope = new ExplainScope(this);
            explainCallback.onExplainReason(scope, askAgain, false);
            if (!scope.shown) {
                finish();
            }
        } else if (!deniedForGood.isEmpty() && forwardCallback != null) {
            ForwardScope scope = new ForwardScope(this);
            forwardCallback.onForwardToSettings(scope, deniedForGood);
            if (!scope.shown) {
                finish();
            }
        } else {
            finish();
        }
    }

    void onSettingsResult() {
        checkGranted();
        finish();
    }

    void finish() {
        if (invisibleFragment != null) {
            fragment.getChildFragmentManager().beginTransaction().remove(invisibleFragment).commitAllowingStateLoss();
            invisibleFragment = null;
        }
        List<String> grantedList = new ArrayList<>();
        for (String permission : permissions) {
            if (granted.contains(permission)) {
                grantedList.add(permission);
            }
        }
        List<String> deniedList = denied();
        requestCallback.onResult(deniedList.isEmpty(), grantedList, deniedList);
    }

    private void checkGranted() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context(), permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            }
        }
    }

    private List<String> denied() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!granted.contains(permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }
}
