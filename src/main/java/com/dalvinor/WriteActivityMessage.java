/*
 * Writes an activity post, always type 3, with the user's email and country read from the private
 * preferences and an optional gallery picture limited to 480 pixels wide. The send button refuses
 * empty info text; otherwise writemessage shows a progress dialog and makes the SOAP calls on a
 * worker thread. The first call writes the message. An "OK-<mid>" reply with a picture leads to a
 * second call that uploads the picture for that message. The worker reports 0 or 1 through sendMsg
 * to urlhandler, which shows the outcome and closes the activity in both cases.
 */
package com.dalvinor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class WriteActivityMessage extends Activity {

	private EditText messagetitle, messagewhen, messagewhere, messageinfo, messageurlinfo;
	private ImageView imgview;
	private Bitmap photo;
	private Button btnsendmessage;
	/**
	 * Always "3", set in onCreate and passed as the post type.
	 */
	private String type;
	private String loginemail;
	private String mycountry;
	/**
	 * Reply of the writemessage call, written on the worker thread before message 1 and read by
	 * urlhandler.
	 */
	private String callresult;

	public static final String SETTING_INFO = "setting_infos";
	/**
	 * Preference keys in the shared setting_infos file: the sender's email and country, read once
	 * in onCreate.
	 */
	public static final String NAME = "email";
	public static final String MYCOUNTRY = "country";

	private OnClickListener btnsendmessageListener = null;

	private ProgressDialog dialog = null;
	/**
	 * Created on the main thread with the activity, so its callbacks may touch views and finish
	 * the activity.
	 */
	private Handler urlhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // ERROR
				dialog.dismiss();
				Toast.makeText(WriteActivityMessage.this, getText(R.string.connectionerror), Toast.LENGTH_SHORT).show();
				// The form closes on a connection error too, so the typed text is not kept.
				finish();
				break;
			case 1: // All done
				dialog.dismiss();
				// Success is judged by "OK" anywhere in the reply, not only at its start;
				// setResume(true) is set only then.
				if (callresult.contains("OK")) {
					Toast.makeText(WriteActivityMessage.this, getText(R.string.talktome3), Toast.LENGTH_SHORT).show();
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
		setContentView(R.layout.writeactivitymessage);

		messagetitle = (EditText) findViewById(R.id.messagetitle);
		messagewhen = (EditText) findViewById(R.id.messagewhen);
		messagewhere = (EditText) findViewById(R.id.messagewhere);
		messageinfo = (EditText) findViewById(R.id.messageinfo);
		messageurlinfo = (EditText) findViewById(R.id.messageurlinfo);
		imgview = (ImageView) findViewById(R.id.imgview);
		btnsendmessage = (Button) findViewById(R.id.btnsendmessage);

		// An activity (type 3) of the user's country, as ActivityList loads them.
		type = "3";

		SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		loginemail = settings.getString(NAME, "");
		mycountry = settings.getString(MYCOUNTRY, "");

		btnsendmessageListener = new OnClickListener() {
			public void onClick(View v) {
				// Only the info text is required; title, when, where and url may be empty, and
				// uemail is always sent as "".
				if (messageinfo.getText().toString().trim().equals(""))
					Toast.makeText(WriteActivityMessage.this, getText(R.string.talktome5), Toast.LENGTH_SHORT).show();
				else
					writemessage(type, loginemail, "", messagetitle.getText().toString(), messageinfo.getText().toString(),
							messagewhen.getText().toString(), messagewhere.getText().toString(),
							messageurlinfo.getText().toString(), mycountry);
			}
		};
		btnsendmessage.setOnClickListener(btnsendmessageListener);

		findViewById(R.id.btnpickphoto).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, 1);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or one without a content URI, keeps the previous photo.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
		try {
			Bitmap bm = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
			// An undecodable stream also keeps the previous photo.
			if (bm == null) return;
			// At most 480 pixels wide.
			if (bm.getWidth() > 480)
				bm = Bitmap.createScaledBitmap(bm, 480, bm.getHeight() * 480 / bm.getWidth(), true);
			photo = bm;
			imgview.setImageBitmap(photo);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 调用webservice写消息
	public void writemessage(final String type, final String iemail, final String uemail,
			final String title, final String message, final String when,
			final String where, final String url, final String country) {

		// Cleared so that an earlier reply cannot be mistaken for this one.
		callresult = "";
		String waiting = (String) getText(R.string.wait);
		// Non-cancelable until urlhandler dismisses it, which blocks a second send while one is
		// running.
		dialog = ProgressDialog.show(this, null, waiting, true, false);

		(new Thread() {
			public void run() {
				String NameSpace = "http://microsoft.com/webservices/";
				String webURL = "http://www.appserver.example/Service.asmx";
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
				// datastr is added to writemessage but not to the updatephoto call below.
				request.addProperty("datastr", "dalviNor");

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.bodyOut = request;
				AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
				Log.d("ActivityApp", "writemessage 1");
				try {
					hts.call(NameSpace + MethodName, envelope);
					// Message 1 is sent only after this assignment, so urlhandler always sees the
					// new reply.
					callresult = envelope.getResponse().toString();
					Log.d("ActivityApp", "writemessage " + callresult);
					// The reply "OK-<mid>" names the new message; its picture goes up as phototype 3,
					// stored as /dalviNor/message/<photoname>.jpg in the message's image.
					if (callresult.startsWith("OK") && callresult.indexOf("-") > 0 && photo != null) {
						// Compresses the possibly scaled bitmap at JPEG quality 90 and sends it
						// Base64-encoded as fs.
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						photo.compress(Bitmap.CompressFormat.JPEG, 90, baos);
						SoapObject rpc = new SoapObject(NameSpace, "updatephoto");
						// For a reply like "OK-12", split("-")[1] is "12", used as uid.
						rpc.addProperty("uid", callresult.split("-")[1]);
						rpc.addProperty("fs", new String(Base64.encode(baos.toByteArray())));
						rpc.addProperty("phototype", "3");
						rpc.addProperty("photoname", "m" + System.currentTimeMillis());
						// The same envelope is reused with a new body, so getResponse below reads
						// the upload reply, while callresult keeps the first reply.
						envelope.bodyOut = rpc;
						new AndroidHttpTransport("https://www.service-host.example/Service.asmx").call(NameSpace + "updatephoto", envelope);
						Log.d("ActivityApp", "updatephoto " + envelope.getResponse());
					}
					// Sent whatever the upload reply was; an exception from either call sends 0
					// instead.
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
		// Runs on the worker thread; the handler processes the flag later on the main thread.
		Message msg = new Message();
		msg.what = flag;
		urlhandler.sendMessage(msg);
	}
}
