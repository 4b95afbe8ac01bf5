package com.norletor.smartid.client;

/**
 * An access token with the times (milliseconds) it was issued and expires.
 */
public class TokenInfo {
    public final String token;
    public final long issueTime;
    public final long expireTime;

    public TokenInfo(String token, long issueTime, long expireTime) {
        this.token = token;
        this.issueTime = issueTime;
        this.expireTime = expireTime;
    }
}
