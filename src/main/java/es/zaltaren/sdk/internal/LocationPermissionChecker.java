/*
 * Reports whether the app holds any location permission, checked against the given context.
 */
package es.zaltaren.sdk.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class LocationPermissionChecker {

    public final Context context;

    public LocationPermissionChecker(Context context) {
        this.context = context;
    }

    public boolean hasLocationPermission() {
        @SuppressWarnings("LintLocalSuppression")
        boolean hasCoarsePermission = androidx.core.content.ContextCompat
                .checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        @SuppressWarnings("LintLocalSuppression")
        boolean hasFinePermission = androidx.core.content.ContextCompat
                .checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Either level is enough: coarse alone returns true, as does fine alone, and the result is
        // false only when both checks fail.
        return hasCoarsePermission || hasFinePermission;
    }
}
