/*
 * Manages a board guest account in Android's AccountManager and deletes it both on the identity
 * server and locally. Token retrieval and the internal delete come from SmartIdClient. This class
 * supplies the account type and name, creates the account on demand in populateLocalAccountCache,
 * and calls the server through a Retrofit API built on the region's "id" URL.
 */
package com.norletor.smartid.client;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;

import com.norletor.smartregionapi.IRegionService;
import com.norletor.smartregionapi.SMARTRegionManager;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.UUID;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.DELETE;
import retrofit2.http.Header;

public class SmartIdGuestUserClient extends SmartIdClient implements SmartIdBoardClientOrProxy {
    private static final String ACCOUNT_NAME_FORMAT = "board-account.%s";
    private ISmartIdApi smartIdApi;
    protected final String accountType = "com.norletor.smartidlib_board_account";

    /**
     * Clock, scheduler and region service are parameters so they can be replaced. The public
     * constructor passes the system clock, the IO scheduler and a SMARTRegionManager.
     */
    SmartIdGuestUserClient(Context context, Clock clock, Scheduler scheduler, IRegionService regionService) {
        super(context, clock, scheduler, regionService);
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

    public SmartIdGuestUserClient(Context context) {
        this(context, System::currentTimeMillis, Schedulers.io(), new SMARTRegionManager(context));
    }

    @Override
    protected String getAccountName() {
        // With authority "abc" this yields "board-account.abc", the name that is looked up and
        // created in AccountManager.
        return String.format(Locale.US, ACCOUNT_NAME_FORMAT, authority);
    }

    @Override
    protected void populateLocalAccountCache() throws Exception {
        // Reuses a cached account or one already registered. Only when neither exists does it ask
        // AccountManager to add one, blocking on getResult, then reading the account back and
        // throwing if it is still absent.
        if (account == null) {
            account = getAccount();
        }
        if (account != null) {
            return;
        }

        Bundle sessionBundle = new Bundle();
        sessionBundle.putString(AccountManager.KEY_ACCOUNT_NAME, getAccountName());

        AccountManagerFuture<Bundle> accountManagerFuture = accountManager.addAccount(accountType, null, null,
                sessionBundle, null, null, null);

        accountManagerFuture.getResult();
        account = getAccount();
        if (account == null) {
            throw new RuntimeException(new Throwable("Account not created"));
        }
    }

    @Override
    public Completable deleteAccount() {
        // The server delete runs first, with a fresh trace token and the current bearer token.
        // andThen subscribes to the local delete only after that completes, so a token or server
        // failure leaves the local account in place.
        return this.getAccessToken().flatMapCompletable(accessToken -> {
            return smartIdApi.deleteAgentAccount(
                    UUID.randomUUID().toString(),
                    String.format("Bearer %s", accessToken));
        }).andThen(toIoCompletable(this::deleteAccountInternal));
    }

    @Override
    protected String getAccountType() {
        return accountType;
    }

    private interface ISmartIdApi {
        @DELETE("/api/me")
        Completable deleteAgentAccount(@Header("X-Smart-TraceToken") String apiTraceToken, @Header("Authorization") String bearerAuthToken);
    }
}
