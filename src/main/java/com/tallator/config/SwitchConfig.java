/*
 * Reads the recording-length choice from the private preferences file SwitchConfig and looks it up
 * on every call, so a value committed by another screen or a test is picked up the next time.
 */
package com.tallator.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's switch settings, kept in its SharedPreferences.
 */
public class SwitchConfig {
	private Context context = null;

	public SwitchConfig(Context context) {
		this.context = context;
	}

	/**
	 * The recording length item: 0 is 180 s, 1 is 300 s, 2 is 600 s; 1 when nothing is stored.
	 */
	public int readRecordTimeItem() {
		SharedPreferences sp = context.getSharedPreferences("SwitchConfig",
				Context.MODE_PRIVATE);
		return sp.getInt("RecordTimeItem", 1);
	}
}
