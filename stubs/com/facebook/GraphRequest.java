// Stand-in for the Facebook SDK's GraphRequest. Only the "me" request exists; it answers, on the
// main looper, with the asked "fields" (default all) of the id, name and e-mail the token holds, or
// with FacebookStandIn's Graph error when a test sets one.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (FacebookStandIn.graphError != null) {
                callback.onCompleted(null, new GraphResponse(new FacebookException(FacebookStandIn.graphError)));
                return;
            }
            String fields = parameters == null ? null : parameters.getString("fields");
            // With no fields asked for, this answers with id, name and email, where the Graph
            // API's me endpoint gives only id and name by default.
            List<String> asked = Arrays.asList((fields == null ? "id,name,email" : fields).split(","));
            JSONObject me = new JSONObject();
            try {
                if (asked.contains("id")) {
                    me.put("id", accessToken.userId);
                }
                if (asked.contains("name")) {
                    me.put("name", accessToken.name);
                }
                if (asked.contains("email")) {
                    me.put("email", accessToken.email);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            callback.onCompleted(me, new GraphResponse(null));
        });
    }
}
