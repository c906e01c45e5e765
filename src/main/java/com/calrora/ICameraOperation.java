/*
 * Drives a native camera client. A capture thread pulls encoded frames, decodes them, draws them
 * on the SurfaceView, and on request saves one as a photo or passes frames to a native AVI
 * recorder. takePhoto and startVideoRecord only set flags, which the capture thread acts on at its
 * next decoded frame. Recording adds a second thread that polls for the newest frame every 20 ms.
 * A separate command thread repeatedly sends a fixed seven-byte message and logs the replies.
 * setParams must run before startCapture.
 */
package com.calrora;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.tallator.config.HandlerParams;
import com.tallator.config.PathConfig;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ICameraOperation {
	static {
		// Loaded when the class is first used, before any native method below can run.
		System.loadLibrary("openal");
		System.loadLibrary("socket");
		System.loadLibrary("video_avi");
	}

	private static final String TAG = "ICameraOperation";

	public static final String parentName = "VIDEOFISHING";
	private Context context = null;
	private SurfaceView mSurfaceView = null;
	private Handler handler = null;
	private PathConfig mPathConfig = null;

	private String photoName = null;
	private String videoName = null;

	/**
	 * Kept so startCapture will not start a second loop while one is alive.
	 */
	private Thread captureThread = null;
	private Thread cmdThread = null;
	/**
	 * Last decoded frame. It is written by the capture thread, read by getBitmap, and stays null
	 * until a frame decodes.
	 */
	Bitmap bmp = null;
	private boolean isStop = false;
	private boolean isStopCmd = false;
	private volatile boolean need_take_photo = false;
	private boolean need_take_video = false;
	private boolean isRecording = false;
	private volatile boolean has_new_frame = false;

	/**
	 * Only the array reference is shared, so the writer reads whichever frame was stored last.
	 */
	private byte[] recordData = null;

	public final static byte CMD_UART_SENDDATA = 5;
	public final static byte CMD_UART_RECVDATA = 8;

	/**
	 * The native socket is opened once per instance; stopCmdSocket closes it.
	 */
	public ICameraOperation(Context context) {
		this.context = context;
		iCameraInitSocket();
	}

	public void setParams(SurfaceView mySurfaceView, Handler handler,
			PathConfig mPathConfig) {
		this.mSurfaceView = mySurfaceView;
		this.handler = handler;
		this.mPathConfig = mPathConfig;
	}

	public void startCapture() {
		if (captureThread == null || !captureThread.isAlive()) {
			isStop = false;
			captureThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Server start and stop both run on this thread, so isStop only takes effect
					// after the current iCameraGetFrame returns.
					iCameraServerStart();
					while (!isStop) {
						byte[] data = iCameraGetFrame();
						if (data != null && data.length > 0) {
							bmp = BitmapFactory
									.decodeByteArray(data, 0, data.length);
							// A frame that fails to decode is neither shown, saved nor recorded.
							if (bmp != null) {
								mSurfaceView.SetBitmap(bmp);
								if (need_take_photo) {
									mPathConfig.savePhoto(
											parentName + "/" + "PHOTOS",
											photoName, data);
									need_take_photo = false;
								}
								if (need_take_video) {
									// The first frame after startVideoRecord opens the file and
									// becomes its cover image; later frames only update
									// recordData.
									if (!isRecording) {
										isRecording = true;
										startRecordThread(data, data.length);
									}
									setRecordData(data, data.length);
								}
							}
						} else {
							try {
								// Null or empty frame: a short pause keeps the loop from spinning
								// at full speed.
								Thread.sleep(1);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					isStop = true;
					iCameraServerStop();
				}
			});
			captureThread.start();
		}
	}

	public Bitmap getBitmap() {
		return bmp;
	}

	public void takePhoto() {
		// A photo needs more than 100 from getSdcardAvailableSize. Names have one-second
		// resolution, so two photos taken within the same second get the same name.
		if (mPathConfig.getSdcardAvailableSize() > 100) {
			SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss",
					Locale.getDefault());
			long time = System.currentTimeMillis();
			Date curDate = new Date(time);
			String timeString = s.format(curDate);
			photoName = timeString + ".jpg";
			// Set after the name, so the capture thread never saves under an old one.
			need_take_photo = true;
		} else {
			handler.sendEmptyMessage(HandlerParams.SDCARD_FULL);
		}
	}

	public void startVideoRecord() {
		// Recording needs more than 300 from getSdcardAvailableSize, where a photo needs more than
		// 100.
		if (mPathConfig.getSdcardAvailableSize() > 300) {
			need_take_video = true;
		} else {
			handler.sendEmptyMessage(HandlerParams.SDCARD_FULL);
		}
	}

	public void stopVideoRecord() {
		// Clearing isRecording ends the record thread's loop, which then posts RECORD_STOP; the
		// native recorder is stopped here directly.
		isRecording = false;
		need_take_video = false;
		iCameraRecStop();
	}

	private void setRecordData(byte[] data, int length) {
		if (data.length > 0) {
			// The buffer is stored before the flag that tells the writer it is there.
			recordData = data;
			has_new_frame = true;
		}
	}

	/**
	 * Runs on the capture thread. One stamp with one-second resolution names a folder under
	 * VIDEOS, plus the cover .jpg and the .avi inside it. photoName is overwritten in the process.
	 */
	private void startRecordThread(byte[] imageData, int imageSize) {
		SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.getDefault());
		long time = System.currentTimeMillis();
		Date curDate = new Date(time);
		String timeString = s.format(curDate);
		photoName = timeString + ".jpg";
		videoName = timeString + ".avi";
		/**** Save screenshots ****/
		mPathConfig.savePhoto(parentName + "/" + "VIDEOS" + "/" + timeString,
				photoName, imageData);
		String addr = mPathConfig.getRootPath() + "/" + parentName + "/"
				+ "VIDEOS" + "/" + timeString + "/" + videoName;
		Log.e(TAG, addr);
		handler.sendEmptyMessage(HandlerParams.RECORD_START);
		/**** start to record video ****/
		iCameraRecSetParams(640, 480, 15);
		iCameraRecStart(addr);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each pass writes at most one frame, so frames arriving faster than one per 20 ms
				// replace one another before they are written.
				while (isRecording) {
					if (has_new_frame) {
						// Cleared before the read, so a frame stored meanwhile is not lost.
						has_new_frame = false;
						byte[] data = recordData;
						iCameraRecInsertData(data, data.length);
					}
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				handler.sendEmptyMessage(HandlerParams.RECORD_STOP);
			}
		}).start();

	}

	public void stopCapture() {
		// Lowers flags and closes a running recording. The capture thread sees isStop on its next
		// pass and stops the native server itself.
		need_take_photo = false;
		need_take_video = false;
		if (isRecording) {
			iCameraRecStop();
		}
		isRecording = false;
		isStop = true;
	}

	/**
	 * Each pass sends seven bytes with type 1 and CMD_UART_SENDDATA, waits 500 ms, then reads
	 * once. With no data it waits another 30 ms, so an empty pass takes about 530 ms.
	 */
	public void startCmdThread() {
		if (cmdThread == null || !cmdThread.isAlive()) {
			isStopCmd = false;
			cmdThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!isStopCmd) {
						byte[] senddata = { 'a', 'b', 'c', 'd', 'e', 'f', 'g' };
						iCameraInsertCmdData(senddata, senddata.length, 1,
								CMD_UART_SENDDATA);
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						byte[] data = iCameraGetCmdData();
						if (data != null && data.length > 0) {
							Log.e(TAG, "data len:" + data.length + " data:"
									+ new String(data));
						} else {
							try {
								Thread.sleep(30);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});
			cmdThread.start();
		}
	}

	public void stopCmdSocket() {
		// The loop checks isStopCmd only at the top of a pass, so a pass already under way runs to
		// its end.
		isStopCmd = true;
		iCameraCloseSocket();
	}

	public native void iCameraServerStart();

	public native void iCameraServerStop();

	public native int iCameraInitSocket();

	public native int iCameraCloseSocket();

	public native byte[] iCameraGetFrame();

	public native byte[] getResolution();

	public native byte[] iCameraGetCmdData();

	public native void iCameraInsertCmdData(byte[] cmdData, int dataSize,
			int type, byte command);

	public native void iCameraRecSetParams(int width, int height, int fps);

	public native void iCameraRecStart(String address);

	public native void iCameraRecInsertData(byte[] cmdData, int dataSize);

	public native void iCameraRecStop();

	public native int sendChangeResolution(int w, int h);

	public native int sendChangePassword(String data);

	public native int sendClearPassword();

	public native int sendChangeName(String data);

	public native int sendReboot();

	public native void iCameraOpenVoice();

	public native void iCameraCloseVoice();

	public native byte[] iCameraGetVoice(double time);

	public native byte[] iCameraGetOneFrame(int index);

	public native byte[] iCameraGetOneSecond(double time);

	public native double iCameraGetTotalTime();

	public native int iCameraGetTotalFrame();

	public native void iCameraOpenFile(String address);

	public native void iCameraWriteData(byte[] data);

	public native void iCameraCloseFile();
}
