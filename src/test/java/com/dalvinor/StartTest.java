package com.dalvinor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.DalreVio.DbTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
