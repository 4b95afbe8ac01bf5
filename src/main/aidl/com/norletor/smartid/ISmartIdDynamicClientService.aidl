package com.norletor.smartid;

import android.os.Bundle;
import com.norletor.smartid.IAsyncListener;

interface ISmartIdDynamicClientService {
    void refreshAccessToken(String token, IAsyncListener listener);
    void getAccessToken(IAsyncListener listener);
    void getAccountId(IAsyncListener listener);
    void getKId(IAsyncListener listener);
    void getPrivateKey(IAsyncListener listener);
    void resetAccount();
    Bundle getDebugDisplayProperties();
}
