// Stand-in for the PermissionX library's forward-to-settings callback: permissions the user denied
// for good, which only the app's system settings can grant now.
package com.permissionx.guolindev;

import java.util.List;

public interface ForwardToSettingsCallback {
    void onForwardToSettings(ForwardScope scope, List<String> deniedList);
}
