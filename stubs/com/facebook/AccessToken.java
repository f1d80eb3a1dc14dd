// Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the token that a login returned.
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
