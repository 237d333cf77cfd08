/*
 * Shows one wall message passed in by the launching intent, lists the responses to it fetched from
 * a SOAP web service, and lets the user post a reply. onCreate fills the header views from the
 * intent extras, shows logo and image files from external storage, then calls DownloadXMLURL. Its
 * background thread fetches the response text, has ParseMessageXML fill WAMessageList and
 * MatchUrlList and cache their images, and posts UPDATE_OK. The main-thread handler then builds
 * the list through getData, which also reveals up to four link buttons. A reply runs replymessage
 * on another thread, leaves its outcome in callresult, and on REPLY_DONE with "OK" reloads the
 * list the same way.
 */
package com.dalvinor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

/**
 * Activity for a single message; the worker threads it starts only write fields, and all view
 * changes happen in urlhandler on the main thread.
 */
public class WAWallMessageInfo extends Activity {
	public static final String NAME = "email";
    public static final String SETTING_INFO = "setting_infos";
	private String loginemail;
	/**
	 * Reply outcome written by replymessage on a worker thread and read by the REPLY_DONE case; it
	 * is "" unless the service answered, and only "OK" counts as success.
	 */
	private String callresult;
	private String mid;
	private String stype;
	private TextView iname;
	private TextView uname;
	private TextView bschool;
	private TextView ititle;
	private TextView imessage;
	private TextView itime;
	private TextView iurl;
	private TextView firstlastname;
	private EditText replymessagetxt;
	private Button btnreplymessage;
	private Button matchurl01;
	private Button matchurl02;
	private Button matchurl03;
	private Button matchurl04;
	private ImageView iimage;
	private ImageView ilogo;
	private LinearLayout mlistlayout;
	private ListView listview = null;
	private List list;
	private SimpleAdapter adapter;
	private List<MessageList> WAMessageList;
	private List<MessageList> MatchUrlList;
	/**
	 * MLCount and MUCount count the records ParseMessageXML put in WAMessageList and MatchUrlList;
	 * getData and the UPDATE_OK height use them instead of the list sizes.
	 */
	private int MLCount;
	private int MUCount;
	private ProgressDialog dialog = null;
	/**
	 * Holds the logo path first and is then overwritten by the message image path when there is
	 * one, so the image click listener opens whichever path was set last.
	 */
	private String imagefile = "";
	private View.OnClickListener btnreplymessageListener = null;
	private View.OnClickListener matchurl01Listener = null;
	private View.OnClickListener matchurl02Listener = null;
	private View.OnClickListener matchurl03Listener = null;
	private View.OnClickListener matchurl04Listener = null;
	
	/**
	 * Expects the extras mid, stype, iname, message, title, time, url, ilogo and image, plus
	 * uname, when and where when stype is "6"; a missing key yields null and the string calls on
	 * it fail.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wawallmessageinfo);
        
        iname = (TextView) this.findViewById(R.id.iname);
        uname = (TextView) this.findViewById(R.id.heightweight);
        bschool = (TextView) this.findViewById(R.id.birthdayschool);
        ititle = (TextView) this.findViewById(R.id.ititle);
        imessage = (TextView) this.findViewById(R.id.imessage);
        itime = (TextView) this.findViewById(R.id.itime);
        iurl = (TextView) this.findViewById(R.id.iurl);
        replymessagetxt = (EditText) this.findViewById(R.id.replymessagetxt);
        btnreplymessage  = (Button) this.findViewById(R.id.btnreplymessage);
        ilogo = (ImageView) this.findViewById(R.id.ilogo);
        iimage = (ImageView) this.findViewById(R.id.iimage);
        mlistlayout = (LinearLayout) this.findViewById(R.id.mlistlayout);
        matchurl01 = (Button) this.findViewById(R.id.matchurl01);
        matchurl02 = (Button) this.findViewById(R.id.matchurl02);
        matchurl03 = (Button) this.findViewById(R.id.matchurl03);
        matchurl04 = (Button) this.findViewById(R.id.matchurl04);
        
        // 依email取得設定值
        SharedPreferences settings = getSharedPreferences(SETTING_INFO, android.content.Context.MODE_PRIVATE);
        // The stored login email defaults to "" and is sent as the author of any reply.
        loginemail = settings.getString(NAME, "");
        
        // 取得前次目錄之傳遞值
        Intent thisIntent = getIntent();
        Bundle parabunde = thisIntent.getExtras();
    	mid = parabunde.getString("mid"); 
        stype = parabunde.getString("stype"); 
        // Only type "6" shows the extra name and when/where rows, by growing their heights to
        // WRAP_CONTENT; for other types they keep their height from the layout.
        if (stype.equals("6")) {
        	LinearLayout.LayoutParams linearParams1 = 
    		(LinearLayout.LayoutParams)uname.getLayoutParams();
			linearParams1.height = 
				LinearLayout.LayoutParams.WRAP_CONTENT; 
			uname.setLayoutParams(linearParams1);
			
			LinearLayout.LayoutParams linearParams2 = 
				(LinearLayout.LayoutParams)bschool.getLayoutParams();
			linearParams2.height = 
				LinearLayout.LayoutParams.WRAP_CONTENT; 
			bschool.setLayoutParams(linearParams2);
			
			uname.setText(parabunde.getString("uname")); 
			bschool.setText(parabunde.getString("when")+"  "+parabunde.getString("where")); 

        } 
        
        iname.setText(parabunde.getString("iname")); 
        imessage.setText(parabunde.getString("message")); 
        // Titles marked with "**" show the message text in place of the time
        if (parabunde.getString("title").contains("**")) {    	
        	ititle.setText(parabunde.getString("title").substring(2, parabunde.getString("title").length())); 
        	itime.setText(parabunde.getString("message")); 
        }
        else {
        	ititle.setText(parabunde.getString("title")); 
        	itime.setText(parabunde.getString("time")); 
        }
        
        iurl.setText(parabunde.getString("url")); 
        // Maps the logo reference to the same file that DownloadImageFile writes: a relative
        // "/userlogo/a.jpg" loses its "userlogo/" part and becomes <external storage>/a.jpg.
        if (!parabunde.getString("ilogo").startsWith("http")) {
        	imagefile = Environment.getExternalStorageDirectory() +
        		parabunde.getString("ilogo").replace("userlogo/", "");        	
        }
        else {
        	String[] SplitData = parabunde.getString("ilogo").split("/");
        	imagefile = Environment.getExternalStorageDirectory() + "/dalviNor/" +
        		SplitData[SplitData.length-1];
        	imagefile.replace(".png", ".jpg");
        	
        }
    	
        BitmapFactory.Options options = new BitmapFactory.Options();
	    // decodeFile returns null when the file is absent or not an image, and the logo view is
	    // then left empty.
	    final Bitmap bitmap = BitmapFactory.decodeFile(imagefile,options);      
	    ilogo.setImageBitmap(bitmap);
	    listview = (ListView)this.findViewById(R.id.usermrlistview);    	
	    
	    WAMessageList = new ArrayList<MessageList>();
	    MatchUrlList = new ArrayList<MessageList>();
	    
    	// An empty url extra shrinks the link text to 1 pixel high so the row takes no visible
    	// space.
    	if (parabunde.getString("url").equals(""))
			//check msg description
			{
			 //collapse URL line to 1px
			LinearLayout.LayoutParams linearParams = 
			(LinearLayout.LayoutParams)iurl.getLayoutParams();
			linearParams.height = 1;
			iurl.setLayoutParams(linearParams);				
			}
	   	
    	// The message image path is built the same way as the logo path, stripping "message/" for
    	// relative paths; an empty image extra instead squeezes the image view to 1 pixel.
    	if (!parabunde.getString("image").equals(""))
			{
    		 if (!parabunde.getString("image").startsWith("http")) {
           		imagefile = Environment.getExternalStorageDirectory() +
            		parabunde.getString("image").replace("message/", "");        	
            }
           	else {
        	 	String[] splitstr = parabunde.getString("image").split("/");
        	 	imagefile = Environment.getExternalStorageDirectory() + "/dalviNor/" +
        	 	splitstr[splitstr.length-1];
           	}
			BitmapFactory.Options options_msg = new BitmapFactory.Options();
		    final Bitmap bitmap_msg = BitmapFactory.decodeFile(imagefile,options_msg);      
		    iimage.setImageBitmap(bitmap_msg);	   		   
    	}
    	else {
	   		//image is empty. make the image height 1px
	   		LinearLayout.LayoutParams linearParams = 
	   		(LinearLayout.LayoutParams)iimage.getLayoutParams(); 
			linearParams.height = 1; //刪除畫面上一占位圖
			iimage.setLayoutParams(linearParams);
    	}
    	
    	// Types "6" and "7" make the logo inert; other types open the user list searching for the
    	// sender's name shown in iname.
    	ilogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//if stype is 6 or 7, do nothing
				if (!stype.equals("6") && !(stype.equals("7"))) {
					//Go to user info
					Intent intent = new Intent(WAWallMessageInfo.this, BasicUserListScrollView.class);			
					Bundle parabundle = new Bundle();					
					parabundle.putString("ParaNext", "1");
					parabundle.putString("SearchWords", iname.getText().toString());
					intent.putExtras(parabundle);
					startActivity(intent);
				}
			}
		});
    
    	// Passes the path in imagefile at click time to the photo viewer, with an empty title.
    	iimage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			//show picture
				Intent intent = new Intent(WAWallMessageInfo.this, ShowPhoto.class);
				Bundle parabundle = new Bundle();
				parabundle.putString("image", imagefile);
				parabundle.putString("pictitle", "");
				intent.putExtras(parabundle);
				startActivity(intent);
			}
		});
	   	
	    // Download the response list
        DownloadXMLURL("", mid, "");
		
		btnreplymessageListener = new View.OnClickListener(){
			public void onClick(View v) {
				// Action
				if (!replymessagetxt.getText().toString().equals("")) {
					final String message = replymessagetxt.getText().toString();
					new Thread() {
						public void run() {
							// replymessage blocks on the network, so REPLY_DONE is sent only after
							// callresult has been set or left "".
							replymessage(mid, message, loginemail);
							sendMsg(REPLY_DONE);
						}
					}.start();
				}				
			}
		};
		btnreplymessage.setOnClickListener(btnreplymessageListener);    
		
		matchurl01Listener = new View.OnClickListener(){
			public void onClick(View v) {
				Intent viewWebIntent = new Intent(Intent.ACTION_VIEW);
				// Link records carry the target URL in their title and the button caption in
				// iname; button N opens record N-1 of MatchUrlList, so it may be pressed only
				// while getData has revealed it.
				Uri uri = Uri.parse(MatchUrlList.get(0).gettitle());
				viewWebIntent.setData(uri);
				startActivity(viewWebIntent);
			}
		};
		matchurl01.setOnClickListener(matchurl01Listener);
		
		matchurl02Listener = new View.OnClickListener(){
			public void onClick(View v) {
				Intent viewWebIntent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(MatchUrlList.get(1).gettitle());
				viewWebIntent.setData(uri);
				startActivity(viewWebIntent);
			}
		};
		matchurl02.setOnClickListener(matchurl02Listener);
		
		matchurl03Listener = new View.OnClickListener(){
			public void onClick(View v) {
				Intent viewWebIntent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(MatchUrlList.get(2).gettitle());
				viewWebIntent.setData(uri);
				startActivity(viewWebIntent);
			}
		};
		matchurl03.setOnClickListener(matchurl03Listener);
		
		matchurl04Listener = new View.OnClickListener(){
			public void onClick(View v) {
				Intent viewWebIntent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(MatchUrlList.get(3).gettitle());
				viewWebIntent.setData(uri);
				startActivity(viewWebIntent);
			}
		};
		matchurl04.setOnClickListener(matchurl04Listener);

    }
	
    /**
     * Runs a blocking SOAP call and must stay off the main thread; it reports nothing directly,
     * only through callresult.
     */
    public void replymessage(String mid, String message, String email) {		    	
		String NameSpace ="http://microsoft.com/webservices/";
    	String webURL="http://www.tennisapp.example/Service.asmx";
    	String MethodName="replymessage";
	
    	// Cleared first so that a transport failure, which returns early, or a SOAP fault leaves
    	// "" and the handler shows the connection error.
    	callresult = "";
    
    	String SOAP_ACTION=NameSpace+MethodName;
    	SoapObject request=new SoapObject(NameSpace,MethodName);
    	request.addProperty("mid",mid);
    	request.addProperty("message",message);
    	request.addProperty("email", email);
    	request.addProperty("datastr", "dalviNor");
    
    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);    
    	// dotNet makes ksoap2 format the request the way an ASP.NET service expects.
    	envelope.dotNet=true;
    	envelope.bodyOut=request;    
    	AndroidHttpTransport hts=new AndroidHttpTransport(webURL);
    	Log.d("TennisApp", "replymessage 1");
    	try{
    		Log.d("TennisApp", "replymessage 2");
   		 	hts.call(SOAP_ACTION, envelope);
    	} catch (IOException e)
    	{
    		Log.d("TennisApp", "replymessage 3");
    		e.printStackTrace();
    		return;
    	} catch (XmlPullParserException e) {
    		Log.d("TennisApp", "replymessage 4");
    		e.printStackTrace();
    		return;
    	}
    	Object ro;
    	try{
    		Log.d("TennisApp", "replymessage 5");
    		// getResponse throws SoapFault when the service answers with a fault; the result
    		// string is then left "".
    		ro = envelope.getResponse();
    		callresult = ro.toString(); 
    	} catch (SoapFault e) {
    		Log.d("TennisApp", "login6");
    		e.printStackTrace();
    	}   	
    }
	
	/**
	 * Builds one map per response record for the SimpleAdapter and, as a side effect, reveals link
	 * buttons, so it must run on the main thread after parsing has finished.
	 */
	private List getData() {
    	
    	list = new ArrayList();
    	 
    	// Loops to MLCount rather than the list size; the two match only because ParseMessageXML
    	// bumps the count on every add.
    	for (int i = 0; i < MLCount;i++) {
    		Map<String, Object> map = new HashMap<String, Object>();
        	// Load Bitmap from SDCard/ilogo
        	BitmapFactory.Options options = new BitmapFactory.Options();
    	    
        	// Strips "/message/" or "/userlogo/" the same way DownloadImageFile names its files,
        	// e.g. "/userlogo/a.jpg" is read from <external storage>/a.jpg.
        	String imgfile = WAMessageList.get(i).getilogo().replace("/message/", "/").replace("/userlogo/", "/");
        	final Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + imgfile,options); 
        	            
            map.put("UserImg", bitmap);
    		map.put("UserName", WAMessageList.get(i).getiname());
    		map.put("Title", WAMessageList.get(i).gettitle());
    		map.put("Time", WAMessageList.get(i).getmtime());
            list.add(map);
        }
    	
    	// Each count from 1 to 4 shows that many buttons, in order, captioned with each link
    	// record's iname.
    	if (MUCount == 1) {
    		//get User REF link then show
            LinearLayout.LayoutParams linearParams = 
    		(LinearLayout.LayoutParams)matchurl01.getLayoutParams();
    		linearParams.height = 
    			LinearLayout.LayoutParams.WRAP_CONTENT;
    		matchurl01.setLayoutParams(linearParams);
    		matchurl01.setText(MatchUrlList.get(0).getiname());
    	}
    		
    	if (MUCount == 2) {
    		//get User REF link then show
            LinearLayout.LayoutParams linearParams = 
    		(LinearLayout.LayoutParams)matchurl01.getLayoutParams();
    		linearParams.height = 
    			LinearLayout.LayoutParams.WRAP_CONTENT;
    		matchurl01.setLayoutParams(linearParams);
    		matchurl01.setText(MatchUrlList.get(0).getiname());
    		// The same params object, already set to WRAP_CONTENT, is applied to every button
    		// shown.
    		matchurl02.setLayoutParams(linearParams);
    		matchurl02.setText(MatchUrlList.get(1).getiname());
    	}
    	
    	if (MUCount == 3) {
    		//get User REF link then show
            LinearLayout.LayoutParams linearParams = 
    		(LinearLayout.LayoutParams)matchurl01.getLayoutParams();
    		linearParams.height = 
    			LinearLayout.LayoutParams.WRAP_CONTENT;
    		matchurl01.setLayoutParams(linearParams);
    		matchurl01.setText(MatchUrlList.get(0).getiname());
    		matchurl02.setLayoutParams(linearParams);
    		matchurl02.setText(MatchUrlList.get(1).getiname());
    		matchurl03.setLayoutParams(linearParams);
    		matchurl03.setText(MatchUrlList.get(2).getiname());
    	}
    	
    	if (MUCount == 4) {
    		//get User REF link then show
            LinearLayout.LayoutParams linearParams = 
    		(LinearLayout.LayoutParams)matchurl01.getLayoutParams();
    		linearParams.height = 
    			LinearLayout.LayoutParams.WRAP_CONTENT;
    		matchurl01.setLayoutParams(linearParams);
    		matchurl01.setText(MatchUrlList.get(0).getiname());
    		matchurl02.setLayoutParams(linearParams);
    		matchurl02.setText(MatchUrlList.get(1).getiname());
    		matchurl03.setLayoutParams(linearParams);
    		matchurl03.setText(MatchUrlList.get(2).getiname());
    		matchurl04.setLayoutParams(linearParams);
    		matchurl04.setText(MatchUrlList.get(3).getiname());
    	}
	
    	return list;
	}
	
	// 自定義Adapter
	public class GridAdapter extends BaseAdapter
	{
		/**
		 * Cells show toString() of each element of this list; it is set only by the first
		 * constructor.
		 */
		List list;
		Context context;
		public GridAdapter(Context c, List datalist){
			context = c;
			list = datalist;
		}
		
		/**
		 * This constructor stores neither argument, so list stays null.
		 */
		public GridAdapter(TabHost.OnTabChangeListener onTabChangeListener, List<String> asList){
		}
		
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself rather than the element at it.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView tv;
			// Reuses a recycled view when the list offers one, which assumes every recycled view
			// is a TextView made here.
			if( convertView == null )
			{
				tv = new TextView( context );
			}else
			{
				tv = (TextView)convertView;
			}
			// Fixed cell of 110 by 48 pixels with white, centred, size-20 text.
			tv.setLayoutParams(new AbsListView.LayoutParams(110,48));
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(20);
			tv.setText(list.get(position).toString());
		
			return tv;
		}
	}
	
    /**
     * Message codes for urlhandler; code 0 is sent at the start of each download and only logged.
     */
    private static final int DOWNLOAD_FAIL = 1;
    private static final int UPDATE_OK = 2;    
    private static final int REPLY_DONE = 3;
    
    /**
     * Created on the main thread, so each case runs there and may touch views and the progress
     * dialog.
     */
    private Handler urlhandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case 0:
    			Log.d("TennisApp","case 0");
                break;
            // A failed download closes the dialog and ends the whole screen.
            case DOWNLOAD_FAIL:
            	dialog.dismiss();
                finish();
                break;
            case UPDATE_OK:
            	// change the layout's height
            	LinearLayout.LayoutParams linearParams = 
    			(LinearLayout.LayoutParams)mlistlayout.getLayoutParams();
    			// Sizes the list container to 100 pixels per response, e.g. 3 responses give 300,
    			// since the list sits inside a fixed layout.
    			linearParams.height = MLCount*100;
    			mlistlayout.setLayoutParams(linearParams);
            	
            	//string => list
            	// 建立新的SimpleAdapter
            	 adapter = new SimpleAdapter(WAWallMessageInfo.this, getData(), R.layout.usermessagelistview, 
                 		new String[] { "UserName",          "UserImg",      "Title",        "Time"} , // 定義對應Map中的key
                 		new int[]    { R.id.MUserName,      R.id.MUserImg,  R.id.Title,     R.id.Time} ); // 定義對應到layout
    			 listview.setAdapter(adapter);
    			 // Bitmaps in the maps go straight into image views; returning false hands every
    			 // other value to SimpleAdapter's default text binding.
    			 adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
    			    public boolean setViewValue(View view, Object data, String textRepresentation) {
    			        boolean result = false;
    			        if ((view instanceof ImageView) && (data instanceof Bitmap)) {
    			            ImageView iv = (ImageView) view;
    			            Bitmap bm = (Bitmap) data;
    			            iv.setImageBitmap(bm);
    			            result = true;
    			        }
    			        return result;
    			    };
    			 });
    			 dialog.dismiss();
                break;               
            // On "OK" both lists are replaced with empty ones before the reload, because
            // ParseMessageXML resets the counts but only appends to the lists.
            case REPLY_DONE:
				// Check reply successful or not
				if (callresult.equals("OK")) {
					// Clear replymessagetxt
					replymessagetxt.setText("");
					// ReLoad the MessageList
					WAMessageList = new ArrayList<MessageList>();
				    // DownloadXMLURL shows a new progress dialog and overwrites the dialog field.
				    MatchUrlList = new ArrayList<MessageList>();
					DownloadXMLURL("", mid, "");
				}
				else {
					String ConnectError = (String) getText(R.string.connectionerror);
					Toast.makeText(WAWallMessageInfo.this, ConnectError, Toast.LENGTH_SHORT).show();
				}
                break;
    		}
    		super.handleMessage(msg);           
    	}     
    };
    
    /**
     * Posts the code to urlhandler so the matching case runs on the main thread after any earlier
     * posts.
     */
    private void sendMsg(int flag) { 
    	Message msg = new Message(); 
    	msg.what = flag; 
    	urlhandler.sendMessage(msg); 
    } 
	
    /**
     * Returns true at once; the outcome arrives later as DOWNLOAD_FAIL or UPDATE_OK, and type and
     * email are not used.
     */
    private boolean DownloadXMLURL(final String type, final String mid, final String email) {
        //new thread for download
    	dialog = ProgressDialog.show(WAWallMessageInfo.this, null, "Please wait...", true, false); //not cancelable
        new Thread() {
    		@SuppressWarnings("all")
        	public void run()
            {   
    			Log.d("TennisApp", "DownloadXMLURL-1");
    			
    			String NameSpace ="http://microsoft.com/webservices/";
    	    	String webURL="http://www.tennisapp.example/Service.asmx";
    	    	String MethodName="getmessageresponselist";
    			
    	    	// Posted before the network call; its case only writes a log line.
    	    	sendMsg(0);
    	    	
    	    	String SOAP_ACTION=NameSpace+MethodName;
    	    	SoapObject request=new SoapObject(NameSpace,MethodName);
    	    	request.addProperty("mid",mid);
    	    	request.addProperty("datastr", "dalviNor");
    	    
    	    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);    
    	    	envelope.dotNet=true;
    	    	envelope.bodyOut=request;    
    	    	AndroidHttpTransport hts=new AndroidHttpTransport(webURL);
    	    	Log.d("TennisApp", "AndroidHttpTransport");
    	    	try{
    	    		hts.call(SOAP_ACTION, envelope);
    	    		Log.d("TennisApp", "envelope");
    	    	} catch (IOException e)
    	    	{
    	    		sendMsg(DOWNLOAD_FAIL);    		
	        		e.printStackTrace();
	        		return;
    	    	} catch (XmlPullParserException e) {
    	    		sendMsg(DOWNLOAD_FAIL);    		
	        		e.printStackTrace();
	        		return;
    	    	}
    	    	// A fault body is treated like a transport failure, which closes the screen.
    	    	if (envelope.bodyIn instanceof SoapFault) {
    	    		sendMsg(DOWNLOAD_FAIL);
    	    		return;
    	    	}
    	    	// The reply body is turned into its string form and parsed as text rather than
    	    	// walked as objects.
    	    	SoapObject  so  =  (SoapObject)  envelope.bodyIn;
    	    	Log.d("TennisApp", "bodyIn");
    	    	String result = so.toString();
    	    	// Parsing also downloads every missing image on this same worker thread, so
    	    	// UPDATE_OK follows only once those files are written.
    	    	ParseMessageXML(result);
    	    	Log.d("TennisApp", "result");
    	    	sendMsg(UPDATE_OK);
            }; 
    	}.start();
    	return true;
    }	
	   
	/**
	 * Splits the text at each "MList=anyType" marker; part 0 is what comes before the first record
	 * and is skipped. The last element name is only an end marker for replynumber.
	 */
	public void ParseMessageXML(String inStream) {
		// Message Class Element
		String[] XMLElement = {"ID", "type", "iemail", "iname", "ilogo",
							"uemail", "title", "when", "where",
							"Message", "image", "url", "mtime", "replynumber", "now"};
		MLCount = 0;
		MUCount = 0;
		Log.d("TennisApp", inStream);
		String[] UserData = inStream.split("MList=anyType");
		for (int i = 1; i < UserData.length; i++) {   
			MessageList messagelist = new MessageList();
			for (int j=0; j < XMLElement.length -1; j ++) { // each value ends where the next element begins
				// k1 finds the first "name=" of this element and k2 that of the next element in
				// the record.
				int k1 = UserData[i].indexOf(XMLElement[j]+"=");
				int k2 = UserData[i].indexOf(XMLElement[j+1]+"=");
				if(j==13) { 
					// Each value starts just past "name=" and stops two characters before the next
					// key: in "iname=Ann; ilogo=", k1=0 and "iname" has 5 letters, so start=6;
					// k2=11 gives end=9, yielding "Ann".
					messagelist.setreplynumber(UserData[i].substring((XMLElement[j].length()+k1+1), k2-2));
				}
				if(j==12) {
					messagelist.setmtime(UserData[i].substring((XMLElement[j].length()+k1+1), k2-2));
				}
				if(j==11) {
					// An empty field shows up in the text as "anyType{}", which is blanked here
					// and for the other fields that call replace.
					messagelist.seturl(UserData[i].substring((XMLElement[j].length()+k1+1), k2-2).replace("anyType{}", ""));
				}
				if(j==10) {
					// The raw image reference, with "anyType{}" blanked, is also downloaded as
					// type "2" so getData and onCreate can find it on storage.
					messagelist.setimage(UserData[i].substring((XMLElement[j].length()+k1+1), k2-2).replace("anyType{}", ""));
					// download image file                            	
	            	DownloadImageFile("2", UserData[i].substring((XMLElement[j].length()+k1+1), k2-2).replace("anyType{}", ""));
				}
				
				if(j==9) {
					messagelist.setmessage(UserData[i].substring((XMLElement[j].length()+k1+1), k2-2).replace("anyType{}", ""));
				}	
				if(j==8) {
					messagelist.setwhere(UserData[i].substring((XMLElement[j].length()+k1+1), k2-2).replace("anyType{}", ""));
				}
				if(j==7) {
					messagelist.setwhen(UserData[i].substring((XMLElement[j].length()+k1+1), k2-2).replace("anyType{}", ""));
				}
				if(j==6) {
					messagelist.settitle(UserData[i].substring((XMLElement[j].length()+k1+1), k2-2));
				}
				if(j==5) {
					messagelist.setuemail(UserData[i].substring((XMLElement[j].length()+k1+1), k2-2).replace("anyType{}", ""));
				}
				if(j==4) {
					messagelist.setilogo(UserData[i].substring((XMLElement[j].length()+k1+1), k2-2));
					// download image file                            	
	            	DownloadImageFile("1", UserData[i].substring((XMLElement[j].length()+k1+1), k2-2));
				}
				
				if(j==3) {
					messagelist.setiname(UserData[i].substring((XMLElement[j].length()+k1+1), k2-2));
				}
				if(j==0) {
					messagelist.setmid(UserData[i].substring((XMLElement[j].length()+k1+1), k2-2));
				}
				if(j==1) {
					messagelist.settype(UserData[i].substring((XMLElement[j].length()+k1+1), k2-2));
				}
				if(j==2) {
					messagelist.setiemail(UserData[i].substring((XMLElement[j].length()+k1+1), k2-2));
				}
			}
			
			// Records whose id is "0" are link entries for the buttons; all others are responses
			// shown in the list.
			if (messagelist.getmid().equals("0")) {
				Log.d("TennisApp", "add "+String.valueOf(MUCount+1));
				MatchUrlList.add(messagelist);
				MUCount = MUCount + 1;
			}
			else {
				Log.d("TennisApp", "add "+String.valueOf(MLCount+1));
				WAMessageList.add(messagelist);
				MLCount = MLCount + 1;
			}
		}
    }
	
	/**
	 * Needs getData to have run and the adapter to exist, as it appends to list and refreshes that
	 * adapter.
	 */
	public void addItem(String linkString) {
    	HashMap<String, Object> map = new HashMap<String, Object>();     	
    	map.put("UserImg", R.drawable.radio_off);
    	map.put("UserName", linkString);
    	list.add(map);
    	adapter.notifyDataSetChanged();
    }
	
	// Download Image File
	
	private static boolean isInsideFolder(File base, File file) throws IOException {
		// Canonical paths resolve "..", so "/../x" under the storage root resolves outside it and
		// fails the check.
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/sdcard2/a.jpg" from matching base
		// "/sdcard".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}
	
	/**
	 * Type "1" drops "/userlogo/" and type "2" drops "/message/", so "/message/p.jpg" is saved as
	 * <external storage>/p.jpg; an empty reference does nothing.
	 */
	public void DownloadImageFile(String type, String imgurl) {    	
    	// type 1:userlogo, type 2:message
    	String imgfilename = "";
    	String imageurl="http://www.tennisapp.example" + imgurl;
    	if (!imgurl.equals("")) {    		
    		if (type.equals("1")) {
    			//remove userlogo/
    			imgfilename = imgurl.replace("/userlogo/", "/");
    		}
    		if (type.equals("2")) {
    			//remove message/
    			imgfilename = imgurl.replace("/message/", "/");
    		}    		
    		Log.d("TennisApp", Environment.getExternalStorageDirectory() + imgfilename);
    		// Paths that resolve outside external storage, or whose check throws, are skipped
    		// without download.
    		File myCaptureFile = new File(Environment.getExternalStorageDirectory() + imgfilename);
    		try {
    			if (!isInsideFolder(Environment.getExternalStorageDirectory(), myCaptureFile)) {
    				Log.d("TennisApp", "Skipping " + imgfilename);
    				return;
    			}
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			return;
    		}
    		// Check imgfile is exist or not, if exist, don't download it again     		
            if(! myCaptureFile.exists())
            {
            	// An existing file counts as already cached and is never fetched again.
            	Log.d("TennisApp","Downloading "+ Environment.getExternalStorageDirectory() + imgfilename);
            	URL myFileUrl = null;
            	FileOutputStream output = null;
            	try {
            		myFileUrl = new URL(imageurl);
            		HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
            		conn.setDoInput(true);
            		conn.connect();
            		InputStream is = conn.getInputStream();
            		// Content that does not decode as an image gives null, and no file is written.
            		Bitmap bitmap = BitmapFactory.decodeStream(is);
            		if (bitmap == null) {
            			return;
            		}
            		output = new FileOutputStream(myCaptureFile);
            		// The picture is re-encoded as JPEG at quality 100 whatever its source format,
            		// so a ".png" name may hold JPEG data.
            		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
            		output.close();
            	}
            	catch (MalformedURLException e) {
            		e.printStackTrace();
            		return;
            	}
            	catch (IOException e) {
            		e.printStackTrace();
            		return;
            	}
            }
            Log.d("TennisApp","Download Finish");
	    }
    }
}
