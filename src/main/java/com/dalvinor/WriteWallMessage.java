/*
 * Base activity for writing wall posts. onCreate inflates layout, calls setup with the intent
 * extras, reads the user's email and class from the private preferences and wires the send button
 * and, when the layout has one, a players picker. Subclasses override layout, setup and send; send
 * calls writemessage, which shows a progress dialog and makes one SOAP call on a worker thread.
 * The worker returns control through sendMsg to urlhandler, which reports the outcome and finishes
 * the activity in both cases.
 */
package com.dalvinor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.DalreVio.DbTool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class WriteWallMessage extends Activity {

	/**
	 * Protected so subclasses can read the info text and the values set in setup and onCreate when
	 * they build their own send.
	 */
	protected EditText messageinfo;
	private Button btnsendmessage;
	private Button btnplayers;
	protected String type;
	protected String where;
	protected String loginemail;
	/**
	 * Class read from the preferences; it is passed in the country parameter of writemessage.
	 */
	protected String myclass;
	/**
	 * Reply text written by the worker before message 1 and read by urlhandler.
	 */
	private String callresult;

	public static final String SETTING_INFO = "setting_infos";
	public static final String NAME = "email";
	public static final String MYCLASS = "class";

	private OnClickListener btnsendmessageListener = null;
	private OnClickListener btnplayersListener = null;

	private ProgressDialog dialog = null;
	/**
	 * Bound to the main thread's looper, since the activity is created there; it runs the message
	 * 0/1 outcomes.
	 */
	private Handler urlhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // ERROR
				dialog.dismiss();
				Toast.makeText(WriteWallMessage.this, getText(R.string.connectionerror), Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 1: // All done
				dialog.dismiss();
				// Success is "OK" anywhere in the reply; only then is the confirmation shown and
				// setResume(true) set.
				if (callresult.contains("OK")) {
					Toast.makeText(WriteWallMessage.this, getText(R.string.talktome3), Toast.LENGTH_SHORT).show();
					AppParameter appp = (AppParameter) getApplication();
					appp.setResume(true);
				}
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every subclass layout needs messageinfo and btnsendmessage; btnplayers may be absent.
		setContentView(layout());

		messageinfo = (EditText) findViewById(R.id.messageinfo);
		btnsendmessage = (Button) findViewById(R.id.btnsendmessage);
		btnplayers = (Button) findViewById(R.id.btnplayers);
		// setup runs before the preference reads below, so loginemail and myclass are still null
		// inside any setup override.
		setup(getIntent().getExtras());

		SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		loginemail = settings.getString(NAME, "");
		myclass = settings.getString(MYCLASS, "");

		btnsendmessageListener = new OnClickListener() {
			public void onClick(View v) {
				// Blank or all-space info text is refused before send is reached.
				if (messageinfo.getText().toString().trim().equals(""))
					Toast.makeText(WriteWallMessage.this, getText(R.string.talktome5), Toast.LENGTH_SHORT).show();
				else
					send();
			}
		};
		btnsendmessage.setOnClickListener(btnsendmessageListener);

		// WritePositionMessage's layout has no players button.
		if (btnplayers == null) return;
		btnplayersListener = new OnClickListener() {
			public void onClick(View v) {
				final List<String> players = new ArrayList<String>();
				DbTool db5 = new DbTool(WriteWallMessage.this);
				// Player names are taken from cursor column 2.
				Cursor wordsCursor = db5.SelectPlayers();
				if (wordsCursor.moveToFirst()) {
					do {
						players.add(wordsCursor.getString(2));
					} while (wordsCursor.moveToNext());
				}
				wordsCursor.close();
				db5.close();
				if (players.size() == 0) return;
				AlertDialog.Builder builder = new AlertDialog.Builder(WriteWallMessage.this);
				builder.setTitle("Please select");
				builder.setItems(players.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Appends the name right after the existing text, with no separator.
						messageinfo.setText(messageinfo.getText().toString() + players.get(item));
					}
				});
				builder.setNegativeButton("Cancel", null);
				builder.create().show();
			}
		};
		btnplayers.setOnClickListener(btnplayersListener);
	}

	// Hooks the other writers override: the layout, its extra views and extras, and the writemessage call.
	protected int layout() {
		// Default wall layout, which includes the players button.
		return R.layout.writewallmessage;
	}

	// A wall category (6..9) passed as ParaWords is the post's type; anything else posts to the wall (1).
	// A line wall's "line**station" puts the line in where, so that wall's search finds the post.
	protected void setup(Bundle parabunde) {
		type = "1";
		where = "";
		// Missing extras or a missing ParaWords value become "", which keeps type "1" and where
		// "".
		String words = parabunde == null || parabunde.getString("ParaWords") == null ? "" : parabunde.getString("ParaWords");
		// matches needs the whole string to be one digit from 6 to 9: "7" gives type "7", while
		// "17" keeps "1".
		if (words.matches("[6-9]"))
			type = words;
		if (words.contains("**"))
			where = words.substring(0, words.indexOf("**"));
	}

	protected void send() {
		// The typed text goes as the title, with message, when and url empty.
		writemessage(type, loginemail, "", messageinfo.getText().toString(), "", "", where, "", myclass);
	}

	// 调用webservice写消息
	public void writemessage(final String type, final String iemail, final String uemail,
			final String title, final String message, final String when,
			final String where, final String url, final String country) {

		// Cleared first so that urlhandler never reads an earlier reply.
		callresult = "";
		String waiting = (String) getText(R.string.wait);
		// Non-cancelable until urlhandler dismisses it, so the send cannot start twice.
		dialog = ProgressDialog.show(this, null, waiting, true, false);

		(new Thread() {
			public void run() {
				String NameSpace = "http://microsoft.com/webservices/";
				String webURL = "http://www.wall-service.example/Service.asmx";
				String MethodName = "writemessage";
				SoapObject request = new SoapObject(NameSpace, MethodName);
				request.addProperty("type", type);
				request.addProperty("iemail", iemail);
				request.addProperty("uemail", uemail);
				request.addProperty("title", title);
				request.addProperty("message", message);
				request.addProperty("when", when);
				request.addProperty("where", where);
				request.addProperty("url", url);
				request.addProperty("country", country);
				request.addProperty("datastr", "dalviNor");

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.bodyOut = request;
				AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
				Log.d("WallApp", "writemessage 1");
				try {
					hts.call(NameSpace + MethodName, envelope);
					callresult = envelope.getResponse().toString();
					Log.d("WallApp", "writemessage " + callresult);
					// Sent only after callresult is set; any SoapFault, IOException or parse error
					// below sends 0 instead.
					sendMsg(1);
				} catch (SoapFault e) {
					e.printStackTrace();
					sendMsg(0);
				} catch (IOException e) {
					e.printStackTrace();
					sendMsg(0);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					sendMsg(0);
				}
			}
		}).start();
	}

	// Send "handler" a message
	private void sendMsg(int flag) {
		// Called from the worker thread; urlhandler handles the flag later on the main thread.
		Message msg = new Message();
		msg.what = flag;
		urlhandler.sendMessage(msg);
	}
}
