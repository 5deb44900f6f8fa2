/*
 * Checks that UtilityPlugin.convSJIStoUTF8 decodes a Shift_JIS byte array into the expected
 * String, after launching MainActivity has initialised the plug-in.
 */
package jp.co.brimerex.mobilepanel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityPluginTest {
	@Test
	public void shiftJisBytesBecomeText() {
		Robolectric.buildActivity(MainActivity.class).setup();
		byte[] sjis = {0x41, (byte) 0x83, 0x70, (byte) 0x83, 0x6c, (byte) 0x83, (byte) 0x8b, (byte) 0x88, (byte) 0xea};
		assertEquals("Aパネル一", UtilityPlugin.convSJIStoUTF8(sjis));
	}
}
