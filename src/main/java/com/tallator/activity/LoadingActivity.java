/*
 * Start screen that either opens the live camera view or switches in place to a Wi-Fi settings
 * panel for the camera device. init wires every button to one shared click listener. Choosing a
 * setting opens a dialog, and valid input goes to sendCMD, which calls ICameraOperation on a
 * background thread and reports the outcome through handler as a toast. The isWifiSetShow flag
 * records which panel is showing; onBackPressed reads it to decide between returning to the main
 * panel and leaving the activity, and on leaving it first stops the command socket.
 */
package com.tallator.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lewei.yibo.videofishing.R;
import com.calrora.ICameraOperation;

public class LoadingActivity extends Activity {

	public static final String TAG = "LoadingActivity";

	/**
	 * Read once in init and used only to place the settings panel.
	 */
	private int screenHeight;
	
	/**
	 * Must run after setContentView, since every findViewById here looks up views of
	 * activity_loading. clickListener is a field initialiser, so it is already set when onCreate
	 * calls this, even though it is declared further down.
	 */
	private void init(){

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenHeight = dm.heightPixels;
		
		iCameraOperation = new ICameraOperation(this);

		iv_Loading_VideoStart = this.findViewById(R.id.iv_loading_videostart);
		iv_Loading_WifiSet = this.findViewById(R.id.iv_loading_wifiset);
		
		iv_Loading_VideoStart.setOnClickListener(clickListener);
		iv_Loading_WifiSet.setOnClickListener(clickListener);
		
		layout_Loading_Main = this.findViewById(R.id.layout_loading_main);

		layout_Loading_WifiSet = this.findViewById(R.id.layout_loading_wifiset);
		iv_Loading_WifiSet_WifiName = this.findViewById(R.id.iv_loading_wifiset_wifiname);
		iv_Loading_WifiSet_Password = this.findViewById(R.id.iv_loading_wifiset_password);
		iv_Loading_WifiSet_Factory = this.findViewById(R.id.iv_loading_wifiset_factory);
		iv_Loading_WifiSet_Back = this.findViewById(R.id.iv_loading_back);
		
		iv_Loading_WifiSet_WifiName.setOnClickListener(clickListener);
		iv_Loading_WifiSet_Password.setOnClickListener(clickListener);
		iv_Loading_WifiSet_Factory.setOnClickListener(clickListener);
		iv_Loading_WifiSet_Back.setOnClickListener(clickListener);

		// Place the Wi-Fi settings panel at a fixed fraction of the screen height
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Multiplying before dividing keeps the fraction in integer maths: a 1920-pixel-high
		// screen gives 1920 * 610 / 1100 = 1064 pixels.
		rlp.topMargin = screenHeight * 610 / 1100;
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout_Loading_WifiSet.setLayoutParams(rlp);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_loading);

		init();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Also reached from the on-screen back image, so both routes share this logic. With the
	 * settings panel open, it undoes each change made when the panel was opened; otherwise it
	 * stops the command socket before finishing.
	 */
	public void onBackPressed() {
		if( isWifiSetShow ){
			
			layout_Loading_WifiSet.setVisibility(View.GONE);
			iv_Loading_WifiSet_Back.setVisibility(View.INVISIBLE);
			iv_Loading_VideoStart.setVisibility(View.VISIBLE);
			iv_Loading_WifiSet.setVisibility(View.VISIBLE);
			layout_Loading_Main.setBackgroundResource(R.drawable.loading_bg);
			
			isWifiSetShow = false;
		}else{
			iCameraOperation.stopCmdSocket();
			finish();
		}
	};

	private ICameraOperation iCameraOperation;

	private ImageView iv_Loading_VideoStart, iv_Loading_WifiSet;
	
	private RelativeLayout layout_Loading_Main;

	private LinearLayout layout_Loading_WifiSet;
	private ImageView iv_Loading_WifiSet_Back, iv_Loading_WifiSet_WifiName,
			iv_Loading_WifiSet_Password, iv_Loading_WifiSet_Factory;

	/**
	 * Passed as the flag to wifiSetDialog and as cmdType to sendCMD; the dialog branches on
	 * FACTORY, and sendCMD picks the ICameraOperation call from these values.
	 */
	private static final int WIFISET_WIFINAME = 0;
	private static final int WIFISET_PASSWORD = 1;
	private static final int WIFISET_FACTORY = 2;
	private static final int WIFISET_REBOOT = 3;

	/**
	 * True only while the settings panel is showing; the wifiset click sets it and onBackPressed
	 * clears it.
	 */
	private boolean isWifiSetShow = false;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.iv_loading_videostart:
					// finish only schedules this activity's end, so the following startActivity
					// still runs. This screen leaves the back stack, and MainActivity starts a new
					// LoadingActivity when back is pressed.
					finish();
					
					Intent intent = new Intent(LoadingActivity.this,MainActivity.class);
					LoadingActivity.this.startActivity(intent);
					
					break;
	
				case R.id.iv_loading_wifiset:
									
					layout_Loading_WifiSet.setVisibility(View.VISIBLE);
					iv_Loading_WifiSet_Back.setVisibility(View.VISIBLE);
					iv_Loading_VideoStart.setVisibility(View.GONE);
					iv_Loading_WifiSet.setVisibility(View.GONE);
					
					layout_Loading_Main.setBackgroundResource(R.drawable.loading_wifiset_bg);
					
					isWifiSetShow = true;
									
					break;
				case R.id.iv_loading_back:
					onBackPressed();
					
					break;
	
				case R.id.iv_loading_wifiset_wifiname:
					wifiSetDialog("Change Wi-Fi Name", WIFISET_WIFINAME);
					
					break;
	
				case R.id.iv_loading_wifiset_password:
					wifiSetDialog("Change Wi-Fi Password", WIFISET_PASSWORD);
					
					break;
				case R.id.iv_loading_wifiset_factory:
					wifiSetDialog("Factory Default", WIFISET_FACTORY);
					
					break;
				default:
					
					break;
			}
		};
	};

	/**
	 * Replaced on each dialog; the OK listener reads this field, so it sees the box of the dialog
	 * built last.
	 */
	private EditText editText;
	
	/**
	 * The name and password dialogs carry a text box, while factory reset only asks for
	 * confirmation. Input that fails the checks shows a toast instead of sending. The dialog
	 * closes either way, so the user must reopen it to try again.
	 */
	private void wifiSetDialog(String message, final int flag) {
		editText = new EditText(this);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		if (flag != WIFISET_FACTORY) {
			dialog.setTitle(message).setView(editText)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Log.d("", "wifi set flag:" + flag);

									switch (flag) {
									case WIFISET_WIFINAME:

										String wifiName = editText.getText()
												.toString();
										if (wifiName.length() > 0) {
											sendCMD(flag, wifiName, null, 0, 0, 0);
										} else {
											Toast.makeText(
													LoadingActivity.this,
													"wifi name can not be null.",
													Toast.LENGTH_LONG).show();
										}

										break;

									case WIFISET_PASSWORD:

										String password = editText.getText()
												.toString();
										// For example, "abc12345" has 8 characters and is sent;
										// "abc1234" has 7 and only shows the toast.
										if (password.length() >= 8) {
											sendCMD(flag, null, password, 0, 0,
													0);
										} else {
											Toast.makeText(
													LoadingActivity.this,
													"wifi password can not less than 8.",
													Toast.LENGTH_LONG).show();
										}

										break;

									default:
										break;
									}
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).create().show();

		} else {
			dialog.setTitle(message)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									sendCMD(flag, null, null, 0, 0, 0);
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
								}
							}).create().show();
		}
	}

	/**
	 * The camera calls run on a new thread each time so they do not block the UI thread. They
	 * report back only through handler messages: 0 when the call returns a value above 0, and 1
	 * otherwise. The returned true is fixed and says nothing about the command's outcome.
	 */
	private boolean sendCMD(final int cmdType, final String wifiName,
			final String password, final int frameRate, final int width,
			final int height) {
		
		new Thread(new Runnable() {

					@Override
					public void run() {
						switch (cmdType) {
						case WIFISET_WIFINAME:

							int ret = iCameraOperation.sendChangeName(wifiName);
							if (ret > 0) {
								handler.sendEmptyMessage(0);
							} else {
								handler.sendEmptyMessage(1);
							}
							break;
						case WIFISET_PASSWORD:

							ret = iCameraOperation.sendChangePassword(password);
							if (ret > 0) {
								handler.sendEmptyMessage(0);
							} else {
								handler.sendEmptyMessage(1);
							}

							break;
						case WIFISET_FACTORY:

							ret = iCameraOperation.sendClearPassword();
							if (ret > 0) {
								handler.sendEmptyMessage(0);
							} else {
								handler.sendEmptyMessage(1);
							}
							break;

						case WIFISET_REBOOT:

							ret = iCameraOperation.sendReboot();
							Log.d(TAG, "ret:" + ret);
							if (ret > 0) {
								handler.sendEmptyMessage(0);
							} else {
								handler.sendEmptyMessage(1);
							}

							break;
						default:
							break;
						}
					}
				}).start();
		
		return true;
	}

	/**
	 * Created during construction on the UI thread, so the worker threads in sendCMD post their
	 * results here and the toasts appear on the UI thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				Toast.makeText(LoadingActivity.this, "Wi-Fi set success.", Toast.LENGTH_SHORT).show();
				break;
				
			case 1:
				Toast.makeText(LoadingActivity.this, "Wi-Fi set fail.", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
			return true;
		}
	});
}
