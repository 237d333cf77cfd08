/*
 * Robolectric tests for the court list, the match list, their detail screens and the court and
 * information writers, all driven by clicks on real screens. home() seeds a logged-in user and
 * launches home. courts() opens the court list from home's btn01 under an ActivityController, so a
 * test can later pause and resume it. rows() reads each row's texts through the unwrapped adapter;
 * names(), row() and pick() build on it to read first texts, open a row's screen and choose dialog
 * items. court() posts courts straight to the service with ksoap2 to create paging data, and
 * Screens.answer makes service replies fail for the fault tests.
 */
package com.dalvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.DalreVio.DbTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CourtsTest {

	/** The home screen of seed user Wei (city and class Beijing), with the preferences Login's success handler saves. */
	private static Activity home() {
		// Seeds the preferences a successful login leaves behind, committed before home is
		// launched so home reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("setting_infos", Context.MODE_PRIVATE).edit()
				.putString("email", "wei@example.com").putString("password", "123456").putString("firstname", "Wei")
				.putString("lastname", "Zhang").putString("image", "/dalviNor/userlogo/u1.jpg").putString("country", "China")
				.putString("state", "Beijing").putString("city", "Beijing").putString("class", "Beijing").commit();
		return Screens.launch();
	}

	private static Activity open(Activity a, int id) {
		a.findViewById(id).performClick();
		// Screens.follow returns the screen the click started.
		return Screens.follow(a);
	}

	/** The court list opened by the home screen's btn01, kept under a controller so it can be resumed. */
	private static ActivityController<NewsListScrollView> courts(Activity home) {
		home.findViewById(R.id.btn01).performClick();
		// Built from the intent home started, setup() runs create, start and resume; the
		// controller is returned so a test can pause and resume this same list.
		ActivityController<NewsListScrollView> c = Robolectric
				.buildActivity(NewsListScrollView.class, shadowOf(home).getNextStartedActivity()).setup();
		// Idling lets the list's start-up load and its toast finish.
		Screens.idle();
		return c;
	}

	private static void search(Activity news, String words) {
		((TextView) news.findViewById(R.id.searchkeywords)).setText(words);
		news.findViewById(R.id.search).performClick();
		Screens.idle();
	}

	/** The texts of each row the list's adapter shows (footer left out). */
	private static List<List<String>> rows(ListView l) {
		ListAdapter a = l.getAdapter();
		// Once a footer is added, ListView wraps the adapter; unwrapping makes the count cover the
		// rows only.
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		List<List<String>> out = new ArrayList<List<String>>();
		// A list with no adapter yet gives no rows.
		for (int i = 0; a != null && i < a.getCount(); i++)
			out.add(Screens.texts(a.getView(i, null, l)));
		return out;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** The first text of each row: the court or poster name. */
	private static List<String> names(Activity a) {
		List<String> out = new ArrayList<String>();
		for (List<String> r : rows(list(a)))
			out.add(r.get(0));
		return out;
	}

	/** Opens the row that shows text. */
	private static Activity row(Activity a, String text) {
		List<List<String>> r = rows(list(a));
		// The first row containing the text is clicked and its screen returned; if none matches,
		// the error lists the rows seen.
		for (int i = 0; i < r.size(); i++)
			if (r.get(i).contains(text)) {
				shadowOf(list(a)).performItemClick(i);
				return Screens.follow(a);
			}
		throw new AssertionError(text + " not in " + r);
	}

	/** Clicks a picker button and chooses the item that ends with item. */
	private static void pick(Activity a, int button, String item) {
		a.findViewById(button).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(d).getItems());
		// Every item ending with the given text is clicked, so the suffix should be unique; idle
		// then lets the reload finish.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).toString().endsWith(item))
				shadowOf(d).clickOnItem(i);
		Screens.idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void fill(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Stores a court as WriteNewCourtMessage sends it (test data for paging). */
	private static void court(String city, String name) throws Exception {
		// Builds the same addnewcourt call the writer sends: type 10, the court name as firstname,
		// the city as country and the district as where.
		SoapObject rpc = new SoapObject("http://microsoft.com/webservices/", "addnewcourt");
		for (String[] p : new String[][] { { "type", "10" }, { "iemail", "wei@example.com" }, { "uemail", "" },
				{ "title", "1 Test Road" }, { "when", "" }, { "where", "Futian" }, { "message", "" }, { "firstname", name },
				{ "lastname", "" }, { "country", city }, { "ufirstname", "" }, { "ulastname", "" }, { "datastr", "dalviNor" } })
			rpc.addProperty(p[0], p[1]);
		SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// dotNet makes ksoap2 format the request the way .NET SOAP services expect.
		env.dotNet = true;
		env.bodyOut = rpc;
		// Sent with an empty SOAP action; the service must answer OK.
		new AndroidHttpTransport("http://www.courtservice.example/Service.asmx").call("", env);
		assertEquals("OK", env.getResponse().toString());
	}

	@Test
	public void courtListSearchesAndPicksCityAndDistrict() {
		Activity news = courts(home()).get();
		// The list header shows the user's class.
		assertEquals("Beijing", text(news, R.id.classname));
		// An empty search lists every court in the class; the three seed courts end the list in
		// this order.
		search(news, "");
		assertEquals(Arrays.asList("Dongcheng Indoor Tennis", "Haidian Sports Courts", "Chaoyang Park Tennis Center"),
				names(news).subList(names(news).size() - 3, names(news).size()));
		// A court row shows the name, then the address, then the description.
		assertEquals(Arrays.asList("Haidian Sports Courts", "28 Zhongguancun Street", "6 courts, rackets for rent."),
				rows(list(news)).get(names(news).indexOf("Haidian Sports Courts")).subList(0, 3));
		// Only one court matches this keyword.
		search(news, "Recommend");
		assertEquals(Arrays.asList("Chaoyang Park Tennis Center"), names(news));
		// Choosing another city from the keyword picker changes the header and reloads the list
		// with that city's courts.
		pick(news, R.id.btnkeywords, "Shanghai");
		assertEquals("Shanghai", text(news, R.id.classname));
		assertEquals(Arrays.asList("Xuhui Tennis Club", "Pudong Riverside Courts"), names(news));
		// The district picker narrows the list to the courts in one district.
		pick(news, R.id.btndistrictwords, "Pudong");
		assertEquals(Arrays.asList("Pudong Riverside Courts"), names(news));
		Activity detail = row(news, "Pudong Riverside Courts");
		// A court row opens WANewsMessageInfo, whose title field shows the address.
		assertEquals(WANewsMessageInfo.class, detail.getClass());
		assertEquals("100 Binjiang Avenue", text(detail, R.id.ititle));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void courtListSurvivesBadPicturesAndFaultReply() throws Exception {
		List<Throwable> crashes = Screens.crashes();
		// Only the email and class are seeded; the list needs nothing more.
		RuntimeEnvironment.getApplication().getSharedPreferences("setting_infos", Context.MODE_PRIVATE).edit()
				.putString("email", "wei@example.com").putString("class", "Beijing").commit();
		Activity news = courts(Screens.launch()).get();
		TreeSet<String> files = ActivitiesTest.cached();
		Screens.answer(".*\\.jpg", 200, "not an image");
		search(news, "Haidian");
		assertEquals(Arrays.asList("Haidian Sports Courts"), names(news));
		Screens.idle();
		// Undecodable pictures add no file to the cache.
		assertEquals(files, ActivitiesTest.cached());
		Screens.answer(".*Service\\.asmx", 500, Screens.FAULT);
		search(news, "Dongcheng");
		// A SOAP fault leaves no dialog showing, and nothing crashed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void footerPagesTwentyRowsAtATime() throws Exception {
		Activity home = home();
		// Twenty-one courts, one more than a page holds, so the list needs a second page.
		for (int i = 0; i < 21; i++)
			court("Shenzhen", "Futian court " + i);
		Activity news = courts(home).get();
		pick(news, R.id.btnkeywords, "Shenzhen");
		View more = news.findViewById(R.id.button);
		// The first page holds 20 rows, and the footer's more button is visible.
		assertEquals(20, rows(list(news)).size());
		assertEquals(View.VISIBLE, more.getVisibility());
		// Selects position 20, the footer, and idles briefly before clicking more; the second page
		// then gets a second to load.
		list(news).setSelection(20);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		more.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// At least 21 rows, with the first-posted court among them; more may show if earlier runs
		// also posted courts to this city.
		assertTrue(rows(list(news)).size() >= 21);
		assertTrue(names(news).contains("Futian court 0"));
	}

	@Test
	public void matchListOpensDetailWithPredictionsLinksAndPicture() {
		Activity news = open(home(), R.id.btnmatchnumber);
		// The match list's header reads Matches.
		assertEquals("Matches", text(news, R.id.classname));
		// Rows start with the posters' names; a third seed user is not among them.
		assertTrue(names(news).containsAll(Arrays.asList("王星,Wang Xing Pro", "Wei Zhang")));
		assertFalse(names(news).contains("Mei Chen"));
		// Match titles put two spaces on each side of vs.
		Activity d = row(news, "Wang Xing  vs  Jack Hill");
		// The detail reuses fields: birthdayschool shows the time and itime shows the place.
		assertEquals("Sunday 10:00", text(d, R.id.birthdayschool));
		assertEquals("Haidian", text(d, R.id.itime));
		// The match picture decodes to a bitmap.
		assertNotNull(((BitmapDrawable) ((ImageView) d.findViewById(R.id.iimage)).getDrawable()).getBitmap());
		// The predict button lists predictions; item 2 names the second player.
		d.findViewById(R.id.btnpredict).performClick();
		assertEquals("Prediction: Jack Hill will win within 10 points.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[2].toString());
		assertEquals("Tickets", text(d, R.id.matchurl01));
		// Link fields open their URLs as started intents.
		d.findViewById(R.id.matchurl01).performClick();
		assertTrue(shadowOf(d).getNextStartedActivity().getDataString().startsWith("http://www.sample-host.example/tickets/"));
		d.findViewById(R.id.btnnewsurl).performClick();
		assertEquals("http://www.sample-host.example/news/exhibition", shadowOf(d).getNextStartedActivity().getDataString());
	}

	@Test
	public void matchDetailTakesSingleSpacedTitlesRepliesOffTheMainThreadAndSurvivesBadLogosAndFaults() throws Exception {
		// The intent the match row opened is reused below with other titles.
		Intent i = row(open(home(), R.id.btnmatchnumber), "Wang Xing  vs  Jack Hill").getIntent();
		// With single spaces around vs, the title still splits into both players, in items 0 and
		// 2.
		Activity d = Screens.start(new Intent(i).putExtra("title", "Wang Xing vs Jack Hill"));
		d.findViewById(R.id.btnpredict).performClick();
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		assertEquals("Prediction: Wang Xing will win within 10 points.", items[0].toString());
		assertEquals("Prediction: Jack Hill will win within 10 points.", items[2].toString());
		// A title with no second player must still start without throwing.
		Screens.start(new Intent(i).putExtra("title", "Wang Xing vs"));
		ActivitiesTest.replyThenReopen(i);
	}

	@Test
	public void courtDetailSplitsNameAndRepliesAndRemembersTheCourt() {
		Activity news = courts(home()).get();
		search(news, "Dongcheng");
		Activity d = row(news, "Dongcheng Indoor Tennis");
		// A court detail splits the stored text into fields: the name, the telephone in
		// heightweight, the hours in birthdayschool and the price in itime.
		assertEquals("Dongcheng Indoor Tennis", text(d, R.id.iname));
		assertEquals("010-8400-4321", text(d, R.id.heightweight));
		assertEquals("09:00-23:00", text(d, R.id.birthdayschool));
		assertEquals("150 per hour", text(d, R.id.itime));
		// Opening the detail stores the court locally; column 0 holds the name and column 2 the
		// telephone.
		DbTool db = new DbTool(d);
		Cursor c = db.SelectMycourt();
		assertTrue(c.moveToFirst());
		assertEquals("Dongcheng Indoor Tennis|010-8400-4321", c.getString(0) + "|" + c.getString(2));
		c.close();
		db.close();
		// On a court detail the predict button offers phrases, and item 0 fills the reply box.
		d.findViewById(R.id.btnpredict).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		String reply = text(d, R.id.replymessagetxt) + " " + System.nanoTime();
		fill(d, R.id.replymessagetxt, reply);
		d.findViewById(R.id.btnreplymessage).performClick();
		Screens.idle();
		List<List<String>> replies = rows((ListView) d.findViewById(R.id.usermrlistview));
		// The last reply shows the poster and the reply, with the court name in brackets appended.
		assertEquals(Arrays.asList("Wei Zhang", reply + "[Dongcheng Indoor Tennis]"),
				replies.get(replies.size() - 1).subList(0, 2));
		assertEquals("", text(d, R.id.replymessagetxt));
	}

	@Test
	public void addCourtThenAddInformationToIt() {
		Activity home = home();
		ActivityController<NewsListScrollView> c = courts(home);
		Activity news = c.get();
		Activity w = open(news, R.id.btnaddcourt);
		// The writer fills in the city from the user's class.
		assertEquals("Beijing", text(w, R.id.courtcity));
		String name = "Court " + System.nanoTime();
		fill(w, R.id.courtdistrict, "Xicheng");
		fill(w, R.id.courtname, name);
		fill(w, R.id.courtaddress, "9 Xidan Street");
		fill(w, R.id.courttelephone, "010-1111");
		fill(w, R.id.courtbusinesshour, "08:00-20:00");
		fill(w, R.id.courtprice, "60 per hour");
		fill(w, R.id.courtothers, "Two courts");
		w.findViewById(R.id.btnsendmessage).performClick();
		Screens.idle();
		assertTrue(w.isFinishing());
		// Pausing and resuming the list reloads it, which puts the new court first.
		c.pause().resume();
		Screens.idle();
		assertEquals(name, names(news).get(0));
		Activity d = row(news, name);
		assertEquals("010-1111", text(d, R.id.heightweight));
		assertEquals("60 per hour", text(d, R.id.itime));
		// The information writer is addressed to the court by its name.
		Activity info = open(d, R.id.btnaddinfo);
		assertEquals(name, text(info, R.id.toname));
		fill(info, R.id.messageinfo, "Lights fixed");
		info.findViewById(R.id.btnsendmessage).performClick();
		Screens.idle();
		assertTrue(info.isFinishing());
		search(news, name);
		// The description joins the court's others text and the added information with a newline.
		assertEquals(Arrays.asList(name, "9 Xidan Street", "Two courts\nLights fixed"), rows(list(news)).get(0).subList(0, 3));
	}

	@Test
	public void failedCourtSendsKeepTheScreenAndTheText() throws Exception {
		Activity news = courts(home()).get();
		Activity w = open(news, R.id.btnaddcourt);
		fill(w, R.id.courtdistrict, "Xicheng");
		fill(w, R.id.courtname, "Court " + System.nanoTime());
		fill(w, R.id.courtaddress, "9 Xidan Street");
		// A court detail is opened while the court writer keeps its typed text.
		search(news, "Dongcheng");
		Activity info = open(row(news, "Dongcheng Indoor Tennis"), R.id.btnaddinfo);
		fill(info, R.id.messageinfo, "Lights fixed");
		// Status 0 with no body makes both sends fail.
		Screens.answer(".*Service\\.asmx", 0, null);
		for (Activity a : new Activity[] { w, info }) {
			a.findViewById(R.id.btnsendmessage).performClick();
			Screens.idle();
			// A failed send keeps each screen open, toasts connectionerror and leaves the typed
			// text in place.
			assertFalse(a.isFinishing());
			assertEquals(a.getText(R.string.connectionerror), ShadowToast.getTextOfLatestToast());
		}
		assertEquals("9 Xidan Street", text(w, R.id.courtaddress));
		assertEquals("Lights fixed", text(info, R.id.messageinfo));
	}

	@Test
	public void newCourtNeedsDistrictNameAndAddressOnly() {
		Activity w = open(courts(home()).get(), R.id.btnaddcourt);
		View send = w.findViewById(R.id.btnsendmessage);
		// Required fields are checked in the order district, name, address; each click stops at
		// the first empty one with its own toast, and the remaining fields are optional.
		send.performClick();
		assertEquals("请输入区域", ShadowToast.getTextOfLatestToast());
		fill(w, R.id.courtdistrict, "Chaoyang");
		send.performClick();
		assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
		fill(w, R.id.courtname, "Court " + System.nanoTime());
		send.performClick();
		assertEquals("请输入地址", ShadowToast.getTextOfLatestToast());
		assertFalse(w.isFinishing());
		fill(w, R.id.courtaddress, "1 Road");
		send.performClick();
		Screens.idle();
		assertTrue(w.isFinishing());
	}

	@Test
	public void onlyAnEmptySearchFillsTheCacheTheListOpensWith() {
		Activity home = home();
		Activity news = courts(home).get();
		// A fresh list opens from an empty cache and asks for a refresh.
		assertEquals("Please refresh", ShadowToast.getTextOfLatestToast());
		search(news, "Haidian");
		assertEquals(Arrays.asList("Haidian Sports Courts"), names(news));
		// A keyword search does not fill the cache, so a second list still opens empty.
		assertTrue(names(courts(home).get()).isEmpty());
		search(news, "");
		List<String> all = names(news);
		assertTrue(all.size() >= 3);
		// After an empty search, a second list opens from the cache with the same names.
		assertEquals(all, names(courts(home).get()));
	}
}
