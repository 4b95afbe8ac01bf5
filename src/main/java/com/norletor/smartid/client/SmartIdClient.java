/*
 * Supplies access tokens and the account id for SmartId clients whose account is kept in the
 * Android AccountManager. getAccessToken returns the cached TokenInfo while the clock is before
 * its expiry. Otherwise it has the subclass fill account through populateLocalAccountCache,
 * fetches the auth token with a blocking call and caches it for one hour of local time. The token
 * cache is guarded by the instance monitor, which getAccessToken, resetTokenStrings,
 * invalidateToken and getDebugDisplayProperties share, and the returned Single and Completable
 * work runs on the scheduler given to the constructor.
 */
package com.norletor.smartid.client;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.norletor.smartregionapi.IRegionService;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Base of the SmartId clients that hold their account in AccountManager: the access token is the
 * account's auth token, kept with its issue and expiry times and reused while it is valid.
 */
public abstract class SmartIdClient {
    private static final String TAG = "SmartIdClient";
    /**
     * How long a token taken from AccountManager is reused.
     */
    private static final long TOKEN_LIFETIME = TimeUnit.HOURS.toMillis(1);

    protected final Interceptor logger;
    protected final Gson gson = new Gson();
    /**
     * Host (and port) of the id server, e.g. "id.example.com".
     */
    protected final String authority;
    protected final AccountManager accountManager;
    /**
     * Null until populateLocalAccountCache sets it; deleteAccountInternal sets it back to null.
     */
    protected Account account;

    private final Clock clock;
    private final Scheduler scheduler;
    /**
     * Guarded by this; null means nothing is cached, so the next getAccessToken goes to
     * AccountManager.
     */
    private TokenInfo tokenInfo;

    protected SmartIdClient(Context context, Clock clock, Scheduler scheduler, IRegionService regionService) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.accountManager = AccountManager.get(context);
        String idUrl = regionService.getURL("id");
        this.authority = idUrl == null ? null : Uri.parse(idUrl).getAuthority();
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> Log.d(TAG, message));
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
        logging.redactHeader("Authorization");
        this.logger = logging;
    }

    protected abstract String getAccountName();

    protected abstract String getAccountType();

    /**
     * Runs before each AccountManager token fetch and in getAccountId; it is expected to leave
     * account set, and whatever it throws fails the returned Single.
     */
    protected abstract void populateLocalAccountCache() throws Exception;

    /**
     * The account of this client's type and name, or null when there is none.
     */
    protected Account getAccount() {
        // Names are compared exactly and the first match wins.
        for (Account candidate : accountManager.getAccountsByType(getAccountType())) {
            if (candidate.name.equals(getAccountName())) {
                return candidate;
            }
        }
        return null;
    }

    public Single<String> getAccessToken() {
        return Single.fromCallable(() -> {
            // The check, fetch and store all run under the lock, so concurrent subscribers wait
            // for one fetch instead of each fetching; the blocking call holds the lock on the
            // scheduler's thread.
            synchronized (this) {
                if (isValidToken(tokenInfo)) {
                    return tokenInfo.token;
                }
                populateLocalAccountCache();
                // With no activity and no callback, getResult blocks until AccountManager answers,
                // so it must stay off the main thread; a result without KEY_AUTHTOKEN ends in the
                // exception below.
                Bundle result = accountManager.getAuthToken(account, getAccountType(), null, false, null, null).getResult();
                String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                if (token == null) {
                    throw new RuntimeException("No access token for the account");
                }
                // Expiry comes from the local clock, not from the server: a token issued at 1 000
                // 000 ms expires at 4 600 000 ms.
                long issueTime = clock.currentTimeMillis();
                tokenInfo = new TokenInfo(token, issueTime, issueTime + TOKEN_LIFETIME);
                return token;
            }
        }).subscribeOn(scheduler);
    }

    /**
     * Drops only the local copy; AccountManager is not told, so the next fetch can return the same
     * token string.
     */
    protected synchronized void resetTokenStrings() {
        tokenInfo = null;
    }

    public Single<String> getAccountId() {
        return Single.fromCallable(() -> {
            // account.name is read after the cache is filled; a null account fails the Single with
            // NullPointerException.
            populateLocalAccountCache();
            return account.name;
        }).subscribeOn(scheduler);
    }

    /**
     * With no cached token every field is null or 0; the account id is null whenever account is
     * not set.
     */
    public synchronized SmartIdClientOrProxy.DebugDisplayProperties getDebugDisplayProperties() {
        if (tokenInfo == null) {
            return new SmartIdClientOrProxy.DebugDisplayProperties(null, null, 0L, 0L);
        }
        return new SmartIdClientOrProxy.DebugDisplayProperties(tokenInfo.token, account == null ? null : account.name,
                tokenInfo.issueTime, tokenInfo.expireTime);
    }

    protected boolean isValidToken(TokenInfo tokenInfo) {
        return tokenInfo != null && tokenInfo.token != null && clock.currentTimeMillis() < tokenInfo.expireTime;
    }

    /**
     * Invalidating in AccountManager as well keeps getAuthToken from returning the same string
     * from its cache.
     */
    protected synchronized void invalidateToken() {
        if (tokenInfo != null) {
            accountManager.invalidateAuthToken(getAccountType(), tokenInfo.token);
        }
        tokenInfo = null;
    }

    /**
     * Removes the account from the device; true when it was removed.
     */
    protected boolean deleteAccountInternal() {
        // Falls back to a lookup by type and name; the field is cleared before removal, even when
        // removal fails or no account is found.
        Account toRemove = account != null ? account : getAccount();
        account = null;
        return toRemove != null && accountManager.removeAccountExplicitly(toRemove);
    }

    /**
     * The callable's return value is discarded, and only completion or its error reaches the
     * subscriber.
     */
    protected <T> Completable toIoCompletable(Callable<T> callable) {
        return Completable.fromCallable(callable).subscribeOn(scheduler);
    }
}
