/*
 * Message codes posted to the UI Handler; ICameraOperation sends the record start, record stop and
 * storage-full codes.
 */
package com.tallator.config;

public class HandlerParams {
	public static final int RECORD_START = 16;
	public static final int RECORD_STOP = 17;
	public static final int SDCARD_FULL = 18;  //内存卡满了
	public static final int UPDATE_RECORDTIME = 19;
	public static final int CANCEL_MENUBAR = 20;
	public static final int RECORD_TIME_STOP = 21;
	
}
