/*
 * Shows one message passed in through Intent extras, loads its replies from a SOAP service, and
 * lets the user post a reply. onCreate fills the header views, then calls DownloadXMLURL. That
 * starts a worker thread which calls the service, parses the response text with ParseMessageXML
 * into WAMessageList, and caches avatar and message images on external storage through
 * DownloadImageFile. Worker threads never touch views: they post codes through sendMsg to
 * urlhandler, which runs on the main thread, builds the reply list or handles failure. A sent
 * reply follows the same path: replymessage, then code 3, then a fresh reload.
 */
package com.dalvinor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.XML.MessageList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class WAActivityMessageInfo extends Activity {
	/**
	 * SharedPreferences file name and key under which the signed-in email is stored; onCreate
	 * reads it with an empty-string default.
	 */
	public static final String SETTING_INFO = "setting_infos";
	public static final String NAME = "email";
	
	private String loginemail;
	private TextView iname,ititle,iwhen,iwhere,imessage,itime,iurl;
	private EditText replymessagetxt;
	private Button  btnreplymessage;
	/**
	 * mid is the message id reused for every reload and reply; callresult is written by
	 * replymessage on a worker thread and read by urlhandler case 3 after sendMsg(3).
	 */
	private String mid,callresult;
	private ImageView ilogo,iimage;
	private ListView listview=null;
	private SimpleAdapter adapter;
	private List<MessageList> WAMessageList;
	/**
	 * Rows built by getData that back the SimpleAdapter; addItem appends to this same list, so it
	 * is null until the first list load has finished.
	 */
	private List<Map> list;
	/**
	 * Number of replies parsed by the latest ParseMessageXML run; it sizes the list layout and
	 * bounds the loop in getData.
	 */
	private int MLCount;
	private LinearLayout mlistlayout;
	private ImageButton btnilike;
	/**
	 * Progress dialog shown by DownloadXMLURL and dismissed by urlhandler case 1 or 2.
	 */
	private ProgressDialog dialog = null;
	
	private OnClickListener btnreplymessageListener=null;
	private OnClickListener btnilikeListener=null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.waactivitymessageinfo);
		
		iname=(TextView)findViewById(R.id.iname);
		ititle=(TextView)findViewById(R.id.ititle);
		iwhen=(TextView)findViewById(R.id.iwhen);
		iwhere=(TextView)findViewById(R.id.iwhere);
		imessage=(TextView)findViewById(R.id.imessage);
		itime=(TextView)findViewById(R.id.itime);
		iurl=(TextView)findViewById(R.id.iurl);
		
		replymessagetxt=(EditText)findViewById(R.id.replymessagetxt);
		btnreplymessage=(Button)findViewById(R.id.btnreplymessage);
		ilogo=(ImageView)findViewById(R.id.ilogo);
		iimage=(ImageView)findViewById(R.id.iimage);
		mlistlayout=(LinearLayout)findViewById(R.id.mlistlayout);
		
		
		btnilike=(ImageButton)findViewById(R.id.btnilike);
		
		// The email defaults to "" when no login has been stored, and that empty value is then
		// sent with replies.
		SharedPreferences prefs = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		loginemail=prefs.getString(NAME, "");
		
		Intent thisIntent = this.getIntent();
		Bundle parabunde = thisIntent.getExtras();
		// The "url", "image" and "ilogo" extras must be present, because their values are
		// dereferenced below without a null check.
		mid=parabunde.getString("mid");
		
		iname.setText(parabunde.getString("iname")); 
		ititle.setText(parabunde.getString("title")); 
		iwhen.setText(parabunde.getString("when")); 
		iwhere.setText(parabunde.getString("where")); 
		imessage.setText(parabunde.getString("message")); 
		iurl.setText(parabunde.getString("url")); 
		itime.setText(parabunde.getString("time"));
		
		// The logo is read from the external storage root plus the extra's path with "userlogo/"
		// removed, so it only shows if that file is already cached there; decodeFile yields null
		// for a missing file, which leaves the ImageView empty.
		String imagefile= Environment.getExternalStorageDirectory()+parabunde.getString("ilogo").replace("userlogo/", "");
 		BitmapFactory.Options options=new BitmapFactory.Options();
 		Bitmap bitmap = BitmapFactory.decodeFile(imagefile,options);
 		ilogo.setImageBitmap(bitmap);
		
 		listview=(ListView)findViewById(R.id.usermrlistview);
 		WAMessageList=new ArrayList<MessageList>();
 		
 		// An empty URL or image collapses its view to a height of 1 pixel rather than removing it
 		// from the layout.
 		if (parabunde.getString("url").equals("")) {
 			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) iurl.getLayoutParams();
 			linearParams.height=1;
        	iurl.setLayoutParams(linearParams);
 		}
 		if (!parabunde.getString("image").equals("")) {
 			imagefile= Environment.getExternalStorageDirectory()+parabunde.getString("image").replace("message/", "");
 			options=new BitmapFactory.Options();
 			bitmap = BitmapFactory.decodeFile(imagefile,options);
 			iimage.setImageBitmap(bitmap);
 		}
 		else {
 			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) iimage.getLayoutParams();
 			linearParams.height=1;
        	iimage.setLayoutParams(linearParams);
 		}
       
        // The first load runs while onCreate is still on the main thread, which
        // ProgressDialog.show inside DownloadXMLURL requires; the empty type and email arguments
        // are not used by the request.
        DownloadXMLURL("", mid,"");
        
        btnreplymessageListener = new OnClickListener(){
        	public void onClick(View v) {
        		// Empty text is ignored. The text is copied into a final local so the worker
        		// thread sends exactly what was typed at the moment of the click.
        		if (!replymessagetxt.getText().toString().equals("")) {
	        		final String message=replymessagetxt.getText().toString();
	        		new Thread() {
	        			public void run() {
	        				replymessage(mid,message,loginemail);
	        				// sendMsg(3) runs after replymessage returns, whether the call
	        				// succeeded or failed, so the handler always gets to inspect
	        				// callresult.
	        				sendMsg(3);
	        			}
	        		}.start();
        		}
        	}
        		
        };
        
        btnreplymessage.setOnClickListener(btnreplymessageListener);
        
        // Opens a chooser of four preset phrases from string resources; picking one replaces the
        // reply text but does not send it.
        btnilikeListener = new OnClickListener(){
        	public void onClick(View v) {
        		
        		CharSequence activitywords01=getText(R.string.activitywords01);
        		CharSequence activitywords02=getText(R.string.activitywords02);
        		CharSequence activitywords03=getText(R.string.activitywords03);
        		CharSequence activitywords04=getText(R.string.activitywords04);
				
        		final CharSequence []keywordsdata={activitywords01,activitywords02,activitywords03,activitywords04};
				
				AlertDialog.Builder builderkeywords=new AlertDialog.Builder(WAActivityMessageInfo.this);
				builderkeywords.setTitle("Please select");
				builderkeywords.setItems(keywordsdata, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						  replymessagetxt.setText(keywordsdata[item].toString());  
					      dialog.dismiss();                                                           
					 }
				 });
				builderkeywords.setNegativeButton("Cancel", null);
				AlertDialog keywordsalert=builderkeywords.create();
				keywordsalert.show();
				
        	}
        		
        };
        btnilike.setOnClickListener(btnilikeListener);
		
	}
	/**
	 * Makes a blocking SOAP 1.1 call with .NET-style encoding, so it must run off the main thread.
	 * callresult is reset to "" first. A transport, parse or SOAP fault leaves it "", and
	 * urlhandler then shows the connection error toast; only a response whose text is "OK" counts
	 * as success.
	 */
	public void replymessage(String mid,String message,String email) {
		final String NameSpace="http://microsoft.com/webservices/";
		final String webURL="http://www.appserver.example/Service.asmx";
		final String MethodName="replymessage";
		final String SOAP_ACTION=NameSpace+MethodName;
		
		callresult="";
		SoapObject request=new SoapObject(NameSpace,MethodName);
		request.addProperty("mid",mid);
		request.addProperty("message",message);
		request.addProperty("email",email);
		request.addProperty("datastr","dalviNor");
	
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope( SoapEnvelope.VER11);
		envelope.dotNet=true; 
		envelope.bodyOut = request;
	
		AndroidHttpTransport hts=new AndroidHttpTransport(webURL);
		
		Log.d("AppLog","replymessage 1");
		try {
			Log.d("AppLog","replymessage 2");
			hts.call(SOAP_ACTION,envelope);		
		}catch (IOException e) {
			Log.d("AppLog","replymessage 3");
			e.printStackTrace();
			return;
		}catch (XmlPullParserException e) {
			Log.d("AppLog","replymessage 4");
			e.printStackTrace();
			return;
		}
		
		try{
			Log.d("AppLog","replymessage 5");
			Object ro = envelope.getResponse();
			callresult=ro.toString();
		}
		catch (SoapFault e) {
			Log.d("AppLog","login6");
	        e.printStackTrace();     
	    }
	}
	/**
	 * Builds one adapter row per parsed reply: a decoded Bitmap (null if the file is missing) plus
	 * name, title and time. The logo path is mapped by removing "/userlogo/" or "/message/", the
	 * same mapping DownloadImageFile used when it saved the file.
	 */
	private List getData() {
		        list = new ArrayList<Map>();
		        

				for(int i=0;i<MLCount;i++) 
				{
					
					Map<String,Object> map = new HashMap<String,Object>();
					BitmapFactory.Options options=new BitmapFactory.Options();
					String imgfile=WAMessageList.get(i).getilogo().replace("/message/", "/").replace("/userlogo/", "/");
			 		Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+imgfile,options);
			 		map.put("UserImg",bitmap);
			 		map.put("UserName", WAMessageList.get(i).getiname());
					map.put("Title", WAMessageList.get(i).gettitle());
					map.put("Time",WAMessageList.get(i).getmtime());
		
					list.add(map);
				}
		        return list;
	
	}
	
	/**
	 * Runs on the main thread. Codes are 0 for a log-only start signal, 1 for a load failure, 2
	 * for parsed replies ready to show, and 3 for a reply call that has finished.
	 */
	private Handler urlhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			LinearLayout.LayoutParams linearParams; 
			switch (msg.what) {
				case 0:
					Log.d("AppLog","case 0");
					break;
				case 1:
					// A failed reply load dismisses the progress dialog and closes the whole
					// screen.
					dialog.dismiss();
					WAActivityMessageInfo.this.finish();
					break;
				case 2:
					linearParams = (LinearLayout.LayoutParams) mlistlayout.getLayoutParams();
					// The layout holding the list is given 100 pixels per reply, so three replies
					// give a height of 300, and no replies give 0.
					linearParams.height=MLCount*100;
		            mlistlayout.setLayoutParams(linearParams);
				    	
					adapter =new SimpleAdapter(WAActivityMessageInfo.this,
								getData(),
								R.layout.usermessagelistview,
								new String []{"UserName","UserImg","Title","Time"},
								new int[]{ R.id.MUserName,R.id.MUserImg, R.id.Title ,R.id.Time});
					
					listview.setAdapter(adapter);
					
					// 如果不是通过SimpleAdapter.ViewBinder（自定义adadpter）导入的图片
					// 需要自行调用setViewImage方法导入图片
					adapter.setViewBinder(new ViewBinder(){  
						public  boolean  setViewValue(View view, Object data, String textRepresentation) { 
					      // 判断是否为我们要处理的对象
					      if(view instanceof ImageView && data instanceof Bitmap){  
					        ImageView iv = (ImageView) view;
					        iv.setImageBitmap((Bitmap) data);
					        return true;  
					      }else  
					         return false;    
					   }  
					});
					dialog.dismiss();
					break;
				case 3:
					// On success the text box is cleared and WAMessageList is replaced, because
					// ParseMessageXML appends to the list. Without the reset, the earlier replies
					// would appear twice after the reload.
					if (callresult.equals("OK")) {
						replymessagetxt.setText("");
						WAMessageList=new ArrayList<MessageList>();
						DownloadXMLURL("", mid,"");
					}
					else {
						CharSequence connectionerror=getText(R.string.connectionerror);
						Toast.makeText(WAActivityMessageInfo.this, connectionerror, Toast.LENGTH_SHORT).show();
					}
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Posts a bare Message with only a code, which is how worker threads hand work to urlhandler
	 * on the main thread.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		urlhandler.sendMessage(msg);
	}
	
	/**
	 * Must be called on the main thread because it shows the dialog there. The worker then reports
	 * exactly one outcome: code 1 on transport failure or a SOAP fault, and code 2 after
	 * ParseMessageXML has filled WAMessageList and MLCount. Because sendMsg(2) comes after
	 * parsing, the handler never reads a half-built list. The method always returns true.
	 */
	private boolean DownloadXMLURL(final String type,final String mid,final String email)
	{
		dialog = ProgressDialog.show(this, null,
				"Please wait...", true, false);
		
		Thread loadingThread = new Thread() {
			@Override
			public void run() {
				
				Log.d("AppLog","DownloadXMLURL-1");
				
				final String NameSpace="http://microsoft.com/webservices/";
				final String webURL="http://www.appserver.example/Service.asmx";
				final String MethodName="getmessageresponselist";

				sendMsg(0);
				
				final String SOAP_ACTION=NameSpace+MethodName;
				
				SoapObject request=new SoapObject(NameSpace,MethodName);
				request.addProperty("mid",mid);
				request.addProperty("datastr","dalviNor");
				
				SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.dotNet=true;
				
				envelope.bodyOut=request;
				
				AndroidHttpTransport hts=new AndroidHttpTransport(webURL);
				Log.d("AppLog","AndroidHttpTransport");
				
				try {
					hts.call(SOAP_ACTION,envelope);
					Log.d("AppLog","envelope");
				}catch (IOException e) {
					sendMsg(1);
					e.printStackTrace();
					return;
				}catch (XmlPullParserException e) {
					sendMsg(1);
					e.printStackTrace();
					return;
				}
				
				// A SOAP fault arrives as bodyIn rather than as an exception, so it is checked for
				// here and treated like a transport failure.
				if (envelope.bodyIn instanceof SoapFault) {
					sendMsg(1);
					return;
				}
				SoapObject so=(SoapObject)envelope.bodyIn;   
				Log.d("AppLog","bodyIn");
				
				// The response is parsed from ksoap2's toString text of the SoapObject, not walked
				// as objects, so the parser depends on that text format.
				String result=so.toString();
			    ParseMessageXML(result);
			    Log.d("AppLog","result");
				
			    sendMsg(2);
			}
		};
		loadingThread.start();
		return true;
	}
	
	/**
	 * Each reply begins after the marker "MList=anyType", so the text before the first marker
	 * (index 0) is skipped. Image files are downloaded synchronously while parsing, which is one
	 * reason this must run on a worker thread.
	 */
	public void ParseMessageXML(String inStream) {
		// The order of these names must match the order of the fields in the response, since each
		// field ends where the next name begins. "now" is only the end marker for replynumber and
		// is never stored.
		String []XMLElement={"ID","type","iemail","iname","ilogo","uemail","title","when","where","Message","image","url","mtime","replynumber","now"};
		
		MLCount=0;

		
		Log.d("AppLog",inStream);
		
		String[] UserData = inStream.split("MList=anyType");
		
		for(int i=1;i<UserData.length;i++) {
			MessageList messagelist=new MessageList();
			// each field's value runs from its "name=" up to the next field's "name="
			for(int j=0;j<XMLElement.length-1;j++) {
				int k1 = UserData[i].indexOf(XMLElement[j]+"=");
				int k2 = UserData[i].indexOf(XMLElement[j+1]+"=");
					
				if (j==13) {
					// The substring starts just after "name=" and stops 2 characters before the
					// next name, dropping the separator. For "ID=5; type=", k1 is 0, the start is
					// 3, and k2 is 6, so the end is 4, giving "5".
					messagelist.setreplynumber(UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2));
				}
				if (j==12) {
					messagelist.setmtime(UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2));
				}
				if (j==11) {
					// ksoap2 renders an empty field as "anyType{}", so it is turned into "" for
					// fields that may be blank.
					messagelist.seturl(UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2).replace("anyType{}", ""));
				}
				if (j==10) {
					messagelist.setimage(UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2).replace("anyType{}", ""));
					
					// Type "2" caches message images; DownloadImageFile skips empty paths, so
					// replies without an image fetch nothing.
					DownloadImageFile("2",UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2).replace("anyType{}", ""));
				}
				if (j==9) {
					messagelist.setmessage(UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2).replace("anyType{}", ""));
				}
				if (j==8) {
					messagelist.setwhere(UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2).replace("anyType{}", ""));
				}
				
				if (j==7) {
					messagelist.setwhen(UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2).replace("anyType{}", ""));
				}
				
				if (j==6) {
					messagelist.settitle(UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2));
				}
				
				if (j==5) {
					messagelist.setuemail(UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2).replace("anyType{}", ""));
				}
				
				if (j==4) {
					messagelist.setilogo(UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2));
					DownloadImageFile("1",UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2));
				}
				
				if (j==3) {
					messagelist.setiname(UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2));
				}
				
				if (j==0) {
					messagelist.setmid(UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2));
				}
				
				if (j==1) {
					messagelist.settype(UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2));
				}
				
				if (j==2) {
					messagelist.setiemail(UserData[i].substring(k1+(XMLElement[j].length()+1), k2-2));
				}
				
			}
			Log.d("AppLog", "add " + String.valueOf(MLCount+1));
			WAMessageList.add(messagelist);
			MLCount++;
		}
	}
	
	/**
	 * Appends a row using a drawable resource id instead of a Bitmap, so the binder above falls
	 * back to the default binding. Call it only after a list load has created list and adapter.
	 */
	public void addItem(String linkString) {  
	    HashMap<String, Object> map = new HashMap<String, Object>();  
	  
	    map.put("UserImg", R.drawable.radio_off); 
	    map.put("UserName", linkString);  
	    list.add(map);  

	    adapter.notifyDataSetChanged();  
	}
	
	/**
	 * Caches an image from the server under external storage, with the path prefix removed by
	 * type: "1" removes "/userlogo/" and "2" removes "/message/". An existing file is never
	 * downloaded again, and a failed download or decode leaves no file.
	 */
	public void DownloadImageFile(String type,String imgurl) {
		String imgfilename="";
		String imageurl="http://www.appserver.example"+imgurl;
		
		if (!imgurl.equals("")) {
			
			if (type.equals("1")) {
				imgfilename=imgurl.replace("/userlogo/", "/");
			}
			if (type.equals("2")) {
				imgfilename=imgurl.replace("/message/", "/");
			}
			
			Log.d("AppLog",Environment.getExternalStorageDirectory()+imgfilename);
			
			File myCaptureFile =new File(Environment.getExternalStorageDirectory()+imgfilename);
			
			// The canonical-path check keeps any mapped path that resolves outside the storage
			// root (for example through "..") from being written. It also skips an unknown type,
			// whose empty file name resolves to the root itself.
			if (!isInsideFolder(Environment.getExternalStorageDirectory(), myCaptureFile)) {
				Log.d("AppLog","Skipping "+imgfilename);
				return;
			}
			
			if(!myCaptureFile.exists()) {
				
				Log.d("AppLog","Downloading "+Environment.getExternalStorageDirectory()+imgfilename);
				try { 
					URL myFileUrl = new URL(imageurl); 
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					// The image is re-encoded as JPEG at quality 100 instead of saving the raw
					// bytes, and a stream that does not decode to a Bitmap writes nothing.
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					if (bitmap == null) {
						return;
					}
					FileOutputStream output = new FileOutputStream(myCaptureFile);
					// 把数据存入路径
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
					// 关闭文件流
					output.close();
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
			Log.d("AppLog","Download Finish");
		}
	}
	
	/**
	 * Compares canonical paths, so ".." parts and symbolic links are resolved first. The trailing
	 * separator stops a sibling such as "/sdcard2" from matching the base "/sdcard". An
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Shows each list element as a white, centered TextView with text size 20 in a fixed 110 by 48
	 * pixel cell. getItem and getItemId both return the position itself, not the element.
	 */
	public class GridAdapter extends BaseAdapter {
		Context context;
		List list;

		/**
		 * This constructor sets neither context nor list.
		 */
		public GridAdapter(TabHost.OnTabChangeListener onTabChangeListener,
				List<String> asList) {
		}

		public GridAdapter(Context c, List list) {
			context = c;
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			// A recycled view is reused as a TextView, and its text and styling are set again for
			// every position.
			if (convertView == null) {
				tv = new TextView(context);
			} else {
				tv = (TextView) convertView;
			}
			tv.setLayoutParams(new AbsListView.LayoutParams(110, 48));
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(20);
			
			tv.setText(list.get(position).toString());
			return tv;
			
		}
	}
}
