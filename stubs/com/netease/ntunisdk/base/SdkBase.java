// Stand-in for the UniSDK host's SdkBase: the base class of a channel SDK. It keeps the common
// props in one string map and passes the SDK's reports on to the game through a HostListener.
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public abstract class SdkBase {
    /** What the hosting game receives from the SDK. */
    public interface HostListener {
        void loginDone(int code);

        void logoutDone(int code);

        void checkOrderDone(OrderInfo order);

        void extendFuncCall(String json);

        void saveClientLog(OrderInfo order, String log);
    }

    protected Context myCtx;
    private final Map<String, String> props = new HashMap<>();
    private HostListener hostListener;

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    public void setHostListener(HostListener hostListener) {
        this.hostListener = hostListener;
    }

    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract void switchAccount();

    public abstract String getLoginUid();

    public abstract String getLoginSession();

    public abstract String getChannel();

    public abstract String getSDKVersion();

    public abstract String getUniSDKVersion();

    public abstract void checkOrder(OrderInfo orderInfo);

    public abstract void extendFunc(String json);

    public void exit() {
    }

    public void sdkOnStart() {
    }

    public void sdkOnResume() {
    }

    public void sdkOnStop() {
    }

    public void sdkOnRestart() {
    }

    public void sdkOnPause() {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void sdkOnNewIntent(Intent intent) {
    }

    public void upLoadUserInfo() {
    }

    public void openManager() {
    }

    public String getPropStr(String key) {
        return props.get(key);
    }

    public String getPropStr(String key, String def) {
        String value = props.get(key);
        return value == null ? def : value;
    }

    public int getPropInt(String key, int def) {
        String value = props.get(key);
        return value == null ? def : Integer.parseInt(value);
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    public boolean hasLogin() {
        return getPropInt("LOGIN_STAT", 0) == 1;
    }

    /** Back to not logged in: no UIN, no SESSION, LOGIN_STAT 0. */
    public void resetCommonProp() {
        props.remove("UIN");
        props.remove("SESSION");
        setPropInt("LOGIN_STAT", 0);
    }

    protected void loginDone(int code) {
        if (hostListener != null) {
            hostListener.loginDone(code);
        }
    }

    protected void logoutDone(int code) {
        if (hostListener != null) {
            hostListener.logoutDone(code);
        }
    }

    protected void checkOrderDone(OrderInfo order) {
        if (hostListener != null) {
            hostListener.checkOrderDone(order);
        }
    }

    protected void extendFuncCall(String json) {
        if (hostListener != null) {
            hostListener.extendFuncCall(json);
        }
    }

    protected void saveClientLog(OrderInfo order, String log) {
        if (hostListener != null) {
            hostListener.saveClientLog(order, log);
        }
    }
}
