package com.norletor.smartid.client;

/**
 * The id server's answer to /api/account.
 */
public class UserInfo {
    public String id;
}
