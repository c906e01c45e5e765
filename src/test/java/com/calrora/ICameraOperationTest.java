/*
 * Checks two paths of ICameraOperation under Robolectric. The first is that the command thread
 * started by startCmdThread reads the UART answer and logs it under the tag ICameraOperation. The
 * second is that takePhoto and startVideoRecord check free space through the PathConfig given to
 * setParams and report a full card to the handler.
 */
package com.calrora;

import static com.tallator.TestUtil.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tallator.config.HandlerParams;
import com.tallator.config.PathConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ICameraOperationTest {
	private Context context = RuntimeEnvironment.getApplication();

	@Test
	public void cmdThreadLogsWhatTheUartAnswers() throws InterruptedException {
		ICameraOperation camera = new ICameraOperation(context);
		camera.startCmdThread();
		try {
			// The result is read from Robolectric's captured log. stopCmdSocket in finally runs
			// even when await fails, so no command thread outlives the test.
			await(() -> ShadowLog.getLogsForTag("ICameraOperation").stream()
					.anyMatch(log -> log.msg.equals("data len:7 data:abcdefg")));
		} finally {
			camera.stopCmdSocket();
		}
	}

	@Test
	public void photoNeedsOver100MbAndVideoOver300Mb() {
		List<Integer> messages = new ArrayList<Integer>();
		ICameraOperation camera = new ICameraOperation(context);
		camera.setParams(null, new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)),
				new PathConfig(context) {
					@Override
					public long getSdcardAvailableSize() {
						// 200 MB lies between the two limits, so only the recording should be
						// refused, giving exactly one SDCARD_FULL.
						return 200;
					}
				});

		camera.takePhoto();
		camera.startVideoRecord();
		// The handler runs on the main looper, so its messages are counted only after the looper
		// is idled.
		org.robolectric.Shadows.shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(HandlerParams.SDCARD_FULL), messages);
	}
}
