/*
 * Checks a fresh launch and two data-layer classes. A first start must end on UserRegister, with
 * the bundled database present and holding rows. DbTool must leave no transaction open after a
 * failing batch insert and must read apostrophes back exactly as written. UserListHandler must
 * join element text that reaches it in more than one SAX callback.
 */
package com.dalvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.DalreVio.DbTool;
import com.XML.UserList;
import com.XML.UserListHandler;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void freshStartShowsRegistrationWithBundledTables() {
		Activity shown = Screens.launch();
		assertEquals(UserRegister.class, shown.getClass());
		assertTrue(shown.getDatabasePath("dalvinor").exists());
		Cursor cities = new DbTool(shown).SelectClass("");
		assertTrue(cities.getCount() > 0);
		cities.close();
	}

	@Test
	public void dbToolStoresTextAsTypedAndEndsFailedBatches() {
		DbTool db = new DbTool(Screens.launch());
		// This is one record whose fields are joined by =WA=, and it goes to every batch insert
		// with a count of 1. Whether an insert succeeds or throws, no transaction may be left open
		// afterwards.
		String[] cut = { "1=WA=2=WA=3" };
		for (Runnable batch : new Runnable[] { () -> db.insertallmessagebybatch(cut, 1), () -> db.insertmessagebybatch(cut, 1),
				() -> db.insertappbybatch(cut, 1), () -> db.insertuserbybatch(cut, 1), () -> db.insertplayerbybatch(cut, 1) }) {
			try {
				batch.run();
			} catch (RuntimeException e) {
			}
			assertTrue(!db.getWritableDatabase().inTransaction());
		}
		// Every value here contains an apostrophe, and the reads below expect the same text back,
		// character for character.
		db.insertMyAndroids("o'neil@example.com=WA=Ann O'Neil=WA=0=WA=Cork=WA=1=WA=it's me=WA=0=WA=0=WA=/a.jpg");
		Cursor mine = db.selectAndroids("o'neil@example.com");
		assertTrue(mine.moveToFirst());
		assertEquals("Ann O'Neil", mine.getString(1));
		mine.close();
		db.insertuser("9=WA=o'neil@example.com=WA=it's=WA=Ann=WA=O'Neil=WA=/a.jpg=WA=c=WA=s=WA=x=WA=30=WA=0=WA=1=WA=w=WA=t=WA=0=WA=0=WA=q'=WA=r=WA=r");
		Cursor user = db.SelectUserInfo("q'");
		assertTrue(user.moveToFirst());
		assertEquals("it's O'Neil", user.getString(2) + " " + user.getString(4));
		user.close();
		db.close();
	}

	@Test
	public void userListHandlerKeepsTextThatComesInChunks() throws Exception {
		UserListHandler h = new UserListHandler();
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		// The entity &amp; in the user name lets the parser split that text across several
		// characters() calls, so the handler must join the chunks to give "Tom & Jerry".
		f.newSAXParser().parse(new InputSource(new StringReader(
				"<list><user><userid data=\"7\"/><username>Tom &amp; Jerry</username><userwords>hi</userwords></user></list>")), h);
		UserList u = h.getUserLists().get(0);
		assertEquals("7 Tom & Jerry hi", u.getuserid() + " " + u.getusername() + " " + u.getuserwords());
	}
}
