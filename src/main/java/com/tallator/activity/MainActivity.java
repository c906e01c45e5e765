/*
 * Live camera screen that sizes the video surface for the current orientation, starts capture in
 * onResume and stops it in onStop. Its buttons map to play/stop, photo, video recording, playback
 * and screen capture through ICameraOperation. The camera library is given mHandler, which also
 * receives messages from three Timers whose tasks only post message codes, so all view updates
 * happen on the UI thread. isRecording is set by the record button and cleared on every path that
 * calls stopVideoRecord, including the auto-stop that startRecordTimer schedules from the
 * configured record length.
 */
package com.tallator.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lewei.yibo.videofishing.R;
import com.tallator.config.HandlerParams;
import com.tallator.config.Media;
import com.tallator.config.PathConfig;
import com.tallator.config.SwitchConfig;
import com.calrora.ICameraOperation;
import com.calrora.SurfaceView;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	private static final String TAG = "MainActivity";

	/**
	 * Read once in onCreate; onResume sizes the surface from them, so they keep their
	 * creation-time values.
	 */
	private int screenWidth, screenHeight;

	/**
	 * Public and static, so they outlive this instance; set after layout by the Runnable posted
	 * from onResume, and 0 until then.
	 */
	public static int topMarginSurfaceView = 0;
	public static int widthSurfaceView = 0;

	private ICameraOperation iCameraOperation;

	private ImageView iv_Main_PlayStop, iv_Main_TakePhoto, iv_Main_TakeVideo,
			iv_Main_Playback, iv_Main_CutScreen, iv_Main_CutScreen_Background;

	private SurfaceView mSurfaceView;

	private LinearLayout layout_Record_State;
	private TextView txt_Main_RecordTime;

	private PathConfig mPathConfig;
	private SwitchConfig mSwitchConfig;
	private Media mMedia;

	private Timer mTimer;
	private MenubarTimerTask menubarTimerTask;
	private Timer showTimer;
	private ShowRecordTimerTask showTimerTask;
	private Timer recordTimer;
	private RecordTimerTask recordTimerTask;

	private final int MINSIZE = 0x01;
	private final int MIDSIZE = 0x02;
	private final int MAXSIZE = 0x03;
	private int mSize = MINSIZE;

	private boolean isRecording = false;

	/**
	 * True while capture is running; it picks the play/stop icon and which call the play/stop
	 * button makes.
	 */
	private boolean isStartMain = false;

	/**
	 * second is the wall-clock second last seen by setTime; recTime is the elapsed recording
	 * seconds shown in the label.
	 */
	private int second;
	private int recTime;

	private void widgetInit() {
		iv_Main_PlayStop = this.findViewById(R.id.iv_Main_PlayStop);
		iv_Main_PlayStop.setOnClickListener(clickListener);

		iv_Main_TakePhoto = this
				.findViewById(R.id.iv_Main_TakePhoto);
		iv_Main_TakePhoto.setOnClickListener(clickListener);

		iv_Main_TakeVideo = this
				.findViewById(R.id.iv_Main_TakeVideo);
		iv_Main_TakeVideo.setOnClickListener(clickListener);

		iv_Main_Playback = this.findViewById(R.id.iv_Main_Playback);
		iv_Main_Playback.setOnClickListener(clickListener);

		iv_Main_CutScreen = this
				.findViewById(R.id.iv_Main_CutScreen);
		iv_Main_CutScreen.setOnClickListener(clickListener);

		iv_Main_CutScreen_Background = this
				.findViewById(R.id.iv_Main_CutScreen_Background);

		txt_Main_RecordTime = this.findViewById(R.id.txt_Record_Time);

		layout_Record_State = this
				.findViewById(R.id.layout_record_state);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Log.d(TAG, String.valueOf(screenWidth) + "*" + screenHeight);

		mMedia = new Media(this);
		mPathConfig = new PathConfig(this);
		mSwitchConfig = new SwitchConfig(this);

		mSurfaceView = findViewById(R.id.mSurfaceView);
		mSurfaceView.setOnClickListener(clickListener);

		iCameraOperation = new ICameraOperation(this);
		iCameraOperation.setParams(mSurfaceView, mHandler, mPathConfig);

		widgetInit();

		// Created once and reused: each start method schedules a fresh task on its Timer, and
		// onDestroy cancels all three.
		showTimer = new Timer();
		mTimer = new Timer();
		recordTimer = new Timer();

		Log.e(TAG, " " + this.getResources().getConfiguration().orientation
				+ "2");
	}

	@Override
	protected void onResume() {
		super.onResume();

		RelativeLayout.LayoutParams rlp;

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			// Keep the 640x480 aspect ratio in portrait
			rlp = new RelativeLayout.LayoutParams(screenWidth, screenWidth * 480 / 640);
			// For example, on a 1080 x 1920 portrait screen the surface is 1080 x 810 and starts
			// 384 pixels down.
			rlp.topMargin = screenHeight / 5;
		} else {

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			rlp = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
			rlp.topMargin = 0;
		}

		mSurfaceView.setLayoutParams(rlp);

		// Posted so it runs after the new layout params have been laid out; reading getTop or
		// getWidth directly here would give the old layout. The capture overlay is then sized to
		// cover the surface exactly.
		mSurfaceView.post(new Runnable() {

			@Override
			public void run() {
				topMarginSurfaceView = mSurfaceView.getTop();
				widthSurfaceView = mSurfaceView.getWidth();
				Log.e(TAG,topMarginSurfaceView + " "+widthSurfaceView);
				
				RelativeLayout.LayoutParams lp  = new  RelativeLayout.LayoutParams(mSurfaceView.getWidth(), mSurfaceView.getHeight());
				lp.topMargin = mSurfaceView.getTop();
				lp.leftMargin = mSurfaceView.getLeft();
				
				iv_Main_CutScreen_Background.setLayoutParams(lp);
				
			}
		});

		// Runs on every resume, pairing with stopCapture in onStop, so the icon and isStartMain
		// return to the playing state each time.
		iCameraOperation.startCapture();
		iv_Main_PlayStop.setImageResource(R.drawable.main_playstop_stop_state);
		isStartMain = true;

	}

	/**
	 * Called from the UI-thread handler every 500 ms. It adds one second only when the wall-clock
	 * second differs from the last one seen, so two ticks within the same second count once. For
	 * example, recTime 3725 shows REC:01:02:05 (3725 / 3600 = 1, 125 / 60 = 2, 3725 % 60 = 5).
	 */
	private void setTime() {
		Time t = new Time();
		t.setToNow();
		int s = t.second;
		if (second != s) {
			second = s;
			recTime++;

			int time_h = recTime / 3600;
			int time_m = (recTime % 3600) / 60;
			int time_s = recTime % 60;

			txt_Main_RecordTime.setText("REC:" + String.format("%02d", time_h)
					+ ":" + String.format("%02d", time_m) + ":"
					+ String.format("%02d", time_s));
		}
	}

	/**
	 * Resets the count and takes the current second as the baseline, so the first increment comes
	 * at the next second change.
	 */
	private void initTime() {
		recTime = 0;
		Time time = new Time();
		time.setToNow();
		second = time.second;
	}

	private void clearTime() {
		second = 0;
	}

	private class ShowRecordTimerTask extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(HandlerParams.UPDATE_RECORDTIME);
		}
	}

	/**
	 * A cancelled TimerTask cannot be scheduled again, so each start cancels the previous task and
	 * schedules a new one. The first tick comes after 500 ms, then one every 500 ms.
	 */
	private void startShowRecordTimer() {
		if (showTimer != null && showTimerTask != null) {
			showTimerTask.cancel();
		}

		showTimerTask = new ShowRecordTimerTask();
		showTimer.schedule(showTimerTask, 500, 500);
	}

	private class MenubarTimerTask extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(HandlerParams.CANCEL_MENUBAR);
		}
	}

	private void startMenubarTimer() {
		if (mTimer != null && menubarTimerTask != null) {
			menubarTimerTask.cancel();
		}

		menubarTimerTask = new MenubarTimerTask();
		// A single shot after 1000 * 3 + 500 = 3500 ms.
		mTimer.schedule(menubarTimerTask, 1000 * 3 + 500);
	}

	private class RecordTimerTask extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(HandlerParams.RECORD_TIME_STOP);
		}
	}

	/**
	 * Cancelling the previous task keeps an auto-stop left over from an earlier recording from
	 * cutting a new one short.
	 */
	private void startRecordTimer() {
		if (recordTimer != null && recordTimerTask != null) {
			recordTimerTask.cancel();
		}

		recordTimerTask = new RecordTimerTask();

		int recordTime = 300;
		// Setting item 0 gives 180 s, 1 gives 300 s and 2 gives 600 s; any other value keeps the
		// 300 s default, scheduled as recordTime * 1000 ms.
		switch (mSwitchConfig.readRecordTimeItem()) {
		case 0:
			recordTime = 180;
			break;
		case 1:
			recordTime = 300;
			break;
		case 2:
			recordTime = 600;
			break;

		default:
			break;
		}

		recordTimer.schedule(recordTimerTask, recordTime * 1000);
	}

	/**
	 * Like the back key, this finishes the current screen before opening the next, so it is not
	 * left on the back stack.
	 */
	private void startIntent(Activity activity, Class<?> cls) {
		finish();
		Intent intent = new Intent(activity, cls);
		startActivity(intent);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_Main_PlayStop:

				if (isStartMain) {
					iv_Main_PlayStop.setImageResource(R.drawable.main_playstop_play_state);
					iCameraOperation.stopCapture();
					isStartMain = false;
				} else {
					iv_Main_PlayStop.setImageResource(R.drawable.main_playstop_stop_state);
					iCameraOperation.startCapture();
					isStartMain = true;
				}

				break;

			case R.id.iv_Main_TakePhoto:

				mMedia.playShutter();

				iCameraOperation.takePhoto();
				
				break;

			case R.id.iv_Main_TakeVideo:

				if (!isRecording) {
					
					iCameraOperation.startVideoRecord();
					startRecordTimer();
					isRecording = true;
				} else {
					
					// The auto-stop task is left scheduled; when it fires, RECORD_TIME_STOP checks
					// isRecording, so it does nothing if the recording was already stopped.
					iCameraOperation.stopVideoRecord();
					isRecording = false;
				}

				break;

			case R.id.iv_Main_Playback:

				if (isRecording) {
					iCameraOperation.stopVideoRecord();
					isRecording = false;
				}
				
				startIntent(MainActivity.this, PlaybackActivity.class);

				break;

			case R.id.iv_Main_CutScreen:

				// The overlay is shown, loaded with the current frame when getBitmap returns one,
				// and hidden again, all within this one UI-thread call. getAndSaveCurrentImage
				// runs only when a frame was available.
				iv_Main_CutScreen_Background.setVisibility(View.VISIBLE);
				Bitmap bmp = iCameraOperation.getBitmap();

				if (bmp != null) {
					iv_Main_CutScreen_Background.setImageBitmap(bmp);
					mPathConfig.getAndSaveCurrentImage();
				}

				iv_Main_CutScreen_Background.setVisibility(View.INVISIBLE);

				break;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back returns to a new LoadingActivity, because that screen finished itself before
		// opening this one. An active recording is stopped first, as on the playback path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isRecording) {
				iCameraOperation.stopVideoRecord();
				isRecording = false;
			}
			finish();
			Intent intent = new Intent(this, LoadingActivity.class);
			this.startActivity(intent);
			mKeyTime = System.currentTimeMillis();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private long mKeyTime;

	// Messages from the camera library and the record timers
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// RECORD_START resets the count and restarts the label tick. RECORD_STOP resets the
			// baseline second, restores the record icon and hides the record panel.
			switch (msg.what) {
			case HandlerParams.RECORD_START:
				initTime();
				layout_Record_State.setVisibility(View.VISIBLE);
				txt_Main_RecordTime.setText("REC:" + String.format("%02d", 0)
						+ ":" + String.format("%02d", 0) + ":"
						+ String.format("%02d", 0));
				startShowRecordTimer();
				break;

			case HandlerParams.RECORD_STOP:
				clearTime();
				iv_Main_TakeVideo
						.setImageResource(R.drawable.main_takevideo_state);
				layout_Record_State.setVisibility(View.INVISIBLE);
				break;

			case HandlerParams.SDCARD_FULL:
				Toast.makeText(MainActivity.this, "sd卡空间不足", Toast.LENGTH_LONG)
						.show();
				break;

			case HandlerParams.UPDATE_RECORDTIME:
				setTime();
				break;

			case HandlerParams.RECORD_TIME_STOP:
				if (isRecording) {
					iCameraOperation.stopVideoRecord();
					isRecording = false;
				}
				break;

			default:
				break;
			}

			return true;
		}
	});

	@Override
	protected void onStop() {
		super.onStop();

		// Pairs with startCapture in onResume, so capture stops whenever the screen is no longer
		// visible.
		iCameraOperation.stopCapture();
	}

	@Override
	protected void onDestroy() {
		// The timers made in onCreate end with this activity, so their threads do not pile up.
		super.onDestroy();

		showTimer.cancel();
		mTimer.cancel();
		recordTimer.cancel();
	}
}
