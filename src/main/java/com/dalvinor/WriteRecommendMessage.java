package com.dalvinor;

import android.os.Bundle;
import android.widget.EditText;

// Recommendations are the wall posts whose title holds "(R)", the text the lists search for.
public class WriteRecommendMessage extends WriteWallMessage {

	private EditText messagetitle;

	@Override
	protected int layout() {
		return R.layout.writerecommendmessage;
	}

	@Override
	protected void setup(Bundle parabunde) {
		messagetitle = (EditText) findViewById(R.id.messagetitle);
		super.setup(parabunde);
	}

	@Override
	protected void send() {
		writemessage(type, loginemail, "", "(R)" + messagetitle.getText().toString(),
				messageinfo.getText().toString(), "", where, "", myclass);
	}
}
