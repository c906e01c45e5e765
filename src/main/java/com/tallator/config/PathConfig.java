/*
 * Every path is built from getRootPath, so savePhoto, the free-space check and the screen capture
 * all work under one root, and callers pass folders relative to it. getAndSaveCurrentImage draws
 * the whole window, cuts out the live-view area from MainActivity's static layout values and hands
 * the JPEG bytes to savePhoto. Those statics must therefore be set before it runs, and the context
 * must be an Activity.
 */
package com.tallator.config;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.calrora.ICameraOperation;
import com.tallator.activity.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Where the app keeps its pictures and recordings: the app's external files folder, which needs
 * no storage permission.
 */
public class PathConfig {
	private Context context = null;

	public PathConfig(Context context) {
		this.context = context;
	}

	public String getRootPath() {
		return context.getExternalFilesDir(null).getAbsolutePath();
	}

	/**
	 * Writes data as <root>/<folder>/<name>, making the folders as needed.
	 */
	public void savePhoto(String folder, String name, byte[] data) {
		File dir = new File(getRootPath(), folder);
		// Returns false both when the folders already exist and when making them fails; a failure
		// then shows up as an IOException from the stream below, which is only printed.
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Free space under the root folder in MB.
	 */
	public long getSdcardAvailableSize() {
		// Each division truncates, so 1.9 MB of usable space reads as 1.
		return new File(getRootPath()).getUsableSpace() / 1024 / 1024;
	}

	/**
	 * Saves the surface's area of the screen under PHOTOS, named by the time like a photo. The
	 * surface's own pixels are not drawn by the view tree, so the caller lays the current frame
	 * over it first.
	 */
	public void getAndSaveCurrentImage() {
		View decorView = ((Activity) context).getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(decorView.getWidth(),
				decorView.getHeight(), Bitmap.Config.ARGB_8888);
		decorView.draw(new Canvas(screen));
		int top = MainActivity.topMarginSurfaceView;
		int width = MainActivity.widthSurfaceView;
		// The height keeps a 4:3 shape, for example width 1080 gives 810. It is cut to the rows
		// left below top so the crop never runs past the screen's bottom edge, and x starts at 0,
		// so the surface is taken to span from the left edge.
		Bitmap area = Bitmap.createBitmap(screen, 0, top, width,
				Math.min(width * 480 / 640, screen.getHeight() - top));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		area.compress(Bitmap.CompressFormat.JPEG, 100, out);
		// Uses the same yyyyMMddHHmmss name as a photo, so PlaybackActivity lists it among the
		// photos in time order. Two captures in the same second write the same file, and the later
		// one replaces it.
		String name = new SimpleDateFormat("yyyyMMddHHmmss",
				java.util.Locale.getDefault()).format(new Date()) + ".jpg";
		savePhoto(ICameraOperation.parentName + "/" + "PHOTOS", name,
				out.toByteArray());
	}
}
