// Stand-in for the PermissionX library's ExplainScope: lets the explain callback show why the
// permissions are needed; its button asks for them again, cancelling ends the request.
package com.permissionx.guolindev;

import android.app.AlertDialog;

import java.util.List;

public final class ExplainScope {
    private final PermissionBuilder builder;
    boolean shown;

    ExplainScope(PermissionBuilder builder) {
        this.builder = builder;
    }

    public void showRequestReasonDialog(List<String> permissions, String message, String positiveText) {
        shown = true;
        new AlertDialog.Builder(builder.context())
                .setMessage(message)
                .setPositiveButton(positiveText, (dialog, which) -> builder.ask(permissions))
                .setOnCancelListener(dialog -> builder.finish())
                .show();
    }
}
