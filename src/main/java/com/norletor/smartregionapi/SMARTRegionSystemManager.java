/*
 * Extends the region client with operations that change the device's region state, and refuses
 * construction in apps that are not system apps. Setup writes the region through a provider
 * update, reloads go through named provider methods returning a boolean, and fetch or switch
 * requests send a Bundle and convert the returned string to an enum. Each manager creates one
 * Messenger wrapping one RegionRequestHandler; whether a listener is set on that handler decides
 * whether the Messenger is attached to a request.
 */
package com.norletor.smartregionapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import com.norletor.smartregionapi.IPC.RegionRequestHandler;

public class SMARTRegionSystemManager extends SMARTRegionManager implements IRegionSystemService {

    private static String TAG = "SMARTRegionSystemManager";

    private static String SYSTEM_PACKAGE = "system";

    /**
     * True for the package named "system" without a lookup; otherwise checks FLAG_SYSTEM on the
     * package's ApplicationInfo, and any lookup failure yields false.
     */
    private static boolean isSystemApp(Context context) {
        String packageName = context.getPackageName();
        if (SYSTEM_PACKAGE.equals(packageName)) {
            return true;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (Exception e) {
            Log.e(TAG, "App info not found: " + e.toString());
            return false;
        }
    }

    private Messenger messenger;
    private RegionRequestHandler handler;

    public SMARTRegionSystemManager(Context context) throws SecurityException {
        super(context);
        // The check runs before the handler and messenger are built, so a rejected caller gets no
        // manager at all.
        if (!isSystemApp(context)) {
            throw new SecurityException(TAG + ": system API is not allowed in non-system app");
        }

        handler = new RegionRequestHandler();
        messenger = new Messenger(handler);
    }

    @Override
    public void setRequestListener(IRegionRequestListener listener) {
        handler.setRequestListener(listener);
    }

    @Override
    public void setSwitchListener(IRegionSwitchListener listener) {
        handler.setSwitchListener(listener);
    }

    @Override
    public String getRegionByCountry(String countryCode) {
        return querySingleValue(appContext, "country_region/" + countryCode, "REGION_CODE");
    }

    /**
     * It performs the same provider update as setupRegion.
     */
    @Deprecated
    @Override
    public boolean changeRegion(String region) {
        Log.w(TAG, "changeRegion is deprecated, " +
                "please use setupRegion in OOBE or switchRegion after setup complete");
        return setupRegion(region);
    }

    @Override
    public boolean setupRegion(String region) {
        // Uses the same path pattern as the read side, e.g. setupRegion("eu") updates the provider
        // URI plus "region/eu"; true only when the provider reports an updated row.
        return updateSingleValue("region/" + region);
    }

    @Override
    public boolean applyRegionMapping() {
        return callMethodForResult("METHOD_RELOAD_MAPPING", null);
    }

    @Override
    public boolean applyRegion() {
        return callMethodForResult("METHOD_RELOAD_REGION", null);
    }

    @Override
    public IRegionRequestListener.RegionResponse requestRegionMapping() {

        Bundle params = new Bundle();
        // The Messenger is attached only when a request listener exists, so without one the
        // request carries an empty Bundle.
        if (handler.hasRequestListener() && messenger != null) {
            params.putParcelable("RESULT_MESSENGER", messenger);
        }
        // valueOf needs the exact constant name: a null result throws NullPointerException and an
        // unknown name throws IllegalArgumentException, and both map to UNKNOWN. So
        // "SUCCESS_UPDATED" maps to that constant while "updated" becomes UNKNOWN.
        try {
            return IRegionRequestListener.RegionResponse.valueOf(requestWithMethod(
                    "METHOD_FETCH_MAPPING", params, "REQUEST_RESULT"));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return IRegionRequestListener.RegionResponse.UNKNOWN;
        }
    }

    @Override
    public IRegionSwitchListener.RegionSwitchResult switchRegion(String region, boolean explicitUserAction) {
        Bundle params = new Bundle();
        params.putString("REGION_PARAMETER", region);
        params.putBoolean("REGION_EXPLICIT_USER_ACTION_PARAMETER", explicitUserAction);
        // Same rule as the mapping request: the Messenger is added only when a switch listener is
        // set.
        if (handler.hasSwitchListener() && messenger != null) {
            params.putParcelable("RESULT_MESSENGER", messenger);
        }
        // A missing or unrecognized result string falls back to UNKNOWN, which the caller cannot
        // tell apart from a provider that itself answered UNKNOWN.
        try {
            return IRegionSwitchListener.RegionSwitchResult.valueOf(requestWithMethod(
                    "METHOD_SWITCH_REGION", params, "REGION_SWITCH_RESULT"));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return IRegionSwitchListener.RegionSwitchResult.UNKNOWN;
        }
    }
}
