/*
 * Tests LoadingActivity's start button, its Wi-Fi panel and the dialogs that send a new name or
 * password, reading the camera's Wi-Fi settings from the static fields of ShadowICameraOperation.
 * setUp resets those fields before each activity is built, because static fields outlive a test.
 * Each dialog test then opens the panel, fills the dialog and waits for the toast that reports the
 * result, which may come only after the looper has run.
 */
package com.tallator.activity;

import static com.tallator.TestUtil.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.calrora.ICameraOperation;
import com.lewei.yibo.videofishing.ShadowICameraOperation;
import com.lewei.yibo.videofishing.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
	private LoadingActivity activity;

	@Before
	public void setUp() {
		// Static fields keep their values between tests in one run, so they are set here. The
		// password starts non-null so that a sent, a refused and a cleared password can be told
		// apart.
		ShadowICameraOperation.wifiName = null;
		ShadowICameraOperation.wifiPassword = "oldpassword";
		activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/** Opens the panel's dialog, types the text and presses OK. */
	private void dialog(int id, String text) {
		click(R.id.iv_loading_wifiset);
		click(id);
		// The dialog's custom view is cast to EditText, so this helper only suits dialogs whose
		// whole view is one text field. A null text skips the cast, for the factory-reset dialog,
		// which has nothing to type.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) {
			((EditText) shadowOf(dialog).getView()).setText(text);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private void awaitToast(String text) throws InterruptedException {
		// Waits for any toast and then compares, so a toast with the wrong text fails at once
		// instead of timing out.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startOpensLiveView() {
		click(R.id.iv_loading_videostart);

		// The test expects the loading screen to finish itself as it opens the live view.
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wifiPanelShowsAndBackHidesItThenCloses() {
		View panel = activity.findViewById(R.id.layout_loading_wifiset);
		click(R.id.iv_loading_wifiset);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_loading_back).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.iv_loading_videostart).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.iv_loading_wifiset).getVisibility());
		// Drawables are compared by constant state, which is shared by drawables loaded from the
		// same resource, because the drawable objects themselves differ.
		assertEquals(activity.getDrawable(R.drawable.loading_wifiset_bg).getConstantState(),
				activity.findViewById(R.id.layout_loading_main).getBackground().getConstantState());

		click(R.id.iv_loading_back);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_loading_videostart).getVisibility());

		click(R.id.iv_loading_wifiset);
		// With the panel open, Back only closes the panel; only a second Back finishes the screen.
		activity.onBackPressed();
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(!activity.isFinishing());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		ICameraOperation camera = ReflectionHelpers.getField(activity, "iCameraOperation");
		// After finishing, the name command returns 0, which in ShadowICameraOperation means the
		// command connection is closed, so leaving the screen must close it.
		assertEquals(0, camera.sendChangeName("closed"));
	}

	@Test
	public void wifiNameIsSent() throws InterruptedException {
		dialog(R.id.iv_loading_wifiset_wifiname, "FishCam");

		awaitToast("Wi-Fi set success.");
		assertEquals("FishCam", ShadowICameraOperation.wifiName);
	}

	@Test
	public void emptyWifiNameIsNotSent() throws InterruptedException {
		// An empty name gets the error toast, and wifiName stays null from setUp, so nothing
		// reached the camera.
		dialog(R.id.iv_loading_wifiset_wifiname, "");

		awaitToast("wifi name can not be null.");
		assertNull(ShadowICameraOperation.wifiName);
	}

	@Test
	public void wifiPasswordIsSent() throws InterruptedException {
		dialog(R.id.iv_loading_wifiset_password, "12345678");

		awaitToast("Wi-Fi set success.");
		assertEquals("12345678", ShadowICameraOperation.wifiPassword);
		// The password must reach the camera without ever appearing in a log message.
		assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("12345678")));
	}

	@Test
	public void shortWifiPasswordIsNotSent() throws InterruptedException {
		// Seven characters is one short of the eight required, so the stored password keeps
		// setUp's value.
		dialog(R.id.iv_loading_wifiset_password, "1234567");

		awaitToast("wifi password can not less than 8.");
		assertEquals("oldpassword", ShadowICameraOperation.wifiPassword);
	}

	@Test
	public void factoryDefaultClearsPassword() throws InterruptedException {
		dialog(R.id.iv_loading_wifiset_factory, null);

		awaitToast("Wi-Fi set success.");
		// The password going from setUp's value to null shows that the clear command reached the
		// camera.
		assertNull(ShadowICameraOperation.wifiPassword);
	}

	@Test
	public void closedConnectionFails() throws InterruptedException {
		ICameraOperation camera = ReflectionHelpers.getField(activity, "iCameraOperation");
		// With the command connection closed, every send returns 0 in the shadow, and the test
		// expects a fail toast with the name left unset.
		camera.stopCmdSocket();

		dialog(R.id.iv_loading_wifiset_wifiname, "FishCam");

		awaitToast("Wi-Fi set fail.");
		assertNull(ShadowICameraOperation.wifiName);
	}
}
