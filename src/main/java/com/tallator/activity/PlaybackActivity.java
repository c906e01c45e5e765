/*
 * Builds one list of saved files when the screen is created and keeps it in step with the list
 * view. The row names are taken from the sorted files in the same order, so a clicked row's
 * position indexes files directly. Photos come from one folder and recordings from each subfolder
 * of another, both under the root that PathConfig gives. The click handler turns a recording's
 * path into its screenshot's path and decodes that into the image view, and Back hands control to
 * a fresh MainActivity.
 */
package com.tallator.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.lewei.yibo.videofishing.R;
import com.tallator.config.PathConfig;
import com.calrora.ICameraOperation;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the photos and recordings that the live view saved, newest first, and shows the chosen
 * one's picture: a photo itself, or the screenshot saved beside a recording.
 */
public class PlaybackActivity extends Activity {

	private ImageView iv_Playback_Picture;
	private ListView lv_Playback_Files;

	/**
	 * Filled only in onCreate and not changed after, so its order matches the adapter's rows, and
	 * the click handler reads it by row position.
	 */
	private List<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_playback);

		iv_Playback_Picture = this
				.findViewById(R.id.iv_Playback_Picture);
		lv_Playback_Files = this.findViewById(R.id.lv_Playback_Files);

		// Photos and screen captures lie in PHOTOS, each recording in a folder of its own in
		// VIDEOS.
		String parent = new PathConfig(this).getRootPath() + "/"
				+ ICameraOperation.parentName;
		addFiles(new File(parent + "/" + "PHOTOS"), ".jpg");
		File[] videoFolders = new File(parent + "/" + "VIDEOS").listFiles();
		if (videoFolders != null) {
			for (File folder : videoFolders) {
				addFiles(folder, ".avi");
			}
		}

		// Names are the save times, yyyyMMddHHmmss, so the reverse name order is newest first.
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Compares whole names as strings, which gives time order only because photos and
				// recordings share the same fixed-width digit name. For equal times 'j' ranks
				// above 'a', so a photo lands ahead of a recording saved in the same second.
				return b.getName().compareTo(a.getName());
			}
		});

		List<String> names = new ArrayList<String>();
		for (File file : files) {
			names.add(file.getName());
		}
		lv_Playback_Files.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
		lv_Playback_Files.setOnItemClickListener(itemClickListener);
	}

	/**
	 * Adds the folder's entries whose names end with suffix, in whatever order listFiles gives,
	 * since sorting comes later. listFiles gives null for a folder that does not exist, which adds
	 * nothing rather than failing, so a run with no saves shows an empty list.
	 */
	private void addFiles(File folder, String suffix) {
		File[] list = folder.listFiles();
		if (list != null) {
			for (File file : list) {
				if (file.getName().endsWith(suffix)) {
					files.add(file);
				}
			}
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A recording is shown by its screenshot, <time>.jpg beside <time>.avi.
			String path = files.get(position).getPath().replaceAll("\\.avi$", ".jpg");
			// For a photo the regex leaves the path unchanged. decodeFile gives null when the file
			// is missing or not an image, and setImageBitmap(null) then clears the view.
			iv_Playback_Picture.setImageBitmap(BitmapFactory.decodeFile(path));
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back returns to a new MainActivity, because that screen finished itself before opening
		// this one.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			Intent intent = new Intent(this, MainActivity.class);
			this.startActivity(intent);
			// True marks the key as handled, so the default Back handling does not also run.
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
