/*
 * Checks, after one launch, that the engine view is the first child of the content view and that
 * three of the plug-ins work with the Activity they were given. These are the app name from
 * resources, a shown indicator dialog, and startDevice reporting status 10.
 */
package jp.co.brimerex.mobilepanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.Panel;
import stubs.ShadowBTLEPlugin;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startShowsTheEngineViewAndHandsTheActivityToThePlugins() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(Cocos2dxGLSurfaceView.getInstance(), content.getChildAt(0));

		assertEquals(activity.getString(R.string.app_name), PlatformPlugin.getAppName());
		IndicatorPlugin.show("Loading");
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Calls is static, so it is cleared to make get(0) the first callback caused by this
		// start.
		ShadowBTLEPlugin.calls.clear();
		assertTrue(ShadowBTLEPlugin.start(Panel.SERVICE));
		assertEquals("nativeStatusCallback(42, 10)", ShadowBTLEPlugin.calls.get(0));
	}
}
