/*
 * Drives the subway lines screen through Robolectric. A seeded login opens it from the home
 * screen, and the tests then check its station rows, the stop-time toggle, the line picker with
 * paging, and the three choices on each row: station wall, map search and position writer. They
 * also cover the metro map page with its fare and city map, and the writer's own line and station
 * pickers. Every test starts from lines(). choose() joins a row click to the dialog it opens and
 * to the activity that choice starts, so that dialog must be the latest one shown when it is
 * clicked.
 */
package com.dalvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LinesTest {

	/** Logs in a seed user (as Login's success handler stores it) and opens the lines from the home screen. */
	static LinesListScrollView lines() {
		// commit() writes the login synchronously, so the home screen launched on the next line
		// already finds it in the preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("setting_infos", Context.MODE_PRIVATE).edit()
				.putString("email", "wei@example.com").putString("country", "China").putString("city", "Beijing")
				.putString("class", "Beijing").putString("firstname", "Wei").putString("lastname", "Zhang").commit();
		Activity home = Screens.launch();
		// btn02 on the home screen starts the lines screen, and Screens.follow hands back the
		// activity that this click started.
		home.findViewById(R.id.btn02).performClick();
		return (LinesListScrollView) Screens.follow(home);
	}

	/** Clicks a station row, picks one of its three choices and returns the screen it starts. */
	static Intent choose(LinesListScrollView a, int row, int item) {
		shadowOf(a.getListView()).performItemClick(row);
		// Item 0 opens the station's wall, item 1 a map search and item 2 the position writer, as
		// the tests below check.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return shadowOf(a).getNextStartedActivity();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void linesListStationsPickerStopTimesAndPaging() {
		LinesListScrollView a = lines();
		ListView l = a.getListView();
		assertEquals("Line 1", a.getTitle());
		assertEquals(23 + 1, l.getCount());
		View row = l.getAdapter().getView(0, null, l);
		assertEquals("Pingguoyuan", text(row, R.id.info1));
		assertEquals(R.drawable.redlineb, shadowOf(((ImageView) row.findViewById(R.id.userimg)).getDrawable()).getCreatedFromResId());
		// Stop times start hidden: the third text line stays at zero height until the stop button
		// is pressed.
		assertEquals(0, row.findViewById(R.id.info3).getLayoutParams().height);

		a.findViewById(R.id.btnstop).performClick();
		// Idling lets the stop button's reload finish before the row is rebuilt.
		Screens.idle();
		row = l.getAdapter().getView(0, null, l);
		assertEquals("05:05-22:40", text(row, R.id.info3));
		assertTrue(row.findViewById(R.id.info3).getLayoutParams().height != 0);

		a.findViewById(R.id.btnkeywords).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		Screens.idle();
		assertEquals("Line 10", a.getTitle());
		assertEquals(33 + 1, l.getCount());
		// Scrolling to the last row lays out the footer, so its button can be found and clicked.
		l.setSelection(l.getCount() - 1);
		Screens.idle();
		View more = l.findViewById(R.id.button);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// Advancing the looper clock by a second lets the delayed work from the button run. The
		// list then grows from 33 to 45 stations, and the last one sits at index 44.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(45 + 1, l.getCount());
		assertEquals("Huoqiying", text(l.getAdapter().getView(44, null, l), R.id.info1));
	}

	@Test
	public void stopReloadKeepsListAndAdapterInStep() throws Exception {
		LinesListScrollView a = lines();
		ListView l = a.getListView();
		a.findViewById(R.id.btnstop).performClick();
		// The check runs while the reload is still pending, before idling, so the list and its
		// adapter must also agree in the middle of the update.
		ActivitiesTest.staysInStep(l);
		Screens.idle();
		assertEquals(23 + 1, l.getCount());
	}

	@Test
	public void stationRowOpensItsWallTheMapAndTheWriter() {
		LinesListScrollView a = lines();
		Intent wall = choose(a, 1, 0);
		assertEquals(WallListScrollView.class.getName(), wall.getComponent().getClassName());
		// The extra joins the line and the station with two asterisks.
		assertEquals("Line 1**Gucheng", wall.getStringExtra("ParaWords"));
		Intent map = choose(a, 1, 1);
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map choice searches for the station name followed by the city.
		assertEquals("http://maps.google.com/maps?hl=en&q=Gucheng Station, Beijing", map.getDataString());
		Intent write = choose(a, 1, 2);
		assertEquals(WritePositionMessage.class.getName(), write.getComponent().getClassName());
		assertEquals("Line 1**Gucheng", write.getStringExtra("ParaWords"));
	}

	@Test
	public void metroMapPageFareAndCityMap() throws Exception {
		// External storage is marked mounted before any screen starts, so code that checks its
		// state finds it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LinesListScrollView a = lines();
		a.findViewById(R.id.btnmap).performClick();
		Activity web = Screens.start(shadowOf(a).getNextStartedActivity());
		assertEquals("file:///android_asset/isubway.html", shadowOf((WebView) web.findViewById(R.id.subwaymap)).getLastLoadedUrl());
		assertTrue(new String(web.getAssets().open("isubway.html").readAllBytes()).contains("Line 13"));
		web.findViewById(R.id.btnfare).performClick();
		Activity fare = Screens.start(shadowOf(web).getNextStartedActivity());
		assertEquals(web.getText(R.string.metrofare), fare.getTitle());
		assertEquals(R.drawable.fare, shadowOf(((ImageView) fare.findViewById(R.id.showimg)).getDrawable()).getCreatedFromResId());
		web.findViewById(R.id.btnmap).performClick();
		Intent map = shadowOf(web).getNextStartedActivity();
		// With no station chosen, the map button searches for the default city string.
		assertEquals("http://maps.google.com/maps?hl=en&q=" + web.getText(R.string.defaultcity), map.getDataString());
	}

	@Test
	public void postAtStationShowsOnItsWall() {
		LinesListScrollView a = lines();
		Activity w = Screens.start(choose(a, 2, 2));
		assertEquals("Line 1", text(w.getWindow().getDecorView(), R.id.selline));
		assertEquals("Bajiao Amusement Park", text(w.getWindow().getDecorView(), R.id.selstation));
		// The time suffix makes the note unique, so finding it on the wall proves this post
		// reached it.
		String note = "Exit B closed " + System.nanoTime();
		((EditText) w.findViewById(R.id.messageinfo)).setText(note);
		w.findViewById(R.id.btnsendmessage).performClick();
		Screens.idle();
		// An accepted send shows the talktome3 toast and closes the writer.
		assertEquals(w.getText(R.string.talktome3), ShadowToast.getTextOfLatestToast());
		assertTrue(w.isFinishing());
		Activity wall = Screens.start(choose(a, 2, 0));
		Screens.idle();
		assertTrue(Screens.texts(wall.getWindow().getDecorView()).toString().contains(note));
	}

	@Test
	public void positionWriterNeedsTextAndPicksLineThenStation() {
		LinesListScrollView a = lines();
		Activity w = Screens.start(choose(a, 0, 2));
		w.findViewById(R.id.btnsendmessage).performClick();
		// Sending with empty text shows talktome5 and keeps the writer open.
		assertEquals(w.getText(R.string.talktome5), ShadowToast.getTextOfLatestToast());
		assertTrue(!w.isFinishing());
		w.findViewById(R.id.btnselline).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals("Line 13", text(w.getWindow().getDecorView(), R.id.selline));
		assertEquals("", text(w.getWindow().getDecorView(), R.id.selstation));
		w.findViewById(R.id.btnselstation).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals("Wudaokou", text(w.getWindow().getDecorView(), R.id.selstation));
	}
}
