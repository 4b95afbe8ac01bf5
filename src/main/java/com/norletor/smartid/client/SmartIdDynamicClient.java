/*
 * Exposes the Smart ID account operations of a separate service, bound over Android IPC by a fixed
 * package and class name. The constructor binds, and a static BehaviorSubject shared by every
 * instance holds the latest binder in an AtomicReference, or an empty reference after a
 * disconnect. Each account call waits on that subject for a live binder, then calls the remote
 * method on an IO thread with an IAsyncListener whose callback completes the returned Single.
 */
package com.norletor.smartid.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.norletor.smartid.IAsyncListener;
import com.norletor.smartid.ISmartIdDynamicClientService;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

public class SmartIdDynamicClient implements SmartIdClientOrProxy {
    /**
     * An empty reference marks a disconnected service. A failed bind sends an error, after which
     * the subject emits nothing more to any instance.
     */
    private static BehaviorSubject<AtomicReference<ISmartIdDynamicClientService>> serviceSubject = BehaviorSubject.create();
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceSubject.onNext(new AtomicReference<>(ISmartIdDynamicClientService.Stub.asInterface(service)));
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Emitting an empty reference lets getService skip the dead binder and wait for the
            // next connection.
            serviceSubject.onNext(new AtomicReference<>());
        }
    };
    private boolean isBound = false;

    public static boolean IsGuestUser(Context context) {
        return SmartIdUserClient.IsGuestUser(context);
    }

    public SmartIdDynamicClient(Context context) {
        Intent intent = new Intent();
        intent.setClassName(
                "com.norletor.commandservice",
                "com.norletor.smartid.client.SmartIdDynamicClientService");
        // The result only says whether binding was accepted; the binder itself arrives later in
        // onServiceConnected.
        isBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!isBound) {
            String error = "Unable to bind to dynamic client service";
            serviceSubject.onError(new RuntimeException(error));
            Timber.e(error);
        }
    }

    @Override
    public Single<String> refreshAccessToken(String token) {
        return runOnDynamicAccount((service, listener) -> service.refreshAccessToken(token, listener));
    }

    @Override
    public Single<String> getAccessToken() {
        return runOnDynamicAccount((service, listener) ->  service.getAccessToken(listener));
    }

    @Override
    public Completable resetAccount() {
        // The remote resetAccount takes no listener, so it runs synchronously on the IO thread and
        // the Completable ends when that call returns or throws.
        return getService().subscribeOn(Schedulers.io()).flatMapCompletable(service -> Completable.fromAction(service::resetAccount));
    }

    @Override
    public Single<String> getAccountId() {
        return runOnDynamicAccount((service, listener) ->  service.getAccountId(listener));
    }

    @Override
    public Single<String> getKId() {
        return runOnDynamicAccount((service, listener) ->  service.getKId(listener));
    }

    @Override
    public Single<String> getPrivateKey() {
        return runOnDynamicAccount((service, listener) ->  service.getPrivateKey(listener));
    }

    @Override
    public SmartIdClientOrProxy.DebugDisplayProperties getDebugDisplayProperties() {
        // These placeholders are returned without waiting when no binder has arrived, after a
        // disconnect, or when the remote call throws RemoteException. Missing bundle keys give
        // null strings and zero longs.
        SmartIdClientOrProxy.DebugDisplayProperties ret = new SmartIdClientOrProxy.DebugDisplayProperties("Unknown", "Unknown", 0L, 0L);
        AtomicReference<ISmartIdDynamicClientService> service = serviceSubject.getValue();
        if (service == null) {
            return ret;
        }

        ISmartIdDynamicClientService serviceInstance = service.get();
        if (serviceInstance == null) {
            return ret;
        }

        try {
            final Bundle bundle = serviceInstance.getDebugDisplayProperties();
            ret = new SmartIdClientOrProxy.DebugDisplayProperties(bundle.getString("token"), bundle.getString("accountId"),
                    bundle.getLong("issueTime"), bundle.getLong("expireTime"));
        } catch (RemoteException e) {
            Timber.e(e);
        }

        return ret;
    }

    private Single<ISmartIdDynamicClientService> getService() {
        // The BehaviorSubject replays its latest value, so a connected service is used at once. An
        // error on the subject fails the Single.
        return serviceSubject.filter(s -> s.get() != null).firstOrError().map(atomicService -> atomicService.get());
    }

    private Single<String> runOnDynamicAccount(DynamicAccountRunner runner) {
        // The wait and the outgoing binder call both run on the IO scheduler. The Single completes
        // when the remote side calls onSuccess or onFailure. A RemoteException thrown by the
        // runner reaches the emitter as an error.
        return getService().subscribeOn(Schedulers.io()).flatMap(service ->
            Single.create(emitter -> {
                runner.run(service, new IAsyncListener.Stub() {
                    @Override
                    public void onSuccess(String value) throws RemoteException {
                        emitter.onSuccess(value);
                    }

                    @Override
                    public void onFailure(String error) throws RemoteException {
                        // The remote side reports failure only as a string, so it is wrapped in a
                        // plain Exception.
                        emitter.onError(new Exception(error));
                    }
                });
            })
        );
    }

    public void unbindFromTheService(Context context) {
        // Only unbinds when this instance's bind succeeded, and clears the flag so a second call
        // does nothing.
        if (isBound) {
            context.unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * Adapts each remote method that takes an IAsyncListener, so runOnDynamicAccount builds the
     * Single the same way for all of them.
     */
    interface DynamicAccountRunner {
        void run(ISmartIdDynamicClientService service, IAsyncListener listener) throws RemoteException;
    }
}
