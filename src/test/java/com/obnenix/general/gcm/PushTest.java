/*
 * Drives push handling in GCMIntentService against a running Main. setUp starts Main and builds a
 * RECEIVE intent carrying subject, body, url and tabCode extras. deliver creates the service and
 * calls onHandleIntent directly, so each message is handled at once on the test thread. The tests
 * check registration at start, a toast while Main is resumed, and, once Main is paused, a
 * notification whose saved intent reopens Main on the tab that tabCode names.
 */
package com.obnenix.general.gcm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.obnenix.general.Host;
import com.obnenix.general.Main;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private ActivityController<Main> controller;
	private Main main;
	private Intent message;

	@Before
	public void setUp() throws Exception {
		controller = Host.start();
		main = controller.get();
		message = new Intent(GCMBaseIntentService.RECEIVE).putExtra("subject", "Goal!").putExtra("body", "Northside United leads 1-0")
				.putExtra("url", main.getBaseUrl() + "/teams/search?q=lake").putExtra("tabCode", "teams");
	}

	@After
	public void tearDown() {
		Host.server.stop();
	}

	@Test
	public void atStartMainRegistersAndTheServiceGetsTheId() {
		// Starting Main leaves a started service intent carrying registration_id. Delivering it
		// makes the service log that id under the tag GCM.
		Intent registration = shadowOf(main).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), main.getPackageManager().resolveService(registration, 0).serviceInfo.name);
		deliver(registration);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GCM");
		assertEquals("New regId: " + registration.getStringExtra("registration_id"), logs.get(logs.size() - 1).msg);
	}

	@Test
	public void aMessageWhileMainIsInFrontShowsAToast() {
		deliver(message);
		assertEquals("Northside United leads 1-0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMessageWhileMainIsAwayPostsANotificationThatOpensItsTab() throws Exception {
		controller.pause();
		deliver(message);
		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Goal!", shadowOf(notification).getContentTitle());
		assertEquals("Northside United leads 1-0", shadowOf(notification).getContentText());

		// newIntent followed by resume plays a tap on the notification, and finishPages runs
		// before the checks. tabCode teams gives index 3 with the message's url loaded.
		controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).resume();
		Host.finishPages(main);
		assertEquals(3, main.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(message.getStringExtra("url"), Host.selectedPage(main).currentUrl);

		controller.pause();
		// The same message with tabCode rss selects index 4, the News tab.
		deliver(message.putExtra("tabCode", "rss"));
		controller.newIntent(shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent()).resume();
		assertEquals(4, main.getSupportActionBar().getSelectedNavigationIndex());
	}

	private void deliver(Intent intent) {
		// Builds and creates a fresh service for each delivery, then hands it the intent directly.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}
}
