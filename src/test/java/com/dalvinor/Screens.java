package com.dalvinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

/** Test helper: starts the back-end replacement and follows the screens that the app starts. */
public class Screens {

	/** Starts the back end (once per JVM) and launches Login as Android would. */
	public static Activity launch() {
		Backend.start();
		return follow(Robolectric.buildActivity(Login.class).setup().get());
	}

	/** Runs what is queued, then follows each screen that was started until none is left. */
	public static Activity follow(Activity from) {
		Activity current = from;
		while (true) {
			idle();
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next == null)
				return current;
			current = start(next);
		}
	}

	/** Creates, starts and resumes the screen that the intent names. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(c, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the worker threads answer, then runs the main looper until it is idle. */
	public static void idle() {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** The texts of the visible TextViews (buttons and edits included) under a view. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
