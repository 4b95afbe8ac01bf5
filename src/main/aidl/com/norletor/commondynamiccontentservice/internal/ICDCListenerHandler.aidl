package com.norletor.commondynamiccontentservice.internal;

interface ICDCListenerHandler {
    void cancel();
}
