package com.linecorp.nova.interop.line.auth;

/**
 * An access token as the cache keeps it: the token, its lifetime, when it was issued, and the
 * refresh token that renews it.
 */
public class InternalAccessToken {

  private final String accessToken;
  private final long expiresInMillis;
  private final long issuedClientTimeMillis;
  private final String refreshToken;

  public InternalAccessToken(String accessToken, long expiresInMillis, long issuedClientTimeMillis,
                             String refreshToken) {
    this.accessToken = accessToken;
    this.expiresInMillis = expiresInMillis;
    this.issuedClientTimeMillis = issuedClientTimeMillis;
    this.refreshToken = refreshToken;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public long getExpiresInMillis() {
    return expiresInMillis;
  }

  public long getIssuedClientTimeMillis() {
    return issuedClientTimeMillis;
  }

  public String getRefreshToken() {
    return refreshToken;
  }
}
