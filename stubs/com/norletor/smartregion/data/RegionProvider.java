// Stand-in for another app's content provider, the region provider: it answers the queries that
// SMARTRegionManager makes from settings given to it as system properties:
//   smartregion.url.<service>  the URL of a cloud service, e.g. smartregion.url.cs (this machine)
//   smartregion.region         the current region code
//   smartregion.regions        the regions as "CODE=Name;CODE=Name"
//   smartregion.subdomain      the subdomain code
// A value that is not set gives an empty cursor.
package com.norletor.smartregion.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;

public class RegionProvider extends ContentProvider {
    public static final String AUTHORITY = "com.norletor.smartregion.data.RegionProvider";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        String kind = path.isEmpty() ? "" : path.get(0);
        switch (kind) {
            case "url":
                return single("URL", path.size() > 1 ? System.getProperty("smartregion.url." + path.get(1)) : null);
            case "region":
                return single("REGION_CODE", System.getProperty("smartregion.region"));
            case "subdomain":
                return single("SUBDOMAIN_CODE", System.getProperty("smartregion.subdomain"));
            case "regions":
                MatrixCursor regions = new MatrixCursor(new String[]{"REGION_CODE", "REGION_NAME"});
                String all = System.getProperty("smartregion.regions", "");
                for (String pair : all.split(";")) {
                    int split = pair.indexOf('=');
                    if (split > 0) {
                        regions.addRow(new Object[]{pair.substring(0, split), pair.substring(split + 1)});
                    }
                }
                return regions;
            default:
                return null;
        }
    }

    private static Cursor single(String column, String value) {
        MatrixCursor cursor = new MatrixCursor(new String[]{column});
        if (value != null) {
            cursor.addRow(new Object[]{value});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
