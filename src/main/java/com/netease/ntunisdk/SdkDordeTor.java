/*
 * Adapts a third-party core kit to the SdkBase login, logout and payment flow. init builds the kit
 * from the APPID property, registers callbacks for version, login, logout, purchase and
 * server-list events, and then reports init done. The login callback stores UIN, SESSION and
 * LOGIN_STAT, which getLoginUid and getLoginSession read back. checkOrder keeps the order that the
 * purchase callback later updates from the "auth" field and hands to checkOrderDone. sdkOnStop and
 * sdkOnResume share the pause flag to hide and then show the floating view again.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.dordetor.softstarsdk.AnalyticsApplication;
import com.dordetor.softstarsdk.dordetorCoreKit;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter that turns dordetorCoreKit callbacks into the SdkBase login, logout and payment flow.
 * init must run first, because the other methods use msoftstarCoreKit without a null check.
 */
public class SdkDordeTor extends SdkBase
{
	private final static String TAG = "SdkDordeTor";
	private dordetorCoreKit msoftstarCoreKit;
	/**
	 * Order from the latest checkOrder; the buy callback changes and reports this same object, so
	 * checkOrder must run before a purchase result arrives.
	 */
	private OrderInfo order;
	/**
	 * Set by sdkOnStop and cleared by sdkOnResume, so the view is shown again only on a resume
	 * that follows a stop.
	 */
	private boolean pause=false;
	/**
	 * Request code that sdkOnActivityResult compares against; only results for code 1 show the
	 * floating view again.
	 */
	private int Request_OK=1;

	public SdkDordeTor(Context ctx)
	{
		super(ctx);
	}
	@Override
	public void init(final OnFinishInitListener listener) {
		UniSdkUtils.i(TAG, "init...");
		UniSdkUtils.i(TAG, "APPID: " + getPropStr("GAMEID"));
		// The cast needs myCtx to be an Activity; any other Context throws ClassCastException
		// here.
		msoftstarCoreKit=new dordetorCoreKit((Activity) myCtx, getPropStr("APPID"));
		// Only a DEBUG_MODE of exactly 1 turns on debug; the property defaults to 0 when it is
		// unset.
		if(getPropInt("DEBUG_MODE",0)==1){
			AnalyticsApplication.setDebug(true);
		}
		Log.e(TAG, "SDK Verion : " + msoftstarCoreKit.sdk_version());
		msoftstarCoreKit.setOnVersionEvent(new dordetorCoreKit.OnVersionEvent(){
			@Override
			public void onCompleted(String data){
				Log.e(TAG, "OnVersionEvent:" + data);
			}
		});

		msoftstarCoreKit.setOnLoginEvent(new dordetorCoreKit.OnLoginEvent() {
			@Override
			public void onSuccess(String username, String token) {
				// 登录成功後會後呼叫
				Log.e(TAG, "Login success:" + username + "," + token);
				msoftstarCoreKit.doGameLog();
				// 創建easy touch悬浮窗
				msoftstarCoreKit.createEasyTouchView();

				// These properties are what getLoginUid and getLoginSession return once hasLogin
				// is true.
				setPropStr("UIN", username);
				setPropStr("SESSION", token);
				setPropInt("LOGIN_STAT", 1);
				loginDone(0);
			}
			@Override
			public void onError(String msg) {
				// 登录失敗後會呼叫
				Log.e(TAG, "Login error:" + msg);
				setPropInt("LOGIN_STAT", 0);
				// Failure is reported as loginDone(2), against loginDone(0) for success.
				loginDone(2);
			}
		});

		msoftstarCoreKit.setOnLogoutEvent(new dordetorCoreKit.OnLogoutEvent() {
			@Override
			public void onCompleted(String data) {
				// 用戶點擊登出會回傳成功
				Log.e(TAG, "Logout : " + data);
				if(msoftstarCoreKit!=null){
					msoftstarCoreKit.closeEasyTouchView();
				}
				// Common properties are reset before logoutDone(0) reports the logout to the
				// caller.
				resetCommonProp();
				logoutDone(0);
			}
		});

		msoftstarCoreKit.setOnBuyEvent(new dordetorCoreKit.OnBuyEvent() {
			@Override
			public void onCompleted(String data) {
				// 購買商品後會callback的地方
				Log.e(TAG, "payment : " + data);
				JSONObject extraJson = new JSONObject();

				try {
					JSONObject jResult = new JSONObject(data);
					msoftstarCoreKit.showEasyTouchView();//显示浮标
					// getString throws JSONException when "auth" is absent; the status is then
					// left unchanged, but the log and checkOrderDone below still run because they
					// sit outside the try.
					String pStatusString = jResult.getString("auth");
					// "1" sets status 2 and "0" sets status 3; any other value keeps whatever
					// status the order already had.
					switch (pStatusString) {
					case "1":
						order.setOrderStatus(2);
						break;
					case "0":
						order.setOrderStatus(3);
					default:
					}
					extraJson.putOpt("func", "SdkDordeTor.payCallback");
					extraJson.putOpt("step", "checkOrderDone");
					// The status is sent as text, e.g. auth "1" gives unisdk_code "2".
					extraJson.putOpt("unisdk_code", "" + order.getOrderStatus());
					extraJson.putOpt("raw_code", "" + data);
					extraJson.putOpt("raw_msg", data);
				} catch (JSONException e) {
					UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
				}
				// Also runs after a parse failure, in which case extraJson holds only the fields
				// put before the exception.
				saveClientLog(null, extraJson.toString());
				// 通知购买系统
				checkOrderDone(order);
			}
		});

		msoftstarCoreKit.setOnGetServerListEvent(new dordetorCoreKit.OnGetServerListEvent(){
			@Override
			public void onCompleted(String data){
				Log.e(TAG, "Server List:" + data);
			}
		});
		// 记得调用结束回调
		listener.finishInit(0);
	}

	@Override
	public void login() {
		UniSdkUtils.i(TAG, "login, myCtx:" + myCtx);
		if(myCtx == null) return;
		msoftstarCoreKit.sdk_login();
	}

	@Override
	public void logout() {
		UniSdkUtils.i(TAG, "logout, myCtx:" + myCtx);
		if(myCtx == null) return;
	}

	@Override
	public void switchAccount() {
		UniSdkUtils.i(TAG, "switchAccount, myCtx:" + myCtx);
		if(myCtx == null) return;
	}

	@Override
	public String getLoginUid() {
		// A user who is not logged in gets "" here, while getLoginSession returns "not_login"
		// instead.
		if(this.hasLogin()){
			return getPropStr("UIN");
		}
		return "";
	}

	@Override
	public String getLoginSession() {
		if(this.hasLogin()){
			return getPropStr("SESSION");
		}
		return "not_login";
	}

	@Override
	public String getChannel() {
		return "dordetor";
	}

	@Override
	public String getSDKVersion() {
		return "3.0.11";
	}

	@Override
	public String getUniSDKVersion() {
		return "3.0.11";
	}

	@Override
	public void checkOrder(OrderInfo orderInfo) {
		// The order is stored before the context check, so it is kept even when myCtx is null and
		// no purchase starts.
		this.order=orderInfo;
		UniSdkUtils.i(TAG, "checkOrder, myCtx:" + myCtx);
		if(myCtx == null) return;
		// Uses the USERINFO_HOSTID property, falling back to "0" when it is unset.
		msoftstarCoreKit.setServerID(getPropStr("USERINFO_HOSTID","0"));
		Map<String, String> pids = orderInfo.getSdkPids();
		UniSdkUtils.d("调试","计费商品id列表:"+pids.toString());
		// The order ID is passed through setChaname before the purchase starts.
		msoftstarCoreKit.setChaname(orderInfo.getOrderId());
		UniSdkUtils.d("调试","商品id:"+pids.get(getChannel()));
		// The product ID is looked up under the "dordetor" key. A missing entry passes null to
		// sdk_buy.
		msoftstarCoreKit.sdk_buy(pids.get(getChannel()));
	}

	@Override
	public void exit() {
		UniSdkUtils.i(TAG, "exit");
		// The null check lets exit run even when init never built the kit.
		if(msoftstarCoreKit!=null){
			msoftstarCoreKit.closeEasyTouchView();
			msoftstarCoreKit.unregisterReceiver();
		}
		resetCommonProp();
		super.exit();
	}

	@Override
	public void sdkOnStart() {
		UniSdkUtils.i(TAG, "sdkOnStart, myCtx:" + myCtx);
	}

	@Override
	public void sdkOnResume() {
		super.sdkOnResume();
		// A resume without an earlier stop leaves the view as it is.
		if(pause){
			Log.e(TAG, "onResume showEasyTouchView");
			msoftstarCoreKit.showEasyTouchView();
			pause=false;
		}
	}
	
	@Override
	public void sdkOnStop() {
		super.sdkOnStop();
		Log.e(TAG, "onStop");
		if(msoftstarCoreKit!=null){
			Log.e(TAG, "onStop hideEasyTouchView");
			msoftstarCoreKit.hideEasyTouchView();
		}
		pause=true;
	}

	@Override
	public void sdkOnRestart() {
	}

	@Override
	public void sdkOnPause() {
	}
	
	@Override
	public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
		super.sdkOnActivityResult(requestCode, resultCode, data);
		// Either outcome, RESULT_OK or RESULT_CANCELED, brings the floating view back.
		if(requestCode==Request_OK){
			if(resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED){
			    Log.e(TAG, "onActivityResult showEasyTouchView");
				msoftstarCoreKit.showEasyTouchView();
			}
		}
	}

	@Override
	public void sdkOnNewIntent(Intent intent) {
		UniSdkUtils.i(TAG, "sdkOnNewIntent");
		UniSdkUtils.d(TAG, "myCtx:" + myCtx);
		UniSdkUtils.d(TAG, "intent:" + intent);
	}

	@Override
	public void upLoadUserInfo() {
	}

	@Override
	public void openManager() {
	}
	
	@Override
	public void extendFunc(String string) {
		UniSdkUtils.i(TAG, "extendFunc: " + string);
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(string);
			String method = jsonObject.getString("methodId");
			UniSdkUtils.d(TAG, "extendFunc:" + method);
			// Only setServerID and setCharacterName are handled; any other methodId is logged and
			// gets no extendFuncCall. For example, {"methodId":"setServerID","serverID":"12"}
			// passes "12" to the kit and returns the same JSON with "result":"success" added.
			if ("setServerID".equals(method)){
				String serverID = jsonObject.getString("serverID");
				msoftstarCoreKit.setServerID(serverID);
				jsonObject.put("result", "success");
				extendFuncCall(jsonObject.toString());
			} else if ("setCharacterName".equals(method)){
				String characterName = jsonObject.getString("characterName");
				msoftstarCoreKit.setChaname(characterName);
				jsonObject.put("result", "success");
				extendFuncCall(jsonObject.toString());
			}
		} catch (JSONException e) {
			// Bad JSON or a missing key only prints the stack trace; the caller gets no
			// extendFuncCall reply.
			e.printStackTrace();
		}
	}

}
