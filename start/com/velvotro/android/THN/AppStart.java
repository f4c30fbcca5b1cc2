/*
 * Drives the app from its launcher intent through at most ten screens under Robolectric. Each step
 * builds the activity the previous step started, lets the main looper run, prints the visible view
 * tree and any showing dialog, then takes the next started activity. When nothing was started, the
 * earliest scheduled alarm's PendingIntent is sent, so screens reached by a timer are followed
 * too. The loop ends when there is no next intent, when an intent has no component (one that
 * leaves the app), or at the step limit.
 */
package com.velvotro.android.THN;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvotro.android.THN.activities.PMLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServer;

/**
 * The start: launches PMLauncherActivity in Robolectric as after a fresh install, with the
 * stand-ins of stubs/ answering, plays the host's part (fires the alarms the app sets, follows
 * the activities it starts) and prints each screen it reaches with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Started first so the server is listening before any activity is built; later calls
		// return the same running instance.
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Intent next = new Intent(Intent.ACTION_MAIN).setClass(app, PMLauncherActivity.class).addCategory(Intent.CATEGORY_LAUNCHER);
		for (int step = 0; next != null && step < 10; step++) {
			if (next.getComponent() == null) {
				System.out.println("-> leaves the app: " + next);
				break;
			}
			// setup() takes the activity through create, start, resume and visible; the started
			// intent is passed so the activity sees the extras it was launched with.
			Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
			settle();
			System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
			print(activity.getWindow().getDecorView(), "   ");
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("   dialog:");
				print(dialog.getWindow().getDecorView(), "     ");
			}
			// getNextStartedActivity consumes the intent it returns, so each started activity is
			// followed only once.
			next = shadowOf(app).getNextStartedActivity();
			ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
			if (next == null && alarm != null && alarm.operation != null) {
				System.out.println("-> alarm fires: " + shadowOf(alarm.operation).getSavedIntent().getAction());
				alarm.operation.send();
				settle();
				next = shadowOf(app).getNextStartedActivity();
			}
		}
		System.out.println("== end");
	}

	/**
	 * Idles the main looper twenty times with 50 ms pauses, about a second in all, so work posted
	 * from other threads reaches the looper and runs before the screen is printed.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	/**
	 * Prints visible texts depth first, and a hidden view hides its whole subtree. A text view
	 * with text or a web view with a loaded URL ends the descent. A list's rows come from its
	 * adapter rather than its children, so rows that were never laid out still print, each list
	 * level marked with "| ".
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
			System.out.println(indent + "[page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
		} else if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
			Adapter rows = ((ListView) view).getAdapter();
			for (int i = 0; i < rows.getCount(); i++) {
				View row = rows.getView(i, null, (ViewGroup) view);
				if (row != null) print(row, indent + "| ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
