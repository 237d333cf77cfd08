/*
 * Renders the screen the app settles on after a launch into a 480 by 800 bitmap, then writes it as
 * target/screen.png and writes the screen's class name and visible texts to target/screen.txt.
 */
package com.dalvinor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches Login under Robolectric with the back-end replacement, follows the
 * screen it starts, and writes what is on screen to target/screen.png and target/screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity shown = Screens.launch();
		View root = shown.getWindow().getDecorView().getRootView();
		// The root is measured and laid out by hand before draw(), because a view that was never
		// laid out has no size and would draw nothing into the bitmap.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The first line names the screen class, and each following line holds one text in the
		// order Screens.texts walks the view tree.
		StringBuilder text = new StringBuilder(shown.getClass().getSimpleName() + "\n");
		for (String t : Screens.texts(root))
			text.append(t).append('\n');
		FileOutputStream txt = new FileOutputStream("target/screen.txt");
		txt.write(text.toString().getBytes("UTF-8"));
		txt.close();
		System.out.println("On screen: " + text);
	}
}
