/*
 * Drives the wall screens through Robolectric against the back-end replacement. A signed-in member
 * is seeded in shared preferences, the app is launched, and the tests click through the home,
 * line, star and all-walls lists, the writers and the post details. The helpers open the next
 * started screen, pick dialog items and run the main looper, so replies from worker threads land
 * before each assertion. Some tests redirect picture or service URLs with Screens.answer, to serve
 * missing, undecodable or fault replies, and then check that loading dialogs close and that
 * nothing crashes. New posts end in System.nanoTime, so a test can find its own row among rows
 * that other tests wrote to the same back end.
 */
package com.dalvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallsTest {

	/** The home screen of seed member Wei, whose class is cls. */
	private static Activity home(String cls) {
		// commit() writes the preferences synchronously, so the member is in place before launch()
		// starts the app; cls is stored under "class".
		RuntimeEnvironment.getApplication().getSharedPreferences("setting_infos", Context.MODE_PRIVATE).edit()
				.putString("email", "wei@example.com").putString("firstname", "Wei").putString("lastname", "Zhang")
				.putString("image", "/dalviNor/userlogo/u1.jpg").putString("country", "China").putString("state", "Beijing")
				.putString("city", "Beijing").putString("class", cls).putString("classphoto", "LA Lakers").commit();
		return Screens.launch();
	}

	/** Starts the screen that from started, keeping its controller to pause and resume it. */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> c) {
		// This fails right away with a clear mismatch if the click started a screen other than c.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// The controller is returned so that write() can pause and resume the wall around a
		// writer. The idle() below lets the new screen's first load reply.
		ActivityController<T> ctl = Robolectric.buildActivity(c, i).setup();
		Screens.idle();
		return ctl;
	}

	private static ActivityController<WallAllListScrollView> allWalls(String cls) {
		Activity home = home(cls);
		home.findViewById(R.id.btn03).performClick();
		return next(home, WallAllListScrollView.class);
	}

	private static List<String> rows(Activity a) {
		ListView l = (ListView) a.findViewById(android.R.id.list);
		// A ListView under Robolectric builds no child rows until populateItems makes the adapter
		// create them, so without it texts() would find nothing.
		shadowOf(l).populateItems();
		return Screens.texts(l);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void choose(int item) {
		// Clicks an entry of the latest list dialog, such as the class or category chooser, then
		// waits for the load that the choice starts.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
		Screens.idle();
	}

	private static void search(Activity a, String words) {
		((EditText) a.findViewById(R.id.searchkeywords)).setText(words);
		click(a, R.id.search);
		Screens.idle();
	}

	private static Activity open(Activity list, int row) {
		// follow() runs the queued work and returns the last screen started, which here is the
		// post's detail screen.
		shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(row);
		return Screens.follow(list);
	}

	/** Sends text from the writer that button opens, then returns to the wall. */
	private static Activity write(ActivityController<? extends Activity> wall, int button, Class<? extends Activity> c,
			String text) {
		// The wall is paused before the writer opens and resumed after the writer closes, so
		// whatever the wall does on return runs before the caller looks for the new post.
		click(wall.get(), button);
		wall.pause();
		Activity w = next(wall.get(), c).get();
		((EditText) w.findViewById(R.id.messageinfo)).setText(text);
		click(w, R.id.btnsendmessage);
		Screens.idle();
		// On success the writer must finish itself and show the "Message sent" toast. An empty
		// text keeps it open instead, as writersNeedTextAndPostWhereTheirListsFindThem checks.
		assertTrue(w.isFinishing());
		assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
		wall.resume();
		Screens.idle();
		return w;
	}

	@Test
	public void allWallsShowCacheClassesSearchAndOpenPosts() {
		Activity wall = allWalls("Beijing").get();
		// With nothing cached yet, the wall asks for a refresh. Entry 0 of the chooser is All and
		// entry 2 is Shanghai, so each check pairs a row that must appear with a row that must
		// not.
		assertEquals("Please refresh", ShadowToast.getTextOfLatestToast());
		click(wall, R.id.btnkeywords);
		choose(0);
		assertEquals("All", text(wall, R.id.classname));
		assertTrue(rows(wall).contains("Anyone up for tennis tomorrow morning?"));
		assertFalse(rows(wall).contains("New racket day! Who wants to hit in Pudong?"));
		click(wall, R.id.btnkeywords);
		choose(2);
		assertEquals("Shanghai", text(wall, R.id.classname));
		assertTrue(rows(wall).contains("New racket day! Who wants to hit in Pudong?"));
		assertFalse(rows(wall).contains("Anyone up for tennis tomorrow morning?"));
		search(wall, "tennis tomorrow morning");
		// The search puts the matching post at index 1 of the texts.
		assertEquals("Anyone up for tennis tomorrow morning?", rows(wall).get(1));
		Activity post = open(wall, 0);
		assertTrue(Screens.texts(post.getWindow().getDecorView()).contains("Me! 8am at Haidian?"));

		// a second open shows the list that the "All" entry saved
		Activity again = allWalls("Beijing").get();
		assertTrue(rows(again).contains("Anyone up for tennis tomorrow morning?"));
		click(again, R.id.btnmessage);
		assertEquals(WriteWallMessage.class, Screens.follow(again).getClass());
		click(again, R.id.btnrecommend);
		assertEquals(WriteRecommendMessage.class, Screens.follow(again).getClass());
	}

	@Test
	public void lineWallSearchesTheLineAndSwitchesCategories() {
		Activity home = home("Beijing");
		click(home, R.id.btn02);
		Activity lines = Screens.follow(home);
		// The cast reaches the line list's ListView. The row click opens a chooser, and its entry
		// 0 starts that line's wall.
		shadowOf(((LinesListScrollView) lines).getListView()).performItemClick(0);
		choose(0);
		ActivityController<WallListScrollView> ctl = next(lines, WallListScrollView.class);
		Activity wall = ctl.get();
		// The line wall fills its search box with the line list's title and gives the chooser
		// button the R.drawable.lakers background.
		assertEquals(lines.getTitle().toString(), text(wall, R.id.searchkeywords));
		assertEquals(R.drawable.lakers, shadowOf(wall.findViewById(R.id.btnkeywords).getBackground()).getCreatedFromResId());
		String post = "Meet at the platform " + System.nanoTime();
		write(ctl, R.id.btnmessage, WriteWallMessage.class, post);
		assertEquals(post, rows(wall).get(1));

		click(wall, R.id.btnkeywords);
		// On the line wall, chooser entry 1 shows players, entry 2 shows matches and entry 0 shows
		// posts. Searching "Recommend" then keeps only the (R) rows.
		choose(1);
		assertEquals("Players", text(wall, R.id.classname));
		assertTrue(rows(wall).contains("Beginner looking for a patient partner"));
		assertFalse(rows(wall).contains(post));
		click(wall, R.id.btnmessage);
		Activity writer = Screens.follow(wall);
		// The writer's players button offers a member list, and picking entry 0 puts that member's
		// name into the message text.
		click(writer, R.id.btnplayers);
		choose(0);
		assertEquals("Lan Zhao", text(writer, R.id.messageinfo));

		click(wall, R.id.btnkeywords);
		choose(2);
		assertTrue(rows(wall).contains("Wei Zhang  vs  Lan Zhao"));
		click(wall, R.id.btnkeywords);
		choose(0);
		search(wall, "Recommend");
		assertTrue(rows(wall).contains("(R) Chaoyang Park courts are great at night"));
		assertFalse(rows(wall).contains("Anyone up for tennis tomorrow morning?"));
	}

	@Test
	public void starWallShowsTheStarAndPostsToThem() {
		Activity home = home("Beijing");
		// The star list is started directly, with the extras ParaNext and SearchWords, rather than
		// reached from home.
		Activity stars = Screens.start(new Intent(home, StarsUserListScrollView.class).putExtra("ParaNext", "1")
				.putExtra("SearchWords", ""));
		Screens.idle();
		click(stars, R.id.btnstar1);
		ActivityController<StarsWallListScrollView> ctl = next(stars, StarsWallListScrollView.class);
		Activity wall = ctl.get();
		assertEquals("Jack", text(wall, R.id.classname));
		// Opening the star's wall stores the star's picture under dalviNor in external storage and
		// shows it as a bitmap.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "dalviNor/u6b.jpg").exists());
		assertTrue(((ImageView) wall.findViewById(R.id.starimg)).getDrawable() instanceof BitmapDrawable);
		assertTrue(rows(wall).contains("Greetings from Los Angeles!"));
		assertFalse(rows(wall).contains("Anyone up for tennis tomorrow morning?"));
		String post = "Great match, Jack " + System.nanoTime();
		Activity w = write(ctl, R.id.btnmessage, WriteStarMessage.class, post);
		assertEquals("Jack", text(w, R.id.toname));
		assertEquals(post, rows(wall).get(1));
	}

	private static File[] pictures() {
		// Only plain files directly inside dalviNor are listed, so its subdirectories are neither
		// counted nor deleted by forgetPictures.
		return new File(Environment.getExternalStorageDirectory(), "dalviNor").listFiles(File::isFile);
	}

	private static void forgetPictures() {
		for (File f : pictures())
			f.delete();
	}

	/** What the app's threads threw since undecodablePictures(). */
	private static List<Throwable> crashes;

	/** From now on pictures answer bytes that do not decode, none is cached, and crashes are kept. */
	private static void undecodablePictures() throws IOException {
		crashes = Screens.crashes();
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Each call opens a new loopback server and replaces the port for the same pattern, so
		// this takes over from the 404 answer set earlier in the test.
		Screens.answer(".*\\.jpg", 200, "not an image");
		forgetPictures();
	}

	/** A row picture arrives as a search starts: the search keeps its dialog and no second search starts. */
	private static void searchAsAPictureArrives(Activity wall) throws InterruptedException {
		forgetPictures();
		ListView l = (ListView) wall.findViewById(android.R.id.list);
		// Building the second-to-last row starts that row's picture fetch. The loop waits up to 2
		// seconds (100 × 20 ms) until the fetch posts work to the main looper, so the search click
		// lands while that work is still queued.
		l.getAdapter().getView(l.getCount() - 2, null, l);
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(20);
		click(wall, R.id.search);
		Dialog loading = ShadowDialog.getLatestDialog();
		// The queued picture work runs between the two clicks. The second click must neither start
		// a second search nor replace the dialog, so the latest dialog is still the first one and
		// is still showing.
		ShadowLooper.idleMainLooper();
		click(wall, R.id.search);
		assertSame(loading, ShadowDialog.getLatestDialog());
		assertTrue(loading.isShowing());
		Screens.idle();
		assertFalse(loading.isShowing());
	}

	/** Pictures that cannot be fetched, in a row or in the reply, leave the load's dialog up until its rows are there. */
	private static void searchWithMissingPictures(Activity wall) throws Exception {
		// The 404 answer makes every picture fetch fail, and clearing the cache forces row 0 to
		// fetch again.
		Screens.answer(".*\\.jpg", 404, "");
		forgetPictures();
		ListView l = (ListView) wall.findViewById(android.R.id.list);
		l.getAdapter().getView(0, null, l);
		Thread.sleep(300);
		click(wall, R.id.search);
		Dialog loading = ShadowDialog.getLatestDialog();
		// This polls for up to about 3 seconds (300 × 10 ms) while the dialog shows. The test
		// fails only if the list ends up with no adapter.
		for (int i = 0; i < 300 && loading.isShowing(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		assertNotNull(l.getAdapter());
	}

	/** A load with undecodable pictures shows the rows and caches no picture; a fault reply ends the next load. */
	private static void loadedWithoutPicturesThenFault(Activity wall, String row) throws Exception {
		Screens.idle();
		assertTrue(rows(wall).contains(row));
		// The half-second wait gives picture threads time to fail, so anything they throw is in
		// crashes before crashes is read.
		Thread.sleep(500);
		assertEquals("[]", crashes.toString());
		assertEquals(0, pictures().length);
		// From here every service call gets a SOAP fault with status 500, and the search must
		// still end with its dialog closed.
		Screens.answer(".*Service\\.asmx", 500, Screens.FAULT);
		click(wall, R.id.search);
		Screens.idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void starWallLoadsThroughPicturesAndFaults() throws Exception {
		Activity home = home("Beijing");
		Activity stars = Screens.start(new Intent(home, StarsUserListScrollView.class).putExtra("ParaNext", "1")
				.putExtra("SearchWords", ""));
		Screens.idle();
		click(stars, R.id.btnstar1);
		// The first wall meets pictures arriving and missing. After undecodablePictures, the same
		// star is opened again, so the second wall loads under undecodable pictures from its first
		// request.
		Activity first = next(stars, StarsWallListScrollView.class).get();
		searchAsAPictureArrives(first);
		searchWithMissingPictures(first);
		undecodablePictures();
		click(stars, R.id.btnstar1);
		loadedWithoutPicturesThenFault(next(stars, StarsWallListScrollView.class).get(), "Greetings from Los Angeles!");
	}

	/** A class's wall: pictures arriving, missing or undecodable while it searches, then a fault reply. */
	private static void loadsThroughPicturesAndFaults(Activity wall) throws Exception {
		click(wall, R.id.btnkeywords);
		// Entry 0 selects All, so the search covers the rows of every class.
		choose(0);
		searchAsAPictureArrives(wall);
		searchWithMissingPictures(wall);
		undecodablePictures();
		click(wall, R.id.search);
		loadedWithoutPicturesThenFault(wall, "Anyone up for tennis tomorrow morning?");
	}

	@Test
	public void allWallsLoadThroughPicturesAndFaults() throws Exception {
		Activity wall = allWalls("Beijing").get();
		loadsThroughPicturesAndFaults(wall);
	}

	@Test
	public void lineWallLoadsThroughPicturesAndFaults() throws Exception {
		// The line wall is started straight from home with ParaNext and ParaWords, rather than
		// through the line list.
		Activity wall = Screens.start(new Intent(home("Beijing"), WallListScrollView.class).putExtra("ParaNext", "1")
				.putExtra("ParaWords", "Line 1**Pingguoyuan"));
		Screens.idle();
		loadsThroughPicturesAndFaults(wall);
	}

	@Test
	public void postDetailShowsRepliesLinksAndPlayerFields() {
		Activity wall = allWalls("Beijing").get();
		// The search narrows the list so that row 0 is the post whose detail is checked.
		search(wall, "support this season");
		Activity post = open(wall, 0);
		assertEquals("See you at the courts.", text(post, R.id.imessage));
		String reply = "Well played " + System.nanoTime();
		((EditText) post.findViewById(R.id.replymessagetxt)).setText(reply);
		click(post, R.id.btnreplymessage);
		Screens.idle();
		assertTrue(Screens.texts(post.getWindow().getDecorView()).contains(reply));
		// The logo starts a member list whose SearchWords hold the poster's names, and the picture
		// starts ShowPhoto.
		click(post, R.id.ilogo);
		Intent member = shadowOf(post).getNextStartedActivity();
		assertEquals(BasicUserListScrollView.class.getName(), member.getComponent().getClassName());
		assertEquals("王星,Wang Xing Pro", member.getStringExtra("SearchWords"));
		click(post, R.id.iimage);
		assertEquals(ShowPhoto.class, Screens.follow(post).getClass());

		Activity lineWall = Screens.start(new Intent(wall, WallListScrollView.class).putExtra("ParaNext", "1")
				.putExtra("ParaWords", "Line 1**Pingguoyuan"));
		Screens.idle();
		click(lineWall, R.id.btnkeywords);
		choose(2);
		search(lineWall, "vs  Lan Zhao");
		Activity match = open(lineWall, 0);
		assertEquals("Court map", text(match, R.id.matchurl02));
		click(match, R.id.matchurl02);
		// Only the started intent's data URL is checked; no page is loaded.
		assertEquals("http://www.sample-host.example/map/chaoyang", shadowOf(match).getNextStartedActivity().getDataString());
		click(lineWall, R.id.btnkeywords);
		choose(1);
		Activity player = open(lineWall, 0);
		// A player's detail shows the rating and hand in the heightweight view, and the area,
		// after two spaces, in birthdayschool.
		assertEquals("NTRP 2.0, left-handed", text(player, R.id.heightweight));
		assertEquals("  Haidian", text(player, R.id.birthdayschool));
	}

	@Test
	public void postDetailRepliesOffTheMainThreadAndSurvivesBadLogosAndFaults() throws Exception {
		Activity wall = allWalls("Beijing").get();
		search(wall, "support this season");
		ActivitiesTest.replyThenReopen(open(wall, 0).getIntent());
	}

	@Test
	public void writersNeedTextAndPostWhereTheirListsFindThem() {
		ActivityController<WallAllListScrollView> ctl = allWalls("Beijing");
		Activity wall = ctl.get();
		click(wall, R.id.btnmessage);
		Activity empty = Screens.follow(wall);
		click(empty, R.id.btnsendmessage);
		// An empty message is refused with a toast, and the writer stays open.
		assertEquals("Please type a message", ShadowToast.getTextOfLatestToast());
		assertFalse(empty.isFinishing());

		String post = "Anyone for doubles tonight " + System.nanoTime();
		write(ctl, R.id.btnmessage, WriteWallMessage.class, post);
		assertEquals(post, rows(wall).get(1));
		String tip = "Fresh balls at the club shop " + System.nanoTime();
		write(ctl, R.id.btnrecommend, WriteRecommendMessage.class, tip);
		// The "(R)" search must list the new recommendation at index 2 of the texts.
		search(wall, "(R)");
		assertEquals(tip, rows(wall).get(2));

		// the menu's writer gets no extras and posts to the member's wall
		shadowOf(wall).clickMenuItem(WallAllListScrollView.ITEM0);
		Activity menuWriter = next(wall, WriteWallMessage.class).get();
		String menuPost = "From the menu " + System.nanoTime();
		((EditText) menuWriter.findViewById(R.id.messageinfo)).setText(menuPost);
		click(menuWriter, R.id.btnsendmessage);
		Screens.idle();
		// After the second menu item runs, the post written from the menu must be at index 1.
		shadowOf(wall).clickMenuItem(WallAllListScrollView.ITEM1);
		Screens.idle();
		assertEquals(menuPost, rows(wall).get(1));
	}

	@Test
	public void wallPagesTwentyRowsAtATime() throws Exception {
		String cls = "Paging" + System.nanoTime();
		// The back end has to be running before the posts are sent to it directly, because
		// launch() is not called until allWalls.
		backend.Backend.start();
		// The 23 posts go to a class that no other test uses, one SOAP writemessage call each.
		// "Page post 0" is the oldest.
		for (int n = 0; n < 23; n++) {
			SoapObject r = new SoapObject("http://microsoft.com/webservices/", "writemessage");
			r.addProperty("type", "1");
			r.addProperty("iemail", "mei@example.com");
			r.addProperty("title", "Page post " + n);
			r.addProperty("country", cls);
			SoapSerializationEnvelope e = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			e.dotNet = true;
			e.bodyOut = r;
			new AndroidHttpTransport("http://www.wall-service.example/Service.asmx").call("writemessage", e);
		}
		WallAllListScrollView wall = allWalls(cls).get();
		click(wall, R.id.btnkeywords);
		choose(0);
		ListView l = wall.getListView();
		// The first page holds the 20 newest posts plus one extra item, 21 in all. That leaves
		// posts 0 to 2 off the screen.
		assertEquals(21, l.getAdapter().getCount());
		assertFalse(rows(wall).contains("Page post 0"));
		// Index 20 is that extra item, the last one on the first page.
		l.setSelection(20);
		Screens.idle();
		wall.footerButton.performClick();
		// Idling the main looper with 1100 ms of clock advance runs the work the footer click
		// schedules within that time. The three older posts are then added: 23 posts plus the
		// extra item make 24.
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		assertEquals(24, l.getAdapter().getCount());
		assertTrue(rows(wall).contains("Page post 0"));
	}
}
