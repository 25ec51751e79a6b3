// Stand-in for the PermissionX library's ForwardScope: lets the forward callback send the user to
// the app's system settings; its button opens them, cancelling ends the request.
package com.permissionx.guolindev;

import android.app.AlertDialog;

import java.util.List;

public final class ForwardScope {
    private final PermissionBuilder builder;
    boolean shown;

    ForwardScope(PermissionBuilder builder) {
        this.builder = builder;
    }

    public void showForwardToSettingsDialog(List<String> permissions, String message, String positiveText) {
        shown = true;
        new AlertDialog.Builder(builder.context())
                .setMessage(message)
                .setPositiveButton(positiveText, (dialog, which) -> builder.openSettings())
                .setOnCancelListener(dialog -> builder.finish())
                .show();
    }
}
