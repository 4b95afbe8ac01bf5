/*
 * Reads and writes region data through one content provider URI, acting as the client side of that
 * provider. Lookups append a path such as "url/<service>" or "region/" to the provider URI and
 * read one column of the first row, or walk every row of "regions" into a map. Writes use update()
 * with the value carried in the path, and named methods go through ContentResolver.call with
 * results read from the returned Bundle. Each provider call catches and logs exceptions, so
 * failures surface as null, false or an empty map rather than as thrown errors.
 */
package com.norletor.smartregionapi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class SMARTRegionManager implements IRegionService {
    private static String TAG = "SMARTRegionManager";

    static final Uri PROVIDER_URI =
            Uri.parse("content://com.norletor.smartregion.data.RegionProvider");

    /**
     * Holding the application context rather than the caller's keeps a short-lived context such as
     * an Activity from being held by this manager.
     */
    protected Context appContext;

    public SMARTRegionManager(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Returns the named column of the first row only, or null when the cursor is null or empty,
     * the column is absent, or the query throws; for example getURL("maps") queries the provider
     * URI plus "url/maps" and reads the "URL" column.
     */
    static String querySingleValue(Context context, String requestUri, String columnName) {
        String retVal = null;
        Uri uri = Uri.withAppendedPath(PROVIDER_URI, requestUri);

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(columnName);
                if (columnIndex > -1) {
                    retVal = cursor.getString(columnIndex);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            // Closing in finally releases the cursor on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * Maps REGION_CODE to REGION_NAME in provider row order, which the LinkedHashMap keeps; a
     * repeated code overwrites the earlier name but keeps its first position. If either column is
     * missing the map stays empty, and an exception partway through returns the rows read so far.
     */
    protected Map<String, String> getLocalizedRegions() {
        Map<String, String> regionsMap = new LinkedHashMap<>();
        Uri uri = Uri.withAppendedPath(PROVIDER_URI, "regions");

        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                int regionCodeIndex = cursor.getColumnIndex("REGION_CODE");
                int regionNameIndex = cursor.getColumnIndex("REGION_NAME");

                if (regionCodeIndex > -1 && regionNameIndex > -1) {
                    // The cursor starts before the first row, so moveToNext visits every row
                    // including the first.
                    while (cursor.moveToNext()) {
                        String regionCode = cursor.getString(regionCodeIndex);
                        String regionName = cursor.getString(regionNameIndex);
                        regionsMap.put(regionCode, regionName);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return regionsMap;
    }

    /**
     * The value travels in the path, so the ContentValues is empty; success means the provider
     * reported at least one updated row, and an exception leaves the count at 0 and yields false.
     */
    protected boolean updateSingleValue(String requestUri) {
        int retVal = 0;
        Uri uri = Uri.withAppendedPath(PROVIDER_URI, requestUri);

        try {
            retVal = appContext.getContentResolver().update(uri, new ContentValues(), null, null);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return retVal > 0;
    }

    /**
     * A null result means either the provider returned nothing or the call threw.
     */
    private Bundle callMethod(String methodName,  Bundle args) {
        Bundle resultBundle = null;
        try {
            resultBundle = appContext.getContentResolver().call(PROVIDER_URI, methodName, null, args);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return resultBundle;
    }

    /**
     * A missing bundle and a missing CALL_RESULT key both count as failure.
     */
    protected boolean callMethodForResult(String methodName, Bundle args) {
        Bundle resultBundle = callMethod(methodName, args);
        if (resultBundle != null && resultBundle.containsKey("CALL_RESULT")) {
            return resultBundle.getBoolean("CALL_RESULT");
        }
        // we've had an errors while request, assume that it's failed
        return false;
    }

    /**
     * Null when the call failed or the key is absent, so callers must handle a null result.
     */
    protected String requestWithMethod(String methodName, Bundle params, String resultKey) {
        Bundle resultBundle = callMethod(methodName, params);
        if (resultBundle != null && resultBundle.containsKey(resultKey)) {
            return resultBundle.getString(resultKey);
        }
        return null;
    }

    @Override
    public String getURL(String cloudServiceName) {
        return querySingleValue(appContext, "url/" + cloudServiceName, "URL");
    }

    @Override
    public String getRegion() {
        return querySingleValue(appContext, "region/", "REGION_CODE");
    }

    @Override
    public Map<String, String> getRegionNames() {
        return getLocalizedRegions();
    }

    @Override
    public String getSubdomain() {
        return querySingleValue(appContext, "subdomain/", "SUBDOMAIN_CODE");
    }
}
