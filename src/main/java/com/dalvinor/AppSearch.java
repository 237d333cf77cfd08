/*
 * Lists the device's user-installed apps with checkboxes and uploads the chosen ones to a SOAP web
 * service. On creation a LoadApps task runs load off the main thread, which reads installed
 * packages, sorts them by label and posts RELOAD so that myHandler attaches an AppAdapter on the
 * UI thread. The static isSelected map, keyed by list position, is filled in load, toggled by row
 * clicks and read by getView and the upload. UploadData starts a worker thread that, for each
 * checked app, calls uploadShareApp and then uploadPhoto with the app's icon, and reports to
 * handler through sendMsg codes 1 and 2.
 */
package com.dalvinor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kobjects.base64.Base64;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class AppSearch extends Activity {
	public static final String SETTING_INFO = "setting_infos";
	public static final String MYUSERNAME = "username";
    public static int ACTIVITY_TYPE = 2;
	public static final int RELOAD = 1;
	/**
	 * Position-to-checked map shared by the click listener, getView and the upload thread. load
	 * replaces it with one false entry per app, so it must be filled before any row is shown or
	 * clicked.
	 */
	public static Map<Integer, Boolean> isSelected;
	private static final String LOG_TAG = "dataAttribute";
	private Button btnNext2;
	private ListView content;
	private String email;
	private String username;
	AppAdapter mAdapter;
	/**
	 * Indexes match list positions and isSelected keys; load swaps in the sorted list before
	 * posting RELOAD, so the adapter is only built on the finished list.
	 */
	public List<AppInfo> currentApps = new ArrayList<AppInfo>();
	private ProgressDialog pDialog = null;
	AppParameter application;
	public int type = 0 ;
	/**
	 * Written by the upload thread with each service reply and by handler with the toast text.
	 */
	private String callresult = ""; 	
  	
	/**
	 * Created on the main thread, so reload runs there even though load posts RELOAD from the
	 * background task.
	 */
	Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RELOAD:
				reload();
				break;
			}
		}
	};
	
 /**
  * Receives the codes the upload thread sends through sendMsg: 0 shows the progress dialog, 1
  * dismisses it after a failure, and 2 ends this screen.
  */
 private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				pDialog.show();
				break;
			case 1:
				pDialog.dismiss();
				
				break;
			case 2:
			{
				// Closes this screen, and if the user is not marked registered also closes the
				// stored WeAndroids instance, then shows the result toast and starts a new
				// WeAndroids activity.
				pDialog.dismiss();
				finish();

				AppParameter appp = (AppParameter) getApplication();
                if(!appp.getRegister()){
	            	WeAndroids.WAInstace.finish();
	            }
				    callresult = (String) getText(R.string.loginresult);
	                Toast.makeText(AppSearch.this, callresult, Toast.LENGTH_LONG).show();
	                Intent intent = new Intent(AppSearch.this, WeAndroids.class);
	                startActivity(intent);
			}

				break;
			}
			super.handleMessage(msg);
		}		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		// The email comes from the shared Application object and the username from the private
		// preferences file, defaulting to an empty string; both go out with each share request.
		AppParameter appp = (AppParameter) getApplication();
		email = appp.getEmail();
		SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		username = settings.getString(MYUSERNAME, "");
		Log.d(LOG_TAG, "search1");
		findViews();
		Log.d(LOG_TAG, "search2");
		setListener();
		Log.d(LOG_TAG, "search3");
		pDialog = new ProgressDialog(this);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		String wait = (String) getText(R.string.wait);
		pDialog.setMessage(wait);
		// 实例化
		new LoadApps().execute(); 	    
	}

    @Override
    protected void onResume() {
        super.onResume();


    }

	private void findViews() {
		btnNext2 = (Button) findViewById(R.id.btnNext2);
		content = (ListView) findViewById(R.id.listView);
	}

	private void setListener() {
		btnNext2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UploadData();
			}
		});


		content.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Flips the entry for the clicked row and mirrors it on that row's checkbox;
				// getView reads the same entry when the row is redrawn.
				if (isSelected.get(position)) {
					isSelected.put(position, false);
				} else {
					isSelected.put(position, true);
				}
				CheckBox cb = (CheckBox) v.findViewById(R.id.appcb);
				cb.setChecked(isSelected.get(position));
			}
		});
	}
 
	public void reload() {
		Log.d(LOG_TAG, "search-1");
		mAdapter = new AppAdapter(this, currentApps);
		content.setAdapter(mAdapter);
	}

	public void load() {
		PackageManager pm = getPackageManager();
		List<PackageInfo> allApp = getAllApps();
		List<AppInfo> apps = new ArrayList<AppInfo>();
		String dir;
		for (PackageInfo pckInfo : allApp) {
			ApplicationInfo appInfo = pckInfo.applicationInfo;
			dir = appInfo.publicSourceDir;
			// Both size arguments are the APK file length cast to int, and the date is that file's
			// last-modified time in milliseconds.
			AppInfo app = new AppInfo(pm.getApplicationIcon(appInfo), pm
					.getApplicationLabel(appInfo).toString(), new File(dir)
					.lastModified(), appInfo.packageName, Integer.valueOf(
					(int) new File(dir).length()).intValue(), Integer.valueOf(
					(int) new File(dir).length()).intValue());
			apps.add(app);
			Log.d(LOG_TAG, "app:"+appInfo.packageName);
		}
		// Keys are filled before sorting, but because every entry starts false, reordering the
		// list leaves them consistent.
		isSelected = new HashMap<Integer, Boolean>();
		for (int i = 0; i < apps.size(); i++) {
			isSelected.put(i, false);
		}
		Log.d(LOG_TAG, "isSelected" + String.valueOf(apps.size()));
		NameComparator nameComparator = new NameComparator();
		Collections.sort(apps, nameComparator);
		currentApps = apps;
		// Hands the rebuild to myHandler because views may only be touched on the main thread.
		myHandler.sendEmptyMessage(RELOAD);
	}

	public List<PackageInfo> getAllApps() {
		List<PackageInfo> apps = new ArrayList<PackageInfo>();
		List<PackageInfo> paklist = getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < paklist.size(); i++) {
			PackageInfo pak = paklist.get(i);
			// Keeps a package only when its FLAG_SYSTEM bit is clear, so preinstalled system apps
			// are left out.
			if ((pak.applicationInfo.flags & pak.applicationInfo.FLAG_SYSTEM) <= 0) {
				apps.add(pak);
			}
		}
		Log.d(LOG_TAG, "return all apps");
		return apps;
	}
	
	private void UploadData(){
		  	 // The dialog is shown on the main thread before the worker starts; the worker reports
		  	 // back only through sendMsg.
		  	 pDialog.show();					
	  		 new Thread()
	  		  { 
	  			public void run()
	  			  {
	  				
	  				for (int i=0;i<content.getCount();i++){
	  					Log.d("WeAndroids", "uploadShareApp");
	  					if(isSelected.get(i)){
	  					  Drawable icon = currentApps.get(i).icon;
	  					  Bitmap bm;
	  					  if (icon instanceof BitmapDrawable) {
	  						  bm = ((BitmapDrawable) icon).getBitmap();
	  					  } else {
	  						  // adaptive and vector launcher icons are drawn onto a bitmap of their own size
	  						  bm = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	  						  icon.setBounds(0, 0, bm.getWidth(), bm.getHeight());
	  						  icon.draw(new Canvas(bm));
	  					  }
	  					  String baosstr = null;
	  					  ByteArrayOutputStream baos = new ByteArrayOutputStream();  
	  					  // PNG is lossless, so the quality of 100 has no effect; the bytes are
	  					  // Base64-encoded into the text later sent as fs.
	  					  bm.compress(Bitmap.CompressFormat.PNG, 100, baos);//压缩位数  
	  					  baosstr = new String(Base64.encode(baos.toByteArray()));
	  					  
	  				      //--更新用户应用到服务器 --//
	  					  callresult = "";
	  					  try {
	  						Log.d("WeAndroids", "uploadShareApp-" + currentApps.get(i).name);
	  						callresult = uploadShareApp(email, currentApps.get(i).name, currentApps.get(i).packageName);
	  						Log.d("WeAndroids", "uploadShareApp-" + callresult);
	  					  } catch (IOException e) {
	  						// Setting the index to the count ends the loop after this pass.
	  						// Because callresult stays empty, the OK check below also takes its
	  						// else branch.
	  						sendMsg(1);
	  						i = content.getCount();
	  						e.printStackTrace();
	  					 } catch (XmlPullParserException e) {
	  						sendMsg(1);	
	  						i = content.getCount();
	  						e.printStackTrace();
	  					 } 
	  					 
	                     // A reply containing OK is split on hyphens, and its second field becomes
	                     // the uid for the icon upload; for example, a reply of OK-42 gives the
	                     // uid 42.
	                     if (callresult.contains("OK")){
	                    	 String[] replyFields = callresult.split("-");
	                    	 //--上传应用图标到服务器 --//
	  					  try {
		  					   			// The package name is passed as the photo name, so the
		  					   			// icon is tied to the app shared just above.
		  					   			callresult = uploadPhoto(replyFields[1], baosstr, "2", currentApps.get(i).packageName);
		  								
		  								if (!callresult.contains("OK")) {	
		  									i = content.getCount();						
		  									sendMsg(1);
		  								}
	  					   
	  					   } catch (IOException e) {
			  						i = content.getCount();
									sendMsg(1);	
	  								e.printStackTrace();
	  							} catch (XmlPullParserException e) {
	  								i=content.getCount();
									sendMsg(1);	
	  								e.printStackTrace();
	  							}
	                     }else{
	                    	 i = content.getCount();
		  					 sendMsg(1);
	                     }
	  				  }
	  				}
	  				// Sent once the loop ends, whether it ran through or was cut short, so handler
	  				// closes this screen in both cases.
	  				sendMsg(2);
	  			  }
 
	  		  }.start(); 
	}
	
	/**
	 * Builds a new Message on each call; its what field selects the case in handler.
	 */
	private void sendMsg(int flag){
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}



	/**
	 * Binds the AppInfo list to app_item rows; getItem and getItemId both return the position
	 * itself.
	 */
	class AppAdapter extends BaseAdapter {
		private AppSearch father;
		private LayoutInflater mInflater;
		private List<AppInfo> apps;

		public AppAdapter(AppSearch _father, List<AppInfo> _apps) {
			father = _father;
			apps = _apps;
			mInflater = LayoutInflater.from(father);
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Log.d(LOG_TAG, "getView-" + String.valueOf(position));
			// A row is inflated only when no recycled view is passed in, and every field is then
			// reset, including the checkbox from isSelected.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.app_item, null);
			}

			// The size label uses integer division before widening to Float, so 5000 bytes shows
			// as 4.0KB.
			AppInfo app = apps.get(position);

			((ImageView) convertView.findViewById(R.id.img_app_icon))
					.setImageDrawable(app.icon);
			((TextView) convertView.findViewById(R.id.app_name))
					.setText(app.name);
			((TextView) convertView.findViewById(R.id.app_size))
					.setText(Float.valueOf(app.codeSize / 1024L) + "KB");
			((TextView) convertView.findViewById(R.id.app_time)).setText(DateUtil.format(
					app.date, "yyyy-MM-dd HH:mm:ss"));

			((CheckBox) convertView.findViewById(R.id.appcb))
					.setChecked(isSelected.get(position));
			// The tag holds the row's AppInfo.
			convertView.setTag(app);
			return convertView;
		}
	}

	/**
	 * Display data for one app; load gives dataSize and codeSize the same value.
	 */
	public static class AppInfo implements Serializable {
		Drawable icon;
		String name;
		String packageName;
		long dataSize;
		long codeSize;
		long date;

		AppInfo(Drawable _icon, String _name, long _date, String _packageName,
				long _codeSize, long _dataSize) {
			icon = _icon;
			name = _name;
			date = _date;
			packageName = _packageName;
			codeSize = _codeSize;
			dataSize = _dataSize;

		}

		public Drawable getIcon() {
			return icon;
		}

		public String getName() {
			return name;
		}

		public long getDate() {
			return date;
		}

		public String getPackageName() {
			return packageName;
		}

		public long getCodeSize() {
			return codeSize;
		}

		public long getDataSize() {
			return dataSize;
		}
	}

	/**
	 * Orders apps by label with the default locale's Collator, so names follow language rules
	 * rather than raw character codes.
	 */
	final class NameComparator implements Comparator<AppInfo> {
		Collator clt;

		public NameComparator() {
			clt = Collator.getInstance();
		}

		@Override
		public int compare(AppInfo first, AppInfo second) {
			return clt.compare(first.name, second.name);
		}
	}
 
  
	/**
	 * Runs load behind a modal, non-cancelable spinner; the list itself appears through the RELOAD
	 * message, not through onPostExecute.
	 */
	class LoadApps extends AsyncTask<Object, AppInfo, Object> {
		private ProgressDialog progressDialog;

		@Override
		protected Object doInBackground(Object... params) {
			load();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(AppSearch.this,
					getString(R.string.loading_title),
					getString(R.string.loading_txt), true, false);
			
		}
	}
	
	/**
	 * Calls the service's shareapp method as a SOAP 1.1 request and returns the response as text.
	 * I/O and XML parse errors propagate to UploadData.
	 */
	public String uploadShareApp(String email, String appname, String packagename) throws IOException, XmlPullParserException
	{
	    String NameSpace = "http://microsoft.com/webservices/";
	    String webURL = "https://www.service-host.example/Service.asmx";
	
	    String MethodName = "shareapp";
	    String SOAP_ACTION =NameSpace+MethodName;
	    
	    // 调用的方法名称
	    SoapObject request = new SoapObject(NameSpace, MethodName);
	    request.addProperty("email", email);
	    request.addProperty("appname", appname);
	    request.addProperty("packagename", packagename);
	    request.addProperty("username", username);
	    request.addProperty("datastr", "iNBA");
	    
	    Log.d("WeAndroids", username);
	    // 生成调用WebService方法的SOAP请求消息体
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
	    SoapEnvelope.VER11);
	    // With dotNet set, ksoap2 encodes the request in the form .NET web services expect.
	    envelope.dotNet = true;  
	    envelope.bodyOut = request;
	
	    // 生成调用WebService方法的HTTP请求 
	     AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
	     hts.call(SOAP_ACTION, envelope);
	     
	     // 使用getResponse方法获得WebService方法的返回结果
	     Object ro = envelope.getResponse();
	     return ro.toString();
	
	}	
	
	/**
	 * Sends the Base64 icon text to the updatephoto method with the uid from the shareapp reply;
	 * errors propagate to UploadData as in uploadShareApp.
	 */
	public String uploadPhoto(String uid, String fs, String phototype, String photoname) throws IOException, XmlPullParserException
	{
	    String NameSpace = "http://microsoft.com/webservices/";
	    String webURL = "https://www.service-host.example/Service.asmx";
	
	    String MethodName = "updatephoto";
	    String SOAP_ACTION =NameSpace+MethodName;
	    
	    // 调用的方法名称
	    SoapObject request = new SoapObject(NameSpace, MethodName);
	    Log.d("WeAndroids", "register03");
	    request.addProperty("uid", uid);
	    request.addProperty("fs", fs);
	    request.addProperty("phototype", phototype);
	    request.addProperty("photoname", photoname);
	    Log.d("WeAndroids", "register04");
	    // 生成调用WebService方法的SOAP请求消息体
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
	    SoapEnvelope.VER11);
	    envelope.dotNet = true;  
	    envelope.bodyOut = request;
	    Log.d("WeAndroids", "register05");
	    // 生成调用WebService方法的HTTP请求 
	     AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
	     Log.d("WeAndroids", "register06");
	     hts.call(SOAP_ACTION, envelope);
	     Log.d("WeAndroids", "register07");
	     // 使用getResponse方法获得WebService方法的返回结果
	     Object ro = envelope.getResponse();
	     Log.d("WeAndroids", "register08");
	     return ro.toString();
	
	}
}
