package com.norletor.smartid;

interface IAsyncListener {
    void onSuccess(String value);
    void onFailure(String error);
}
