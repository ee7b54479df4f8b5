/*
 * Keeps one Robolectric controller per tab id, with a tracked life-cycle state for each.
 * startActivity builds a child the first time its id is asked for and makes that id current,
 * pausing the one it replaces. The dispatch methods pass the host's resume and pause to the
 * current child only, and stop or destroy every child. The resumed flag records whether the host
 * is resumed, so a tab opened while it is gets resumed at once.
 */
package com.zenleza.android.phweather;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in tab activities: Robolectric can't launch a child activity through Android's
 * own LocalActivityManager, so this starts each tab's activity with Robolectric's controller, as a
 * child of the tab host's activity, and moves it through its life cycle with its parent.
 * Named in robolectric.properties.
 */
@Implements(LocalActivityManager.class)
public class ChildActivityManager {

	/**
	 * States let resume and pause run twice without harm: a child is restarted only from STOPPED
	 * and resumed only when not already RESUMED.
	 */
	private enum State { CREATED, RESUMED, PAUSED, STOPPED }

	@RealObject
	private LocalActivityManager real;

	/**
	 * Insertion order makes dispatchStop and dispatchDestroy visit children in the order their
	 * tabs were first opened.
	 */
	private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
	private final Map<String, State> states = new LinkedHashMap<>();
	private String currentId;
	/**
	 * Set by dispatchResume and cleared by dispatchPause; a tab opened while it is false stays
	 * CREATED until the next dispatchResume.
	 */
	private boolean resumed;

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		// The tab left behind is only paused, not stopped, so coming back to it needs no restart.
		if (currentId != null && !currentId.equals(id)) {
			pause(currentId);
		}
		// A repeated id reuses the existing child and ignores the new intent.
		if (!children.containsKey(id)) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> child = Robolectric.buildActivity(type, intent);
			Activity parent = ReflectionHelpers.getField(real, "mParent");
			shadowOf(child.get()).setParent(parent);
			child.create().start().postCreate(null);
			// The host is also written into the activity's own field after create, so getParent()
			// returns it from then on.
			ReflectionHelpers.setField(Activity.class, child.get(), "mParent", parent);
			// embedded windows have no title bar
			View title = child.get().getWindow().getDecorView().findViewById(android.R.id.title);
			if (title != null) {
				((View) title.getParent()).setVisibility(View.GONE);
			}
			children.put(id, child);
			states.put(id, State.CREATED);
		}
		currentId = id;
		if (resumed) {
			resume(id);
		}
		return children.get(id).get().getWindow();
	}

	private void resume(String id) {
		ActivityController<? extends Activity> child = children.get(id);
		// For example, after dispatchStop and then dispatchResume, the current child goes from
		// STOPPED through restart to resume.
		if (states.get(id) == State.STOPPED) {
			child.restart();
		}
		if (states.get(id) != State.RESUMED) {
			child.resume().postResume();
			states.put(id, State.RESUMED);
		}
	}

	private void pause(String id) {
		// A child that is CREATED, PAUSED or STOPPED is left as it is.
		if (states.get(id) == State.RESUMED) {
			children.get(id).pause();
			states.put(id, State.PAUSED);
		}
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return currentId == null ? null : children.get(currentId).get();
	}

	@Implementation
	protected String getCurrentId() {
		return currentId;
	}

	@Implementation
	protected Activity getActivity(String id) {
		return children.containsKey(id) ? children.get(id).get() : null;
	}

	/**
	 * Does nothing, because children are created when their tab is first started.
	 */
	@Implementation
	protected void dispatchCreate(Bundle state) {
	}

	@Implementation
	protected Bundle saveInstanceState() {
		// No child state is saved, so nothing is restored.
		return null;
	}

	@Implementation
	protected void dispatchResume() {
		resumed = true;
		if (currentId != null) {
			resume(currentId);
		}
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		resumed = false;
		if (currentId != null) {
			pause(currentId);
		}
	}

	@Implementation
	protected void dispatchStop() {
		for (String id : children.keySet()) {
			// A resumed child is paused first, so it passes through pause before stop.
			pause(id);
			if (states.get(id) != State.STOPPED) {
				children.get(id).stop();
				states.put(id, State.STOPPED);
			}
		}
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		dispatchStop();
		for (ActivityController<? extends Activity> child : children.values()) {
			child.destroy();
		}
		// Clearing the maps means a later startActivity builds fresh children.
		children.clear();
		states.clear();
		currentId = null;
	}
}
