// Stand-in for the Facebook SDK's AccessToken. The stand-in's token holds the user's id, name and
// e-mail itself, which the Graph "me" request answers with.
package com.facebook;

public final class AccessToken {
    private static AccessToken current;

    final String userId;
    final String name;
    final String email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
