package com.norbevia.es21;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves out: the main looper runs with the clock moving while
 * the app's threads talk to the backend replacement, and each activity the app starts is built
 * from the intent it started it with.
 */
final class Host {

	private Host() {}

	static void idle() {
		// Advances the looper clock by 100 ms and runs every task that falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		try {
			// Real time for the app's worker threads to reach the backend and post their replies.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	static void waitFor(String what, BooleanSupplier done) {
		// Times out after 20 s of wall-clock time, whatever the looper's clock shows.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			idle();
		}
	}

	/** Runs the looper for about the given real time, for checks that something does not happen. */
	static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
			idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) {
		try {
			// The intent's component must name an Activity class on the test classpath.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static Intent nextStarted() {
		// Read at the application level, so starts made from any activity or service are seen.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the next activity the app starts, checks its class and builds it. */
	static <T extends Activity> T startNext(Class<T> type) {
		// Each nextStarted call takes the intent off the queue, so the lambda keeps it in this
		// one-element array.
		Intent[] next = new Intent[1];
		waitFor("start of " + type.getSimpleName(), () -> (next[0] = nextStarted()) != null);
		if (!next[0].getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("started " + next[0].getComponent().getClassName());
		return start(next[0]);
	}

	/** The push_set.php calls the backend replacement has logged (stubs/with-backend.sh), oldest first. */
	static List<String> pushSets() {
		try {
			// The path is relative to the working directory, with one JSON object per line.
			return Files.readAllLines(Path.of("target/backend/push_set.log"));
		} catch (NoSuchFileException e) {
			return List.of();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the backend has logged more than {@code seen} push_set.php calls, and returns the next one. */
	static JSONObject nextPushSet(int seen) {
		waitFor("push_set.php at the backend", () -> pushSets().size() > seen);
		try {
			// With zero-based lines, line seen is the first call that was not there before.
			return new JSONObject(pushSets().get(seen));
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/** A finger drags over the view from height y by the given distance in pixels (down when positive). */
	static void drag(View view, float y, float distance) {
		// All events share the down time t; 20 moves 10 ms apart, then the up at t + 220.
		long t = android.os.SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + distance * i / 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, y + distance, 0));
	}
}
