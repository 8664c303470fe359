/*
 * Every activity reports each lifecycle step to a single static ActivityList: created and stopped
 * mean Background, started and paused mean Inactive, resumed means Active, and destroyed means
 * None. The list is created lazily, and the static lookup and finish helpers do nothing until an
 * activity has created it. Creating any activity also starts the application.
 */
package cz.dorvezo.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.ActivityList;

/**
 * The base of the application's activities. Every instance reports its lifecycle state to one
 * {@link ActivityList}, which derives the application state from all of them.
 */
public class Activity extends AppCompatActivity implements ActivityList.Interface {

	/** Created on first use, after the application has set its context. */
	private static ActivityList sActivities;

	@NonNull
	private Instance.State mState = Instance.State.None;

	@NonNull
	private static ActivityList activities() {
		// Not synchronized, so the list is expected to be created first from the main thread,
		// where lifecycle callbacks run.
		if (sActivities == null) sActivities = new ActivityList();
		return sActivities;
	}

	/** @return the most recent activity, or null. */
	@Nullable
	public static Activity getLast() {
		// Reads the field directly instead of calling activities(), so a lookup never creates the
		// list.
		return sActivities == null ? null : sActivities.getLast(Activity.class);
	}

	/** @return the most recent activity of the class, or null. */
	@Nullable
	public static <T extends Activity> T getLast(@NonNull Class<T> cls) {
		return sActivities == null ? null : sActivities.getLast(cls);
	}

	/** Asks every tracked activity to finish. */
	public static void finishAll() {
		if (sActivities != null) sActivities.finishAll();
	}

	/** Reports the current application state to the library. */
	public static void updateApplicationLifecycle() {
		activities().post();
	}

	@NonNull
	@Override
	public Instance.State getState() {
		return mState;
	}

	/** @return the root view of the content set with setContentView, or null. */
	@Nullable
	public View getContentView() {
		ViewGroup content = findViewById(android.R.id.content);
		// android.R.id.content holds the layout given to setContentView as its first child; before
		// that it is empty and null is returned.
		return content == null || content.getChildCount() == 0 ? null : content.getChildAt(0);
	}

	private void setState(@NonNull Instance.State state) {
		mState = state;
		// Every change is passed on at once, so the list can recompute the application state from
		// all activities.
		activities().update(this);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every screen runs with the application started.
		Application.start();
		// Created but not yet started counts as Background, the same state as stopped.
		setState(Instance.State.Background);
	}

	@Override
	protected void onStart() {
		super.onStart();
		setState(Instance.State.Inactive);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setState(Instance.State.Active);
	}

	@Override
	protected void onPause() {
		// On the way down the new state is reported before the superclass callback; on the way up
		// it is reported after it.
		setState(Instance.State.Inactive);
		super.onPause();
	}

	@Override
	protected void onStop() {
		setState(Instance.State.Background);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		setState(Instance.State.None);
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the results so that requests made through Permission learn their outcome.
		Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
