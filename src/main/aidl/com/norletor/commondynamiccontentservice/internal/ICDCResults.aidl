package com.norletor.commondynamiccontentservice.internal;

import android.os.Bundle;

interface ICDCResults {
    void onResults(in Bundle results);
    void onFail(String error);
}
