package com.dalvinor;

import android.os.Bundle;
import android.widget.TextView;

// Posted to the wall (type 1) addressed to the star, so the star's wall (email = StarEmail) lists it.
public class WriteStarMessage extends WriteWallMessage {

	private TextView toname;
	private String staremail;

	@Override
	protected int layout() {
		return R.layout.writestarmessage;
	}

	@Override
	protected void setup(Bundle parabunde) {
		toname = (TextView) findViewById(R.id.toname);
		type = "1";
		staremail = "";
		if (parabunde != null && parabunde.getString("StarEmail") != null) {
			staremail = parabunde.getString("StarEmail");
			// StarName is "name,other-language name"; index 1 is shown when R.string.chinese is "0".
			String[] starnames = (parabunde.getString("StarName") + ",").split(",");
			toname.setText(getText(R.string.chinese).equals("0") && starnames.length > 1 ? starnames[1] : starnames[0]);
		}
	}

	@Override
	protected void send() {
		writemessage(type, loginemail, staremail, messageinfo.getText().toString(), "", "", "", "", myclass);
	}
}
