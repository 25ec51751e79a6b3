/*
 * Plays the host game for the SDK object. onCreate builds the object, registers itself for its
 * callbacks, sets APPID, and then calls init followed by login. Each Activity lifecycle callback
 * runs its super call first and then calls the matching sdkOn method. Every callback the SDK fires
 * becomes one text line through report, which keeps the line in received and prints it, so a
 * runner can read what happened.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.ntunisdk.SdkDordeTor;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The example game: it plays the UniSDK host's part for the plug-in and no more. It creates
 * SdkDordeTor, sets the props the plug-in reads, calls init and then login(), forwards its
 * lifecycle, and prints what the plug-in reports.
 */
public class ExampleGame extends Activity implements SdkBase.HostListener, OnFinishInitListener {
    public SdkDordeTor sdk;
    public final List<String> received = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host listener and APPID are set before init, so both are in place when init runs;
        // login() is called only after init.
        sdk = new SdkDordeTor(this);
        sdk.setHostListener(this);
        sdk.setPropStr("APPID", "TST_G");
        sdk.init(this);
        sdk.login();
    }

    @Override
    protected void onStart() {
        super.onStart();
        sdk.sdkOnStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdk.sdkOnResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdk.sdkOnStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdk.sdkOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sdk.sdkOnNewIntent(intent);
    }

    @Override
    public void finishInit(int code) {
        report("finishInit " + code);
    }

    @Override
    public void loginDone(int code) {
        // UIN and SESSION are read from the SDK's props when this callback fires, not stored
        // earlier, so the line shows whatever the props hold at that moment.
        report("loginDone " + code + " UIN=" + sdk.getPropStr("UIN") + " SESSION=" + sdk.getPropStr("SESSION"));
    }

    @Override
    public void logoutDone(int code) {
        report("logoutDone " + code);
    }

    @Override
    public void checkOrderDone(OrderInfo order) {
        report("checkOrderDone " + order.getOrderId() + " status=" + order.getOrderStatus());
    }

    @Override
    public void extendFuncCall(String json) {
        report("extendFuncCall " + json);
    }

    @Override
    public void saveClientLog(OrderInfo order, String log) {
    }

    /**
     * received keeps every line in arrival order, so a caller can check the sequence as well as
     * read the printout.
     */
    private void report(String line) {
        received.add(line);
        System.out.println("[game] " + line);
    }
}
