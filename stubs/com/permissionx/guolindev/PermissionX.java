// Stand-in for the PermissionX library's entry point: a runtime-permission request for a Fragment.
package com.permissionx.guolindev;

import androidx.fragment.app.Fragment;

public final class PermissionX {
    private PermissionX() {
    }

    public static PermissionBuilder init(Fragment fragment) {
        return new PermissionBuilder(fragment);
    }
}
