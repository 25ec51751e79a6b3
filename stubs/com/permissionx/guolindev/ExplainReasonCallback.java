// Stand-in for the PermissionX library's explain-reason callback: permissions the user denied but
// may still be asked for again.
package com.permissionx.guolindev;

import java.util.List;

public interface ExplainReasonCallback {
    void onExplainReason(ExplainScope scope, List<String> deniedList, boolean beforeRequest);
}
