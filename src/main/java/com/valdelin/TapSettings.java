/*
 * Keeps the SDK's settings in static fields so the rest of the SDK can read them through static
 * getters and setters. initialize fills these fields once from a private preferences file, from
 * manifest data and from platform queries. It must run first: it hashes the device id, and if no
 * device id is available it returns before reading anything else. The main settings go through one
 * preferences instance cached by getPreferences, while event blackouts use a separate preferences
 * file mirrored in an in-memory map. Setters assign the field before committing, so a failed
 * commit is only logged and the new value still holds in memory for the rest of the process.
 */
package com.valdelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide settings held in static fields and mirrored to the "ValdeLin.TapSettings"
 * preferences file. Each setter updates its field and then commits synchronously. Getters only
 * read the fields, so they return Java defaults until initialize has run.
 */
class TapSettings {
	
    /**
     * Test mode is taken from the manifest in initialize, not from preferences, so this
     * initializer only matters if initialize stops before reaching that step.
     */
    private static boolean sTestMode = false;
    private static boolean sRegistered = false;
	private static boolean sSDKEnabled = false;
	private static boolean sOptedOut = false;
	/**
	 * Stored under "LastRegistration" and read back with a default of 0 when never saved.
	 */
	private static long sLastRegistration;
	private static String sAdCheckUrl;
	private static String sAdCheckFallbackUrl;
	private static String sApiKey;
	private static String sDeveloperKey;
	/**
	 * Holds the MD5 hash produced in setDeviceIdAndType, not the raw id returned by
	 * Util.getDeviceId.
	 */
	private static String sDeviceId;
	private static String sDeviceIdType;
	private static String sUserId;
	private static String sEulaUrl;
	private static String sEulaVersion;
	private static boolean sEulaComplete;
    private static boolean sEulaCanBack;
    private static boolean sEulaBackOptsOut;
    private static boolean sEulaCanCancel;
    private static boolean sEulaCancelOptsOut;
	/**
	 * Read with a default of 0, unlike the heartbeat, scheduled-ad, contextual-collection and
	 * EULA-notification intervals, which default to -1 when absent.
	 */
	private static long sRegistrationInterval;
	private static String sFirstInstalledSDKVersion;
	private static String sLastInstalledSDKVersion;
	private static String sScanUrl;
    /**
     * These notification view and layout ids are resolved by resource name in initialize and have
     * no setters, so they stay fixed until initialize runs again.
     */
    private static int sNotificationLayoutResource;
    private static int sNotificationBackgroundResource;
    private static int sNotificationIconImageViewResource;
    private static int sNotificationApplicationIconImageViewResource;
    private static int sNotificationTitleTextViewResource;
    private static int sNotificationContentTextViewResource;
    private static int sNotificationExtraContentTextViewResource;
	/**
	 * Comes from the manifest through Util.getManifestEulaMode and has no setter.
	 */
	private static EulaMode sEulaMode;
	private static String sEulaHeaderText;
	private static String sEulaCancelText;
	private static String sEulaContinueText;
	/**
	 * These three capability flags are computed in initialize from the secure setting and manifest
	 * permissions and are never persisted.
	 */
	private static boolean sCanInstallNonMarket;
	private static boolean sCanAccessNetworkState;
	private static boolean sCanVibrate;
	private static long sHeartbeatInterval;
	private static long sScheduledAdInterval;
	private static long sLastScheduledAd;
	private static long sContextualCollectionInterval;
	private static long sLastContextualCollection;
	private static String sContextualEvents;
	private static LogLevel sLogLevel;
	/**
	 * Maps an event name to its blackout time, mirroring one long entry per event in the separate
	 * "ValdeLin.EventBlackouts" file; only loadEventBlackouts creates this map.
	 */
	private static Map<String, Long> sEventBlackouts;
	/**
	 * Cached on first use by getPreferences; the blackout file is not cached and is fetched from
	 * the context on each access.
	 */
	private static SharedPreferences sSharedPreferences;
	private static boolean sTrackAdErrors;
	private static String sExtras;
	private static int sApplicationIconResource;
	private static String sEulaNotification;
	private static long sEulaNotificationInterval;
	private static long sLastEulaShown;
	
	/**
	 * Loads every setting into the static fields and should be called before any getter. The outer
	 * try logs any exception and stops at the failing step, so fields after that step keep
	 * whatever values they held before.
	 */
	static void initialize(Context context) {
		try {
			// The device id gates everything: when Util.getDeviceId yields null, no preference,
			// manifest value or blackout is loaded.
			if (!setDeviceIdAndType(context)) {
				return;
			}
			
			SharedPreferences preferences = getPreferences(context);
			
			// The key "InstalledSDKVersion" backs the first-installed version and
			// "LastInstalledSDKVersion" backs the last one; the two are read and written
			// independently.
			sFirstInstalledSDKVersion = preferences.getString("InstalledSDKVersion", null);
			sLastInstalledSDKVersion = preferences.getString("LastInstalledSDKVersion", null);
			sRegistered = preferences.getBoolean("Registered", false);
			sSDKEnabled = preferences.getBoolean("SDKEnabled", false);
			sOptedOut = preferences.getBoolean("OptedOut", false);
            sLastRegistration = preferences.getLong("LastRegistration", 0);
			sAdCheckUrl = preferences.getString("AdCheckUrl", null);
			sAdCheckFallbackUrl = preferences.getString("AdCheckFallbackUrl", null);
			// A default of -1 marks an interval that was never stored, while the matching last-run
			// timestamps default to 0.
			sHeartbeatInterval = preferences.getLong("SdkHeartbeatInterval", -1);
            sScheduledAdInterval = preferences.getLong("ScheduledAdInterval", -1);
            sLastScheduledAd = preferences.getLong("LastScheduledAd", 0);
            sContextualCollectionInterval = preferences.getLong("ContextualCollectionInterval", -1);
            sLastContextualCollection = preferences.getLong("LastContextualData", 0);
            sContextualEvents = preferences.getString("ContextualEvents", null);
            sExtras = preferences.getString("Extras", null);
			sScanUrl = preferences.getString("ScanUrl", null);
			sEulaUrl = preferences.getString("EulaUrl", null);
			sEulaVersion = preferences.getString("EulaVersion",  null);
			sEulaComplete = preferences.getBoolean("EulaComplete", false);
			sEulaHeaderText = preferences.getString("EulaHeaderText", null);
			sEulaCancelText = preferences.getString("EulaCancelText", null);
			sEulaContinueText = preferences.getString("EulaContinueText", null);
            sEulaCanBack = preferences.getBoolean("EulaCanBack", false);
            sEulaCanCancel = preferences.getBoolean("EulaCanCancel", false);
            sEulaBackOptsOut = preferences.getBoolean("EulaBackOptsOut", false);
            sEulaCancelOptsOut = preferences.getBoolean("EulaCancelOptsOut", false);
            sEulaNotification = preferences.getString("EulaNotification", null);
            sEulaNotificationInterval = preferences.getLong("EulaNotificationInterval", -1);
            sLastEulaShown = preferences.getLong("LastEulaShown", 0);
            // A stored user id wins; Util.getUserId is still evaluated every time because Java
            // evaluates the default argument before getString runs. setUserId then writes the
            // chosen id back, so later runs reuse it.
            setUserId(context, preferences.getString("UserId", Util.getUserId(context)));
			try {
			    // A stored name that matches no LogLevel constant makes Enum.valueOf throw, and
			    // the catch falls back to None instead of aborting initialize.
			    sLogLevel = Enum.valueOf(LogLevel.class, preferences.getString("LogLevel", LogLevel.None.name()));
			} catch (Exception e) {
				sLogLevel = LogLevel.None;
			}
			sTrackAdErrors = preferences.getBoolean("TrackAdErrors", false);
			// Permissions, developer key, EULA mode and test mode are re-read from the manifest on
			// every initialize rather than taken from preferences.
			sCanAccessNetworkState = Util.hasManifestPermission(context, "android.permission.ACCESS_NETWORK_STATE");
			sCanVibrate = Util.hasManifestPermission(context, "android.permission.VIBRATE");
			sDeveloperKey = Util.getManifestDeveloperKey(context);
			sEulaMode = Util.getManifestEulaMode(context);
			sTestMode = Util.getManifestTestMode(context);
			// The API key comes only from preferences, whereas the developer key above comes from
			// the manifest.
			sApiKey = preferences.getString("ApiKey", null);
			sRegistrationInterval = preferences.getLong("RegistrationInterval", 0);
			// Resource ids are looked up by name here once; the notification getters below only
			// return these cached values.
			sNotificationLayoutResource = Util.getLayoutResource("valdelin_notification_layout");
			sNotificationBackgroundResource = Util.getIdResource("valdelin_background_view");
			sNotificationIconImageViewResource = Util.getIdResource("valdelin_icon_image_view");
			sNotificationApplicationIconImageViewResource = Util.getIdResource("valdelin_application_icon_image_view");
            sNotificationTitleTextViewResource = Util.getIdResource("valdelin_title_text_view");
            sNotificationContentTextViewResource = Util.getIdResource("valdelin_content_text_view");
            sNotificationExtraContentTextViewResource = Util.getIdResource("valdelin_extra_content_text_view");
			sApplicationIconResource = Util.getApplicationIconResource(context);
			
            try {
    			// Only the value 1 of the INSTALL_NON_MARKET_APPS secure setting counts as
    			// allowed, and 0 is the default when the setting is absent; a lookup failure also
    			// leaves the flag false.
    			sCanInstallNonMarket = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
            } catch (Exception e) {
                // Just disable.
                sCanInstallNonMarket = false;
            }
			
			// The blackout getters and setters below use the map created here, so they need
			// initialize to have got this far.
			loadEventBlackouts(context);
			
	        if (sTestMode) {
	            ValdeLinSDK.logI("!!TEST MODE!!");
	        }
	        
	        ValdeLinSDK.logD("ValdeLinSDK Initialized");
		} catch (Exception e) {
			ValdeLinSDK.logE("Failed to initialize settings", e);
		}
	}
	
	/**
	 * Rebuilds the blackout map from its own preferences file. A value that is not a Long makes
	 * the cast throw, and the whole file is then cleared, but entries copied before the failure
	 * stay in the map for this process. Example: with entries a=5L and b="x", if a is visited
	 * first the map keeps a=5 while the file ends up empty.
	 */
	private static void loadEventBlackouts(Context context) {
		// A new map replaces any earlier one, so after a re-run the map holds only what the file
		// holds now.
		sEventBlackouts = new HashMap<String, Long>();
	
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences("ValdeLin.EventBlackouts", Context.MODE_PRIVATE);
			try {
				for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
					sEventBlackouts.put(entry.getKey(), (Long)entry.getValue());
				}
			} catch (Exception e) {
				ValdeLinSDK.logE("Failed loading event blackouts. They will be cleared", e);
				try {             
					sharedPreferences.edit().clear().commit();
				} catch (Exception e2) {
					ValdeLinSDK.logE("Failed clearing blackouts", e2);
				}
			}
		} catch (Exception e) {
			ValdeLinSDK.logE("Failed loading event blackouts", e);
		}
	}
	
	/**
	 * The first Context passed in decides the cached instance; later calls ignore their context
	 * argument.
	 */
	private static SharedPreferences getPreferences(Context context) {
	    if (sSharedPreferences == null) {
	        sSharedPreferences = context.getSharedPreferences("ValdeLin.TapSettings", Context.MODE_PRIVATE);
	    }
	    return sSharedPreferences;
	}
	
    /**
     * Private and called only from initialize, so the user id cannot be changed from outside this
     * class.
     */
    private static void setUserId(Context context, String userId) {
        sUserId = userId;
        try {             
            getPreferences(context).edit().putString("UserId", userId).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store user id", e);
        }
    }
	
	static boolean isSDKEnabled() {
		return sSDKEnabled;
	}
	
	/**
	 * Logs the new state at info level after storing, whether or not the commit succeeded.
	 */
	static void setSDKEnabled(Context context, boolean enabled) {
		sSDKEnabled = enabled;
		try {             
			getPreferences(context).edit().putBoolean("SDKEnabled", enabled).commit();
		} catch (Exception e) {
			ValdeLinSDK.logE("Failed to store enabled preference", e);
		}
		ValdeLinSDK.logI("ValdeLin SDK " + (sSDKEnabled ? "Enabled" : "Disabled"));
	}
	
	static boolean isOptedOut() {
		return sOptedOut;
	}
	
	static void setOptedOut(Context context, boolean optedOut) {
		sOptedOut = optedOut;
		try {
			getPreferences(context).edit().putBoolean("OptedOut", sOptedOut).commit();
		} catch (Exception e) {
			ValdeLinSDK.logE("Failed to store opted out preference", e);
		}
	}
	
	static long getLastRegistration() {
		return sLastRegistration;
	}
	
	static void setLastRegistration(Context context, long lastRegistration) {
		sLastRegistration = lastRegistration;
		try {
			getPreferences(context).edit().putLong("LastRegistration", sLastRegistration).commit();
		} catch (Exception e) {
			ValdeLinSDK.logE("Failed to store last registration", e);
		}
	}
	
	static String getDeveloperKey() {
		return sDeveloperKey;
	}
	
	static String getDeviceId() {
		return sDeviceId;
	}
	
	static String getDeviceIdType() {
		return sDeviceIdType;
	}
	
	/**
	 * Util.getDeviceId returns an array read here as the raw id at index 0 and its type label at
	 * index 1; only the id is hashed. A false result makes initialize return at once.
	 */
	private static boolean setDeviceIdAndType(Context context) {
		String[] deviceId = Util.getDeviceId(context);
		
		if (deviceId != null) {
			// getDeviceId hands out this hashed value, so callers never see the raw id.
			sDeviceId = Util.getMD5Hash(deviceId[0]);
			sDeviceIdType = deviceId[1];
			return true;
		}
		
		return false;
	}
	
	static boolean isEulaComplete() {
		return sEulaComplete;
	}
	
	static void setEulaComplete(Context context, boolean eulaComplete) {
		sEulaComplete = eulaComplete;
		try {
			getPreferences(context).edit().putBoolean("EulaComplete", sEulaComplete).commit();
		} catch (Exception e) {
			ValdeLinSDK.logE("Failed to store eula complete", e);
		}
	}
	
	static String getApiKey() {
		return sApiKey;
	}
	
	/**
	 * Stored under "ApiKey" and restored by initialize; nothing else in this class derives it.
	 */
	static void setApiKey(Context context, String apiKey) {
	    sApiKey = apiKey;
	    try {
	        getPreferences(context).edit().putString("ApiKey", sApiKey).commit();
	    } catch (Exception e) {
	        ValdeLinSDK.logE("Failed to store api key", e);
	    }
	}
	
    static String getEulaUrl() {
        return sEulaUrl;
    }
    
    static void setEulaUrl(Context context, String eulaUrl) {
        sEulaUrl = eulaUrl;
        try {
            getPreferences(context).edit().putString("EulaUrl", sEulaUrl).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula url", e);
        }
    }
    
	static String getEulaVersion() {
		return sEulaVersion;
	}
	
    static void setEulaVersion(Context context, String eulaVersion) {
        sEulaVersion = eulaVersion;
        try {
            getPreferences(context).edit().putString("EulaVersion", sEulaVersion).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula version", e);
        }
    }
    
    /**
     * No public setter exists; the value changes only through initialize and the private
     * setUserId.
     */
    static String getUserId() {
    	return sUserId;
    }
    
	static boolean canAccessNetworkState() {
		return sCanAccessNetworkState;
	}
	
	static boolean canVibrate() {
		return sCanVibrate;
	}
	
	static String getAdCheckFallbackUrl() {
		return sAdCheckFallbackUrl;
	}
	
	static void setAdCheckFallbackUrl(Context context, String url) {
        sAdCheckFallbackUrl = url;
        try {
            getPreferences(context).edit().putString("AdCheckFallbackUrl", sAdCheckFallbackUrl).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store ad check fallback url", e);
        }
    }
	
	static String getAdCheckUrl() {
		return sAdCheckUrl;
	}
	
	static void setAdCheckUrl(Context context, String url) {
        sAdCheckUrl = url;
        try {
            getPreferences(context).edit().putString("AdCheckUrl", sAdCheckUrl).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store ad trigger url", e);
        }
    }
	
	static long getRegistrationInterval() {
		return sRegistrationInterval;
	}
	
	static void setRegistrationInterval(Context context, long interval) {
		sRegistrationInterval = interval;
		try {             
			getPreferences(context).edit().putLong("RegistrationInterval", sRegistrationInterval).commit();
		} catch (Exception e) {
			ValdeLinSDK.logE("Failed to store registration interval", e);
		}
	}
	
	static String getFirstInstalledSDKVersion() {
		return sFirstInstalledSDKVersion;
	}
	
	/**
	 * Writes the key "InstalledSDKVersion", the same key initialize reads for the first-installed
	 * version.
	 */
	static void setFirstInstalledSDKVersion(Context context, String version) {
		sFirstInstalledSDKVersion = version;
		try {             
			getPreferences(context).edit().putString("InstalledSDKVersion", sFirstInstalledSDKVersion).commit();
		} catch (Exception e) {
			ValdeLinSDK.logE("Failed to store first installed sdk version", e);
		}
	}
	
	static String getScanUrl() {
		return sScanUrl;
	}
	
	static void setScanUrl(Context context, String url) {
		sScanUrl = url;
		try {             
			getPreferences(context).edit().putString("ScanUrl", sScanUrl).commit();
		} catch (Exception e) {
			ValdeLinSDK.logE("Failed to store scan url", e);
		}
	}
	
    /**
     * Unlike the other notification ids, this is a fixed constant and is not resolved in
     * initialize.
     */
    static int getNotificationIconResource() {
        // Built-in system drawable used as the tray icon
        return 17301516;
    }
    
    static int getNotificationLayoutResource() {
        return sNotificationLayoutResource;
    }
    
    static int getNotificationBackgroundResource() {
        return sNotificationBackgroundResource;
    }
    
    static int getNotificationIconImageViewResource() {
        return sNotificationIconImageViewResource;
    }
    
    static int getNotificationApplicationIconImageViewResource() {
        return sNotificationApplicationIconImageViewResource;
    }
    
    static int getNotificationTitleTextViewResource() {
        return sNotificationTitleTextViewResource;
    }
    
    static int getNotificationContentTextViewResource() {
        return sNotificationContentTextViewResource;
    }
    
    static int getNotificationExtraContentTextViewResource() {
        return sNotificationExtraContentTextViewResource;
    }
	
	/**
	 * Read-only here; the mode changes only when initialize re-reads the manifest.
	 */
	static EulaMode getEulaMode() {
		return sEulaMode;
	}
	
	static String getEulaHeaderText() {
		return sEulaHeaderText;
	}
	
	static void setEulaHeaderText(Context context, String eulaHeaderText) {
		sEulaHeaderText = eulaHeaderText;
		try {
			getPreferences(context).edit().putString("EulaHeaderText", sEulaHeaderText).commit();
		} catch (Exception e) {
			ValdeLinSDK.logE("Failed to store eula header text", e);
		}
	}
	
	static String getEulaCancelText() {
		return sEulaCancelText;
	}
	
	static void setEulaCancelText(Context context, String eulaCancelText) {
		sEulaCancelText =  eulaCancelText;
		try {
			getPreferences(context).edit().putString("EulaCancelText", sEulaCancelText).commit();
		} catch (Exception e) {
			ValdeLinSDK.logE("Failed to store eula cancel text", e);
		}
	}
	
	static String getEulaContinueText() {
		return sEulaContinueText;
	}
	
	static void setEulaContinueText(Context context, String eulaContinueText) {
		sEulaContinueText =  eulaContinueText;
		try {
			getPreferences(context).edit().putString("EulaContinueText", sEulaContinueText).commit();
		} catch (Exception e) {
			ValdeLinSDK.logE("Failed to store eula continue text", e);
		}
	}
	
	static boolean isRegistered() {
		return sRegistered;
	}
	
	static void setRegistered(Context context, boolean registered) {
		sRegistered = registered;
		try { 
			getPreferences(context).edit().putBoolean("Registered", sRegistered).commit();
		} catch (Exception e) {
			ValdeLinSDK.logE("Failed to store registered setting", e);
		}
	}
	
	/**
	 * Read-only; it reflects the manifest flag loaded by initialize.
	 */
	static boolean isTestMode() {
	    return sTestMode;
	}
	
    static boolean isEulaCanBack() {
        return sEulaCanBack;
    }
    
    static void setEulaCanBack(Context context, boolean eulaCanBack) {
        sEulaCanBack = eulaCanBack;
        try {
            getPreferences(context).edit().putBoolean("EulaCanBack", sEulaCanBack).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula can back setting", e);
        }
    }
    
    static boolean isEulaCanCancel() {
        return sEulaCanCancel;
    }
    
    static void setEulaCanCancel(Context context, boolean eulaCanCancel) {
        sEulaCanCancel = eulaCanCancel;
        try {
            getPreferences(context).edit().putBoolean("EulaCanCancel", sEulaCanCancel).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula can cancel setting", e);
        }
    }
    
    static boolean isEulaBackOptsOut() {
        return sEulaBackOptsOut;
    }
    
    static void setEulaBackOptsOut(Context context, boolean eulaBackOptsOut) {
        sEulaBackOptsOut = eulaBackOptsOut;
        try {
            getPreferences(context).edit().putBoolean("EulaBackOptsOut", sEulaBackOptsOut).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula back opts-out setting", e);
        }
    }
    
    static boolean isEulaCancelOptsOut() {
        return sEulaCancelOptsOut;
    }
    
    static void setEulaCancelOptsOut(Context context, boolean eulaCancelOptsOut) {
        sEulaCancelOptsOut = eulaCancelOptsOut;
        try {
            getPreferences(context).edit().putBoolean("EulaCancelOptsOut", sEulaCancelOptsOut).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula cancel opts-out setting", e);
        }
    }
    
    static String getEulaNotification() {
        return sEulaNotification;
    }
    
    static void setEulaNotification(Context context, String eulaNotification) {
        sEulaNotification = eulaNotification;
        try {
            getPreferences(context).edit().putString("EulaNotification", sEulaNotification).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula notification setting", e);
        }
    }
    
    static long getEulaNotificationInterval() {
        return sEulaNotificationInterval;
    }
    
    static void setEulaNotificationInterval(Context context, long eulaNotificationInterval) {
        sEulaNotificationInterval = eulaNotificationInterval;
        try {
            getPreferences(context).edit().putLong("EulaNotificationInterval", sEulaNotificationInterval).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store eula notification setting", e);
        }
    }
	
	static String getLastInstalledSDKVersion() {
		return sLastInstalledSDKVersion;
	}
	
	/**
	 * Uses its own key, so updating the last installed version never touches the first installed
	 * one.
	 */
	static void setLastInstalledSDKVersion(Context context, String version) {
		sLastInstalledSDKVersion = version;
		try {             
			getPreferences(context).edit().putString("LastInstalledSDKVersion", sLastInstalledSDKVersion).commit();
		} catch (Exception e) {
			ValdeLinSDK.logE("Failed to store last installed sdk version setting", e);
		}
	}
	
    /**
     * Only a changed value is stored and reschedules through ValdeLinSDK.setAlarm(context, true);
     * the comparison uses the in-memory field. Example: with 3600 held, passing 3600 does nothing,
     * while passing 7200 commits 7200 and then calls setAlarm.
     */
    static void setHeartbeatInterval(Context context, long interval) {
		if (interval != sHeartbeatInterval) {
        	sHeartbeatInterval = interval;
			try {             
				getPreferences(context).edit().putLong("SdkHeartbeatInterval", sHeartbeatInterval).commit();
			} catch (Exception e) {
				ValdeLinSDK.logE("Failed to store heartbeat interval setting", e);
			}
			// Runs even when the commit threw, since the catch above only logs.
			ValdeLinSDK.setAlarm(context, true);
		}
    }
    
    static long getScheduledAdInterval() {
    	return sScheduledAdInterval;
    }
    
    /**
     * Unlike setHeartbeatInterval, there is no change check here: every call commits and nothing
     * is rescheduled.
     */
    static void setScheduledAdInterval(Context context, long interval) {
        sScheduledAdInterval = interval;
        try {             
            getPreferences(context).edit().putLong("ScheduledAdInterval", sScheduledAdInterval).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store scheduled ad interval setting", e);
        }
    }
    
    static long getLastScheduledAd() {
    	return sLastScheduledAd;
    }
    
    static void setLastScheduledAd(Context context, long lastScheduledAd) {
        sLastScheduledAd = lastScheduledAd;
        try {             
            getPreferences(context).edit().putLong("LastScheduledAd", sLastScheduledAd).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store last scheduled ad setting", e);
        }
    }
    
    /**
     * Computed once in initialize, so a later change to the system setting is seen only after
     * initialize runs again.
     */
    static boolean canInstallNonMarket() {
    	return sCanInstallNonMarket;
    }
    
    static long getContextualCollectionInterval() {
    	return sContextualCollectionInterval;
    }
    
    static void setContextualCollectionInterval(Context context, long interval) {
        sContextualCollectionInterval = interval;
        try {             
            getPreferences(context).edit().putLong("ContextualCollectionInterval", sContextualCollectionInterval).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store contextual collection interval setting", e);
        }
    }
    
    static long getLastContextualCollection() {
    	return sLastContextualCollection;
    }
    
    static void setLastContextualCollection(Context context, long lastContextualCollection) {
    	sLastContextualCollection = lastContextualCollection;
        try {             
            // The preference key is "LastContextualData", which is also the key initialize reads
            // this timestamp from.
            getPreferences(context).edit().putLong("LastContextualData", sLastContextualCollection).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store last contextual collection setting", e);
        }
    }
    
    static String getContextualEvents() {
    	return sContextualEvents;
    }
    
    static void setContextualEvents(Context context, String contextualEvents) {
    	sContextualEvents = contextualEvents;
        try {             
            getPreferences(context).edit().putString("ContextualEvents", sContextualEvents).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store contextual events setting", e);
        }
    }
    
    static LogLevel getLogLevel() {
    	return sLogLevel;
    }
    
    /**
     * Stores the enum constant's name, which initialize parses back with Enum.valueOf; a name that
     * no longer matches a constant falls back to None on the next load.
     */
    static void setLogLevel(Context context, LogLevel logLevel) {
    	sLogLevel = logLevel;
        try {             
            getPreferences(context).edit().putString("LogLevel", sLogLevel.name()).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store log level setting", e);
        }
    }
    
    /**
     * Returns -1 for an event with no entry; otherwise it returns the stored time. Example: for an
     * event never passed to setEventBlackout the result is -1L.
     */
    static Long getEventBlackout(String event) {
    	Long time = sEventBlackouts.get(event);
    	return time != null ? time.longValue() : -1L;
    }
    
    /**
     * The map is updated first, so the blackout holds in this process even if the file write
     * fails. The event name is the preference key, so setting the same event again overwrites its
     * earlier time.
     */
    static void setEventBlackout(Context context, String event, long time) {
    	sEventBlackouts.put(event, time);
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("ValdeLin.EventBlackouts", Context.MODE_PRIVATE);
            sharedPreferences.edit().putLong(event, time).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE(String.format("Failed to store blackout for event %s of %d", event, time), e);
        }
    }
    
    /**
     * Empties both the in-memory map and the blackout file; the main settings file is left
     * untouched.
     */
    static void clearEventBlackouts(Context context) {
    	sEventBlackouts.clear();
    	try {
    		SharedPreferences sharedPreferences = context.getSharedPreferences("ValdeLin.EventBlackouts", Context.MODE_PRIVATE);
    		sharedPreferences.edit().clear().commit();
    	} catch (Exception e) {
    		ValdeLinSDK.logE("Failed to clear blackouts", e);
    	}
    }
    
    static boolean getTrackAdErrors() {
        return sTrackAdErrors;
    }
    
    /**
     * Persisted under "TrackAdErrors" and restored by initialize with a default of false.
     */
    static void setTrackAdErrors(Context context, boolean trackAdErrors) {
        sTrackAdErrors = trackAdErrors;
        try {             
            getPreferences(context).edit().putBoolean("TrackAdErrors", sTrackAdErrors).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store track ad error setting", e);
        }
    }
    
    static String getExtras() {
        return sExtras;
    }
    
    /**
     * Kept as a single opaque string under "Extras"; this class neither parses nor validates it.
     */
    static void setExtras(Context context, String extras) {
        sExtras = extras;
        try {             
            getPreferences(context).edit().putString("Extras", sExtras).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store extras setting", e);
        }
    }
    
    /**
     * Resolved once in initialize through Util.getApplicationIconResource and never persisted.
     */
    static int getApplicationIconResource() {
        return sApplicationIconResource;
    }

    static long getLastEulaShown() {
        return sLastEulaShown;
    }

    /**
     * Stored under "LastEulaShown" and read back in initialize with a default of 0, independent of
     * the interval stored under "EulaNotificationInterval".
     */
    static void setLastEulaShown(Context context, long lastEulaShown) {
        sLastEulaShown = lastEulaShown;
        try {             
            getPreferences(context).edit().putLong("LastEulaShown", sLastEulaShown).commit();
        } catch (Exception e) {
            ValdeLinSDK.logE("Failed to store last eula shown setting", e);
        }
    }
}
