/*
 * Manages the signed-in user's Smart ID account in Android's AccountManager on top of
 * SmartIdClient, and reads the user's profile from the identity server through a Retrofit API on
 * the region's "id" URL. populateLocalAccountCache creates the account on demand, polling while
 * another thread is still populating it, and does nothing when IsGuestUser returns true.
 * getAccountId fetches the profile with a fresh access token and caches the id, which
 * getDebugDisplayProperties then reports in place of the base value.
 */
package com.norletor.smartid.client;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import com.norletor.commonframework.SMARTUserHandle;
import com.norletor.smartregionapi.IRegionService;
import com.norletor.smartregionapi.SMARTRegionManager;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.UUID;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;

public class SmartIdUserClient extends SmartIdClient {
    private static final String USER_ACCOUNT_NAME_FORMAT = "smart_user_name_%s";
    private static final String ERROR_MUST_WAIT_FOR_ACCOUNT_POPULATED = "wait for account populated";
    private ISmartIdApi smartIdApi;
    private String accountId = null;
    protected final String accountType = "com.norletor.smartidlib_user_account";
    /**
     * Kept so populateLocalAccountCache can pass it to IsGuestUser.
     */
    private Context context;

    public SmartIdUserClient(Context context, Clock clock, Scheduler scheduler, IRegionService regionService) {
        super(context, clock, scheduler, regionService);
        this.context = context;
        String baseUrl = regionService.getURL("id");
        OkHttpClient okHttpClient = new OkHttpClient()
                .newBuilder()
                .addInterceptor(logger)
                .build();

        GsonConverterFactory factory = GsonConverterFactory.create(gson);

        smartIdApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(factory)
                .build()
                .create(ISmartIdApi.class);
    }

    public SmartIdUserClient(Context context) {
        this(context, System::currentTimeMillis, Schedulers.io(), new SMARTRegionManager(context));
    }

    public static boolean IsGuestUser(Context context) {
        return SMARTUserHandle.isOwnerUser();
    }

    public Single<UserInfo> getUserInfo() {
        // Each call gets an access token first, then sends it as a Bearer header alongside a
        // random UUID trace token.
        return getAccessToken().flatMap(accessToken -> {
            return smartIdApi.getUserInfo(
                    UUID.randomUUID().toString(),
                    String.format("Bearer %s", accessToken));
        });
    }

    public Completable invalidateAndDeleteAccount() {
        // Both steps run inside one action, so the local account is deleted only if
        // invalidateToken returns without throwing. The action's result is that of
        // deleteAccountInternal.
        return toIoCompletable(() -> {
            invalidateToken();

            return deleteAccountInternal();
        });
    }

    @Override
    protected String getAccountName() {
        return String.format(Locale.US, USER_ACCOUNT_NAME_FORMAT, authority);
    }

    @Override
    protected void populateLocalAccountCache() throws Exception {
        // Leaves account unset in this case, so no user account is looked up or created.
        if (IsGuestUser(context)) {
            return;
        }

        if (account == null) {
            account = getAccount();
        }
        if (account != null) {
            return;
        }

        Bundle sessionBundle = new Bundle();
        sessionBundle.putString(AccountManager.KEY_ACCOUNT_NAME, getAccountName());

        boolean isAccountPopulated = false;

        // Retries with no limit while AccountManager answers with the wait error code, sleeping
        // 200 ms between tries. Any other error code is thrown, and a result with no error code
        // ends the loop.
        while (!isAccountPopulated) {
            AccountManagerFuture<Bundle> accountManagerFuture = accountManager.addAccount(accountType, null, null,
                    sessionBundle, null, null, null);

            Bundle result = accountManagerFuture.getResult();
            if (result.containsKey(AccountManager.KEY_ERROR_CODE)) {
                String errorCode = result.getString(AccountManager.KEY_ERROR_CODE);
                if (ERROR_MUST_WAIT_FOR_ACCOUNT_POPULATED.equals(errorCode)) {
                    // wait for account created and populated in another thread
                    Thread.sleep(200);
                } else {
                    throw new RuntimeException(result.getString(AccountManager.KEY_ERROR_CODE));
                }
            } else {
                isAccountPopulated = true;
            }
        }

        // The account is read back here because the addAccount result bundle is not used to obtain
        // it.
        account = getAccount();
        if (account == null) {
            throw new RuntimeException("Account not created");
        }
    }

    @Override
    public Single<String> getAccessToken() {
        // resetTokenStrings runs on every call, before the base implementation builds the Single.
        resetTokenStrings();
        return super.getAccessToken();
    }

    @Override
    public Single<String> getAccountId() {
        return getUserInfo().map(userInfo -> {
            // The id is stored as a side effect so getDebugDisplayProperties can show it. It stays
            // null until a call succeeds.
            accountId = userInfo.id;
            return userInfo.id;
        });
    }

    @Override
    public synchronized SmartIdClientOrProxy.DebugDisplayProperties getDebugDisplayProperties() {
        // Keeps the base token and times but swaps in the cached account id, which is null before
        // getAccountId has succeeded.
        SmartIdClientOrProxy.DebugDisplayProperties debugDisplayProperties = super.getDebugDisplayProperties();
        return new SmartIdClientOrProxy.DebugDisplayProperties(debugDisplayProperties.token, accountId,
                debugDisplayProperties.issueTime, debugDisplayProperties.expireTime);
    }

    @Override
    protected boolean isValidToken(TokenInfo tokenInfo) {
        // A token counts as valid only when it is present and its expiry is strictly after its
        // issue time. Issue time 1000 with expiry 1000 is rejected; expiry 1001 is accepted.
        return tokenInfo != null && tokenInfo.token != null && tokenInfo.expireTime > tokenInfo.issueTime;
    }

    @Override
    protected String getAccountType() {
        return accountType;
    }

    private interface ISmartIdApi {
        @GET("/api/account")
        Single<UserInfo> getUserInfo(@Header("X-Smart-TraceToken") String apiTraceToken, @Header("Authorization") String bearerAuthToken);
    }
}
