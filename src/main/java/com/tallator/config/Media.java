/*
 * Holds one MediaActionSound, made with the instance, and plays its shutter click on request.
 */
package com.tallator.config;

import android.content.Context;
import android.media.MediaActionSound;

/**
 * The app's sounds.
 */
public class Media {
	private MediaActionSound sound = null;

	public Media(Context context) {
		sound = new MediaActionSound();
	}

	public void playShutter() {
		sound.play(MediaActionSound.SHUTTER_CLICK);
	}
}
