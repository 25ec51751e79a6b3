/*
 * Takes the referrer extra from an incoming broadcast, splits it into key-value pairs and stores
 * any of the five utm_* values it finds in the "REF" preferences. Keys absent from the referrer
 * keep their earlier stored values.
 */
package com.dordetor.softstarsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class CustomReceiver extends BroadcastReceiver {
    public final String[] utmKeys = new String[]{"utm_campaign","utm_source","utm_medium","utm_term","utm_content"};

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        try {
            // Any failure, such as a missing referrer extra, is swallowed and nothing is written.
            Map<String, String> referrerMap = parseReferrer(extras.getString("referrer"));
            SharedPreferences prefs = context.getSharedPreferences("REF", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : utmKeys) {
                String value = referrerMap.get(key);
                if (value != null) editor.putString(key, value);
            }
            editor.apply();
        }catch (Exception e){}

    }

    /**
     * Splits on '&', then on the first '=', URL-decoding both sides and skipping pieces without
     * '='. A string with neither character maps to itself: "abc" gives {abc=abc}, while "a=1&b"
     * gives {a=1}. A later duplicate key overwrites an earlier one.
     */
    public static Map<String, String> parseReferrer(String referrer)
            throws UnsupportedEncodingException {
        Map<String, String> paramsMap = new LinkedHashMap<>();
        String[] params = referrer.split("&");
        if(params.length> 1 || referrer.contains("=")){
            for (String param : params) {
                int indexOfEqual = param.indexOf("=");
                if (indexOfEqual < 0) continue;
                paramsMap.put(
                        URLDecoder.decode(param.substring(0, indexOfEqual), "UTF-8"),
                        URLDecoder.decode(param.substring(indexOfEqual + 1), "UTF-8")
                );
            }
        }else if(params.length== 1){
            paramsMap.put(params[0], params[0]);
        }
        return paramsMap;
    }
}
