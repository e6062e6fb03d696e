/*
 * Exercises the match photo feature of Main against the results server. setUp registers a media
 * provider, starts Main, selects tab 2 and opens live match 4521, so every test begins on that
 * page's menu. The tests drive the menu item, the sign-in screen and the camera's answer through
 * Robolectric's shadows of activities started for result, then inspect the server's photos folder.
 * takePhoto consumes the next activity started for result, so it must run only after the app has
 * launched the camera intent. tearDown stops the shared server after each test.
 */
package com.obnenix.general;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.facebook.android.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	private Main main;
	private URLFragment matches;
	private MenuBuilder menu;

	/** The device's media scanner, which Robolectric lacks; a scanned file keeps its own Uri. */
	public static class MediaScanner extends ContentProvider {
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle answer = new Bundle();
			answer.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return answer;
		}

		/**
		 * Returning true lets the provider count as created. The other provider methods answer
		 * null or 0, so call is the only one with behaviour.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Registers MediaScanner under the authority media before Main is started, so the provider
		// is already in place when the app starts.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		main = Host.start().get();
		matches = Host.selectTab(main, 2);
		menu = Host.menu(main);
		// Match 4521 is also the name the upload is stored under, photos/4521.jpg, which the
		// upload test reads back.
		Host.click(main, matches, main.getBaseUrl() + "/live/4521");
	}

	@After
	public void tearDown() {
		// Host.server is shared static state, so it is stopped after every test.
		Host.server.stop();
	}

	@Test
	public void theCameraShowsOnlyOnLiveMatchesOfTheLatestEditionWithCameraOn() throws Exception {
		assertTrue(Host.item(menu, "Take picture").isVisible());
		Host.click(main, matches, main.getBaseUrl() + "/teams");
		assertFalse(Host.item(menu, "Take picture").isVisible());
		// After another edition is chosen, the same live match hides the item, so visibility
		// depends on the edition as well as the page.
		Host.choose(menu, "Cup 2025");
		Host.click(main, matches, main.getBaseUrl() + "/live/4521");
		assertFalse(Host.item(menu, "Take picture").isVisible());

		Path config = Host.server.getData().resolve("config.xml");
		// Turns every >true< value in the server's config.xml into >false<. The cached files are
		// then deleted so that the restarted Main cannot reuse a saved copy of the old
		// configuration.
		Files.write(config, new String(Files.readAllBytes(config), "UTF-8").replace(">true<", ">false<").getBytes("UTF-8"));
		for (File cached : main.getCacheDir().listFiles()) {
			cached.delete();
		}
		Host.reset();
		Main again = Host.startMain().get();
		Host.click(again, Host.selectTab(again, 2), again.getBaseUrl() + "/live/4521");
		// With the flags now false, the item stays hidden even on the live page of the current
		// edition.
		assertFalse(Host.item(Host.menu(again), "Take picture").isVisible());
	}

	@Test
	public void aPhotoIsUploadedForTheMatchAfterSignIn() throws Exception {
		Host.choose(menu, "Take picture");
		IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
		// The first choice of the item starts sign-in for result under this request code, not the
		// camera.
		assertEquals(32665, signIn.requestCode);
		Activity screen = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
		((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
		shadowOf(main).receiveResult(signIn.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

		final File photo = takePhoto(Activity.RESULT_OK);
		final Path stored = Host.server.getData().resolve("photos/4521.jpg");
		Host.await(new Callable<Boolean>() {
			public Boolean call() {
				// The condition holds only once the server has the photo, the local file has been
				// removed and the latest dialog is closed.
				return Files.exists(stored) && !photo.exists() && !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		// The stored bytes equal the six bytes takePhoto wrote, so the upload sends the file
		// unchanged.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9 }, Files.readAllBytes(stored));

		Host.choose(menu, "Take picture");
		// A second choice goes straight to the camera, so the sign-in from earlier is kept.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void aCancelledPhotoIsDeletedAndNotUploaded() throws Exception {
		Host.choose(menu, "Take picture");
		IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
		// Skips the sign-in screen and answers directly with a fixed token.
		shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(SignInActivity.ACCESS_TOKEN, "token"));
		File photo = takePhoto(Activity.RESULT_CANCELED);
		// No condition marks the end of the work, so a fixed wait is used. The photos folder must
		// then hold 0 entries.
		Thread.sleep(300);
		assertFalse(photo.exists());
		assertEquals(0, Host.server.getData().resolve("photos").toFile().list().length);
	}

	/** Plays the camera app: writes a JPEG where it was asked to and answers with resultCode. */
	private File takePhoto(int resultCode) throws Exception {
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		// The path comes from the EXTRA_OUTPUT Uri the app put in the camera intent. The result
		// intent is null, so the app has to rely on its own path.
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9 });
		shadowOf(main).receiveResult(camera.intent, resultCode, null);
		return photo;
	}
}
