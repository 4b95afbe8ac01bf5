// Stand-in for the maker's framework class (not served by any registry): only the members this
// app calls. Reads the device-wide "share usage data" setting.
package com.norletor.commonframework.provider;

import android.content.Context;
import android.provider.Settings;

public final class AdvancedSettings {
    public static final String SHARE_DATA_USAGE = "share_data_usage_enabled";

    private AdvancedSettings() {
    }

    public static boolean isShareDataUsageEnabled(Context context, Boolean defaultValue) {
        int fallback = Boolean.TRUE.equals(defaultValue) ? 1 : 0;
        return Settings.Global.getInt(context.getContentResolver(), SHARE_DATA_USAGE, fallback) != 0;
    }
}
