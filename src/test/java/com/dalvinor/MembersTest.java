/*
 * Exercises the members area end to end under Robolectric: member search with its cache and
 * keyword picker, the star and invitation lists, member profiles with likes, messages and
 * invitations, the user's own profile and its edit flow, and message detail with reply and delete.
 * Each test seeds a login into preferences with home() and then walks the screens by clicking;
 * settle() waits out a progress dialog, and Screens.follow picks up the activity a click started.
 * Several tests swap web replies through Screens.answer to feed in faults, bad pictures or long
 * lists, and then check through Screens.crashes that no uncaught throwable was recorded. Tests
 * that return to an earlier screen keep it in an ActivityController, so that send() can pause and
 * resume it and make it reload.
 */
package com.dalvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.DalreVio.DbTool;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The 2000dp-tall screen qualifier lets lists lay out many rows at once, so find() and texts() can
 * see rows far down a list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MembersTest {

	/** Saves wei's login as Login's success handler does and launches to the home screen. */
	private static Activity home() {
		// Keys and values alternate in one flat array. The loop below reads them two at a time, so
		// the array must have an even length.
		String[] kv = { "email", "wei@example.com", "password", "123456", "username", "Wei Zhang", "firstname", "Wei",
				"lastname", "Zhang", "image", "/dalviNor/userlogo/u1.jpg", "country", "China", "state", "Beijing", "city",
				"Beijing", "birthday", "1988-03-12", "sex", "1", "cellphone", "13800000001", "something", "Weekend player",
				"likenumber", "1", "appnumber", "1", "age", "37", "class", "Beijing" };
		SharedPreferences.Editor ed = prefs().edit();
		for (int i = 0; i < kv.length; i += 2)
			ed.putString(kv[i], kv[i + 1]);
		// commit() makes the values visible synchronously, before the launch reads them.
		ed.commit();
		return Screens.launch();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("setting_infos", Context.MODE_PRIVATE);
	}

	/** Idles until the screen's "please wait" dialog is gone (slow machines). */
	private static void settle() {
		ShadowLooper.idleMainLooper();
		// At most ten rounds. settle() returns as soon as the latest dialog is not a showing
		// ProgressDialog; after ten rounds it returns without failing and leaves any dialog still
		// up to the test's own assertions.
		for (int i = 0; i < 10; i++) {
			Dialog d = ShadowDialog.getLatestDialog();
			if (!(d instanceof ProgressDialog) || !d.isShowing())
				return;
			Screens.idle();
		}
	}

	private static Activity click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Settling before follow gives a screen that starts its next screen only after its wait
		// dialog ends the chance to do so. Settling afterwards lets the new screen finish its own
		// first load.
		settle();
		Activity b = Screens.follow(a);
		settle();
		return b;
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<?> controller(Activity a) {
		// The activity is built by hand from the started intent, so the caller keeps its
		// controller and can pause and resume it later.
		Intent i = shadowOf(a).getNextStartedActivity();
		try {
			ActivityController<?> c = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup();
			settle();
			return c;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<String> texts(Activity a) {
		return Screens.texts(a.getWindow().getDecorView());
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void search(Activity list, String words) {
		type(list, R.id.searchkeywords, words);
		list.findViewById(R.id.search).performClick();
		settle();
	}

	/** Position of the first list row that shows the text (SimpleAdapter rows by their data), or -1. */
	private static int find(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			// Child views exist only for rows that are laid out, so the adapter position is
			// shifted by the first visible one. With first visible 3, position 5 reads child 2,
			// while positions above 3 give a negative index and null, which counts as no text.
			View v = lv.getChildAt(i - lv.getFirstVisiblePosition());
			// A Map item's toString holds all its values, so SimpleAdapter rows match on their
			// data even when not laid out. Other rows match on the texts of their view.
			if ((item instanceof Map ? item.toString() : v == null ? "" : Screens.texts(v).toString()).contains(text))
				return i;
		}
		return -1;
	}

	private static boolean shows(Activity a, int list, String text) {
		return find((ListView) a.findViewById(list), text) >= 0;
	}

	/** Clicks the first list row that shows the text; returns the screen it opens. */
	private static Activity row(Activity a, ListView lv, String text) {
		int i = find(lv, text);
		// The searched text is the failure message, naming the row that was not found.
		assertTrue(text, i >= 0);
		shadowOf(lv).performItemClick(i);
		Activity b = Screens.follow(a);
		settle();
		return b;
	}

	private static Activity row(ListActivity a, String text) {
		return row(a, a.getListView(), text);
	}

	private static void pick(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = Arrays.asList(shadowOf(d).getItems());
		assertTrue(items + "", items.contains(item));
		// Items are matched by exact text, so the caller must include any prefix as shown, such as
		// the leading dot in ·Shanghai.
		shadowOf(d).clickOnItem(items.indexOf(item));
		settle();
	}

	/** Sends the write screen's text and resumes the screen below, which reloads its list. */
	private static void send(Activity w, String text, ActivityController<?> back) {
		type(w, R.id.messageinfo, text);
		w.findViewById(R.id.btnsendmessage).performClick();
		settle();
		// The writer closes only after a send it accepts, so this checks that the text was taken.
		assertTrue(w.isFinishing());
		// Pausing and resuming the screen below runs its resume path, which reloads its list so
		// that the new post can be seen.
		back.pause().resume();
		settle();
	}

	private static String unique(String s) {
		// The nanoTime suffix makes each text unique, so a match can only come from this test's
		// post.
		return s + " " + System.nanoTime();
	}

	@Test
	public void membersListCachesSearchesAndOpensProfile() {
		Activity home = home();
		ListActivity list = (ListActivity) click(home, R.id.btn07);
		// On first open there is no cached list yet, so the screen asks for a refresh.
		assertEquals("Please refresh", ShadowToast.getTextOfLatestToast());
		list.findViewById(R.id.search).performClick();
		settle();
		assertTrue(texts(list).containsAll(Arrays.asList("Lan Zhao", "王星,Wang Xing Pro", "Female,Beijing")));

		// Opening the list again from home shows the rows from the earlier search without another
		// search.
		ListActivity cached = (ListActivity) click(home, R.id.btn07);
		assertTrue(texts(cached).contains("Lan Zhao"));
		search(cached, "coach");
		assertTrue(texts(cached).contains("杰克,Jack Hill"));
		assertFalse(texts(cached).contains("Lan Zhao"));

		cached.findViewById(R.id.btnkeywords).performClick();
		pick("·Shanghai");
		// The picked item's leading dot is dropped from the keyword field, and the list is
		// filtered to that city.
		assertEquals("Shanghai", text(cached, R.id.searchkeywords));
		assertTrue(texts(cached).containsAll(Arrays.asList("Mei Chen", "Amy Brown")));
		assertFalse(texts(cached).contains("Lan Zhao"));

		Activity profile = row(cached, "Mei Chen");
		assertEquals(UserInfoMain.class, profile.getClass());
		assertTrue(texts(profile).containsAll(Arrays.asList("Mei Chen", "Shanghai")));
		assertTrue(shows(profile, R.id.usermessagelistview, "New racket day! Who wants to hit in Pudong?"));
	}

	/** Runs the main looper's next task, or waits a little for a worker to post one. */
	private static void step() throws InterruptedException {
		// Sleeping when the looper is idle gives a worker thread time to post. Callers loop on
		// their own condition with no cap, so a condition that is never met hangs the test.
		if (shadowOf(Looper.getMainLooper()).isIdle())
			Thread.sleep(20);
		else
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	@Test
	public void membersListKeepsItsWaitWhilePicturesArriveAndEndsItOnAFault() throws Exception {
		Activity home = home();
		ListActivity list = (ListActivity) click(home, R.id.btn07);
		ListView lv = list.getListView();
		list.findViewById(R.id.search).performClick();
		while (lv.getChildCount() == 0)
			step(); // until the rows are laid out and start fetching their pictures
		Thread.sleep(1000); // the pictures are saved and their messages wait in the queue
		// This second search starts while the picture messages from the first rows are still
		// queued. The wait dialog must stay up through them until the new adapter is set.
		list.findViewById(R.id.search).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		while (lv.getAdapter() == null) {
			assertTrue(wait.isShowing());
			step();
		}
		settle();
		assertTrue(texts(list).contains("Lan Zhao"));

		// From here every web service call gets a 500 fault reply, and the list must still close
		// its wait dialog.
		Screens.answer(".*Service\\.asmx", 500, Screens.FAULT);
		list.findViewById(R.id.search).performClick();
		settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void starsFillListAndButtonsAndOpenWallAndProfile() {
		Activity home = home();
		StarsUserListScrollView stars = (StarsUserListScrollView) Screens.start(new Intent(home,
				StarsUserListScrollView.class).putExtra("ParaNext", "1").putExtra("SearchWords", ""));
		settle();
		// The star list holds two members. The third star slot stays empty, so its label is blank
		// and its button starts nothing further down.
		assertEquals(2, stars.listAdapter.getCount());
		assertTrue(texts(stars).contains("杰克,Jack Hill"));
		assertNotNull(((ImageButton) stars.findViewById(R.id.btnstar1)).getDrawable());
		assertNotNull(((ImageButton) stars.findViewById(R.id.btnstar2)).getDrawable());
		assertEquals("0", text(stars, R.id.txtstar2));
		assertEquals("", text(stars, R.id.txtstar3));

		// A filled star button opens that star's wall and passes the star's email.
		stars.findViewById(R.id.btnstar2).performClick();
		Intent wall = shadowOf(stars).getNextStartedActivity();
		assertEquals(StarsWallListScrollView.class.getName(), wall.getComponent().getClassName());
		assertEquals("wangxing@example.com", wall.getStringExtra("StarEmail"));

		Activity profile = row(stars, "杰克,Jack Hill");
		assertTrue(texts(profile).containsAll(Arrays.asList("杰克,Jack Hill", "Los Angeles")));
		assertTrue(shows(profile, R.id.usermessagelistview, "Coaching available on weekends"));
	}

	/** A getUserlist reply with n members, all with Mei Chen's photo. */
	private static String users(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= n; i++)
			sb.append("<UserList><ID>" + i + "</ID><email>s" + i + "@example.com</email><password>x</password><firstname>Star"
					+ "</firstname><lastname>No" + i + "</lastname><logo>/dalviNor/userlogo/u3.jpg</logo><country>China</country>"
					+ "<state>Beijing</state><city>Beijing</city><age>30</age><sex>1</sex><cellphone>1</cellphone><something>Pro"
					+ "</something><likenumber>0</likenumber><appnumber>0</appnumber><birthday>1990-01-01</birthday>"
					+ "<classification>Beijing</classification><uploadtime>x</uploadtime></UserList>");
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><getUserlistResponse xmlns=\"http://microsoft.com/webservices/\"><getUserlistResult>" + sb
				+ "</getUserlistResult></getUserlistResponse></soap:Body></soap:Envelope>";
	}

	@Test
	public void starsSurviveBadPicturesEmptyStarsReloadsAndFaults() throws IOException {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // undecodable bytes give null, as on a device
		Activity home = home();
		// One picture is missing and one is not an image. Neither may be saved, and the screen
		// must stay open.
		Screens.answer(".*/u6\\.jpg", 404, "");
		Screens.answer(".*/u2\\.jpg", 200, "not an image");
		StarsUserListScrollView stars = (StarsUserListScrollView) Screens.start(new Intent(home,
				StarsUserListScrollView.class).putExtra("ParaNext", "1").putExtra("SearchWords", ""));
		settle();
		Screens.idle(); // the row pictures
		assertFalse(stars.isFinishing());
		assertEquals(2, stars.listAdapter.getCount());
		assertTrue(texts(stars).contains("杰克,Jack Hill"));
		File dir = new File(Environment.getExternalStorageDirectory(), "dalviNor");
		assertFalse(new File(dir, "u2.jpg").exists());
		assertFalse(new File(dir, "u6.jpg").exists());
		stars.findViewById(R.id.btnstar3).performClick();
		assertNull(shadowOf(stars).getNextStartedActivity());

		// A reply with 501 members: the list is cleared as soon as search is pressed and then
		// shows only 20 rows.
		Screens.answer(".*Service\\.asmx", 200, users(501));
		stars.findViewById(R.id.search).performClick();
		assertEquals(0, stars.getListView().getChildCount());
		settle();
		assertEquals(20, stars.listAdapter.getCount());
		assertTrue(texts(stars).contains("Star No1"));

		// A fault makes the screen show a connection error toast and close.
		Screens.answer(".*Service\\.asmx", 500, Screens.FAULT);
		stars.findViewById(R.id.search).performClick();
		settle();
		assertEquals("Connection Error!", ShadowToast.getTextOfLatestToast());
		assertTrue(stars.isFinishing());
	}

	@Test
	public void invitationListsMyStateAndPicksKeywords() {
		Activity home = home();
		ListActivity inv = (ListActivity) Screens.start(new Intent(home, InvitationUserListScrollView.class)
				.putExtra("ParaNext", "1").putExtra("SearchWords", ""));
		// Up to ten idle rounds while the progress bar shows; the loop stops early once the bar
		// hides.
		for (int i = 0; i < 10 && inv.findViewById(R.id.pbar).getVisibility() == View.VISIBLE; i++)
			Screens.idle();
		// The list holds members from the seeded user's state, but neither the user itself nor a
		// member from another city.
		assertTrue(texts(inv).containsAll(Arrays.asList("Lan Zhao", "China Beijing", "王星,Wang Xing Pro")));
		assertFalse(texts(inv).contains("Wei Zhang"));
		assertFalse(texts(inv).contains("Mei Chen"));
		Screens.idle(); // the row photos are downloaded and the rows drawn again
		ListView l = inv.getListView();
		ImageView photo = (ImageView) l.getAdapter().getView(0, null, l).findViewById(R.id.userimg);
		// A resource id of -1 means the drawable came from the downloaded photo and not from a
		// drawable resource.
		assertEquals(-1, shadowOf(photo.getDrawable()).getCreatedFromResId());

		inv.findViewById(R.id.btnkeywords).performClick();
		pick("Beijing");
		assertEquals("Beijing", text(inv, R.id.searchkeywords));

		Activity profile = row(inv, "Lan Zhao");
		assertTrue(texts(profile).contains("Lan Zhao"));
		assertTrue(shows(profile, R.id.usermessagelistview, "Beginner looking for a patient partner"));
	}

	/** Idles until the invitation list's progress bar is gone. */
	private static void loaded(Activity inv) {
		// After ten rounds it gives up without failing and leaves the checks to the caller.
		for (int i = 0; i < 10 && inv.findViewById(R.id.pbar).getVisibility() == View.VISIBLE; i++)
			Screens.idle();
	}

	@Test
	public void invitationSearchesTheTypedTextAndOutlivesBadReplies() throws IOException {
		// Screens.crashes collects uncaught throwables from here on, and the test ends by checking
		// that the list is still empty.
		List<Throwable> crashes = Screens.crashes();
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Activity home = home();
		Screens.answer(".*\\.jpg", 200, "not an image");
		ListActivity inv = (ListActivity) Screens.start(new Intent(home, InvitationUserListScrollView.class)
				.putExtra("ParaNext", "1").putExtra("SearchWords", ""));
		loaded(inv);
		Screens.idle(); // the row photos are fetched
		assertTrue(texts(inv).contains("Lan Zhao"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "dalviNor/u7.jpg").exists());

		type(inv, R.id.searchkeywords, "Zhao");
		inv.findViewById(R.id.search).performClick();
		loaded(inv);
		assertTrue(texts(inv).contains("Lan Zhao"));
		assertFalse(texts(inv).contains("王星,Wang Xing Pro"));
		ListView l = inv.getListView();
		// The last row is the footer, and clicking it must start no screen.
		shadowOf(l).performItemClick(l.getCount() - 1); // the footer row
		assertNull(shadowOf(inv).getNextStartedActivity());

		// An empty search is pressed, and a second search for a name follows while the first still
		// runs. The result is the full list with no row doubled.
		type(inv, R.id.searchkeywords, "");
		inv.findViewById(R.id.search).performClick();
		type(inv, R.id.searchkeywords, "Zhao");
		inv.findViewById(R.id.search).performClick(); // pressed again while the first search runs
		loaded(inv);
		List<String> rows = texts(inv);
		assertTrue(rows.contains("王星,Wang Xing Pro"));
		assertEquals(rows.indexOf("Lan Zhao"), rows.lastIndexOf("Lan Zhao"));

		Screens.answer(".*Service\\.asmx", 200, users(21));
		inv.findViewById(R.id.search).performClick();
		loaded(inv);
		assertEquals(View.GONE, inv.findViewById(R.id.pbar).getVisibility());

		Screens.answer(".*Service\\.asmx", 500, Screens.FAULT);
		inv.findViewById(R.id.search).performClick();
		loaded(inv);
		// Status 0 with no body: the list must come through this too, and after it no crash has
		// been recorded.
		Screens.answer(".*Service\\.asmx", 0, null);
		inv.findViewById(R.id.search).performClick();
		loaded(inv);
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void profileLikesAndUnlikesAndOpensMessageScreens() {
		Activity home = home();
		ListActivity list = (ListActivity) click(home, R.id.btn07);
		search(list, "Lan Zhao");
		Activity profile = row(list, "Lan Zhao");
		TextView likenum = (TextView) profile.findViewById(R.id.likenum);
		// The count is read from the screen, so the test works whatever number of likes the member
		// already had.
		int n = Integer.parseInt(likenum.getText().toString());
		assertEquals("Like", text(profile, R.id.btnlike));
		profile.findViewById(R.id.btnlike).performClick();
		Screens.idle();
		assertEquals("You like this player", ShadowToast.getTextOfLatestToast());
		assertEquals("Unlike", text(profile, R.id.btnlike));
		assertEquals("" + (n + 1), likenum.getText().toString());

		// the liked member is listed on my profile (MyAndroids) and the back end counts the like
		Activity my = click(home, R.id.btn08);
		Activity again = row(my, (ListView) my.findViewById(R.id.androidslist), "Lan Zhao");
		assertEquals("Unlike", text(again, R.id.btnlike));
		// A new search reloads the member from the back end, so the raised count shows that the
		// like was kept there.
		list.findViewById(R.id.search).performClick();
		settle();
		Activity fresh = row(list, "Lan Zhao");
		assertEquals("" + (n + 1), text(fresh, R.id.likenum));
		fresh.findViewById(R.id.btnlike).performClick();
		Screens.idle();
		assertEquals("You no longer like this player", ShadowToast.getTextOfLatestToast());
		assertEquals("" + n, text(fresh, R.id.likenum));
		// After the unlike, the local database holds no liked entry for that member's email.
		Cursor c = new DbTool(fresh).selectAndroids("lan@example.com");
		assertEquals(0, c.getCount());
		c.close();

		Activity msg = row(fresh, (ListView) fresh.findViewById(R.id.usermessagelistview), "Beginner looking for a patient partner");
		assertEquals(UserMessageInfo.class, msg.getClass());
		assertEquals("Beginner looking for a patient partner", text(msg, R.id.ititle));
		assertEquals(WriteMessage.class, click(fresh, R.id.btnmessage).getClass());
		// The invite writer opens addressed to the profile's member.
		Activity invite = click(fresh, R.id.btninvite);
		assertEquals(WriteInviteMessage.class, invite.getClass());
		assertEquals("Lan Zhao", text(invite, R.id.toname));
	}

	@Test
	public void profileLikesOffTheMainThreadAndOutlivesBadReplies() throws IOException {
		List<Throwable> crashes = Screens.crashes();
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Activity home = home();
		// The profile is opened straight from extras, with no list in between.
		Intent mei = new Intent(home, UserInfoMain.class).putExtra("useremail", "mei@example.com")
				.putExtra("username", "Mei Chen").putExtra("useragesex", "33,Female").putExtra("city", "Shanghai")
				.putExtra("usersomething", "").putExtra("likenumber", "0").putExtra("appnumber", "1")
				.putExtra("userimage", "/dalviNor/userlogo/u3.jpg");
		// Every picture reply is not an image, so the profile must stay open and save no file.
		// After that, a 500 HTML reply must not close a second profile either.
		Screens.answer(".*\\.jpg", 200, "not an image");
		Activity profile = Screens.start(mei);
		settle();
		assertFalse(profile.isFinishing());
		assertTrue(shows(profile, R.id.usermessagelistview, "New racket day! Who wants to hit in Pudong?"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "dalviNor/u3.jpg").exists());
		Screens.answer(".*\\.jpg", 500, "<html>Server error</html>");
		Activity next = Screens.start(mei);
		settle();
		assertFalse(next.isFinishing());

		// The flag is cleared just before the click and checked right after it, before the looper
		// idles, so the like call must not run on the main thread.
		Screens.networkOnMainThread = false;
		profile.findViewById(R.id.btnlike).performClick();
		assertFalse(Screens.networkOnMainThread);
		Screens.idle();
		assertEquals("You like this player", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(profile, R.id.likenum));
		profile.findViewById(R.id.btnlike).performClick(); // back to no like
		Screens.idle();
		assertEquals("0", text(profile, R.id.likenum));

		// With the service faulting, a newly opened profile closes itself.
		Screens.answer(".*Service\\.asmx", 500, Screens.FAULT);
		Activity again = Screens.start(mei);
		Screens.idle();
		assertTrue(again.isFinishing());
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void messageAndInvitationReachTheMember() {
		Activity home = home();
		// A saved court gives the invite's court picker an entry to choose.
		new DbTool(home).AddMycourt("Chaoyang Park Tennis Center", "", "07:00-22:00");
		ListActivity list = (ListActivity) click(home, R.id.btn07);
		search(list, "Mei Chen");
		// Row 0 is the search's match. controller() keeps the profile it starts, so send() can
		// resume it later.
		shadowOf(list.getListView()).performItemClick(0);
		ActivityController<?> profile = controller(list);

		String text = unique("Hi Mei");
		send(click(profile.get(), R.id.btnmessage), text, profile);
		assertTrue(shows(profile.get(), R.id.usermessagelistview, text));

		Activity invite = click(profile.get(), R.id.btninvite);
		invite.findViewById(R.id.btnpremessage).performClick();
		pick("Mei Chen,你好.周末有空出来打球么?");
		invite.findViewById(R.id.btntenniscourt).performClick();
		pick("Chaoyang Park Tennis Center");
		String sent = text(invite, R.id.messageinfo);
		// The court name is appended directly after the chosen preset message.
		assertEquals("Mei Chen,你好.周末有空出来打球么?Chaoyang Park Tennis Center", sent);
		send(invite, sent, profile);
		assertTrue(shows(profile.get(), R.id.usermessagelistview, sent));
	}

	@Test
	public void myProfileShowsMeMyMessagesAndApps() {
		Activity home = home();
		Activity my = click(home, R.id.btn08);
		assertTrue(texts(my).containsAll(Arrays.asList("Wei Zhang", "Male,Beijing")));
		assertTrue(shows(my, R.id.usermessagelistview, "Sunday?"));
		assertTrue(shows(my, R.id.usermessagelistview, "Saturday doubles round robin"));
		// Loading my profile saves an app picture to external storage under this name.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "com.example.tennisscore.png").exists());
		Activity write = click(my, R.id.btnmessage);
		assertEquals(WriteMessage.class, write.getClass());
		assertEquals("Wei Zhang", text(write, R.id.toname));
		assertEquals(UserSetup.class, click(my, R.id.btnsetup).getClass());
	}

	@Test
	public void myProfileShowsCityAndPhoneAndSurvivesBadPicturesAndFaults() throws IOException {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Activity home = home();
		Screens.answer(".*\\.(jpg|png)", 200, "not an image");
		Activity my = click(home, R.id.btn08);
		assertEquals("Beijing", text(my, R.id.location));
		assertEquals("13800000001", text(my, R.id.mobile));
		assertTrue(shows(my, R.id.usermessagelistview, "Saturday doubles round robin"));
		// With undecodable pictures, that file is not written.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "com.example.tennisscore.png").exists());

		Screens.answer(".*Service\\.asmx", 500, Screens.FAULT);
		click(home, R.id.btn08);
		// A fault ends the wait dialog and shows a connection error.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Connection Error!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileEditSavesAndRestartsHome() {
		Activity home = home();
		Activity setup = click(click(home, R.id.btn08), R.id.btnsetup);
		assertEquals("wei@example.com", text(setup, R.id.email));
		assertEquals("Male", text(setup, R.id.sex));
		String about = unique("Setup test");
		type(setup, R.id.something, about);
		// Next saves the edited fields into preferences before opening the app search screen, and
		// unchanged fields keep their values.
		Activity apps = click(setup, R.id.btnNext);
		assertEquals(AppSearch.class, apps.getClass());
		assertEquals(about, prefs().getString("something", ""));
		assertEquals("Wei", prefs().getString("firstname", ""));

		// The second Next starts a fresh home screen and finishes the old one.
		Activity newHome = click(apps, R.id.btnNext2);
		assertEquals(WeAndroids.class, newHome.getClass());
		assertTrue(home.isFinishing());
		ListActivity list = (ListActivity) click(newHome, R.id.btn07);
		// Searching members for the new about text finds the user, so the edit reached the back
		// end.
		search(list, about);
		assertTrue(texts(list).containsAll(Arrays.asList("Wei Zhang", about)));
	}

	@Test
	public void messageDetailRepliesSearchesAndDeletes() {
		Activity home = home();
		// The click is followed with controller() rather than click(), so my profile can be
		// resumed after sending.
		home.findViewById(R.id.btn08).performClick();
		ActivityController<?> my = controller(home);
		String text = unique("Note to self");
		send(click(my.get(), R.id.btnmessage), text, my);

		Activity msg = row(my.get(), (ListView) my.get().findViewById(R.id.usermessagelistview), text);
		assertTrue(texts(msg).containsAll(Arrays.asList(text, "To:", "Wei Zhang")));
		String reply = unique("A reply");
		type(msg, R.id.replymessagetxt, reply);
		msg.findViewById(R.id.btnreplymessage).performClick();
		Screens.idle();
		settle();
		assertTrue(texts(msg).contains(reply));

		// btnuser opens a member list that shows the message's sender.
		Activity search = click(msg, R.id.btnuser);
		assertEquals(BasicUserListScrollView.class, search.getClass());
		assertTrue(texts(search).contains("Wei Zhang"));

		msg.findViewById(R.id.btndelete).performClick();
		// The positive button confirms the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.idle();
		settle();
		assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(msg.isFinishing());
		// Resuming my profile reloads its messages, and the deleted one is gone.
		my.pause().resume();
		settle();
		assertFalse(shows(my.get(), R.id.usermessagelistview, text));
	}

	@Test
	public void messageDetailCallsOffTheMainThreadAndOutlivesBadReplies() throws IOException {
		List<Throwable> crashes = Screens.crashes();
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Activity home = home();
		home.findViewById(R.id.btn08).performClick();
		ActivityController<?> my = controller(home);
		String text = unique("Note to self");
		send(click(my.get(), R.id.btnmessage), text, my);
		ListView mine = (ListView) my.get().findViewById(R.id.usermessagelistview);
		Activity msg = row(my.get(), mine, text);

		File logo = new File(Environment.getExternalStorageDirectory(), "dalviNor/u1.jpg");
		// The stored logo is removed so that a reply must fetch it again, and the bad picture must
		// not be saved in its place.
		logo.delete();
		Screens.answer(".*\\.jpg", 200, "not an image");
		type(msg, R.id.replymessagetxt, "A reply");
		Screens.networkOnMainThread = false;
		msg.findViewById(R.id.btnreplymessage).performClick();
		assertFalse(Screens.networkOnMainThread);
		Screens.idle();
		settle();
		assertTrue(texts(msg).contains("A reply"));
		assertFalse(logo.exists());
		Screens.answer(".*\\.jpg", 500, "<html>Server error</html>");
		type(msg, R.id.replymessagetxt, "Another reply");
		msg.findViewById(R.id.btnreplymessage).performClick();
		Screens.idle();
		settle();
		assertFalse(msg.isFinishing());

		msg.findViewById(R.id.btndelete).performClick();
		Screens.networkOnMainThread = false;
		// The flag is cleared just before confirming, so it shows that the delete call did not run
		// on the main thread.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(Screens.networkOnMainThread);
		Screens.idle();
		assertTrue(msg.isFinishing());

		Screens.answer(".*Service\\.asmx", 500, Screens.FAULT);
		// With the service faulting, reopening the message makes its detail screen close.
		assertTrue(row(my.get(), mine, text).isFinishing());
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void requiredTextsStopSending() {
		Activity home = home();
		Activity setup = click(click(home, R.id.btn08), R.id.btnsetup);
		// Each field id is paired with the toast that a blank value must show. The ids are stored
		// as strings so they fit in the same array.
		String[][] needs = { { "" + R.id.firstname, "First name is needed" }, { "" + R.id.city, "City is needed" },
				{ "" + R.id.something, "About me is needed" } };
		for (String[] need : needs) {
			int id = Integer.parseInt(need[0]);
			String old = ((TextView) setup.findViewById(id)).getText().toString();
			// A single space counts as blank.
			type(setup, id, " ");
			setup.findViewById(R.id.btnNext).performClick();
			assertEquals(need[1], ShadowToast.getTextOfLatestToast());
			// The old value is restored, so the next round fails only on its own field.
			type(setup, id, old);
		}
		// None of the blank rounds opened the next screen.
		assertNull(shadowOf(setup).getNextStartedActivity());

		Intent to = new Intent(home, WriteMessage.class).putExtra("uemail", "lan@example.com").putExtra("firstlastname", "Lan");
		for (Activity w : new Activity[] { Screens.start(to), Screens.start(to.setClass(home, WriteInviteMessage.class)) }) {
			// Sending empty text from either writer must neither close it nor show a new dialog.
			int shown = ShadowDialog.getShownDialogs().size();
			w.findViewById(R.id.btnsendmessage).performClick();
			settle();
			assertFalse(w.isFinishing());
			assertEquals(shown, ShadowDialog.getShownDialogs().size());
		}
	}

	@Test
	public void emptySearchReplacesTheCachedMembers() {
		Activity home = home();
		Activity list = click(home, R.id.btn07);
		// Two empty searches run in a row. The cached list reopened from home must show each
		// member once, so the second result replaced the first.
		search(list, "");
		search(list, "");
		List<String> cached = texts(click(home, R.id.btn07));
		assertEquals(cached.indexOf("Lan Zhao"), cached.lastIndexOf("Lan Zhao"));
		assertTrue(cached.contains("Lan Zhao"));
	}
}
