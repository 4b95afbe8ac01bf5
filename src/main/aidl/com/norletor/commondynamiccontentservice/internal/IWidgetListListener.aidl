package com.norletor.commondynamiccontentservice.internal;

import android.os.Bundle;

interface IWidgetListListener {
    void onChange(in Bundle widgets);
}
