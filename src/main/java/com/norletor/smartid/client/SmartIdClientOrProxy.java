/*
 * Declares the token and account operations shared by SmartId clients, whether they hold the
 * account themselves or forward calls. Results arrive as RxJava Single or Completable, except the
 * debug snapshot, which is returned directly.
 */
package com.norletor.smartid.client;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * What a SmartId client offers, whether it holds the account itself or forwards to the SmartId
 * service.
 */
public interface SmartIdClientOrProxy {
    Single<String> refreshAccessToken(String token);

    Single<String> getAccessToken();

    Completable resetAccount();

    Single<String> getAccountId();

    Single<String> getKId();

    Single<String> getPrivateKey();

    DebugDisplayProperties getDebugDisplayProperties();

    /**
     * Immutable snapshot for display; SmartIdClient fills it with nulls and zero times when it
     * holds no token.
     */
    class DebugDisplayProperties {
        public final String token;
        public final String accountId;
        public final long issueTime;
        public final long expireTime;

        public DebugDisplayProperties(String token, String accountId, long issueTime, long expireTime) {
            this.token = token;
            this.accountId = accountId;
            this.issueTime = issueTime;
            this.expireTime = expireTime;
        }
    }
}
