/*
 * Stateless helpers for the rest of the SDK. They read device ids, hashes, application meta-data,
 * resources looked up by name, permissions and package details. Most failures are logged and
 * turned into a fallback value (null, 0, false, "" or an empty Bundle), so callers check those
 * values instead of catching exceptions.
 */
package com.valdelin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Device, package and manifest lookups. The host's settings are application meta-data:
 * com.valdelin.DeveloperKey, com.valdelin.EulaMode, com.valdelin.TestMode and
 * com.valdelin.ServerUrl.
 */
class Util {

    /**
     * Returns { id, type }: the telephony device id where it can be read, else ANDROID_ID, else
     * null.
     */
    static String[] getDeviceId(Context context) {
        try {
            // The catch covers a missing telephony service and a SecurityException when the app
            // may not read the device id.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = telephonyManager.getDeviceId();
            if (!TextUtils.isEmpty(deviceId)) {
                return new String[] { deviceId, "imei" };
            }
        } catch (Exception e) {
            ValdeLinSDK.logD("Telephony device id unavailable", e);
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Returns null when neither id is available; ExampleRun sets ANDROID_ID so this fallback
        // has a value.
        return TextUtils.isEmpty(androidId) ? null : new String[] { androidId, "android_id" };
    }

    static String getMD5Hash(String value) {
        try {
            // Returns 32 hex characters; a null value throws inside the try, so it also yields
            // null.
            return toHex(MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8")));
        } catch (Exception e) {
            ValdeLinSDK.logD("Failed to hash value", e);
            return null;
        }
    }

    static String getSha1FileHash(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            // Returns 40 hex characters, or null when the file cannot be opened or read.
            return toHex(digest.digest());
        } catch (Exception e) {
            ValdeLinSDK.logD(String.format("Failed to hash file %s", path), e);
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into 0 to 255, so -1 prints as "ff" and each
            // byte is exactly two characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * A new id each call; TapSettings stores the first one.
     */
    static String getUserId(Context context) {
        // The context is not used; every call returns a fresh random UUID.
        return UUID.randomUUID().toString();
    }

    private static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A missing meta-data block becomes an empty Bundle, so manifest lookups return null
            // instead of throwing.
            return metaData == null ? new Bundle() : metaData;
        } catch (Exception e) {
            ValdeLinSDK.logW("Failed to read application meta-data", e);
            return new Bundle();
        }
    }

    private static String getManifestString(Context context, String name) {
        // Values are read untyped and turned into strings, so meta-data the manifest stores as a
        // boolean or number still comes back as text.
        Object value = getMetaData(context).get(name);
        return value == null ? null : value.toString();
    }

    static String getManifestDeveloperKey(Context context) {
        return getManifestString(context, "com.valdelin.DeveloperKey");
    }

    static String getManifestServerUrl(Context context) {
        return getManifestString(context, "com.valdelin.ServerUrl");
    }

    static EulaMode getManifestEulaMode(Context context) {
        String mode = getManifestString(context, "com.valdelin.EulaMode");
        // The comparison ignores case, and any other value, including a missing one, selects
        // ValdeLin.
        if ("none".equalsIgnoreCase(mode)) {
            return EulaMode.NoEula;
        } else if ("developer".equalsIgnoreCase(mode)) {
            return EulaMode.Developer;
        }
        return EulaMode.ValdeLin;
    }

    static boolean getManifestTestMode(Context context) {
        // parseBoolean returns true only for "true" ignoring case, so a missing value means false.
        return Boolean.parseBoolean(getManifestString(context, "com.valdelin.TestMode"));
    }

    static int getLayoutResource(String name) {
        return getResource("layout", name);
    }

    static int getIdResource(String name) {
        return getResource("id", name);
    }

    /**
     * The id of that name in the app's R class, or 0 when there is none.
     */
    private static int getResource(String type, String name) {
        try {
            // Reflects on the host package's generated R class, for example "<package>.R$layout";
            // a missing class or field gives 0.
            return Class.forName(ValdeLinSDK.getPackageName() + ".R$" + type).getField(name).getInt(null);
        } catch (Exception e) {
            ValdeLinSDK.logD(String.format("No %s resource %s", type, name));
            return 0;
        }
    }

    static boolean hasManifestPermission(Context context, String permission) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // This checks the permissions the manifest requests, not whether they were granted at
            // runtime.
            return packageInfo.requestedPermissions != null
                    && Arrays.asList(packageInfo.requestedPermissions).contains(permission);
        } catch (Exception e) {
            ValdeLinSDK.logE(String.format("Failed to read permissions for %s", permission), e);
            return false;
        }
    }

    static List<ApplicationInfo> getInstalledApplications(Context context) {
        return context.getPackageManager().getInstalledApplications(0);
    }

    static String getApplicationLabel(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    static String getApplicationVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to read application version", e);
            // Returns an empty string when the package cannot be read, so the registration field
            // is still set.
            return "";
        }
    }

    static int getApplicationIconResource(Context context) {
        return context.getApplicationInfo().icon;
    }

    static String getDeviceName() {
        // Avoids repeating the maker: MANUFACTURER "Acme" with MODEL "Acme X1" gives "Acme X1",
        // and MODEL "X1" gives "Acme X1" too; the check is case-sensitive.
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
