// Stand-in for the UniSDK host's OnFinishInitListener: how a channel SDK reports that init is done.
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
