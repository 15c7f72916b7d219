/*
 * Part of the stand-in for the sign-in SDK (it needs its servers and app): an access token as the
 * client hands it out.
 */
package com.linecorp.linesdk;

public class LineAccessToken {
    private final String tokenString;

    public LineAccessToken(String tokenString) {
        this.tokenString = tokenString;
    }

    public String getTokenString() {
        return tokenString;
    }
}
