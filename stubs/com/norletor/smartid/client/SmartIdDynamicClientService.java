// Plain stand-in for the SmartId dynamic client service of another app (a sign-in service): it
// keeps one account, asks the given token issuer (the id server stand-in) for its access token,
// and makes a key pair for it. resetAccount drops all of them.
package com.norletor.smartid.client;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.norletor.smartid.IAsyncListener;
import com.norletor.smartid.ISmartIdDynamicClientService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.function.Function;

public class SmartIdDynamicClientService extends Service {
    private static final long TOKEN_LIFETIME = 3_600_000L;

    /**
     * Gives a token for an account id; set by whoever hosts the id server.
     */
    public static volatile Function<String, String> tokenIssuer;

    private final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public static class Binder extends ISmartIdDynamicClientService.Stub {
        private String accountId;
        private String token;
        private long issueTime;
        private KeyPair keyPair;

        private synchronized String account() {
            if (accountId == null) {
                accountId = UUID.randomUUID().toString();
            }
            return accountId;
        }

        private synchronized String issue() {
            Function<String, String> issuer = tokenIssuer;
            if (issuer == null) {
                throw new IllegalStateException("No id server");
            }
            token = issuer.apply(account());
            issueTime = System.currentTimeMillis();
            return token;
        }

        private synchronized KeyPair keys() throws Exception {
            if (keyPair == null) {
                keyPair = KeyPairGenerator.getInstance("EC").generateKeyPair();
            }
            return keyPair;
        }

        private static void answer(IAsyncListener listener, java.util.concurrent.Callable<String> value) throws RemoteException {
            String result;
            try {
                result = value.call();
            } catch (Exception e) {
                listener.onFailure(e.getMessage());
                return;
            }
            listener.onSuccess(result);
        }

        @Override
        public void refreshAccessToken(String oldToken, IAsyncListener listener) throws RemoteException {
            answer(listener, this::issue);
        }

        @Override
        public void getAccessToken(IAsyncListener listener) throws RemoteException {
            answer(listener, () -> {
                synchronized (this) {
                    return token != null ? token : issue();
                }
            });
        }

        @Override
        public void getAccountId(IAsyncListener listener) throws RemoteException {
            answer(listener, this::account);
        }

        @Override
        public void getKId(IAsyncListener listener) throws RemoteException {
            answer(listener, () -> {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(keys().getPublic().getEncoded());
                return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            });
        }

        @Override
        public void getPrivateKey(IAsyncListener listener) throws RemoteException {
            answer(listener, () -> Base64.encodeToString(keys().getPrivate().getEncoded(), Base64.NO_WRAP));
        }

        @Override
        public synchronized void resetAccount() {
            accountId = null;
            token = null;
            issueTime = 0L;
            keyPair = null;
        }

        @Override
        public synchronized Bundle getDebugDisplayProperties() {
            Bundle bundle = new Bundle();
            bundle.putString("token", token);
            bundle.putString("accountId", accountId);
            bundle.putLong("issueTime", issueTime);
            bundle.putLong("expireTime", token == null ? 0L : issueTime + TOKEN_LIFETIME);
            return bundle;
        }
    }
}
