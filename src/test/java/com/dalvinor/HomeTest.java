/*
 * Robolectric tests for sign-up, app sharing, login, the home screen and its match badge, the
 * quick message and the form checks. Tests act through real screens, then check what the service
 * stored with soap(), which posts a ksoap2 call directly and returns the reply as text. login()
 * splits its reply on "=WA=" into indexed fields. register() fills the sign-up form through its
 * pickers, launchAs() seeds preferences before launching home, and cachedBadges() reads the badge
 * counts home keeps in its local log table. Screens.networkOnMainThread is cleared before a send
 * and checked after it, to show the network call ran off the main thread.
 */
package com.dalvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.DalreVio.DbTool;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Badge drawables by digit: a count n shows DIGITS[n % 10], so 9 shows m9 and 12 shows m2.
	 */
	private static final int[] DIGITS = { R.drawable.m0, R.drawable.m1, R.drawable.m2, R.drawable.m3, R.drawable.m4,
			R.drawable.m5, R.drawable.m6, R.drawable.m7, R.drawable.m8, R.drawable.m9 };

	@Test
	public void registerCreatesAccountUploadsLogoAndOpensAppSearch() throws Exception {
		// The nanoTime part keeps each run's email new to the service.
		String email = "reg" + System.nanoTime() + "@example.com";
		Activity search = register(email, true);
		assertEquals(AppSearch.class, search.getClass());
		// The application object records the new email and that this session registered.
		AppParameter app = (AppParameter) search.getApplication();
		assertEquals(email, app.getEmail());
		assertTrue(app.getRegister());
		SharedPreferences s = search.getSharedPreferences("setting_infos", 0);
		String[] f = login(email);
		// Status first, then fields by index as register() typed or picked them: f[4] first name,
		// f[7] country, f[8] state, f[9] city, f[10] birthday, f[11] the sex picker's item 1,
		// f[19] class.
		assertEquals("OK", f[0]);
		assertEquals(Arrays.asList("Ann", "China", "Beijing", "Chaoyang", "1990-05-06", "0", "Beijing"),
				Arrays.asList(f[4], f[7], f[8], f[9], f[10], f[11], f[19]));
		// f[6] is the stored logo path, which is also saved as the image preference.
		assertEquals(f[6], s.getString("image", ""));
		assertEquals("Ann Lee", s.getString("username", ""));
		assertEquals("Beijing", s.getString("class", ""));
		// The 200 by 200 camera picture is stored 120 pixels wide.
		assertEquals(120, BitmapFactory.decodeStream(new URL("http://www.sample-host.example" + f[6]).openStream()).getWidth());
	}

	@Test
	public void shareAppsUploadsCheckedAppsAndOpensHome() throws Exception {
		// Four packages, one flagged as a system app, which the list must leave out.
		install("com.example.rally", "Rally Counter", 0);
		install("com.example.grip", "Grip Timer", 0);
		install("com.example.sysapp", "System Thing", ApplicationInfo.FLAG_SYSTEM);
		install("com.example.pad", "Pad Clock", 0);
		// The pad app's icon is wrapped in an AdaptiveIconDrawable, so the upload must handle an
		// icon that is not a BitmapDrawable.
		Drawable layer = RuntimeEnvironment.getApplication().getPackageManager().getApplicationIcon("com.example.pad");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon("com.example.pad",
				new AdaptiveIconDrawable(layer, layer));
		String email = "share" + System.nanoTime() + "@example.com";
		Activity search = register(email, false);
		ListView list = (ListView) search.findViewById(R.id.listView);
		List<String> rows = Screens.texts(list);
		assertTrue(rows.containsAll(Arrays.asList("Rally Counter", "Grip Timer")));
		assertTrue(!rows.contains("System Thing"));
		// Only the Grip Timer and Pad Clock rows get checked.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.app_name);
			if (name.getText().toString().matches("Grip Timer|Pad Clock"))
				list.performItemClick(list.getChildAt(i), i, i);
		}
		search.findViewById(R.id.btnNext2).performClick();
		// Sending the checked apps opens home.
		assertEquals(WeAndroids.class, Screens.follow(search).getClass());
		String apps = soap("getapplist", "email", email, "datastr", "dalviNor");
		// The service lists each checked app with an image path under /apps; the unchecked app is
		// absent.
		assertTrue(apps, apps.contains("packagename=com.example.grip; image=/apps/com.example.grip.png;"));
		assertTrue(apps, apps.contains("packagename=com.example.pad; image=/apps/com.example.pad.png;"));
		assertTrue(!apps.contains("com.example.rally"));
		// Login field 15 reads 2, matching the two shared apps.
		assertEquals("2", login(email)[15]);
		Bitmap icon = BitmapFactory.decodeStream(new URL("http://www.sample-host.example/apps/com.example.grip.png").openStream());
		// The uploaded icon keeps the blue fill that install() gave it.
		assertEquals(Color.BLUE, icon.getPixel(1, 1));
	}

	@Test
	public void loginChecksPasswordThenFillsPreferencesAndOpensHome() {
		Backend.start();
		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		shadowOf(login).getNextStartedActivity(); // the route Login starts on create; its form stays usable
		((EditText) login.findViewById(R.id.loginemail)).setText("mei@example.com");
		((EditText) login.findViewById(R.id.loginpassword)).setText("wrong");
		// A wrong password toasts and starts no screen.
		login.findViewById(R.id.btnLogin).performClick();
		Screens.idle();
		assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		((EditText) login.findViewById(R.id.loginpassword)).setText("123456");
		login.findViewById(R.id.btnLogin).performClick();
		// The right password opens home and stores the user's name, class and password.
		assertEquals(WeAndroids.class, Screens.follow(login).getClass());
		SharedPreferences s = login.getSharedPreferences("setting_infos", 0);
		assertEquals("Mei Chen", s.getString("username", ""));
		assertEquals("Shanghai", s.getString("class", ""));
		assertEquals("123456", s.getString("password", ""));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void loginFetchesPhotoOffMainThreadAndSkipsUndecodableOne() throws Exception {
		Screens.launch();
		// loginAs clears the flag before sending, so this shows no network call ran on the main
		// thread.
		assertEquals(WeAndroids.class, loginAs("wei@example.com").getClass());
		assertTrue(!Screens.networkOnMainThread);
		SharedPreferences s = RuntimeEnvironment.getApplication().getSharedPreferences("setting_infos", 0);
		// The downloaded photo sits under external storage at the image path without its
		// /userlogo/ part, and must not be empty.
		File photo = new File(Environment.getExternalStorageDirectory(), s.getString("image", "").replace("/userlogo/", "/"));
		assertTrue(photo.length() > 0);
		photo.delete();
		s.edit().remove("image").commit(); // Login's decodeFile of a saved photo cannot open files on this JVM in NATIVE mode
		// An undecodable photo still lets login open home, and no photo file is written.
		Screens.answer(".*\\.jpg", 200, "not an image");
		assertEquals(WeAndroids.class, loginAs("wei@example.com").getClass());
		assertTrue(!photo.exists());
	}

	@Test
	public void homeShowsButtonsAboutAndMatchBadge() throws Exception {
		Activity home = launchAs("wei@example.com", "Beijing");
		assertTrue(!Screens.networkOnMainThread);
		assertEquals(WeAndroids.class, home.getClass());
		assertTrue(Screens.texts(home.getWindow().getDecorView()).containsAll(Arrays.asList("DalviNor", "Courts", "Lines",
				"People", "Talk to players", "Me")));
		View root = home.getWindow().getDecorView();
		// Lays the window out at 480 by 800, then checks each of the six buttons has height and
		// ends within those 800 pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		for (int id : new int[] { R.id.btn01, R.id.btnmatchnumber, R.id.btn02, R.id.btn03, R.id.btn07, R.id.btn08 }) {
			View b = home.findViewById(id);
			int[] at = new int[2];
			b.getLocationInWindow(at);
			assertTrue(b.getHeight() > 0 && at[1] + b.getHeight() <= 800);
		}
		// The cached badge count; the button's right compound drawable, index 2, must show its
		// last digit.
		int n = Integer.parseInt(cachedBadges(home).get(0));
		Drawable[] d = ((TextView) home.findViewById(R.id.btnmatchnumber)).getCompoundDrawables();
		assertEquals(DIGITS[n % 10], shadowOf(d[2]).getCreatedFromResId());
		// The count is the number of type 7 messages for Beijing, capped at 12; split yields one
		// more piece than there are MList= entries, hence the minus one.
		String matches = soap("getmessagelist", "type", "7", "mid", "0", "email", "", "criteria", "", "country", "Beijing", "datastr", "dalviNor");
		assertEquals(Math.min(12, matches.split("MList=").length - 1), n);
		// btnimg01 opens the About Me dialog, which shows the aboutme1 text.
		home.findViewById(R.id.btnimg01).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About Me", shadowOf(about).getTitle());
		assertTrue(Screens.texts(about.getWindow().getDecorView()).contains(home.getString(R.string.aboutme1)));
	}

	@Test
	public void quickMessageSendsTextAndRefusesEmptyOne() throws Exception {
		Activity home = launchAs("lan@example.com", "Beijing");
		String text = "Quick " + System.nanoTime();
		String[] mine = { "type", "1", "mid", "0", "email", "lan@example.com", "criteria", "", "datastr", "dalviNor" };
		// Comparing piece counts before and after shows an empty quick message posts nothing.
		int before = soap("getmessagelist", mine).split("MList=").length;
		quick(home, "");
		assertEquals(before, soap("getmessagelist", mine).split("MList=").length);
		assertEquals(home.getString(R.string.talktome5), ShadowToast.getTextOfLatestToast());
		quick(home, text);
		assertEquals(home.getString(R.string.talktome3), ShadowToast.getTextOfLatestToast());
		String wall = soap("getmessagelist", "type", "1", "mid", "0", "email", "", "criteria", "", "country", "Beijing", "datastr", "dalviNor");
		// The message must appear on the Beijing wall, and the MList= entry holding its title must
		// carry the sender's email.
		int at = wall.indexOf("title=" + text + ";");
		assertTrue(wall, at > 0 && wall.substring(wall.lastIndexOf("MList=", at), at).contains("iemail=lan@example.com;"));
	}

	@Test
	public void homeOutlivesFaultReplyToItsStartCalls() throws Exception {
		List<Throwable> crashes = Screens.crashes();
		Activity reg = Screens.launch();
		// Every service call answers with a fault while home starts.
		Screens.answer(".*Service\\.asmx", 500, Screens.FAULT);
		Activity home = Screens.follow(Screens.start(new Intent(reg, WeAndroids.class)));
		assertEquals("[]", crashes.toString());
		assertEquals(WeAndroids.class, home.getClass());
		assertTrue(!home.isFinishing());
		// Nothing crashed, home stays open and no badge count was cached.
		assertEquals(0, cachedBadges(home).size());
	}

	@Test
	public void registrationNeedsEachRequiredField() {
		Activity reg = Screens.launch();
		// Pairs of a field and the toast shown when it is empty, in the order the form checks
		// them.
		int[][] rules = { { R.id.email, R.string.emailneeded }, { R.id.password, R.string.passwordneeded },
				{ R.id.firstname, R.string.firstnameneeded }, { R.id.state, R.string.stateneeded },
				{ R.id.city, R.string.cityneeded }, { R.id.birthday, R.string.birthdayneeded }, { R.id.sex, R.string.sexneeded },
				{ R.id.something, R.string.somethingneeded }, { R.id.classtxt, R.string.classneeded } };
		// Each pass clicks send, expects the toast for the first field still empty, then fills it;
		// sex is set through its picker.
		for (int[] r : rules) {
			reg.findViewById(R.id.btnNext).performClick();
			assertEquals(reg.getString(r[1]), ShadowToast.getTextOfLatestToast());
			if (r[0] == R.id.sex)
				pick(reg, R.id.btnSex, 1);
			else
				((TextView) reg.findViewById(r[0])).setText("x");
		}
		// The last pass fills the class field without sending again, so neither a progress dialog
		// nor a started screen may follow.
		Screens.idle();
		assertTrue(!(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	@Test
	public void matchBadgeIsAskedOncePerDay() {
		Activity home = launchAs("wei@example.com", "Beijing");
		// The first launch caches one count.
		assertEquals(1, cachedBadges(home).size());
		DbTool db = new DbTool(home);
		// Inserts a second count of 9 by hand; the relaunch shows m9 from it and asks for no new
		// count, so two entries remain.
		db.InsertLog("1", "9");
		db.close();
		Activity again = Screens.launch();
		Drawable[] d = ((TextView) again.findViewById(R.id.btnmatchnumber)).getCompoundDrawables();
		assertEquals(R.drawable.m9, shadowOf(d[2]).getCreatedFromResId());
		assertEquals(2, cachedBadges(again).size());
	}

	private static Activity launchAs(String email, String cls) {
		RuntimeEnvironment.getApplication().getSharedPreferences("setting_infos", Context.MODE_PRIVATE).edit()
				.putString("email", email).putString("password", "123456").putString("class", cls).commit();
		return Screens.launch();
	}

	/**
	 * Reads the log entries of kind "1"; column 2 holds each count.
	 */
	private static List<String> cachedBadges(Activity a) {
		DbTool db = new DbTool(a);
		Cursor c = db.SelectLog("1");
		List<String> out = new ArrayList<String>();
		while (c.moveToNext())
			out.add(c.getString(2));
		c.close();
		db.close();
		return out;
	}

	private static void quick(Activity home, String text) {
		// btnimg02 opens the quick message dialog, and its positive button sends the text.
		home.findViewById(R.id.btnimg02).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.txttalktome)).setText(text);
		Screens.networkOnMainThread = false;
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertTrue(!Screens.networkOnMainThread);
	}

	private static Activity loginAs(String email) {
		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		// Drops the intent Login starts on create, so follow finds the one sent on login.
		shadowOf(login).getNextStartedActivity();
		((EditText) login.findViewById(R.id.loginemail)).setText(email);
		((EditText) login.findViewById(R.id.loginpassword)).setText("123456");
		Screens.networkOnMainThread = false;
		login.findViewById(R.id.btnLogin).performClick();
		return Screens.follow(login);
	}

	/** Fills the sign-up form through its pickers (photo from the camera when asked), sends it, follows. */
	private static Activity register(String email, boolean photo) {
		Activity reg = Screens.launch();
		((EditText) reg.findViewById(R.id.email)).setText(email);
		((EditText) reg.findViewById(R.id.password)).setText("secret");
		((EditText) reg.findViewById(R.id.firstname)).setText("Ann");
		((EditText) reg.findViewById(R.id.lastname)).setText("Lee");
		((EditText) reg.findViewById(R.id.city)).setText("Chaoyang");
		// Picker items by index: country 2, state 0, class 0, sex 1.
		pick(reg, R.id.btnCountry, 2);
		pick(reg, R.id.btnState, 0);
		pick(reg, R.id.btnClass, 0);
		pick(reg, R.id.btnSex, 1);
		// btnSomething is clicked without choosing anything from a dialog.
		reg.findViewById(R.id.btnSomething).performClick();
		reg.findViewById(R.id.btnBirthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so (1990, 4, 6) is 6 May 1990, stored as 1990-05-06.
		date.updateDate(1990, 4, 6);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		if (photo) {
			// Item 0 of the logo picker starts a camera-style request; the result carries the
			// picture as a bitmap in the "data" extra.
			pick(reg, R.id.userlogoimg, 0);
			Intent shot = new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
			shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivity(), Activity.RESULT_OK, shot);
		}
		reg.findViewById(R.id.btnNext).performClick();
		return Screens.follow(reg);
	}

	private static void pick(Activity a, int button, int item) {
		a.findViewById(button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static void install(String pkg, String label, int flags) {
		// Registers the package with the shadow package manager, labelled and flagged as given,
		// with a 30 by 30 blue icon.
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.flags = flags;
		p.applicationInfo.nonLocalizedLabel = label;
		p.applicationInfo.publicSourceDir = "/data/app/" + pkg + ".apk";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
		Bitmap icon = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.BLUE);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(pkg,
				new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), icon));
	}

	private static String[] login(String email) throws Exception {
		// The password is sent as Login.MD5 of "secret", the password register() sets, so this
		// logs in only accounts that register() made.
		return soap("login", "email", email, "password", Login.MD5("secret"), "cellphone", "", "datastr", "dalviNor").split("=WA=");
	}

	private static String soap(String method, String... kv) throws Exception {
		// kv alternates property names and their values.
		SoapObject request = new SoapObject("http://microsoft.com/webservices/", method);
		for (int i = 0; i < kv.length; i += 2)
			request.addProperty(kv[i], kv[i + 1]);
		SoapSerializationEnvelope env = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		env.dotNet = true;
		env.bodyOut = request;
		// The SOAP action is the namespace followed by the method name; the reply is returned as
		// text.
		new AndroidHttpTransport("http://www.sample-host.example/Service.asmx").call("http://microsoft.com/webservices/" + method, env);
		return env.getResponse().toString();
	}
}
