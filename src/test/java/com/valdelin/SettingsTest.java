/*
 * Checks under Robolectric that TapSettings is filled by the SDK's initialization. One test
 * expects the developer key, EULA mode, test flag, hashed device id and notification resource ids
 * to be loaded. The other expects nothing to be loaded once the Android ID is cleared. Both tests
 * run setUp("none") before they use app.
 */
package com.valdelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SdkTestCase {

    @Test
    public void initializeLoadsManifestDeviceAndResources() throws Exception {
        setUp("none");
        // internalInitialize loads the settings only when hasRequiredPermissions holds.
        new ValdeLinSDK(app).internalInitialize();

        assertEquals("example-developer-key", TapSettings.getDeveloperKey());
        assertEquals(EulaMode.ValdeLin, TapSettings.getEulaMode());
        assertTrue(TapSettings.isTestMode());
        // MD5 of "test-android-id"
        assertEquals("1fef3b1f3f3176f1182ca9f9f341e189", TapSettings.getDeviceId());
        assertEquals("android_id", TapSettings.getDeviceIdType());
        // The expected values are the generated R constants, so these lines check that each getter
        // returns its own layout or view id, whatever number R assigns to it.
        assertEquals(R.layout.valdelin_notification_layout, TapSettings.getNotificationLayoutResource());
        assertEquals(R.id.valdelin_background_view, TapSettings.getNotificationBackgroundResource());
        assertEquals(R.id.valdelin_icon_image_view, TapSettings.getNotificationIconImageViewResource());
        assertEquals(R.id.valdelin_application_icon_image_view, TapSettings.getNotificationApplicationIconImageViewResource());
        assertEquals(R.id.valdelin_title_text_view, TapSettings.getNotificationTitleTextViewResource());
        assertEquals(R.id.valdelin_content_text_view, TapSettings.getNotificationContentTextViewResource());
        assertEquals(R.id.valdelin_extra_content_text_view, TapSettings.getNotificationExtraContentTextViewResource());
    }

    @Test
    public void withoutDeviceIdNothingIsLoaded() throws Exception {
        setUp("none");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // internalInitialize is skipped and TapSettings.initialize is called directly, so the
        // nulls below come from the missing Android ID rather than from the hasRequiredPermissions
        // condition.
        new ValdeLinSDK(app);
        TapSettings.initialize(app);

        assertNull(TapSettings.getDeviceId());
        // The developer key and user id are null as well, so a missing device id stops all
        // loading, not just the loading of the id.
        assertNull(TapSettings.getDeveloperKey());
        assertNull(TapSettings.getUserId());
    }
}
