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
import android.widget.TextView;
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

public class WritePositionMessage extends Activity {

	private EditText messageinfo;
	private Button btnsendmessage;
	private TextView selline;
	private TextView selstation;
	private String type;
	private String loginemail;
	private String myclass;
	private String callresult;

	public static final String SETTING_INFO = "setting_infos";
	public static final String NAME = "email";
	public static final String MYCLASS = "class";

	private OnClickListener btnsendmessageListener = null;

	private ProgressDialog dialog = null;
	private Handler urlhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // ERROR
				dialog.dismiss();
				Toast.makeText(WritePositionMessage.this, getText(R.string.connectionerror), Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 1: // All done
				dialog.dismiss();
				if (callresult.contains("OK")) {
					Toast.makeText(WritePositionMessage.this, getText(R.string.talktome3), Toast.LENGTH_SHORT).show();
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
		setContentView(R.layout.writepositionmessage);

		messageinfo = (EditText) findViewById(R.id.messageinfo);
		btnsendmessage = (Button) findViewById(R.id.btnsendmessage);
		selline = (TextView) findViewById(R.id.selline);
		selstation = (TextView) findViewById(R.id.selstation);

		// ParaWords is "line**station". The post goes to the wall (type 1) with the line as title and
		// the station as where, so the wall's search by the line name finds it.
		type = "1";
		Bundle parabunde = getIntent().getExtras();
		String ParaWords = parabunde == null ? null : parabunde.getString("ParaWords");
		if (ParaWords != null && ParaWords.contains("**")) {
			selline.setText(ParaWords.substring(0, ParaWords.indexOf("**")));
			selstation.setText(ParaWords.substring(ParaWords.indexOf("**") + 2));
		}

		SharedPreferences settings = getSharedPreferences(SETTING_INFO, 0);
		loginemail = settings.getString(NAME, "");
		myclass = settings.getString(MYCLASS, "");

		btnsendmessageListener = new OnClickListener() {
			public void onClick(View v) {
				if (messageinfo.getText().toString().trim().equals(""))
					Toast.makeText(WritePositionMessage.this, getText(R.string.talktome5), Toast.LENGTH_SHORT).show();
				else
					writemessage(type, loginemail, "", selline.getText().toString(), messageinfo.getText().toString(),
							"", selstation.getText().toString(), "", myclass);
			}
		};
		btnsendmessage.setOnClickListener(btnsendmessageListener);

		findViewById(R.id.btnselline).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DbTool db5 = new DbTool(WritePositionMessage.this);
				choose(db5, db5.SelectLine(""), 1, selline);
			}
		});
		findViewById(R.id.btnselstation).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				DbTool db5 = new DbTool(WritePositionMessage.this);
				choose(db5, db5.SelectStation(selline.getText().toString()), 3, selstation);
			}
		});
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
		if (words.size() == 0) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Please select");
		builder.setItems(words.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (target == selline && !words.get(item).equals(selline.getText().toString()))
					selstation.setText("");
				target.setText(words.get(item));
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.create().show();
	}

	// 调用webservice写消息
	public void writemessage(final String type, final String iemail, final String uemail,
			final String title, final String message, final String when,
			final String where, final String url, final String country) {

		callresult = "";
		String waiting = (String) getText(R.string.wait);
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
		Message msg = new Message();
		msg.what = flag;
		urlhandler.sendMessage(msg);
	}
}
