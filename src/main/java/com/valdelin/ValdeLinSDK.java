/*
 * Runs an ad and EULA SDK from one set of static state, so the constructor must run first to store
 * the application context and log tag. initialize checks permissions and sets up settings,
 * analytics and the heartbeat alarm. It then registers and, once registration finishes, records
 * install or upgrade events, runs the EULA check and starts the contextual and extras managers.
 * showAd goes through showInterstitial, which parks the request in a one-slot queue while
 * registration or the EULA check is pending, or else asks the ad-check server through adCheck. A
 * positive answer becomes extras that startAd either opens directly or wraps in a notification.
 * EULA accept, EULA cancel and the end of the EULA check each call tryProcessQueuedAd to release
 * the parked request.
 */
package com.valdelin;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ValdeLinSDK {
	/**
	 * Application context set by the constructor; every static helper reads it, so nothing here
	 * works until a ValdeLinSDK has been built with a non-null context.
	 */
	private static Context sContext;
	/**
	 * Tag of the form "<package>$<TAG>" used by every log call; it stays null until the
	 * constructor runs with a context.
	 */
	private static String sLogTag;
	/**
	 * Set after the first call that passes the permission check; later initialize calls skip
	 * settings, analytics and alarm setup but still register.
	 */
	private static boolean sInitialized;
	private static String sApplicationLabel;
	
	/**
	 * These three flags are volatile so that a write on one thread is seen by reads on another.
	 */
	private static volatile boolean sAdShowing = false;
	private static volatile boolean sEulaShowing = false;
	/**
	 * Starts true, so ads are not held back unless a developer-initiated check in ValdeLin mode
	 * sets it false.
	 */
	private static volatile boolean sEulaCheckComplete = true;

	/**
	 * One-slot queue shared with sQueueCallback: a newer request made while waiting overwrites the
	 * older extras and callback, so only the latest request is ever shown.
	 */
	private static Bundle sQueueAdExtras = null;
	private static AdCallback sQueueCallback = null;

	/**
	 * Set only by checkEula on a developer-initiated call in ValdeLin mode, then used when the
	 * EULA is accepted or cancelled.
	 */
	private static EulaCallback sEulaCallback = null;
	
	/**
	 * Filled lazily by getDeviceName and then reused.
	 */
	private static String sDeviceName = null;

	/**
	 * This runs through a Handler posted from checkEula. When no EULA is needed, or there is no
	 * EULA version to show, it marks the check complete and releases a queued ad. In the launch
	 * branch, this method leaves the check flag false.
	 */
	private Runnable mCheckEula = new Runnable() {
		@Override
		public void run() {
			// A disabled SDK, an opt-out or an accepted EULA leaves nothing to show, so the flag
			// must go back to true or a queued ad would wait forever.
			if (!TapSettings.isSDKEnabled() || TapSettings.isOptedOut() || TapSettings.isEulaComplete()) {
				setEulaCheckComplete(true);
				tryProcessQueuedAd();
				return;
			}

			EulaMode mode = TapSettings.getEulaMode();
			if (!TextUtils.isEmpty(TapSettings.getEulaVersion()) && mode == EulaMode.ValdeLin) {
				// Every SDK notification uses the same id, so this removes any ad or EULA
				// notification that is already posted before the EULA screen opens.
				cancelNotifications(sContext);
				Intent eulaIntent = new Intent(sContext, ValdeLinActivity.class);
				eulaIntent.putExtra("eula", true);
				eulaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				eulaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The time stored here is what checkEula compares with the notification interval
				// before it posts another EULA notification.
				TapSettings.setLastEulaShown(sContext, System.currentTimeMillis());
				sContext.startActivity(eulaIntent);
			} else {
				setEulaCheckComplete(true);
				tryProcessQueuedAd();
			}
		}
	};

	/**
	 * Create ValdeLin object
	 * 
	 * @param context
	 *            Activity context
	 */
	public ValdeLinSDK(Context context) {
		// Without a context the static fields keep their earlier values, and on first use the
		// error is logged under a null tag.
		if (context == null) {
			logE("Context required");
			return;
		}

		// The application context is kept rather than the given one, so the static field does not
		// keep an Activity alive.
		sContext = context.getApplicationContext();
		sLogTag = String.format("%s$%s", context.getPackageName(), Constants.TAG);
	}

	static void logI(String message) {
		Log.i(sLogTag, message);
	}

	static void logD(String message) {
		logD(message, null);
	}

	static void logD(String message, Exception e) {
		Log.d(sLogTag, message, e);
	}

	static void logW(String message) {
		logW(message, null);
	}

	static void logW(String message, Exception e) {
		Log.w(sLogTag, message, e);
	}

	static void logE(String message) {
		logE(message, null);
	}

	/**
	 * Only the message goes to logcat. When the log level is Error, the message and any stack
	 * trace are also tracked as an "Error" analytics event, and failures while doing so are caught
	 * so that logging itself does not throw.
	 */
	static void logE(String message, Exception e) {
		Log.e(sLogTag, message);

		if (TapSettings.getLogLevel() == LogLevel.Error) {
			try {
				JSONObject properties = new JSONObject();
				try {
					properties.put("Error Message", message);
					if (e != null) {
						properties.put("Error Exception", Log.getStackTraceString(e));
					}
				} catch (JSONException e1) {
					Log.e(sLogTag, "Failed to add details to error event", e1);
				}

				Analytics.track("Error", properties, true);
			} catch (Exception e1) {
				Log.e(sLogTag, "Failed to send exception", e1);
			}
		}
	}

	/**
	 * Stores the flag locally and, with sync, also reports it through Registration; the 403
	 * handler in adCheck stores it without reporting.
	 */
	static void setOptOut(Context context, boolean optout, boolean sync) {
		TapSettings.setOptedOut(context, optout);

		if (sync) {
			new Registration(context).sendOptOut();
		}
	}

	/**
	 * Receives the outcome of adCheck: show gets the extras that startAd needs, doNotShow means no
	 * ad is due, and onError carries the exception with the request properties for trackAdError.
	 */
	interface AdCheckCallback {
		void show(Bundle extras);

		void doNotShow();
		
		void onError(Exception e, JSONObject properties);
	}
	
	/**
	 * Maps the source name to a one-letter type, for example "Interstitial" to "i", and adds SDK,
	 * developer, device and EULA fields to the properties. These are posted through HttpTask to
	 * the ad-check URL, with its fallback URL. The listener turns the reply into extras or a no-ad
	 * result. An unknown source ends in doNotShow without any request.
	 */
	static void adCheck(Context context, String source, JSONObject properties, final AdCheckCallback callback) {
		logD(String.format("adCheck(%s, %s)", source, (properties == null ? "NULL" : properties.toString())));
		// A null argument is replaced so that the puts below always have an object; a non-null
		// object from the caller is filled in place.
		if (properties == null) {
			properties = new JSONObject();
		}
		
		try {
			String type = null;
			if ("Contextual".equals(source)) {
				type = "c";
			} else if ("Interstitial".equals(source)) {
				type = "i";
			} else if ("Scheduled".equals(source)) {
				type = "s";
			}
			
			if (TextUtils.isEmpty(type)) {
				callback.doNotShow();
				return;
			}
			
			properties.put("sdkVersion", "2.1");
			properties.put("developerKey", TapSettings.getDeveloperKey());
			properties.put("packageName", getPackageName());
			properties.put("deviceId", TapSettings.getDeviceId());
			properties.put("eulaAccepted", TapSettings.isEulaComplete());
			properties.put("type", type);
			properties.put("extras", ExtrasManager.getExtrasJson());
			
			final JSONObject finalProperties = properties;
			new HttpTask(context, TapSettings.getAdCheckUrl(), TapSettings.getAdCheckFallbackUrl(), properties, new IHttpTaskListener() {
				@Override
				public void onSuccess(int statusCode, String response) {
					try {
						Bundle childExtras = null;
						if (statusCode == 200) {
							String id = null;
							String url = null;
							String originalType = null;
							String type = null;
							String impressionId = null;
							String eventName = null;
							
							if (!TextUtils.isEmpty(response)) {
								JSONTokener tokener = new JSONTokener(response);
								JSONObject json;
								try {
									// A body that does not parse is treated as an empty object, so
									// no field is found and the call ends in doNotShow.
									json = new JSONObject(tokener);
								} catch (JSONException e) {
									json = new JSONObject();
								}
								
								// Event blackouts are applied whenever present, even if the reply
								// carries no ad.
								if (json.has("b")) {
									try {
										ContextualManager.processEventBlackouts(context, json.getJSONObject("b"));
									} catch (JSONException e) {
										logE("Failed to get event blackouts", e);
									}
								}
								
								if (json.has("d")) {
									try {
										id = json.getString("d");
									} catch (JSONException e) {
										logE("Failed to get ad id from response", e);
									}
								}
								if (json.has("e")) {
									try {
										eventName = json.getString("e");
									} catch (JSONException e) {
										logE("Failed to get event name from response", e);
									}
								}
								
								if (json.has("u")) {
									try {
										url = json.getString("u");
									} catch (JSONException e) {
										logE("Failed to get ad url from response", e);
									}
								}
								
								if (json.has("t")) {
									try {
										originalType = json.getString("t");
										// Only "b", "f" and "d" (any case) give a display type;
										// any other letter leaves type null, so no ad is built.
										if ("b".equalsIgnoreCase(originalType)) {
											type = "Browser";
										} else if ("f".equalsIgnoreCase(originalType)) {
											type = "Full Screen";
										} else if ("d".equalsIgnoreCase(originalType)) {
											type = "Dialog";
										}
									} catch (JSONException e) {
										logE("Failed to get ad type from response", e);
									}
								}
								
								if (json.has("i")) {
									try {
										impressionId = json.getString("i");
									} catch (JSONException e) {
										logE("Failed to get impression id from response", e);
									}
								}
								
								if (TextUtils.isEmpty(impressionId)) {
									// A missing impression id is replaced by a random UUID without
									// dashes, so both the URL placeholder and the extras always
									// get a value.
									impressionId = UUID.randomUUID().toString().replaceAll("-","");
								}
								
								// An ad is built only when the reply has both a URL and a known
								// display type.
								if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(type)) {
									childExtras = new Bundle();
									// App and device placeholders are filled first, then the ad
									// ones, each URL-encoded; for example "?t={ad_type}" with type
									// "Full Screen" becomes "?t=Full+Screen".
									url = processUrl(url);
									url = url.replaceAll("\\{ad_type\\}", safeURLEncode(type));
									url = url.replaceAll("\\{ad_id\\}", safeURLEncode(id));
									url = url.replaceAll("\\{source\\}", safeURLEncode(source));
									url = url.replaceAll("\\{impression_id\\}", safeURLEncode(impressionId));
									
									childExtras.putString("adId", id);
									childExtras.putString("adUrl", url);
									childExtras.putString("adType", type);
									childExtras.putString("source", source);
									childExtras.putString("impressionId", impressionId);
									childExtras.putString("eventName", eventName);
									
									if (json.has("n")) {
										// A malformed notification object throws here, and the
										// outer catch turns that into onError instead of an ad.
										JSONObject jsonNotification = json.getJSONObject("n");
										childExtras.putBundle("notification", getNotificationBundleFromJson(jsonNotification));
									}
								}
							}
							
						} else if (statusCode != 204) {
							logE(String.format("Invalid ad trigger status code: %d", statusCode));
						}
						
						if (childExtras != null) {
							callback.show(childExtras);
						} else {
							callback.doNotShow();
						}
					} catch (Exception e) {
						callback.onError(e, finalProperties);
					}
				}
				
				@Override
				public void onFailure(int statusCode, Exception e) {
					try {
						// A 403 reply marks the device opted out locally and counts as "no ad",
						// not as an error.
						if (statusCode == 403) {
							setOptOut(context, true, false);
							callback.doNotShow();
						} else {
							if (e == null) { 
								// onError always receives an exception, so a failure without one
								// gets a message carrying the status code.
								e = new Exception(String.format("Http Failure. Status Code: %d", statusCode));
							}
							callback.onError(e, finalProperties);
						}
					} catch (Exception e1) {
						callback.onError(e1, finalProperties);
					}
				}
			}, true).execute();
		} catch (Exception e) {
			// Failures while building the request reach onError with the properties filled so far.
			callback.onError(e, properties);
		}
	}
	
	/**
	 * Turns the server's one-letter keys into the named entries that showNotification reads. "t",
	 * "c", "l", "s" and "v" are required, because getString and getBoolean throw JSONException
	 * when a key is missing, which fails the whole conversion. Colours go through
	 * Color.parseColor, so "#FF0000" becomes 0xFFFF0000 and an unparseable colour throws.
	 */
	private static Bundle getNotificationBundleFromJson(JSONObject json) throws JSONException {
		Bundle notification = new Bundle();
		
		if (json.has("u")) {
			notification.putString("largeIconUrl", json.getString("u"));
		}
		
		if (json.has("b")) {
			notification.putInt("backgroundColor", Color.parseColor(json.getString("b")));
		}
		
		if (json.has("m")) {
			notification.putString("ticker", json.getString("m"));
		}
		
		notification.putString("title", json.getString("t"));
		
		if (json.has("r")) {
			notification.putInt("titleTextColor", Color.parseColor(json.getString("r")));
		}
		
		notification.putString("content", json.getString("c"));
		
		if (json.has("o")) {
			notification.putInt("contentTextColor", Color.parseColor(json.getString("o")));
		}
		
		if (json.has("e")) {
			notification.putString("extraContent", json.getString("e"));
		}
		
		if (json.has("x")) {
			notification.putInt("extraContentTextColor", Color.parseColor(json.getString("x")));
		}
		
		notification.putBoolean("light", json.getBoolean("l"));
		notification.putBoolean("sound", json.getBoolean("s"));
		notification.putBoolean("vibrate", json.getBoolean("v"));
		
		return notification;
	}
	
	/**
	 * With ad-error tracking on, IOExceptions are only logged at debug level, while other errors
	 * are tracked as "Ad Error" with their message and stack trace added to the request
	 * properties. With tracking off, every failure is only logged at debug level.
	 */
	static void trackAdError(Exception e, JSONObject properties) {
		if (TapSettings.getTrackAdErrors()) {
			if (e instanceof IOException) {
				logD("Ad exception", e);
			} else {
				if (e != null) {
					try {
						properties.put("Error Message", e.getMessage());
						properties.put("Error Exception", Log.getStackTraceString(e));	
					} catch (JSONException e1) {
						logE("Failed to add properties to ad error event", e1);
					}
				}
				
				Analytics.track("Ad Error", properties, true);
			}
		} else {
			logD(String.format("Failed ad check: %s", (properties == null ? "" : properties.toString())), e);
		}
	}
	
	static String safeURLEncode(String s) {
		try {
			// UTF-8 is a charset every Java platform must support, so the empty-string fallback
			// below is there only to satisfy the checked exception.
			return URLEncoder.encode(s, "utf-8");
		} catch (UnsupportedEncodingException e) {
			logE(String.format("Failed to encode %s", s), e);
			return "";
		}
	}
	
	static String getPackageName() {
		return (sContext == null ? "" : sContext.getPackageName());
	}
	
	static String getApplicationName() {
		// The label is looked up once and cached; a null result is looked up again on the next
		// call.
		if (sApplicationLabel == null) {
			sApplicationLabel = Util.getApplicationLabel(sContext);
		}
		
		return sApplicationLabel;
	}
	
	static String getDeviceName() {
		if (sDeviceName == null) {
			sDeviceName = Util.getDeviceName();
		}
		
		return sDeviceName;
	}
	
	static boolean isAdShowing() {
		return sAdShowing;
	}
	
	static void setAdShowing(boolean value) {
		logD(String.format("setAdShowing(%s)", value));
		sAdShowing = value;
	}
	
	static boolean isEulaShowing() {
		return sEulaShowing;
	}
	
	static void setEulaShowing(boolean value) {
		logD(String.format("setEulaShowing(%s)", value));
		sEulaShowing = value;
	}
	
	/**
	 * Releases the queued request only when the EULA check is complete and no EULA screen is up.
	 * The slot is cleared before showInterstitial runs, so the request can queue itself again if
	 * registration is still pending.
	 */
	static void tryProcessQueuedAd() {
		if (sQueueAdExtras != null) {
			if (isEulaCheckComplete() && !isEulaShowing()) {
				Bundle extras = sQueueAdExtras;
				AdCallback callback = sQueueCallback;
				sQueueAdExtras = null;
				sQueueCallback = null;
				
				logD("Showing queued ad");
				showInterstitial(extras, callback);
			}
		}
	}
	
	/**
	 * Browser ads open the URL outside the app. Full Screen and Dialog ads go to
	 * ValdeLinActivity with all extras, and other types do nothing. With a notification bundle,
	 * the intent fires only when the notification is tapped.
	 */
	static void startAd(Bundle extras) {
		String type = extras.getString("adType");
		Intent intent = null;
		
		if ("Browser".equals(type)) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getString("adUrl")));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else if ("Full Screen".equals(type) || "Dialog".equals(type)) {
			intent = new Intent(sContext, ValdeLinActivity.class);
			intent.putExtras(extras);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		
		if (intent != null) {
			// On the notification path the ad counts as shown at once: a "Notification Shown"
			// event is tracked and analytics are reported right away.
			if (extras.containsKey("notification")) {
				showNotification(sContext, intent, extras, extras.getBundle("notification"));
				JSONObject properties = new JSONObject();
				try {
					properties.put("Eula Accepted", TapSettings.isEulaComplete());
					properties.put("Ad Type", type);
					properties.put("Ad Id", extras.getString("adId"));
					properties.put("Source", extras.getString("source"));
					properties.put("Impression Id", extras.getString("impressionId"));
					if (extras.containsKey("eventName")) {
						properties.put("Event Name", extras.getString("eventName"));
					}
					if (extras.containsKey("eventExtra")) {
						properties.put("Event Extra", extras.getString("eventExtra"));
					}
				} catch (JSONException e) {
					logE("Failed to add properties to notification shown event", e);
				}
				Analytics.track("Notification Shown", properties);
				Analytics.report();
			} else {
				final Intent startIntent = intent;
				// new Handler() binds to the calling thread's Looper, so a direct launch requires
				// startAd to run on a thread that has one.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						sContext.startActivity(startIntent);
					}
				});
			}
		}
	}
	
	static void cancelNotifications(Context context) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// All SDK notifications share id 44958, so this one cancel removes any ad or EULA
		// notification.
		notificationManager.cancel(44958);
	}
	
	/**
	 * Checks run in order: an unregistered SDK queues the request, a pending or visible EULA
	 * queues it, and only an enabled SDK with no ad on screen calls adCheck. Every path that ends
	 * without an ad calls onAdNotShown, and exceptions thrown by the callback are logged and
	 * swallowed. A queued request does not notify the callback until it is retried.
	 */
	private static void showInterstitial(final Bundle extras, final AdCallback callback) {
		if (!TapSettings.isRegistered()) {
			logW("Call to show an ad done before ValdeLinSDK registration is complete. If initialize was called ad will show when complete.");
			sQueueAdExtras = extras;
			sQueueCallback = callback;
			logD("SDK not initialized. Ad Queued");
			return;
		}
		
		if (!isEulaCheckComplete() || isEulaShowing()) {
			sQueueAdExtras = extras;
			sQueueCallback = callback;
			logD("Eula not complete. Ad Queued");
			return;
		}
		
		if (TapSettings.isSDKEnabled() && !isAdShowing()) {
			adCheck(sContext, "Interstitial", null, new AdCheckCallback() {
				@Override
				public void show(Bundle settings) {
					// The server's extras are merged into the caller's bundle, so keys such as
					// header travel with the ad and the server's values win on clashes.
					extras.putAll(settings);
					startAd(extras);
				}

				@Override
				public void doNotShow() {
					if (callback != null) {
						try {
							callback.onAdNotShown();
						} catch(Exception ex) {
							logE("Exception in onAdNotShown callback", ex);
						}
					}
				}

				@Override
				public void onError(Exception e, JSONObject properties) {
					trackAdError(e, properties);
					if (callback != null) {
						try {
							callback.onAdNotShown();
						} catch(Exception ex) {
							logE("Exception in onAdNotShown callback", ex);
						}
					}								
				}
			});
		} else {
			if (callback != null) {
				try {
					callback.onAdNotShown();
				} catch(Exception ex) {
					logE("Exception in onAdNotShown callback", ex);
				}
			}			
		}
	}
	
	static void showNotification(Context context, Intent intent, Bundle extras, Bundle notification) {
		String installedApplicationName = "";
		// Only ad notifications carry eventExtra. Its value is looked up as a package name to fill
		// {installed_application_name}, and falls back to the raw name when no such package is
		// installed.
		if (extras != null && extras.containsKey("eventExtra")) {
			String packageName = extras.getString("eventExtra");
			PackageManager pm = context.getPackageManager();
		    try { 
		    	ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
		    	installedApplicationName = (String)pm.getApplicationLabel(app);
		    } catch (PackageManager.NameNotFoundException e) {
		    	installedApplicationName = packageName;
		    }
		}
		
		String applicationName = Util.getApplicationLabel(context);
		String ticker = null;
		if (notification.containsKey("ticker")) {
			ticker = notification.getString("ticker");
			// An empty ticker becomes null, so the later checks treat it the same as a missing
			// one.
			if (TextUtils.isEmpty(ticker)) {
				ticker = null;
			} else {
				ticker = ticker.replaceAll("\\{installed_application_name\\}", installedApplicationName).replaceAll("\\{application_name\\}", applicationName);
			}
		}
		
		String title = notification.getString("title");
		// Placeholders are replaced everywhere they appear; for example "Try {application_name}"
		// with an app label "Notes" becomes "Try Notes".
		title = title.replaceAll("\\{installed_application_name\\}", installedApplicationName).replaceAll("\\{application_name\\}", applicationName);
		String content = notification.getString("content");
		content = content.replaceAll("\\{installed_application_name\\}", installedApplicationName).replaceAll("\\{application_name\\}", applicationName);
		String extra = null;
		if (notification.containsKey("extraContent")) {
			extra = notification.getString("extraContent");
			extra = extra.replaceAll("\\{installed_application_name\\}", installedApplicationName).replaceAll("\\{application_name\\}", applicationName);
		}
		
		int defaultIconResource = TapSettings.getNotificationIconResource();
		int layoutResource = 0;
		// The custom layout is used only when there is extra content text; otherwise the standard
		// notification layout is built.
		if (!TextUtils.isEmpty(extra)) {
			layoutResource = TapSettings.getNotificationLayoutResource();
		}
		// Request code 44958 with FLAG_UPDATE_CURRENT makes a new notification update the extras
		// of the earlier pending intent instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 44958, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Spanned htmlTitle = Html.fromHtml(title);
		Spanned htmlContent =  Html.fromHtml(content);
		Spanned htmlExtra = null;
		if (extra != null) {
			htmlExtra =  Html.fromHtml(extra);
		}
		
		String largeIcon = "";
		if (notification.containsKey("largeIconUrl")) {
			largeIcon = notification.getString("largeIconUrl");
		}
		
		Bitmap largeIconBitmap = null;
		if (!TextUtils.isEmpty(largeIcon)) {
			try {
				// A failed icon download leaves the bitmap null, so the default icon resource is
				// used further down.
				largeIconBitmap = ImageManager.getBitmap(context, largeIcon);
			} catch (Exception e) {
				logD(String.format("Failed to get bitmap %s", largeIcon), e);
			}
		}
		int applicationIcon = TapSettings.getApplicationIconResource();
		
		RemoteViews remoteView = null;
		// Each view id from TapSettings is optional, and a 0 id skips that view. Any exception
		// throws away the whole custom view, and the notification falls back to the standard
		// layout.
		if (layoutResource != 0) {
			try {
				remoteView = new RemoteViews(context.getPackageName(), layoutResource);
				
				// Background color
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && notification.containsKey("backgroundColor")) {
					int backgroundResource = TapSettings.getNotificationBackgroundResource();
					if (backgroundResource != 0) {
						remoteView.setInt(backgroundResource, "setBackgroundColor", notification.getInt("backgroundColor"));
					}
				}
				
				// Icon
				int iconResource = TapSettings.getNotificationIconImageViewResource();
				if (iconResource != 0) {
					if (largeIconBitmap != null) {
						remoteView.setBitmap(iconResource, "setImageBitmap", largeIconBitmap);
					} else {
						remoteView.setImageViewResource(iconResource, defaultIconResource);
					}
				}
				
				// Application Icon
				if (applicationIcon != 0) {
					int appIconResource = TapSettings.getNotificationApplicationIconImageViewResource();
					if (appIconResource != 0) {
						remoteView.setImageViewResource(appIconResource, applicationIcon);
					}
				}
				
				// Title
				int titleTextViewResource = TapSettings.getNotificationTitleTextViewResource();
				if (titleTextViewResource != 0) {
					remoteView.setTextViewText(titleTextViewResource, htmlTitle);
					if (notification.containsKey("titleTextColor")) {
						remoteView.setTextColor(titleTextViewResource, notification.getInt("titleTextColor"));
					}
				}
				
				// Extra
				int extraTextViewResource = TapSettings.getNotificationExtraContentTextViewResource();
				if (extraTextViewResource != 0) {
					remoteView.setTextViewText(extraTextViewResource, htmlExtra);
					if (notification.containsKey("extraContentTextColor")) {
						remoteView.setTextColor(extraTextViewResource, notification.getInt("extraContentTextColor"));
					}
				}
				
				// Content
				int contentTextViewResource = TapSettings.getNotificationContentTextViewResource();
				if (contentTextViewResource != 0) {
					remoteView.setTextViewText(contentTextViewResource, htmlContent);
					if (notification.containsKey("contentTextColor")) {
						remoteView.setTextColor(contentTextViewResource, notification.getInt("contentTextColor"));
					}
				}
				
			} catch (Exception e) {
				logE("Failed to build notification view", e);
				remoteView = null;
			}
		}
		
		// Flags are OR-ed together; for example light and sound give DEFAULT_LIGHTS |
		// DEFAULT_SOUND. Vibration also requires canVibrate.
		int defaults = 0;
		if (notification.getBoolean("light")) {
			defaults |= Notification.DEFAULT_LIGHTS;
		}
		if (notification.getBoolean("sound")) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (TapSettings.canVibrate() && notification.getBoolean("vibrate")) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		Notification notificationObj;
		
		// Notification.Builder is used on Honeycomb and later; older versions fill in a
		// Notification object directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Notification.Builder builder = new Notification.Builder(context)
				.setContentIntent(pendingIntent)
		        .setAutoCancel(true)
		        .setDefaults(defaults)
		        .setWhen(System.currentTimeMillis());
			if (!TextUtils.isEmpty(ticker)) {
				builder.setTicker(ticker);
			}
	        if (applicationIcon != 0) {
	        	builder.setSmallIcon(applicationIcon);
	        }
			if (remoteView == null) {
				builder.setContentTitle(htmlTitle.toString());
				// On Jelly Bean and later with extra text, the extra becomes the main line and the
				// content moves to the sub text.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && htmlExtra != null) {
					builder.setContentText(htmlExtra.toString());
					builder.setSubText(htmlContent.toString());
				} else {
					builder.setContentText(htmlContent.toString());
				}
				if (largeIconBitmap != null) {
					builder.setLargeIcon(largeIconBitmap);
				} else {
					builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), defaultIconResource));
				}
			} else {
				builder.setContent(remoteView);
			}
			
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        	builder.setPriority(Notification.PRIORITY_LOW);
		        notificationObj = builder.build();
	        } else {
	        	notificationObj = builder.getNotification();
	        }

	        // With no ticker, tickerView is cleared as well, so nothing scrolls in the status bar.
	        if (TextUtils.isEmpty(ticker)) {
	        	notificationObj.tickerView = null;
	        }
		} else {
			notificationObj = new Notification(applicationIcon == 0 ? defaultIconResource : applicationIcon, ticker, System.currentTimeMillis());			
			if (remoteView == null) {
				notificationObj.setLatestEventInfo(context, htmlTitle, htmlContent, pendingIntent);
			} else {
				notificationObj.contentView = remoteView;	
			}
			
			notificationObj.contentIntent = pendingIntent;
			notificationObj.defaults = defaults;
			notificationObj.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling before notify with the same id means the new notification replaces any
		// earlier ad or EULA notification.
		cancelNotifications(context);
		notificationManager.notify(44958, notificationObj);
	}
	
	/**
	 * Each placeholder is replaced everywhere it appears by its URL-encoded value; for example
	 * "{app_package}" becomes the app's package name.
	 */
	static String processUrl(String url) {
		url = url.replaceAll("\\{app_version\\}", safeURLEncode(Util.getApplicationVersionName(sContext)));
		url = url.replaceAll("\\{app_package\\}", safeURLEncode(getPackageName()));
		url = url.replaceAll("\\{developer_key\\}", safeURLEncode(TapSettings.getDeveloperKey()));
		url = url.replaceAll("\\{device_id\\}", safeURLEncode(TapSettings.getDeviceId()));
		url = url.replaceAll("\\{user_id\\}", safeURLEncode(TapSettings.getUserId()));
		return url;
	}
	
	private static boolean isEulaCheckComplete() {
		return sEulaCheckComplete;
	}
	
	static void setEulaCheckComplete(boolean value) {
		logD(String.format("setEulaCheckComplete(%s)", value));
		sEulaCheckComplete = value;
	}
	
	/**
	 * The accept work runs only once: it saves the flag, clears event blackouts, removes
	 * notifications, tracks the mode and calls the EULA callback. tryProcessQueuedAd runs even
	 * when the EULA was already accepted, but it still needs the check-complete flag to be true
	 * before it releases anything.
	 */
	static void internalAcceptEula(Context context) {
		if (!TapSettings.isEulaComplete()) {
			TapSettings.setEulaComplete(context, true);
			ContextualManager.clearEventBlackouts(context);
			cancelNotifications(context);
			
			// Track event
			JSONObject properties = new JSONObject();
			try {
				switch(TapSettings.getEulaMode()) {
				case NoEula:
					properties.put("Eula Mode", "none");
					break;
				case Developer:
					properties.put("Eula Mode", "developer");
					break;
				// Any mode other than NoEula or Developer is reported as "valdelin".
				default:
					properties.put("Eula Mode", "valdelin");
					break;
				}
			} catch (JSONException e) {
				logE("Failed to write eula event properties", e);
			}
			Analytics.track("Eula Accepted", properties);
			
			if (sEulaCallback != null) {
				try { 
					sEulaCallback.onEulaComplete();
				} catch (Exception e) {
					logE("Failed calling onEulaComplete on callback", e);
				}
			}
		}
		tryProcessQueuedAd();
	}
	
	/**
	 * Notifies the EULA callback, if there is one, and then retries the queue under the same
	 * conditions as after an accept.
	 */
	static void internalCancelEula() {
		if (sEulaCallback != null) {
			sEulaCallback.onEulaCancel();
		}
		tryProcessQueuedAd();
	}
	
	/**
	 * Reads the heartbeat interval from preferences, and a missing interval (-1) cancels the
	 * alarm. The same action, component and request code 0 give the same PendingIntent, so cancel
	 * and reschedule affect one alarm.
	 */
	static void setAlarm(Context context, boolean update) {
		SharedPreferences prefs = context.getSharedPreferences("ValdeLin.TapSettings", Context.MODE_PRIVATE);
		long interval = prefs.getLong("SdkHeartbeatInterval", -1);
		long lastHeartbeat = prefs.getLong("LastHeartbeat", 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, ValdeLinReceiver.class);
		alarmIntent.setAction("com.valdelin.intent.action.SDK_HEARTBEAT");
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		if (interval == -1) {
			alarmManager.cancel(sender);
			return;
		}

		// Check if we need to set or update the alarm.
		// If we already have a future alarm and update flag isn't set, then leave it alone.
		if (lastHeartbeat == 0 || update || (System.currentTimeMillis() > lastHeartbeat && System.currentTimeMillis() - lastHeartbeat > 1800000L)) {
			alarmManager.cancel(sender);
			// Elapsed-realtime wakeup timing is not moved by wall-clock changes. The first fire
			// comes one interval from now, and the alarm then repeats inexactly.
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, sender);
			// LastHeartbeat records when the alarm was set, not when it fired. With the 30-minute
			// (1800000 ms) rule above, a call 10 minutes later without update leaves the alarm
			// alone, while one 40 minutes later reschedules it.
			prefs.edit().putLong("LastHeartbeat", System.currentTimeMillis()).commit();
			// The interval is shown in minutes, so 3600000 ms logs as 60.
			logD(String.format("ValdeLin alarm set for %s repeating every %d minutes", 
					new SimpleDateFormat("MM-dd-yy HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() + interval)), 
					interval / 60000));
		}
	}
	
	/**
	 * Check for any permissions that are required
	 */
	private boolean hasRequiredPermissions() {
		// Both permissions are checked even if the first one is missing, so every missing
		// permission gets logged.
		boolean allPermissions = true;
		
		if (!Util.hasManifestPermission(sContext, Manifest.permission.READ_PHONE_STATE)) {
			allPermissions = false;
			logE(String.format("Missing %s in application manifest", Manifest.permission.READ_PHONE_STATE));
		}

		if (!Util.hasManifestPermission(sContext, Manifest.permission.INTERNET)) {
			allPermissions = false;
			logE(String.format("Missing %s in application manifest", Manifest.permission.INTERNET));
		}
		
		return allPermissions;
	}

	/**
	 * Initializes the SDK
	 */
	public void initialize() {
		internalInitialize(true, false, null, null);
	}
	
	/**
	 * Initializes the SDK
	 * @param callback Eula Callback when active
	 */
	public void initialize(EulaCallback callback) {
		internalInitialize(true, false, callback, null);
	}
	
	/**
	 * Entry points that are not developer-initiated never set a EULA callback, so checkEula may
	 * post a EULA notification instead of opening the EULA screen.
	 */
	void internalInitialize() {
		internalInitialize(false, false, null, null);
	}
	
	void internalInitialize(NotifyCallback callback) {
		internalInitialize(false, false, null, callback);
	}
	
	void internalInitialize(boolean packageUpgrade, NotifyCallback callback) {
		internalInitialize(false, packageUpgrade, null, callback);
	}
	
	/**
	 * Local setup happens once per process and only with the required permissions. Without setup,
	 * or when a registered device has the SDK disabled, notifyCallback completes at once and
	 * registration is skipped. Otherwise the Runnable passed to register does the rest of the work
	 * and completes notifyCallback at its end.
	 */
	private void internalInitialize(boolean developerInitiated, boolean packageUpgrade, EulaCallback eulaCallback, NotifyCallback notifyCallback) {
		try {
			if (!sInitialized && hasRequiredPermissions()) {
				TapSettings.initialize(sContext);
				
				Analytics.initialize(sContext);
				
				setAlarm(sContext, false);
				sInitialized = true;
			}  
			
			if (!sInitialized || (!TapSettings.isSDKEnabled() && TapSettings.isRegistered())) {
				if (notifyCallback != null) {
					notifyCallback.onComplete();
				}
				return;
			}
			
			new Registration(sContext).register(new Runnable() {
				@Override
				public void run() {
					boolean packageUpdatedWithSdk = false;
					
					// An empty first-installed version marks the first run with the SDK: an
					// "Install" event is tracked, and this run counts as the package gaining the
					// SDK.
					if (TextUtils.isEmpty(TapSettings.getFirstInstalledSDKVersion())) {
						packageUpdatedWithSdk = true;
						JSONObject properties = new JSONObject();
						try {
							properties.put("Opted Out", TapSettings.isOptedOut());
							properties.put("Registered", TapSettings.isRegistered());
						} catch (Exception e) {
							logE("Error setting properties for install event", e);
						}
						Analytics.track("Install", properties);
						Analytics.report();
						
						TapSettings.setFirstInstalledSDKVersion(sContext, "2.1");
					}
					
					String lastVersion = TapSettings.getLastInstalledSDKVersion();
					// "Upgrade" is tracked only when an earlier, different SDK version was
					// recorded; a first run just stores "2.1".
					if (!"2.1".equals(lastVersion)) {
						if (!TextUtils.isEmpty(lastVersion)) {
							JSONObject properties = new JSONObject();
							try {
								properties.put("Last Sdk Version", lastVersion);
								properties.put("Opted Out", TapSettings.isOptedOut());
								properties.put("Registered", TapSettings.isRegistered());
							} catch (Exception e) {
								logE("Error setting properties for upgrade event", e);
							}
							Analytics.track("Upgrade", properties, true);
							Analytics.report();
						}
						
						TapSettings.setLastInstalledSDKVersion(sContext, "2.1");
					}
					
					// An upgrade EULA notification is wanted only when this is a package upgrade
					// and also the first run with the SDK.
					checkEula(developerInitiated, (packageUpgrade && packageUpdatedWithSdk), eulaCallback);
					
					ContextualManager.initialize(sContext);
					
					ExtrasManager.initialize(sContext);
					
					// With update false, the alarm is reset here only when setAlarm's rule allows
					// it.
					setAlarm(sContext, false);
					
					if (notifyCallback != null) {
						notifyCallback.onComplete();
					}
				}
			});
		} catch (Exception e) {
			// notifyCallback still completes on failure, so a caller waiting on it is not left
			// hanging.
			logE("Register failed!", e);
			if (notifyCallback != null) {
				notifyCallback.onComplete();
			}
		}
	}
	
	/**
	 * NoEula accepts immediately. In ValdeLin mode, a developer-initiated call blocks ads and
	 * shows the EULA screen, while other calls may post a notification instead. Developer mode
	 * retries the queued ad only on a developer-initiated call.
	 */
	private void checkEula(boolean developerInitiated, boolean doUpgradedEula, EulaCallback callback) {
		if (!TapSettings.isEulaComplete()) {
			EulaMode mode = TapSettings.getEulaMode();
			if (mode == EulaMode.NoEula) {
				internalAcceptEula(sContext);
			} else if (mode == EulaMode.ValdeLin) {
				if (developerInitiated) {
					setEulaCheckComplete(false);
					sEulaCallback = callback;
					new Handler().post(mCheckEula);
				} else if (doUpgradedEula) {
					showEulaNotification(sContext);
				} else {
					long lastShown = TapSettings.getLastEulaShown();
					long eulaInterval = TapSettings.getEulaNotificationInterval();
					// An interval of -1 turns the reminder off; otherwise, for example, lastShown
					// 1000 and interval 86400000 allow a notification once the time passes
					// 86401000.
					if (eulaInterval != -1 && System.currentTimeMillis() > lastShown + eulaInterval) {
						showEulaNotification(sContext);
					}
				}
			} else {
				if (developerInitiated) {
					tryProcessQueuedAd();
				}
			}
		} else {
			// An already accepted EULA lets any queued ad go ahead straight away.
			tryProcessQueuedAd();
		}
	}
	
	/**
	 * The notification JSON from settings uses the same one-letter format as ad notifications. No
	 * extras are passed, so {installed_application_name} becomes empty. The show time is saved
	 * only when posting succeeds.
	 */
	private void showEulaNotification(Context context) {
		if (!TextUtils.isEmpty(TapSettings.getEulaNotification())) {
			try {
				Intent eulaIntent = new Intent(context, ValdeLinActivity.class);
				eulaIntent.putExtra("eula", true);
				eulaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				eulaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				JSONObject notification = new JSONObject(TapSettings.getEulaNotification());
				showNotification(context, eulaIntent, null, getNotificationBundleFromJson(notification));
				TapSettings.setLastEulaShown(context, System.currentTimeMillis());
			} catch (Exception e) {
				logE("Failed to show eula notification", e);
			}
		}
	}
	
	public void acceptEula() {
		internalAcceptEula(sContext);
	}
	
	/**
	 * Check for advertising
	 */
	public void showAd(String header, AdCallback callback) {
		Bundle extras = new Bundle();
		// The header goes into the ad extras only when it is non-empty, and is merged with the
		// server's settings in showInterstitial.
		if (!TextUtils.isEmpty(header)) {
			extras.putString("header", header);
		}
		showInterstitial(extras, callback);
	}
	
	/**
	 * A null header leaves the header out, and a null callback means a missing ad is not reported
	 * to anyone.
	 */
	public void showAd(String header) {
		showAd(header, null);
	}

	public void showAd(AdCallback callback) {
		showAd(null, callback);
	}

	public void showAd() {
		showAd(null, null);
	}
	
}
