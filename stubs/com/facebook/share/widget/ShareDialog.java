// Stand-in for the Facebook SDK's ShareDialog: shows nothing, records each content in
// FacebookStandIn.shares().
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.FacebookStandIn;
import com.facebook.share.model.ShareContent;

public final class ShareDialog {
    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        // Always true here, where the Facebook SDK may answer false.
        return true;
    }

    public void show(ShareContent content) {
        FacebookStandIn.shares().add(content);
    }
}
