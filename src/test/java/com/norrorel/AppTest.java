/*
 * Shared teardown and helpers for tests that drive Robolectric's main looper and AsyncTask's
 * serial executor. endApp runs after every test: it first drains pending tasks, then closes the
 * XMPP connection and nulls the static singletons, database managers, LocalBroadcastManager and
 * selected contacts so the next test builds them anew. home, settle and waitFor are the ways tests
 * wait for background work.
 */
package com.norrorel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.norrorel.db.UtilsDatabase;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests. Robolectric keeps the app's static state from one test to the next,
 * where a phone would start a new process: after each test the app's tasks finish, its XMPP
 * session closes and its static state is dropped.
 */
public abstract class AppTest {

	@After
	public void endProcess() throws Exception {
		endApp();
	}

	/**
	 * HomeScreen as the user meets it: its start-up tasks (history sync, groups, XMPP login) done,
	 * since their progress dialogs keep the user from the screen until then.
	 */
	static HomeScreen home() throws Exception {
		HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
		settle();
		return home;
	}

	/** Lets the app's queued AsyncTasks end and their results reach the main thread. */
	static void settle() throws Exception {
		// A no-op queued behind everything already on the serial executor completes only after
		// those tasks have run; waiting on it for up to 30 s, then idling the main looper,
		// delivers their onPostExecute results.
		FutureTask<Void> queued = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(queued);
		queued.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper, and its clock, run until the condition holds; fails when the time is up. */
	static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		// Sleeps 50 ms of wall time between checks while advancing the looper clock by 100 ms, so
		// delayed posts fire sooner than real time would allow.
		for (long end = System.currentTimeMillis() + millis; !condition.call(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static void endApp() throws Exception {
		// Settling first lets running tasks finish before the state they use is dropped.
		settle();
		if (LeoForceApplication.connecton != null)
			LeoForceApplication.connecton.disconnect();
		LeoForceApplication.connecton = null;
		LeoForceApplication.chat = null;
		ReflectionHelpers.setStaticField(LeoForceApplication.class, "_dataController", null);
		ReflectionHelpers.setStaticField(UtilsDatabase.class, "utils", null);
		// Each class name is com.norrorel.db.Database plus one suffix, e.g.
		// com.norrorel.db.DatabaseUserManager, and each has its static instance cleared.
		for (String db : new String[] { "BroadcastLikeManager", "BroadcastManager", "BrodcatMessageManager", "ContactManager",
				"GroupManager", "GroupUserManager", "UserManager" })
			ReflectionHelpers.setStaticField(Class.forName("com.norrorel.db.Database" + db), "instance", null);
		// Clearing mInstance drops every receiver registered during the previous test.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		com.norrorel.utils.Utils.selectedContact.clear();
	}
}
