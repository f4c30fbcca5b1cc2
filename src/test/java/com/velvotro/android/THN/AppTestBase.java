/*
 * Gives every Robolectric test the same start: a reset stub server that is answering, and app
 * singletons wiped through reflection so that each test builds them again. Helpers then set up
 * what earlier screens would leave and run the base update. Others read analytics, or wait for
 * background AsyncTasks and the main looper to settle before assertions.
 */
package com.velvotro.android.THN;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.velvotro.android.THN.activities.core.PMDashBoardActivity;
import com.velvotro.android.client.dataaccess.PMDataAccess;
import com.velvotro.android.client.dataaccess.PMDataAccessService;
import com.velvotro.android.config.PMConfig;
import com.velvotro.android.hashcollection.PMIDCollections;
import com.velvotro.android.network.PMMobileReqRes;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Each test starts as a fresh install: the app's singletons cleared, the stand-ins answering. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static final Hashtable<String, Integer> IDS = PMIDCollections.sqlCollection;
	protected StubServer stub;
	protected Application app;

	@Before
	public void freshInstall() throws Exception {
		stub = StubServer.start();
		// reset and resume clear what an earlier test published and undo a pause, so every test
		// begins with the server answering.
		stub.reset();
		stub.resume();
		// Each of these classes keeps its singleton in a static field named _instance. Nulling it
		// makes the next instance call build the singleton anew against this test's application.
		for (Class<?> type : new Class<?>[] { PMDataAccess.class, PMDataAccessService.class, PMMobileReqRes.class, PMConfig.class,
				com.velvotro.android.analytics.PMAnalyticsStore.class, com.velvotro.android.auth.PMPaidContent.class }) {
			clear(type, "_instance");
		}
		// Static queues outlive a test too, so they are emptied as well.
		PMMobileReqRes.clearDynamicStack();
		PMDashBoardActivity.blockQ.clear();
		app = RuntimeEnvironment.getApplication();
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** What the launcher leaves for the later screens: the stored user agent. */
	protected void launched() {
		// Mode 0 is private; commit writes synchronously, so the next screen reads the values at
		// once.
		app.getSharedPreferences("THNPreferences", 0).edit().putInt("1.1", 2).putString("userAgent", "THN test agent").commit();
	}

	/** The base update, as the dashboard's refresh runs it. */
	protected boolean baseUpdate() throws Exception {
		return PMMobileReqRes.instance(app, IDS).refresh(app, app.getString(IDS.get("SYNC_POINT_FLAT")), IDS);
	}

	/** The newest analytics event. */
	protected static org.json.JSONObject lastEvent() {
		java.util.ArrayList<org.json.JSONObject> events = com.velvotro.android.analytics.PMAnalyticsStore.instance().getEvents();
		return events.get(events.size() - 1);
	}

	/** Runs the main looper until the AsyncTasks running on their own executor are done and their results delivered. */
	protected static void idle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Settled means no pool thread is working, nothing is queued, and the main looper has
		// nothing pending.
		BooleanSupplier settled = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
		try {
			waitFor(settled);
			Thread.sleep(10); // a worker that has taken a task but not begun it counts as idle: look twice
			waitFor(settled);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, for work on other threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 200 rounds of 25 ms, about five seconds, without failing; the test's own
		// assertions then show what did not finish.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// A last idle delivers anything posted just as the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
