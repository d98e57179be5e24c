package com.garrorel.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.garrorel.android.internal.EventFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		EventFiles.reset();
		app = RuntimeEnvironment.getApplication();
		app.getApplicationInfo().icon = android.R.drawable.sym_def_app_icon;
	}

	private StatusBarNotification[] broadcast(String action, String ap)
	{
		app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra("_ap", ap));
		shadowOf(Looper.getMainLooper()).idle();
		return app.getSystemService(NotificationManager.class).getActiveNotifications();
	}

	@Test
	public void receiveBroadcastPostsNotification()
	{
		StatusBarNotification[] posted = broadcast(PushBroadcastReceiver.ACTION_RECEIVE,
			"{\"id\":\"p1\",\"title\":\"Sale\",\"text\":\"Half price\",\"sound\":\"default\",\"priority\":1}");
		assertEquals(1, posted.length);
		assertEquals("ap", posted[0].getTag());
		Notification notification = posted[0].getNotification();
		assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}
}
