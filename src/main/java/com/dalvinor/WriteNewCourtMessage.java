/*
 * Lets a logged-in user submit a new court entry for the city handed over by the starting screen.
 * onCreate wires up the form and a click listener that requires the district, name and address
 * fields, then writemessage shows a blocking progress dialog and makes a SOAP 1.1 addnewcourt call
 * on a background thread. The worker stores the reply in callresult and posts a code through
 * sendMsg to urlhandler, which runs on the main thread, dismisses the dialog, and either reports a
 * connection error or closes the screen.
 */
package com.dalvinor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class WriteNewCourtMessage extends Activity {
	/**
	 * Preference file and key from which onCreate reads the stored login email.
	 */
	public static final String SETTING_INFO = "setting_infos";
	public static final String NAME = "email";
	
	private TextView courtcity;
	private String loginemail;
	/**
	 * Set to the empty string in onCreate and never changed, so the uemail property is always sent
	 * empty.
	 */
	private String uemail;
	private Button btnsendmessage;
	private EditText courtdistrict;
	private EditText courtname;
	private EditText courtaddress;
	private EditText courttelephone;
	private EditText courtbusinesshour;
	private EditText courtprice;
	private EditText courtothers;
	/**
	 * Written by the worker thread before it posts code 1, so the handler reads the finished
	 * reply.
	 */
	private String callresult;
	
	private OnClickListener btnsendmessageListener = null;
	private ProgressDialog dialog = null;
	// 0: request failed (the screen stays open with the entered data), 1: response received
	private Handler urlhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				dialog.dismiss();
				Toast.makeText(WriteNewCourtMessage.this, getText(R.string.connectionerror), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				dialog.dismiss();
				// A reply containing "OK" anywhere sets the application's resume flag, but any
				// reply closes the screen, with or without the flag.
				if (callresult.contains("OK"))
				{
					AppParameter appp = (AppParameter) getApplication();
					appp.setResume(true);					
				}				
				finish();
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.writenewcourtmessage);
		
		courtcity = (TextView) findViewById(R.id.courtcity);
		btnsendmessage = (Button) findViewById(R.id.btnsendmessage);
		courtdistrict = (EditText) findViewById(R.id.courtdistrict);
		courtname = (EditText) findViewById(R.id.courtname);
		courtaddress = (EditText) findViewById(R.id.courtaddress);
		courttelephone = (EditText) findViewById(R.id.courttelephone);
		courtbusinesshour = (EditText) findViewById(R.id.courtbusinesshour);
		courtprice = (EditText) findViewById(R.id.courtprice);
		courtothers = (EditText) findViewById(R.id.courtothers);
		
		uemail = "";

		Intent thisIntent = getIntent();
		Bundle paraBundle = thisIntent.getExtras();
		// The starting intent must carry extras, or getExtras returns null and this line throws.
		courtcity.setText(paraBundle.getString("city"));
		
		SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		// Falls back to the empty string when no email has been saved.
		loginemail = settings.getString(NAME, "");
		
		btnsendmessageListener = new OnClickListener() {
			
			public void onClick(View v) {
				// Fields are checked in this order and only the first empty one is reported;
				// telephone, hours, price and notes may stay empty.
				if (courtdistrict.getText().toString().equals(""))
				{
					Toast.makeText(WriteNewCourtMessage.this, "请输入区域", Toast.LENGTH_SHORT).show();
				}
				else if (courtname.getText().toString().equals(""))
				{
					Toast.makeText(WriteNewCourtMessage.this, "请输入名称", Toast.LENGTH_SHORT).show();					
				}
				else if (courtaddress.getText().toString().equals(""))
				{
					Toast.makeText(WriteNewCourtMessage.this, "请输入地址", Toast.LENGTH_SHORT).show();
				}
				else
				{
					// Arguments are positional: the address goes in as title, the district as
					// where, the notes as message, the name as firstname, the telephone as
					// lastname, the city as country, the hours as ufirstname and the price as
					// ulastname.
					writemessage("10", loginemail, uemail, courtaddress.getText().toString(), "", courtdistrict.getText().toString(), 
						courtothers.getText().toString(), courtname.getText().toString(), courttelephone.getText().toString(), 
						courtcity.getText().toString(), courtbusinesshour.getText().toString(), courtprice.getText().toString());					
				}
			}
		};
	
		btnsendmessage.setOnClickListener(btnsendmessageListener);		
	}

	public void writemessage(final String type, final String iemail, final String uemail, 
			final String title, final String when, final String where, final String message,
			final String firstname, final String lastname, final String country, final String ufirstname,
			final String ulastname){		
		
		// Cleared so a reply from an earlier call can't be read if this one fails.
		callresult = "";
		String waiting = (String) getText(R.string.wait);
		// Not cancelable, so the dialog stays up until the handler dismisses it, which keeps the
		// user from sending the form twice.
		dialog = ProgressDialog.show(this, null, waiting, true,
				false);
		Thread loadingThread = new Thread() {
			@Override
			public void run() {
				String SOAP_ACTION = "http://microsoft.com/webservices/addnewcourt";
				SoapObject rpc = new SoapObject("http://microsoft.com/webservices/",
						"addnewcourt");
				rpc.addProperty("type", type);
				rpc.addProperty("iemail", iemail);
				rpc.addProperty("uemail", uemail);
				rpc.addProperty("title", title);
				rpc.addProperty("when", when);
				rpc.addProperty("where", where);
				rpc.addProperty("message", message);
				rpc.addProperty("firstname", firstname);
				rpc.addProperty("lastname", lastname);
				rpc.addProperty("country", country);
				rpc.addProperty("ufirstname", ufirstname);
				rpc.addProperty("ulastname", ulastname);
				rpc.addProperty("datastr", "dalviNor");
				
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				// Makes ksoap2 encode the body in the style that .NET ASMX services expect.
				envelope.dotNet = true;
				envelope.bodyOut = rpc;
					
				AndroidHttpTransport hts = new AndroidHttpTransport(
						"http://www.courtservice.example/Service.asmx");				
				
		        Log.d("TennisApp", "replymessage 1");				
				try {
			        Log.d("TennisApp", "replymessage 2");					
					// A transport or parse failure posts code 0 and returns before the envelope's
					// response is read.
					hts.call(SOAP_ACTION, envelope);
				} catch (IOException e) {
			        Log.d("TennisApp", "replymessage 3");					
					e.printStackTrace();
					sendMsg(0);
					return;
				} catch (XmlPullParserException e) {
			        Log.d("TennisApp", "replymessage 4");					
					e.printStackTrace();
					sendMsg(0);
					return;
				}
		        Log.d("TennisApp", "replymessage 5");				
				try {
					// getResponse throws SoapFault when the service answers with a fault, which is
					// also reported as code 0.
					callresult = envelope.getResponse().toString();	
					sendMsg(1);
				} catch (SoapFault e) {
			        Log.d("TennisApp", "replymessage 6");					
					e.printStackTrace();
					sendMsg(0);
				}				
			}
		};
		loadingThread.start();
	}
	
	/**
	 * Runs on the worker thread; urlhandler was created with the activity, so the message is
	 * handled on the main thread, where touching the dialog and finishing the activity is allowed.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		urlhandler.sendMessage(msg);
	}
	
}
