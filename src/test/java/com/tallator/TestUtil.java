/*
 * Helpers shared by the tests: jpeg makes frame bytes for the camera side, and await lets work on
 * other threads finish while the paused Robolectric main looper is run in between.
 */
package com.tallator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Frames for the stand-in camera, and a wait for what the app's threads do. */
public class TestUtil {
	/** A solid 64x48 JPEG frame. */
	public static byte[] jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 64x48 size is why tests read pixel (32, 24) as the middle of a frame.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * Runs the main looper until the condition holds, for 5 s at the most, moving its clock on with
	 * the real one.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The check comes after the looper runs, so messages posted by other threads are
			// handled before the condition is read.
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
