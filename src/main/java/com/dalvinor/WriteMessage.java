/*
 * Lets the user write a plain message to another user identified by email and submits it to a SOAP
 * web service on a background thread. onCreate reads the recipient's email and display name from
 * the intent extras and the sender's email from shared preferences; the send button calls
 * writemessage only for non-empty text. writemessage blocks the screen with a progress dialog
 * while the worker thread makes the call. sendMsg then hands the outcome to urlhandler on the main
 * thread, which closes the screen and, when the response contains "OK", sets the application's
 * resume flag.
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

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class WriteMessage extends Activity {
	
	private TextView toname;
	private EditText messageinfo;
	private Button btnsendmessage;
	private String uemail;
	private String loginemail;
	private String callresult;
	
	public static final String SETTING_INFO = "setting_infos";
	public static final String NAME = "email";
	
	private OnClickListener btnsendmessageListener = null;
	
    private ProgressDialog dialog = null;
    /**
     * Bound to the main thread because it is created with the activity, so dismissing the dialog
     * and finishing are done there; flag 0 closes the screen without touching the resume flag.
     */
    private Handler urlhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // ERROR
				dialog.dismiss();
				finish();
				break;
			case 1: // All done
				dialog.dismiss();
				if (callresult.contains("OK")){
					AppParameter appp = (AppParameter) getApplication();
					appp.setResume(true);
				}
				finish();
				break;
			} // end switch
			super.handleMessage(msg);
		} // end handlerMessage
	}; // end message handler
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.writemessage);
        
        toname = (TextView) findViewById(R.id.toname);
        btnsendmessage = (Button) findViewById(R.id.btnsendmessage);
        messageinfo = (EditText) findViewById(R.id.messageinfo);
        
        Intent thisIntent = getIntent();
        Bundle parabunde = thisIntent.getExtras();
        // getExtras is null when the intent has no extras, so the caller must pass "uemail" and
        // "firstlastname" or this line throws.
        uemail = parabunde.getString("uemail");
        toname.setText(parabunde.getString("firstlastname"));
        
        SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		loginemail = settings.getString(NAME, "");
		
		btnsendmessageListener = new OnClickListener() {
    		public void onClick(View v) {
    			// No trimming is done, so text of only spaces still counts as non-empty; the typed
    			// text is passed as the title, while message, when, where and url are empty and
    			// type is "4".
    			if (!messageinfo.getText().toString().equals(""))
    				writemessage("4", loginemail,uemail,messageinfo.getText().toString(), 
						"", "", "", "");
    		}
    	};
        btnsendmessage.setOnClickListener(btnsendmessageListener);
	}
    
    // 调用webservice写消息
  	public void writemessage(final String type, final String iemail, final String uemail,
  					          final String title, final String message, final String when,
  					          final String where, final String url){
  		
  		callresult = "";
  		String waiting = (String)getText(R.string.wait);
  		// Not cancelable, so the user cannot back out; every exit path of run must reach sendMsg
  		// to remove it.
  		dialog = ProgressDialog.show(this, null,waiting, true, false);
  		
  		(new Thread() {
  			public void run() {
  				// webservice call
  				final String SOAP_ACTION = "http://microsoft.com/webservices/writemessage";
  				final SoapObject request = new SoapObject("http://microsoft.com/webservices/", "writemessage");
  		        request.addProperty("type", type);
  		        request.addProperty("iemail", iemail);
  		        request.addProperty("uemail", uemail);
  		        request.addProperty("title", title);
  		        request.addProperty("message", message);
  		        request.addProperty("when", when);
  		        request.addProperty("where", where);
  		        request.addProperty("url", url);
  		        request.addProperty("country", "");
  		        request.addProperty("datastr", "dalviNor");

  		        final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);;
  		        // dotNet makes ksoap2 encode parameters the way .NET ASMX services expect.
  		        envelope.dotNet = true;
  		        envelope.bodyOut = request;

  		        final AndroidHttpTransport hts = new AndroidHttpTransport("http://www.appservice.example/Service.asmx");
  		        Log.d("AppService", "replymessage 1");
  		        try {
	  	          	Log.d("AppService", "replymessage 2");
  		        	// Network or XML parsing failures here become flag 0 and end the thread early.
  		        	hts.call(SOAP_ACTION, envelope);
  		        } catch (IOException e) {
  		        	Log.d("AppService", "replymessage 3");
  		        	e.printStackTrace();
  		        	sendMsg(0);
	  	          	return;
  		        } catch (XmlPullParserException e) {
  		        	Log.d("AppService", "replymessage 4");
	  				e.printStackTrace();
	  				sendMsg(0);
	  	          	return;
	  			}

  		        try {
  		          Log.d("AppService", "replymessage 5");

  		          // Assigned before sendMsg(1) posts, so the handler reads the full response text;
  		          // a SOAP fault makes getResponse throw instead.
  		          callresult = envelope.getResponse().toString();
  		          sendMsg(1);
	  	          
  		        } catch (SoapFault e) {
  		          Log.d("AppService", "replymessage 6");
  
  		          e.printStackTrace();
  		          sendMsg(0);
  		          return;
  		        }
  		      }
  		    }).start();
  	   	}
  	 
  	   	// Send "handler" a message
  	   	private void sendMsg(int flag) {
  			// flag becomes msg.what: 0 for failure, 1 for a response received.
  			Message msg = new Message();
  			msg.what = flag;
  			urlhandler.sendMessage(msg);
  		}
}
