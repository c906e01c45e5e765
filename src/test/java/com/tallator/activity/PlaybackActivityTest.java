/*
 * Saves two photos and a recording folder, with its AVI and screenshot, through PathConfig into
 * the folders PlaybackActivity reads. It then checks the list order, the picture shown for a
 * clicked recording, and Back. The recording's screenshot is blue and the photos are red, so the
 * shown picture's color tells which file was decoded.
 */
package com.tallator.activity;

import static com.tallator.TestUtil.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import com.lewei.yibo.videofishing.R;
import com.tallator.config.PathConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {
	@Test
	public void listsSavedFilesNewestFirstAndShowsTheChosenPicture() {
		PathConfig pathConfig = new PathConfig(RuntimeEnvironment.getApplication());
		pathConfig.savePhoto("VIDEOFISHING/PHOTOS", "20260101120000.jpg", jpeg(Color.RED));
		pathConfig.savePhoto("VIDEOFISHING/PHOTOS", "20260101120500.jpg", jpeg(Color.RED));
		pathConfig.savePhoto("VIDEOFISHING/VIDEOS/20260101120300", "20260101120300.jpg", jpeg(Color.BLUE));
		// The AVI is only 8 zero bytes, because the screen uses only its name and the .jpg beside
		// it.
		pathConfig.savePhoto("VIDEOFISHING/VIDEOS/20260101120300", "20260101120300.avi", new byte[8]);

		PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.lv_Playback_Files);
		assertEquals(3, list.getCount());
		// Newest first by name: the recording sorts between the two photos by its time, not
		// grouped by kind.
		assertEquals("20260101120500.jpg", list.getItemAtPosition(0));
		assertEquals("20260101120300.avi", list.getItemAtPosition(1));
		assertEquals("20260101120000.jpg", list.getItemAtPosition(2));

		// Row 1 is the recording, so the picture must be its blue screenshot, not a red photo.
		shadowOf(list).performItemClick(1);
		ImageView picture = activity.findViewById(R.id.iv_Playback_Picture);
		int pixel = ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(32, 24);
		assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);

		// Back must finish this screen and open MainActivity anew.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
