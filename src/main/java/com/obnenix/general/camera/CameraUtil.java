/*
 * Runs the match-photo flow. takePicture asks the camera app to write into one fixed file in the
 * app's external files directory; saveAndUpload, once the result is back, POSTs that file's bytes
 * as image/jpeg to the results server on a new thread. The url carries Main.photoMatchId and the
 * Facebook access token, so both must be set before uploading. Every photo shares the same path,
 * so a new capture overwrites the last; removeImageFile deletes it.
 */
package com.obnenix.general.camera;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.obnenix.general.Main;
import com.obnenix.general.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Takes a match photo with the camera app and uploads it to the results server for
 * Main.photoMatchId.
 */
public class CameraUtil {

	private static final int REQUEST_IMAGE_CAPTURE = 1;

	public static void takePicture(Main main) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getImageFile(main)));
		main.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
	}

	/**
	 * Uploads the photo the camera wrote off the UI thread, then hides the spinner and deletes the
	 * file.
	 */
	public static void saveAndUpload(final Main main, Intent data) {
		main.showUploadSpinner();
		final File file = getImageFile(main);
		final String url = main.getBaseUrl() + "/photo/" + Main.photoMatchId + "?access_token="
				+ main.facebook.getAccessToken();
		new Thread() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "image/jpeg");
					OutputStream out = connection.getOutputStream();
					InputStream in = new FileInputStream(file);
					Util.copy(in, out);
					in.close();
					out.close();
					// The response code is only logged; any status counts as done.
					Log.d("Photo", "Uploaded, server answered " + connection.getResponseCode());
				} catch (IOException e) {
					Log.d("Photo", "Upload failed: " + e.getMessage());
				} finally {
					// Runs after success or failure alike, so the photo is removed and the spinner
					// shown at the start gets hidden.
					file.delete();
					main.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							main.hideUploadSpinner();
						}
					});
				}
			}
		}.start();
	}

	public static void removeImageFile(Main main) {
		getImageFile(main).delete();
	}

	private static File getImageFile(Main main) {
		return new File(main.getExternalFilesDir(null), "match_photo.jpg");
	}
}
