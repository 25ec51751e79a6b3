// Stand-in for the Facebook SDK's ShareContent: what a ShareDialog can show.
package com.facebook.share.model;

public abstract class ShareContent {
    ShareContent() {
    }
}
