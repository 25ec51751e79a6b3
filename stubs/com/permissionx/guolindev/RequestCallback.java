// Stand-in for the PermissionX library's RequestCallback: the outcome of a permission request.
package com.permissionx.guolindev;

import java.util.List;

public interface RequestCallback {
    void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList);
}
