// Part of the PermissionX stand-in: the view-less androidx Fragment through which a request asks
// the Activity for permissions and opens the settings, and gets the answers back.
package com.permissionx.guolindev;

import android.content.Intent;

import androidx.fragment.app.Fragment;

public class InvisibleFragment extends Fragment {
    static final int REQUEST_PERMISSIONS = 1;
    static final int REQUEST_SETTINGS = 2;
    PermissionBuilder builder;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS && builder != null) {
            builder.onRequestResult(permissions, grantResults);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS && builder != null) {
            builder.onSettingsResult();
        }
    }
}
