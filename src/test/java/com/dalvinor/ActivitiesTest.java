/*
 * Robolectric tests that drive the activities list, its two detail screens and the activity writer
 * through clicks, then check what each screen shows. Every test starts from activities(), which
 * seeds a logged-in user in the "setting_infos" preferences, launches home and opens the list.
 * search, rows and open then type keywords, read the rendered rows and capture the intent a row
 * click sends. Screens.idle follows each action that loads data, so pending work finishes before
 * asserts read the views. Tests make picture or service requests fail by passing Screens.answer a
 * URL pattern, a status and a body; cached() and replyThenReopen are also called from CourtsTest.
 */
package com.dalvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	/** Logs in a seed user (China) and starts the activities list with the extras the home screen's lists get. */
	static ActivityListScrollView activities() {
		// commit() writes synchronously, so the seeded login is stored before home is launched and
		// reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("setting_infos", Context.MODE_PRIVATE).edit()
				.putString("email", "wei@example.com").putString("country", "China").putString("city", "Beijing")
				.putString("class", "Beijing").putString("firstname", "Wei").putString("lastname", "Zhang").commit();
		// Home is launched first because the list's intent needs a Context, and so the list starts
		// on top of home as it would on a device.
		Activity home = Screens.launch();
		Intent i = new Intent(home, ActivityListScrollView.class).putExtra("ParaNext", "1").putExtra("ParaWords", "");
		ActivityListScrollView a = (ActivityListScrollView) Screens.start(i);
		// Draining pending work lets the list finish its start-up load and show its toast before a
		// test checks the rows or the toast.
		Screens.idle();
		return a;
	}

	/**
	 * Types the words into the keyword box, clicks search and idles, so the reply has filled the
	 * list on return; an empty string asks for every row.
	 */
	static void search(ActivityListScrollView a, String words) {
		((EditText) a.findViewById(R.id.searchkeywords)).setText(words);
		a.findViewById(R.id.search).performClick();
		Screens.idle();
	}

	static List<String> rows(ListView l) {
		List<String> out = new ArrayList<String>();
		// The bound stops before the footer views, which come after the rows. Each row is built
		// afresh with getView(i, null, l), so its texts come from the adapter's data and not from
		// whatever views are on screen.
		for (int i = 0; i < l.getAdapter().getCount() - l.getFooterViewsCount(); i++)
			out.add(Screens.texts(l.getAdapter().getView(i, null, l)).toString());
		return out;
	}

	/** Opens the detail of the list row whose texts contain title; returns the intent the list sent. */
	static Intent open(ActivityListScrollView a, String title) {
		List<String> rows = rows(a.getListView());
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(title)) shadowOf(a.getListView()).performItemClick(i);
		// When no row matched, nothing was started and this returns null.
		return shadowOf(a).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only a decoded picture gives a BitmapDrawable; no drawable, or a drawable of any other kind,
	 * gives false.
	 */
	static boolean hasPicture(Activity a, int id) {
		return ((ImageView) a.findViewById(id)).getDrawable() instanceof BitmapDrawable;
	}

	/**
	 * Replies from the detail the intent opens (the call must not run on the main thread), then opens it again: a missing
	 * and an undecodable logo leave the replies shown and cache nothing; a fault reply closes it.
	 */
	static void replyThenReopen(Intent i) throws IOException {
		Activity d = Screens.start(i);
		Screens.idle();
		// The nanoTime suffix makes the reply unique, so the contains check below cannot match a
		// reply left by an earlier run.
		String reply = "Off the main thread " + System.nanoTime();
		((EditText) d.findViewById(R.id.replymessagetxt)).setText(reply);
		// The flag is cleared right before the send and checked right after the click, before idle
		// runs any later work, so it reflects only this send.
		Screens.networkOnMainThread = false;
		d.findViewById(R.id.btnreplymessage).performClick();
		assertFalse(Screens.networkOnMainThread);
		Screens.idle();
		assertTrue(rows((ListView) d.findViewById(R.id.usermrlistview)).toString().contains(reply));
		// Loading the detail caches the poster's logo under external storage; delete() returning
		// true proves it was written, and it leaves no cached copy for the loop below.
		File logo = new File(Environment.getExternalStorageDirectory(), "dalviNor/u1.jpg");
		assertTrue(logo.delete());
		// With invalid image data disallowed, BitmapFactory returns null for the text body, as
		// decoding would on a device.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// 404 stands for a missing logo and 200 with a text body for an undecodable one. Each
		// reopen must keep the screen open, dismiss its latest dialog, still list the reply and
		// write no logo file.
		for (int status : new int[] { 404, 200 }) {
			Screens.answer(".*\\.jpg", status, "not an image");
			d = Screens.start(i);
			Screens.idle();
			assertFalse(d.isFinishing());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertTrue(rows((ListView) d.findViewById(R.id.usermrlistview)).toString().contains(reply));
			assertFalse(logo.exists());
		}
		// A 500 SOAP fault from the service itself must close the detail, again with its dialog
		// dismissed.
		Screens.answer(".*Service\\.asmx", 500, Screens.FAULT);
		d = Screens.start(i);
		Screens.idle();
		assertTrue(d.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void listFromCacheSearchKeywordsGlobalAndDetail() {
		ActivityListScrollView a = activities();
		// The title is the user's country, a dash and the activities label; the global menu item
		// below changes the prefix to "Global".
		assertEquals("China-" + a.getText(R.string.activities), a.getTitle());
		// The seeded user has no cached rows yet, so the list opens empty and asks for a refresh.
		assertTrue(rows(a.getListView()).isEmpty());
		assertEquals(a.getText(R.string.pleaserefresh), ShadowToast.getTextOfLatestToast());

		search(a, "round robin");
		// Exactly one row matches, its texts in the order poster name, title, place and time.
		assertEquals("[[Wei Zhang, Saturday doubles round robin, Chaoyang, Saturday 09:00]]", rows(a.getListView()).toString());
		a.findViewById(R.id.btnkeywords).performClick();
		// The keyword dialog offers place words taken from the replies; clicking item 1 copies
		// that word into the search box.
		CharSequence[] words = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		assertTrue(Arrays.asList(words).containsAll(Arrays.asList("Chaoyang", "Pudong")));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(words[1].toString(), ((EditText) a.findViewById(R.id.searchkeywords)).getText().toString());

		// Menu item ITEM1 switches the list to all countries and reloads it.
		a.onOptionsItemSelected(new RoboMenuItem(ActivityListScrollView.ITEM1));
		Screens.idle();
		assertEquals("Global-" + a.getText(R.string.activities), a.getTitle());
		String all = rows(a.getListView()).toString();
		// All three seed activities appear once the list is global.
		assertTrue(all.contains("Sunset social tennis") && all.contains("Beginners clinic") && all.contains("round robin"));
		search(a, "");
		assertEquals(all, rows(a.getListView()).toString()); // newer-only: the cached rows come once
		Intent d = open(a, "Beginners clinic");
		assertEquals(WAActivityMessageInfo.class.getName(), d.getComponent().getClassName());
		// The detail gets a picture path built from the message id; for example, mid 7 gives
		// /dalviNor/message/m7.jpg.
		assertEquals("/dalviNor/message/m" + d.getStringExtra("mid") + ".jpg", d.getStringExtra("image"));
	}

	/** For two seconds of a running load, the list and its adapter agree on the row count (else ListView throws on layout). */
	static void staysInStep(ListView l) throws InterruptedException {
		// Forty checks 50 ms apart run on the test thread while the load runs elsewhere; a list
		// with no adapter yet must report zero rows.
		for (int i = 0; i < 40; i++, Thread.sleep(50))
			assertEquals(l.getCount(), l.getAdapter() == null ? 0 : l.getAdapter().getCount());
	}

	static TreeSet<String> cached() {
		// Sorted names let two snapshots compare equal whatever order list() returns them in.
		return new TreeSet<String>(Arrays.asList(new File(Environment.getExternalStorageDirectory(), "dalviNor").list()));
	}

	@Test
	public void globalFirstThenALongReplyWithManyKeywords() throws Exception {
		ActivityListScrollView a = activities();
		a.onOptionsItemSelected(new RoboMenuItem(ActivityListScrollView.ITEM1));
		Screens.idle();
		assertTrue(rows(a.getListView()).toString().contains("Sunset social tennis"));

		// A hand-built reply with 21 MList rows and 51 KeyWords entries: i runs from 1 to 51 and a
		// row is added only while i is at most 21.
		StringBuilder b = new StringBuilder("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><r><x>");
		for (int i = 1; i <= 51; i++)
			b.append(i > 21 ? "" : "<MList><ID>" + (900 + i) + "</ID><type>3</type><iemail>wei@example.com</iemail><iname>Wei Zhang</iname>"
					+ "<ilogo>/dalviNor/userlogo/u1.jpg</ilogo><uemail/><title>Ladder " + i + "</title><when>Monday</when><where>Dongcheng"
					+ "</where><Message>Hi</Message><image/><url/><mtime>1</mtime><replynumber>0</replynumber><now>1</now></MList>")
					.append("<KeyWords><words>Place " + i + "</words><count>1</count></KeyWords>");
		// Every service call now gets this reply.
		Screens.answer(".*Service\\.asmx", 200, b.append("</x></r></soap:Body></soap:Envelope>").toString());
		((EditText) a.findViewById(R.id.searchkeywords)).setText("Ladder");
		a.findViewById(R.id.search).performClick();
		// The check runs while the search's load is still in progress, before idle drains it.
		staysInStep(a.getListView());
		Screens.idle();
		// The reply has 21 rows but the list shows 20, one page, and hides its progress bar once
		// done.
		assertEquals(20, rows(a.getListView()).size());
		assertEquals(View.GONE, a.findViewById(R.id.pbar).getVisibility());
		a.findViewById(R.id.btnkeywords).performClick();
		// Keywords are not paged: all 51 reach the dialog.
		assertEquals(51, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	/**
	 * Native graphics decode bytes for real, so a text body genuinely fails to decode as a
	 * picture.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void listSurvivesBadPicturesFaultReplyAndNoNetwork() throws Exception {
		// Screens.crashes supplies the list that the final assert requires to stay empty.
		List<Throwable> crashes = Screens.crashes();
		ActivityListScrollView a = activities();
		// A snapshot of the picture cache, compared once the undecodable pictures have been
		// fetched.
		TreeSet<String> files = cached();
		Screens.answer(".*\\.jpg", 200, "not an image");
		search(a, "round robin");
		assertEquals("[[Wei Zhang, Saturday doubles round robin, Chaoyang, Saturday 09:00]]", rows(a.getListView()).toString());
		Screens.idle();
		// Undecodable pictures add no file to the cache.
		assertEquals(files, cached());
		// A SOAP fault, then status 0 with no body; after each, the search must not leave the
		// progress bar showing.
		Screens.answer(".*Service\\.asmx", 500, Screens.FAULT);
		search(a, "");
		assertEquals(View.GONE, a.findViewById(R.id.pbar).getVisibility());
		Screens.answer(".*Service\\.asmx", 0, null);
		search(a, "");
		assertEquals(View.GONE, a.findViewById(R.id.pbar).getVisibility());
		assertEquals("[]", crashes.toString());
	}

	@Test
	public void activityDetailShowsItAndPostsCannedReply() {
		ActivityListScrollView a = activities();
		search(a, "Beginners clinic");
		ListView l = a.getListView();
		ImageView img = (ImageView) l.getAdapter().getView(0, null, l).findViewById(R.id.userimg);
		// -1 means the drawable was not created from a resource id, so the row shows a picture set
		// from a bitmap.
		assertEquals(-1, shadowOf(img.getDrawable()).getCreatedFromResId());
		Activity d = Screens.start(open(a, "Beginners clinic"));
		Screens.idle();
		assertEquals("Sunday 14:00", text(d, R.id.iwhen));
		assertEquals("Pudong", text(d, R.id.iwhere));
		assertEquals("Free coaching for new players.", text(d, R.id.imessage));
		assertTrue(hasPicture(d, R.id.iimage));

		// The like button opens a list of canned phrases; choosing item 1 puts activitywords02
		// into the reply box.
		d.findViewById(R.id.btnilike).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		String phrase = d.getText(R.string.activitywords02).toString();
		assertEquals(phrase, text(d, R.id.replymessagetxt));
		String reply = phrase + " " + System.nanoTime();
		((EditText) d.findViewById(R.id.replymessagetxt)).setText(reply);
		d.findViewById(R.id.btnreplymessage).performClick();
		Screens.idle();
		// A sent reply clears the box and shows up among the replies.
		assertEquals("", text(d, R.id.replymessagetxt));
		ListView replies = (ListView) d.findViewById(R.id.usermrlistview);
		assertTrue(rows(replies).toString().contains(reply));
	}

	@Test
	public void activityDetailRepliesOffTheMainThreadAndSurvivesBadLogosAndFaults() throws IOException {
		ActivityListScrollView a = activities();
		search(a, "Beginners clinic");
		replyThenReopen(open(a, "Beginners clinic"));
	}

	@Test
	public void writeActivityWithPictureThenListAndDetailShowIt() throws Exception {
		ActivityListScrollView a = activities();
		// Menu item ITEM0 starts the writer, which the test then starts from the captured intent.
		a.onOptionsItemSelected(new RoboMenuItem(ActivityListScrollView.ITEM0));
		Activity w = Screens.start(shadowOf(a).getNextStartedActivity());
		String title = "Night doubles " + System.nanoTime();
		((EditText) w.findViewById(R.id.messagetitle)).setText(title);
		((EditText) w.findViewById(R.id.messagewhen)).setText("Friday 20:00");
		((EditText) w.findViewById(R.id.messagewhere)).setText("Haidian");
		((EditText) w.findViewById(R.id.messageinfo)).setText("Lights on, bring balls.");
		((EditText) w.findViewById(R.id.messageurlinfo)).setText("http://www.sample-host.example/night");
		// The photo button asks for content; the test answers with a file Uri to a 60 by 40 PNG
		// that it writes into the cache directory.
		w.findViewById(R.id.btnpickphoto).performClick();
		Intent pick = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File f = new File(w.getCacheDir(), "pic.png");
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		// The chosen picture is shown in the writer before sending.
		assertTrue(hasPicture(w, R.id.imgview));
		w.findViewById(R.id.btnsendmessage).performClick();
		Screens.idle();
		// A successful send shows talktome3 and closes the writer.
		assertEquals(w.getText(R.string.talktome3), ShadowToast.getTextOfLatestToast());
		assertTrue(w.isFinishing());

		// An empty search reloads the list so the new activity's row appears, with the poster name
		// first.
		search(a, "");
		assertTrue(rows(a.getListView()).toString().contains("[Wei Zhang, " + title + ", Haidian, Friday 20:00]"));
		Intent di = open(a, title);
		// The image extra points into the message folder, so the picture was sent along with the
		// activity.
		assertTrue(di.getStringExtra("image").startsWith("/dalviNor/message/"));
		Activity d = Screens.start(di);
		Screens.idle();
		// The detail also shows the URL typed into the writer.
		assertEquals("http://www.sample-host.example/night", text(d, R.id.iurl));
		assertTrue(hasPicture(d, R.id.iimage));
	}

	@Test
	public void writerNeedsTextAndMenuOffersIt() {
		ActivityListScrollView a = activities();
		// onCreateOptionsMenu fills a RoboMenu, so the test can read ITEM0's title and then select
		// that same item.
		RoboMenu menu = new RoboMenu();
		a.onCreateOptionsMenu(menu);
		assertEquals(a.getText(R.string.create), menu.findItem(ActivityListScrollView.ITEM0).getTitle());
		a.onOptionsItemSelected(menu.findItem(ActivityListScrollView.ITEM0));
		Activity w = Screens.start(shadowOf(a).getNextStartedActivity());
		((EditText) w.findViewById(R.id.messagetitle)).setText("No text");
		w.findViewById(R.id.btnsendmessage).performClick();
		assertEquals(w.getText(R.string.talktome5), ShadowToast.getTextOfLatestToast());
		assertFalse(w.isFinishing());
	}

	@Test
	public void plainMessageDetailPicturePhotoAndReply() {
		ActivityListScrollView a = activities();
		search(a, "Beginners clinic");
		// The same intent, retargeted to WAMessageInfo, shows the plain message detail for that
		// row.
		Intent i = open(a, "Beginners clinic").setClass(a, WAMessageInfo.class);
		Activity d = Screens.start(i);
		Screens.idle();
		assertEquals("Beginners clinic", text(d, R.id.ititle));
		assertEquals("Free coaching for new players.", text(d, R.id.imessage));
		assertTrue(hasPicture(d, R.id.iimage));
		// Clicking the picture starts a photo screen titled with the message title and showing the
		// picture.
		d.findViewById(R.id.iimage).performClick();
		Activity photo = Screens.start(shadowOf(d).getNextStartedActivity());
		assertEquals("Beginners clinic", photo.getTitle());
		assertTrue(hasPicture(photo, R.id.showimg));

		String reply = "Count me in " + System.nanoTime();
		((EditText) d.findViewById(R.id.replymessagetxt)).setText(reply);
		d.findViewById(R.id.btnreplymessage).performClick();
		Screens.idle();
		assertTrue(rows((ListView) d.findViewById(R.id.usermrlistview)).toString().contains(reply));
	}

	@Test
	public void plainMessageDetailRepliesOffTheMainThreadAndSurvivesBadLogosAndFaults() throws IOException {
		ActivityListScrollView a = activities();
		search(a, "Beginners clinic");
		replyThenReopen(open(a, "Beginners clinic").setClass(a, WAMessageInfo.class));
	}
}
