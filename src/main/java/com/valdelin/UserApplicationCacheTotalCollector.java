/*
 * Adds up the cache sizes of installed non-system applications through the package manager's
 * getPackageSizeInfo method, which is looked up by reflection. Each such package gets an
 * asynchronous observer that adds its cache size to a shared total under a lock, then counts down
 * a latch. System packages count the latch down at once, so the latch can reach zero. The caller
 * waits up to five seconds and returns whatever total has built up by then. canCollect gates this
 * on the GET_PACKAGE_SIZE permission.
 */
package com.valdelin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class UserApplicationCacheTotalCollector extends ContextualCollector {

    UserApplicationCacheTotalCollector(Context context) {
        super(context);
    }

    @Override
    long internalCollect(Context context) throws CollectionException {
        try {
            final Object cacheLock = new Object();
            // A one-element array lets the anonymous observer update the total, since captured
            // locals must be effectively final.
            final long[] cacheSize = {0};

            List<ApplicationInfo> applicationInfos = Util.getInstalledApplications(context);

            // One count per application; each one is counted down exactly once, either in its
            // callback or in the system branch.
            final CountDownLatch cacheLatch = new CountDownLatch(applicationInfos.size());

            PackageManager packageManager = context.getPackageManager();
            // If the method cannot be found, the exception is wrapped by the catch below.
            Method method = packageManager.getClass().getMethod(
                    "getPackageSizeInfo", String.class, IPackageStatsObserver.class);

            for (ApplicationInfo applicationInfo:applicationInfos) {
                // if its a system application, do not bother
                if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                    method.invoke(packageManager, applicationInfo.packageName, new IPackageStatsObserver.Stub() {
                        @Override
                        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                                throws RemoteException {
                            if (pStats.cacheSize > 0) {
                                synchronized (cacheLock) {
                                    cacheSize[0] += pStats.cacheSize;
                                }
                            }

                            // Counts down whether or not succeeded is true, so failed lookups
                            // still release the wait.
                            cacheLatch.countDown();
                        }
                    });
                } else {
                    cacheLatch.countDown();
                }
            }

            // If the timeout passes first, the sum returned holds only callbacks that have
            // finished so far.
            cacheLatch.await(5L, TimeUnit.SECONDS);

            return cacheSize[0];
        } catch (Exception e) {
            throw new CollectionException("Failed to get user application cache total", e);
        }
    }

    @Override
    ContextualType getType() {
        return ContextualType.UserApplicationCacheTotal;
    }

    @Override
    boolean canCollect(Context context) {
        return Util.hasManifestPermission(context, "android.permission.GET_PACKAGE_SIZE");
    }
}
