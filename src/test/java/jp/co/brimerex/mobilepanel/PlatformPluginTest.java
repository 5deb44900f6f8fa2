/*
 * Checks PlatformPlugin's app and device getters after MainActivity has passed it the Activity.
 * The device values are set after launch, so passing shows the getters read them when called, not
 * at init.
 */
package jp.co.brimerex.mobilepanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PlatformPluginTest {
	@Before
	public void launch() {
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void appInfoComesFromTheManifest() {
		// Name, version 1.0 and revision 1 come from the app's own resources and manifest.
		assertEquals("MobilePanel", PlatformPlugin.getAppName());
		assertEquals(1.0f, PlatformPlugin.getAppVersion(), 0f);
		assertEquals(1, PlatformPlugin.getAppRevision());
	}

	@Test
	public void deviceInfoComesFromTheSystem() {
		// Set after the @Before launch; the assertions below pass only if each getter reads the
		// current value.
		ShadowBuild.setManufacturer("Google");
		ShadowBuild.setModel("Pixel 8");
		ShadowBuild.setProduct("shiba");
		ShadowBuild.setVersionRelease("15");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));

		// Default screen qualifiers give 0, and the "large" qualifier below gives 1.
		assertEquals(0, PlatformPlugin.isTablet());
		// A manufacturer other than Amazon gives "Android"; "Amazon" gives "amazon-fireos" and
		// true from isAmazonDevice.
		assertEquals("Android", PlatformPlugin.getDeviceName());
		assertFalse(PlatformPlugin.isAmazonDevice());
		assertEquals("0123456789abcdef", PlatformPlugin.getUuid());
		assertEquals("Pixel 8", PlatformPlugin.getModel());
		assertEquals("shiba", PlatformPlugin.getProductName());
		assertEquals("15", PlatformPlugin.getOSVersion());
		// The SDK level comes back as a String, not an int.
		assertEquals("35", PlatformPlugin.getSDKVersion());
		assertEquals("Asia/Tokyo", PlatformPlugin.getTimeZoneID());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenIsATablet() {
		assertEquals(1, PlatformPlugin.isTablet());
	}

	@Test
	public void amazonManufacturerIsFireOs() {
		ShadowBuild.setManufacturer("Amazon");
		assertTrue(PlatformPlugin.isAmazonDevice());
		assertEquals("amazon-fireos", PlatformPlugin.getDeviceName());
	}
}
