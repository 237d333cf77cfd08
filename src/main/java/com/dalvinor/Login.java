/*
 * Sets up local state at startup and signs the user in to a SOAP web service. onCreate creates a
 * storage folder, shows the saved avatar and copies a bundled database into place if it is absent.
 * It then hands off to registration or to the main screen, depending on whether an email is saved.
 * The login button hashes the password, and getLoginInfo calls the service on a worker thread. The
 * reply lands in the shared callresult field, and message 2 to the handler then dismisses the
 * dialog, stores the parsed reply, starts the avatar download and moves on.
 */
package com.dalvinor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class Login extends Activity {

	/**
	 * Created by getLoginInfo and dismissed by handler message 2, so message 2 must only be sent
	 * after getLoginInfo has run.
	 */
	private ProgressDialog dialog = null;
	private Button btnLogin;
	private EditText loginpassword, loginemail;
	private ImageView weandroidimg;
	private View.OnClickListener btnLoginListener = null;
	private View.OnClickListener btnRegisterListener = null;
	private Button btnRegister;
	private Button btnPassword;
	private String weareandroid_path;
	/**
	 * Written by the worker thread and read by the handler on the main thread; holds the error
	 * text set on click until a server reply replaces it.
	 */
	private String callresult = "";
		
	/**
	 * Name of the private preferences file and the keys that the login reply is stored under;
	 * onCreate reads the email, password and image back from it.
	 */
	public static final String SETTING_INFO = "setting_infos";
	public static final String MYNAME = "email";
	public static final String MYPASSWORD = "password";
	public static final String MYUSERNAME = "username";
	public static final String MYCOUNTRY = "country";
	public static final String MYSTATE = "state";
	public static final String MYCITY = "city";
	public static final String MYIMAGE = "image";
	public static final String MYBIRTHDAY = "birthday";
	public static final String MYSEX = "sex";
	public static final String MYCELLPHONE = "cellphone";
	public static final String MYSOMETHING = "something";
	public static final String MYLIKENUMBER = "likenumber";
	public static final String MYCLASS = "class";
	public static final String MYAPPNUMBER = "appnumber";
	public static final String MYAGE = "age";
	public static final String MYFIRSTNAME = "firstname";
	public static final String MYLASTNAME = "lastname";

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);
		btnLogin = (Button) this.findViewById(R.id.btnLogin);
		loginpassword = (EditText) this.findViewById(R.id.loginpassword);
		loginemail = (EditText) this.findViewById(R.id.loginemail);
		weandroidimg = (ImageView) this.findViewById(R.id.weandroidimg);
		btnRegister = (Button) this.findViewById(R.id.btnRegister);
	
		// mkdir creates only the last folder level, and its result is ignored, so an existing
		// folder is not an error.
		weareandroid_path = Environment.getExternalStorageDirectory()+"/dalviNor/";
		File weareandroid_path_file = new File(weareandroid_path);
		weareandroid_path_file.mkdir();
		
		SharedPreferences settings  = getSharedPreferences(SETTING_INFO,  MODE_PRIVATE); 
		String name = settings.getString(MYNAME, ""); 
		String password = settings.getString(MYPASSWORD, ""); 
		
		String imgname = settings.getString(MYIMAGE, "");
		// An empty value means no login has stored an image yet. A stored "/userlogo/a.jpg"
		// becomes "/a.jpg" under external storage, the same file DownloadImageFile writes for type
		// "1".
		if(!imgname.equals("")){
			imgname = Environment.getExternalStorageDirectory()+imgname.replace("userlogo/", "");
			BitmapFactory.Options options = new BitmapFactory.Options();           
		    Bitmap bitmap = BitmapFactory.decodeFile(imgname, options);
		    weandroidimg.setImageBitmap(bitmap);
		}
		
		loginemail.setText(name);
		loginpassword.setText(password);
		Log.d("WeAndroids", "init 1");
	    
	    // The parent folder of the app's "dalvinor" database path, so the copied file sits where a
	    // later open by that name finds it.
	    final String DATABASE_PATH = getDatabasePath("dalvinor").getParent() + "/";
        String databaseFilename = DATABASE_PATH + "dalvinor";
        
        // copy the bundled database on first start
        if (!(new File(databaseFilename)).exists()) {
	        InputStream iss;
	        try {
		        File dir = new File(DATABASE_PATH);
		        if (!dir.exists())
		            dir.mkdir();
		        Log.d("WeAndroids", "init 2");
		        iss = this.getResources().openRawResource(R.raw.dalvinor);
		        Log.d("WeAndroids", "init 3");
		        FileOutputStream fos = null;
				fos = new FileOutputStream(databaseFilename);
		        Log.d("WeAndroids", "init 4");
		        byte[] buffer = new byte[8192];
		        int count = 0;
		        Log.d("WeAndroids", "init 5");
		        // read returns -1 at end of stream, which ends the loop; only the bytes actually
		        // read are written.
		        while ((count = iss.read(buffer)) > 0) {
		            fos.write(buffer, 0, count);
		        }
		        Log.d("WeAndroids", "init 6");
	            fos.close();
	            iss.close();
	        } catch (Exception e) {
	        }
        }
		
		// Both branches call finish, but onCreate still runs to the end, so the listeners below
		// are still attached.
		if (name.equals(""))
		{
			this.finish();
			Intent intent = new Intent(Login.this, UserRegister.class);
			startActivity(intent);
		}
		else
		{
			this.finish();
			Intent intent = new Intent(Login.this, WeAndroids.class);
			startActivity(intent);
		}
		

		btnRegisterListener = new View.OnClickListener() {
			public void onClick(View v){
				Log.d("WeAndroids", "register");
				Login.this.finish();
    			Intent intent = new Intent(Login.this, UserRegister.class);
    			startActivity(intent);				
			}
		};
		btnRegister.setOnClickListener(btnRegisterListener);
		
		
		btnLoginListener = new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("WeAndroids","login");
					// callresult is preset so that a failed call, which leaves it untouched, shows
					// this text in the handler's toast.
					String md5password = MD5(loginpassword.getText().toString());
						callresult = "Server connection error!";
						getLoginInfo(loginemail.getText().toString(), md5password);
						return;
			}
		};
		btnLogin.setOnClickListener(btnLoginListener);

	}





	/**
	 * Created along with the activity, so it binds to the main thread's looper and its messages
	 * run there. Message 1 reports a failed image download and does nothing; message 2 reports
	 * that the login call has ended.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
	    	switch (msg.what){
	    		case 1: 
	    			break;
	    		case 2: 
	    			dialog.dismiss();
	    			if(callresult.startsWith("OK")){
	    				// A reply "OK=WA=a=WA=b..." splits into fields. Indexes 4 and 5 are the
	    				// first and last name, 6 the image path and 7 to 19 the other profile
	    				// values; indexes 16 and 17 are not stored. A reply with fewer than 20
	    				// fields cannot be read this way.
	    				final String[] resultstr = callresult.split("=WA=");
	    				SharedPreferences settings  = getSharedPreferences(SETTING_INFO,  MODE_PRIVATE); 
	    				settings.edit().putString(MYNAME,loginemail.getText().toString()).putString(MYPASSWORD,loginpassword.getText().toString()).putString(MYUSERNAME, resultstr[4]+" "+resultstr[5]).putString(MYCOUNTRY, resultstr[7]).putString(MYSTATE, resultstr[8]).commit();
	    				settings.edit().putString(MYFIRSTNAME, resultstr[4]).putString(MYLASTNAME, resultstr[5]).putString(MYIMAGE, resultstr[6]).putString(MYCITY, resultstr[9]).commit();
	    				settings.edit().putString(MYBIRTHDAY, resultstr[10]).putString(MYSEX, resultstr[11]).putString(MYCELLPHONE, resultstr[12]).putString(MYSOMETHING, resultstr[13]).commit();
	    				settings.edit().putString(MYLIKENUMBER, resultstr[14]).putString(MYAPPNUMBER, resultstr[15]).putString(MYAGE, resultstr[18]).commit();
	    				settings.edit().putString(MYCLASS, resultstr[19]).commit();
	    				
	    		        // Network access runs off the main thread; the download reports only
	    		        // failures, as message 1.
	    		        new Thread() {
	    		        	public void run() {
	    		        		DownloadImageFile("1", resultstr[6]);
	    		        	}
	    		        }.start();
		    			AppParameter appp = (AppParameter) getApplication();
		    			appp.setRegister(false);
	    				
	    				callresult = (String) getText(R.string.loginresult);
	    				Toast.makeText(Login.this,callresult, Toast.LENGTH_LONG).show();
	    				Log.d("WeAndroids", "resultstr6="+resultstr[6]);
	    				Login.this.finish();
	    				Intent intent = new Intent(Login.this, WeAndroids.class);
	    				startActivity(intent);				
	    			} else {
	    				Toast.makeText(Login.this,callresult, Toast.LENGTH_LONG).show();
	    			}
	    			break;
	    	}
	    	super.handleMessage(msg);
		}
	};

	/**
	 * Lets worker threads signal the main thread through the handler.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}


	/**
	 * Shows a cancelable spinner, then posts the login to a SOAP service from a new thread; every
	 * path ends by sending message 2, and only a successful response changes callresult.
	 */
	public void getLoginInfo(final String email, final String password){
		String loading = (String) getText(R.string.loading);
		String waiting = (String) getText(R.string.wait);
		dialog = ProgressDialog.show(Login.this,loading, waiting, true, true);
		new Thread() {
			public void run() {
				String NameSpace = "http://microsoft.com/webservices/";
				String webURL = "http://www.sample-host.example/Service.asmx";
				String MethodName = "login";
				String SOAP_ACTION = NameSpace + MethodName;

				// Device maker and model, sent to the service as the "cellphone" value.
				String cellphone = Build.MANUFACTURER+" "+Build.MODEL;
				SoapObject request = new SoapObject(NameSpace, MethodName);

				request.addProperty("email", email);
				request.addProperty("password", password);
				request.addProperty("cellphone", cellphone);
				request.addProperty("datastr", "dalviNor");
				SoapSerializationEnvelope envelope  = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
				// Makes ksoap2 encode the request in the form ASP.NET services expect.
				envelope.dotNet = true; 
				envelope.bodyOut = request;
				AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
	
		        Log.d("WeAndroids","login1");
		        // A transport or parse failure leaves callresult as the preset error text.
		        try {
		            Log.d("WeAndroids","login2");
		        	hts.call(SOAP_ACTION, envelope);
		        } catch (IOException e) {
			        Log.d("WeAndroids","login3");
				    sendMsg(2);
		            e.printStackTrace();
					return;
		        } catch (XmlPullParserException e) {
			        Log.d("WeAndroids","login4");
				    sendMsg(2);
		            e.printStackTrace();
					return;
		        }
		        try {
		            Log.d("WeAndroids","login5");
		        	// The response's string form is the "=WA="-delimited reply that the handler
		        	// parses.
		        	Object ro = envelope.getResponse();

		            callresult = ro.toString();
					
				    sendMsg(2);

		        } catch (SoapFault e) {
			        Log.d("WeAndroids","login6");
				    sendMsg(2);
		            e.printStackTrace();
		        }
			}
		}.start();
	}


	/**
	 * Returns the MD5 digest as 32 lowercase hex characters, or "" if no MD5 provider exists.
	 */
	public static String MD5(String input){
	    MessageDigest md5 = null;
	    try {
	        md5 = MessageDigest.getInstance("MD5");
	    } catch (Exception e) {
	        e.printStackTrace();
	        return "";
	    }
	    // 转换为char
	    char[] charArray = input.toCharArray();
	    byte[] byteArray = new byte[charArray.length];
	    // 转换为byte
	    for (int i = 0; i < charArray.length; i++) {
	        // The cast keeps only the low 8 bits of each char, so characters above 255 hash as
	        // their low byte.
	        byteArray[i] = (byte) charArray[i];
	    }
	        
	    // 计算MD5 16位长度的byte数组
	    byte[] md5Bytes = md5.digest(byteArray);

	    // 循环转换成字符串 每个字节高4位和低4位分别转换成16进制字符
	    StringBuffer hexValue = new StringBuffer();
	    for (int i = 0; i < md5Bytes.length; i++) {
	        // Masking turns a signed byte such as -1 into 255 before it is formatted as hex.
	        int val = ((int) md5Bytes[i]) & 0xff;
	        // Pads single-digit values, so 10 becomes "0a" and each byte always gives two
	        // characters.
	        if (val < 16) {
	            hexValue.append("0");
	        }
	        hexValue.append(Integer.toHexString(val));
	    }
	    return hexValue.toString();	
	}

	/**
	 * Fetches an image from the host and saves it as JPEG under external storage, with the path's
	 * "/userlogo/" (type "1") or "/message/" (type "2") folder removed. With any other type the
	 * name stays empty and the target is the storage root itself, which the containment check
	 * rejects. An empty imgurl does nothing.
	 */
	public void DownloadImageFile(String type, String imgurl){
        String imgfilename = "";		
		String imageurl;
    	imageurl = "http://www.sample-host.example" + imgurl;
        if (!imgurl.equals("")){
		    	if (type.equals("1")){
	                imgfilename = imgurl.replace("/userlogo/", "/");
		    	}
		    	if (type.equals("2")){
	                imgfilename = imgurl.replace("/message/", "/");
		    	}
                Log.d("WeAndroids", Environment.getExternalStorageDirectory()+imgfilename);
			    File myCaptureFile = new File(Environment.getExternalStorageDirectory()+imgfilename);
			    try {
			    	// Refuses any name that resolves outside external storage, such as one with
			    	// "..", and reports the failure as message 1.
			    	if (!isInsideDirectory(Environment.getExternalStorageDirectory(), myCaptureFile)) {
			    		sendMsg(1);
			    		return;
			    	}
			    } catch (IOException e) {
			    	sendMsg(1);
			    	e.printStackTrace();
			    	return;
			    }
			    // An existing file is kept, so each image is downloaded only once.
			    if (!myCaptureFile.exists()){
			    		Log.d("WeAndroids", "Downloading " + Environment.getExternalStorageDirectory()+imgfilename);
			        try {
			        		URL myFileUrl = new URL(imageurl);
			                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			                conn.setDoInput(true);
			                conn.connect();
			                InputStream is = conn.getInputStream();
			                Bitmap bitmap = BitmapFactory.decodeStream(is);
			                // decodeStream returns null when the data is not a decodable image,
			                // and then nothing is written.
			                if (bitmap == null) {
			                	sendMsg(1);
			                	return;
			                }

			                FileOutputStream output = new FileOutputStream(myCaptureFile);
			                // The image is re-encoded as JPEG at quality 100 whatever its source
			                // format was.
			                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output); 
			                output.close();
			            } catch (MalformedURLException e) {
			            	sendMsg(1);
			                e.printStackTrace();
			                return;
			            } catch (IOException e) {
			            	sendMsg(1);
			                e.printStackTrace();
			                return;
			            }
			    }
			    Log.d("WeAndroids", "Download Finish");			    
        }
	}

	/**
	 * Compares canonical paths, which resolve ".." and links. The added separator keeps
	 * "/sdcard2/x" from matching base "/sdcard". The base itself also fails, since "/sdcard" does
	 * not start with "/sdcard/".
	 */
	private static boolean isInsideDirectory(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}


}
