/*
 * Runs MainActivity against two solid JPEG frames, one red and one blue, served from a temporary
 * folder named by the system property camera.frames. It checks the live view, photo, capture,
 * recording and navigation by the files they leave under the app root's VIDEOFISHING folder. setUp
 * waits until a first frame is decoded, so every test starts with live video, and tearDown stops
 * capture and clears the property. The helpers read saved files, tell frame bytes or pixels from
 * anything else, and parse the AVI that a recording leaves.
 */
package com.tallator.activity;

import static com.tallator.TestUtil.await;
import static com.tallator.TestUtil.jpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaActionSound;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrora.ICameraOperation;
import com.lewei.yibo.videofishing.R;
import com.tallator.config.HandlerParams;
import com.tallator.config.PathConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder frames = new TemporaryFolder();

	/**
	 * Made once per test instance and compared byte for byte with saved files, so a saved photo
	 * must be one of these frames unchanged.
	 */
	private byte[] red = jpeg(Color.RED), blue = jpeg(Color.BLUE);
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ICameraOperation camera;
	private File videofishing;

	@Before
	public void setUp() throws Exception {
		Files.write(frames.newFile("1.jpg").toPath(), red);
		Files.write(frames.newFile("2.jpg").toPath(), blue);
		// Set before the activity is built, so the camera finds frames as soon as capture starts.
		System.setProperty("camera.frames", frames.getRoot().getPath());
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		camera = ReflectionHelpers.getField(activity, "iCameraOperation");
		videofishing = new File(new PathConfig(activity).getRootPath(), "VIDEOFISHING");
		await(() -> camera.getBitmap() != null);
	}

	@After
	public void tearDown() {
		camera.stopCapture();
		System.clearProperty("camera.frames");
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private File[] files(String folder) {
		File[] list = new File(videofishing, folder).listFiles();
		// A folder not made yet lists as null. Treating that as empty lets waits such as
		// files("PHOTOS").length == 1 poll before the first save.
		return list == null ? new File[0] : list;
	}

	private boolean isFrame(byte[] data) {
		return Arrays.equals(red, data) || Arrays.equals(blue, data);
	}

	/** Whether the pixel is the red or the blue of a frame. */
	private boolean isFrame(int pixel) {
		// JPEG shifts colors slightly, so exact values are not checked. Pure red or blue gives a
		// red-blue difference near 255 with green near 0, while white, black or grey gives a
		// difference near 0.
		return Math.abs(Color.red(pixel) - Color.blue(pixel)) > 180 && Color.green(pixel) < 60;
	}

	private boolean newFrameWithin(long millis) throws InterruptedException {
		Bitmap bitmap = camera.getBitmap();
		Thread.sleep(millis);
		// Compares identity, not pixels: the test counts on each decoded frame being a new Bitmap
		// object.
		return camera.getBitmap() != bitmap;
	}

	/** Whether the recording's AVI was closed: its RIFF size is written only then. */
	private boolean aviClosed() throws IOException {
		File folder = files("VIDEOS")[0];
		byte[] file = Files.readAllBytes(new File(folder, folder.getName() + ".avi").toPath());
		// Offset 4 holds the RIFF size, which is the file length less the 8 bytes of the RIFF tag
		// and size field. At start the shadow's header claims 224 while the 224-byte file needs
		// 216, and only the rewrite on stop makes the two agree.
		return ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).getInt(4) == file.length - 8;
	}

	private long timerThreads() {
		// java.util.Timer names its threads Timer-<n> by default, so this counts every such Timer
		// alive in the JVM, not just the activity's.
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().startsWith("Timer-")).count();
	}

	private View recordState() {
		return activity.findViewById(R.id.layout_record_state);
	}

	@Test
	public void framesAreDecodedForTheSurfaceBelowTheTopFifth() {
		// (32, 24) is the middle of a 64x48 frame from TestUtil.jpeg, away from any edge.
		assertTrue(isFrame(camera.getBitmap().getPixel(32, 24)));

		View surface = activity.findViewById(R.id.mSurfaceView);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		// Expects the surface to start one fifth of the screen height down and to be full width at
		// 4:3. For example, a 480x800 screen gives top 160, width 480 and height 360.
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels / 5, surface.getTop());
		assertEquals(width, surface.getWidth());
		assertEquals(width * 3 / 4, surface.getHeight());
	}

	@Test
	@Config(qualifiers = "land")
	public void surfaceFillsTheScreenInLandscape() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) activity
				.findViewById(R.id.mSurfaceView).getLayoutParams();

		// In landscape the expected layout drops the margin and the 4:3 shape and covers the whole
		// display.
		assertEquals(0, lp.topMargin);
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, lp.width);
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels, lp.height);
	}

	@Test
	public void playStopStopsAndRestartsCapture() throws Exception {
		ImageView playStop = activity.findViewById(R.id.iv_Main_PlayStop);
		click(R.id.iv_Main_TakeVideo);
		// Recording first means the stop must also close the recording's AVI.
		await(() -> recordState().getVisibility() == View.VISIBLE);

		click(R.id.iv_Main_PlayStop);
		// Checked right after the click without waiting, so the AVI must be closed within the
		// click itself.
		assertTrue(aviClosed());
		assertEquals(activity.getDrawable(R.drawable.main_playstop_play_state).getConstantState(),
				playStop.getDrawable().getConstantState());
		// 200 ms lets a frame already in progress land. Then 300 ms, over four frame periods at
		// about 67 ms each, must bring none.
		Thread.sleep(200);
		assertFalse(newFrameWithin(300));

		click(R.id.iv_Main_PlayStop);
		assertEquals(activity.getDrawable(R.drawable.main_playstop_stop_state).getConstantState(),
				playStop.getDrawable().getConstantState());
		assertTrue(newFrameWithin(300));
	}

	@Test
	public void takePhotoPlaysShutterAndSavesTheNextFrame() throws Exception {
		click(R.id.iv_Main_TakePhoto);

		// The shutter plays during the click itself, while the file may come later, hence the
		// wait.
		assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
		await(() -> files("PHOTOS").length == 1);
		File photo = files("PHOTOS")[0];
		// The 14 digits are the yyyyMMddHHmmss save time. The bytes must equal a served frame, so
		// the photo is the camera's JPEG stored unchanged.
		assertTrue(photo.getName().matches("\\d{14}\\.jpg"));
		assertTrue(isFrame(Files.readAllBytes(photo.toPath())));
	}

	@Test
	public void recordVideoCountsAndWritesAnAviOfTheFrames() throws Exception {
		TextView recordTime = activity.findViewById(R.id.txt_Record_Time);

		click(R.id.iv_Main_TakeVideo);
		await(() -> recordState().getVisibility() == View.VISIBLE);
		// The counter reads zero as soon as the recording state shows, and it must reach one
		// second within await's limit.
		assertEquals("REC:00:00:00", recordTime.getText().toString());
		await(() -> recordTime.getText().toString().equals("REC:00:00:01"));
		click(R.id.iv_Main_TakeVideo);
		await(() -> recordState().getVisibility() == View.INVISIBLE);

		File folder = files("VIDEOS")[0];
		String time = folder.getName();
		assertTrue(time.matches("\\d{14}"));
		byte[] screenshot = Files.readAllBytes(new File(folder, time + ".jpg").toPath());
		byte[] file = Files.readAllBytes(new File(folder, time + ".avi").toPath());
		ByteBuffer avi = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFFAVI ", new String(file, 0, 4) + new String(file, 8, 4));
		assertEquals(file.length - 8, avi.getInt(4));
		// Offset 48 is avih's total-frames field. It follows 12 bytes of RIFF head, 12 of the hdrl
		// LIST head and 8 of avih's tag and size, then four ints: microseconds per frame, max
		// bytes per second, padding and flags.
		int frameCount = avi.getInt(48);
		// A loose floor for over a second of recording at about 15 frames a second.
		assertTrue(frameCount >= 5);
		// Each movi chunk is one of the camera's frames, the first one the screenshot.
		int at = 224;
		// Chunks are walked from offset 224, where the fixed header ends with the movi list head.
		for (int i = 0; i < frameCount; i++) {
			assertEquals("00dc", new String(file, at, 4));
			byte[] chunk = Arrays.copyOfRange(file, at + 8, at + 8 + avi.getInt(at + 4));
			assertTrue(isFrame(chunk));
			if (i == 0) {
				// The recording's first frame is stored byte for byte as its screenshot, which
				// PlaybackActivity shows for the recording.
				assertArrayEquals(screenshot, chunk);
			}
			// Each chunk is its 8-byte head plus data, padded to an even length, so a 1001-byte
			// frame moves at on by 1010.
			at += 8 + chunk.length + chunk.length % 2;
		}
		assertEquals("idx1", new String(file, at, 4));
		// The index follows the last chunk and holds 16 bytes per frame.
		assertEquals(16 * frameCount, avi.getInt(at + 4));
	}

	@Test
	public void recordingStopsByItselfAfterTheChosenLength() throws Exception {
		List<Long> delays = new ArrayList<Long>();
		List<TimerTask> tasks = new ArrayList<TimerTask>();
		// This Timer subclass records each schedule call instead of running it, so the test fires
		// the stop task itself rather than waiting minutes.
		ReflectionHelpers.setField(activity, "recordTimer", new Timer() {
			@Override
			public void schedule(TimerTask task, long delay) {
				delays.add(delay);
				tasks.add(task);
			}
		});
		for (int item = 0; item < 3; item++) {
			// commit writes synchronously, before the click reads the setting.
			activity.getSharedPreferences("SwitchConfig", Context.MODE_PRIVATE).edit()
					.putInt("RecordTimeItem", item).commit();
			click(R.id.iv_Main_TakeVideo);
			await(() -> recordState().getVisibility() == View.VISIBLE);
			// Each round schedules exactly one task, so item indexes the task of this round's
			// recording.
			tasks.get(item).run();
			await(() -> recordState().getVisibility() == View.INVISIBLE);
		}
		// Items 0, 1 and 2 must map to 180, 300 and 600 s, given in milliseconds.
		assertEquals(List.of(180000L, 300000L, 600000L), delays);
	}

	@Test
	public void recordTimeShowsHoursMinutesAndSeconds() {
		// 3724 s is 1 h 2 min 4 s, yet 01:02:05 is expected, so one UPDATE_RECORDTIME message
		// counts a second onward before the text is shown.
		ReflectionHelpers.setField(activity, "recTime", 3724);
		ReflectionHelpers.setField(activity, "second", -1);
		Handler handler = ReflectionHelpers.getField(activity, "mHandler");
		handler.sendEmptyMessage(HandlerParams.UPDATE_RECORDTIME);
		shadowOf(activity.getMainLooper()).idle();

		assertEquals("REC:01:02:05",
				((TextView) activity.findViewById(R.id.txt_Record_Time)).getText().toString());
	}

	@Test
	public void captureSavesTheSurfaceAreaWithTheFrame() {
		click(R.id.iv_Main_CutScreen);

		// The view iv_Main_CutScreen_Background is hidden again, and the photo written, by the
		// time the click returns, so no wait is needed.
		assertEquals(View.INVISIBLE,
				activity.findViewById(R.id.iv_Main_CutScreen_Background).getVisibility());
		File[] photos = files("PHOTOS");
		assertEquals(1, photos.length);
		Bitmap capture = BitmapFactory.decodeFile(photos[0].getPath());
		assertEquals(MainActivity.widthSurfaceView, capture.getWidth());
		// The width and 4:3 height match the crop in PathConfig.getAndSaveCurrentImage, which
		// holds only while the surface fits on the screen below its top.
		assertEquals(MainActivity.widthSurfaceView * 3 / 4, capture.getHeight());
		// Pixels two rows in from the top and bottom edges must show a frame, so the crop lines up
		// with the surface and the frame was laid over it.
		assertTrue(isFrame(capture.getPixel(capture.getWidth() / 2, 2)));
		assertTrue(isFrame(capture.getPixel(capture.getWidth() / 2, capture.getHeight() - 3)));
	}

	@Test
	public void playbackEndsRecordingAndOpensPlayback() throws InterruptedException {
		click(R.id.iv_Main_TakeVideo);
		await(() -> recordState().getVisibility() == View.VISIBLE);

		click(R.id.iv_Main_Playback);

		assertTrue(activity.isFinishing());
		assertEquals(PlaybackActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The recording ends after the click returns, so this needs a wait where the checks above
		// do not.
		await(() -> recordState().getVisibility() == View.INVISIBLE);
	}

	@Test
	public void backOpensLoadingAndLeavingStopsCapture() throws Exception {
		click(R.id.iv_Main_TakeVideo);
		await(() -> recordState().getVisibility() == View.VISIBLE);

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back closes the AVI within the key handler itself.
		assertTrue(aviClosed());
		controller.pause().stop();

		assertTrue(activity.isFinishing());
		assertEquals(LoadingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		Thread.sleep(200);
		// After pause and stop, capture must be stopped, so no new frame arrives.
		assertFalse(newFrameWithin(300));
		long timers = timerThreads();
		// Destroying must end three Timer threads, measured against the count taken just before.
		controller.destroy();
		await(() -> timerThreads() == timers - 3);
	}
}
