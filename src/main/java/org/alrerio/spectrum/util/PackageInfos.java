package org.alrerio.spectrum.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageInfos {
    public static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        // The app's own package, as the manifest declares it.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }
}
