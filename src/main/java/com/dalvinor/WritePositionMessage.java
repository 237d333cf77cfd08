/*
 * Specialises the wall writer for a transit line and station: the base onCreate calls layout and
 * setup here and later send on each valid click. setup takes any "line**station" preset and wires
 * two pickers that list lines and, for the chosen line, stations from DbTool cursors. send posts
 * the line as title and the station as where. The base class keeps the shared fields and runs the
 * upload.
 */
package com.dalvinor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.DalreVio.DbTool;

import java.util.ArrayList;
import java.util.List;

public class WritePositionMessage extends WriteWallMessage {

	private TextView selline;
	private TextView selstation;

	@Override
	protected int layout() {
		// This layout has no btnplayers view, so the base onCreate skips the players picker.
		return R.layout.writepositionmessage;
	}

	// ParaWords is "line**station". The post goes to the wall (type 1) with the line as title and
	// the station as where, so the wall's search by the line name finds it.
	@Override
	protected void setup(Bundle parabunde) {
		selline = (TextView) findViewById(R.id.selline);
		selstation = (TextView) findViewById(R.id.selstation);

		type = "1";
		String ParaWords = parabunde == null ? null : parabunde.getString("ParaWords");
		if (ParaWords != null && ParaWords.contains("**")) {
			// For a preset "L2**Central", indexOf finds the first "**", giving the line "L2" and
			// the station "Central".
			selline.setText(ParaWords.substring(0, ParaWords.indexOf("**")));
			selstation.setText(ParaWords.substring(ParaWords.indexOf("**") + 2));
		}

		findViewById(R.id.btnselline).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DbTool db5 = new DbTool(WritePositionMessage.this);
				// Lines are listed from cursor column 1.
				choose(db5, db5.SelectLine(""), 1, selline);
			}
		});
		findViewById(R.id.btnselstation).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DbTool db5 = new DbTool(WritePositionMessage.this);
				// Stations are filtered by the line text shown at the click and listed from column
				// 3.
				choose(db5, db5.SelectStation(selline.getText().toString()), 3, selstation);
			}
		});
	}

	@Override
	protected void send() {
		// myclass goes in the country slot; loginemail and myclass are set by the base onCreate
		// after setup, so they are ready before any click.
		writemessage(type, loginemail, "", selline.getText().toString(), messageinfo.getText().toString(),
				"", selstation.getText().toString(), "", myclass);
	}

	// Lists column col of the cursor; the chosen value goes into target (a new line clears the station).
	private void choose(DbTool db5, Cursor wordsCursor, int col, final TextView target) {
		final List<String> words = new ArrayList<String>();
		if (wordsCursor.moveToFirst()) {
			do {
				words.add(wordsCursor.getString(col));
			} while (wordsCursor.moveToNext());
		}
		wordsCursor.close();
		db5.close();
		// An empty result shows no dialog and leaves the target unchanged.
		if (words.size() == 0) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Please select");
		builder.setItems(words.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Choosing a different line clears the station, which belonged to the old line;
				// choosing the same line keeps it.
				if (target == selline && !words.get(item).equals(selline.getText().toString()))
					selstation.setText("");
				target.setText(words.get(item));
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}
}
