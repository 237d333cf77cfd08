/*
 * Shows the signed-in user's own profile on one tab and, on a second tab, a list of users read
 * from the local database. The profile text and picture come from saved preferences and a picture
 * file cached on external storage. Loading starts in onCreate. DownloadXMLURL makes SOAP calls on
 * a worker thread, the Parse*XML methods cut each printed response into list objects and record
 * counters held in fields, and DownloadImageFile caches every picture path they meet. The worker
 * then posts codes through sendMsg to urlhandler, which builds the list adapters from those fields
 * on the UI thread and dismisses the progress dialog. A resume flag kept in the application object
 * decides whether onResume reloads the messages and whether the app and like lists are fetched.
 */
package com.dalvinor;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.DalreVio.DbTool;
import com.XML.AppList;
import com.XML.MessageList;
import com.XML.WAUserList;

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
 * Most list and counter fields below are written by the worker thread and read by urlhandler on
 * the UI thread. The handler reads them only for code 2, which the worker posts as its last step
 * after every parse has finished.
 */
public class MyInfoMain extends TabActivity {
	
	/**
	 * Name of the private preference file, followed by the keys whose values onCreate reads to
	 * fill the profile views.
	 */
	public static final String SETTING_INFO = "setting_infos";  
    /**
     * Key of the signed-in user's email; its value becomes both loginemail and useremail in
     * onCreate.
     */
    public static final String MYNAME = "email";         //email 
    public static final String MYFIRSTNAME = "firstname";
    public static final String MYLASTNAME = "lastname";  
    public static final String MYSEX = "sex";  
    public static final String MYBIRTHDAY = "birthday";  
    public static final String MYAGE = "age";
    public static final String MYCLASS = "class"; 
    public static final String MYCOUNTRY ="country";
    public static final String MYSTATE = "state";
    public static final String MYCITY ="city";
    public static final String MYSOMETHING = "something";
    public static final String MYCELLPHONE ="cellphone";
    public static final String MYPASSWORD = "password";   
    /**
     * The stored value is a server path; onCreate drops its "userlogo/" part to find the cached
     * picture file.
     */
    public static final String MYIMAGE = "image";
    public static final String MYLIKENUMBER = "likenumber";
    /**
     * Its value is compared with the string "0" to decide whether the worker calls getapplist.
     */
    public static final String MYAPPNUMBER="appnumber";
    
    
    private Button btnmessage;
    private Button btnsetup;
    private TextView firstlastname;
    private TextView sexage;
    private TextView location;
    private TextView mobile;
    private TextView words;
    private TextView likenum;
    
    private ImageView userimg;
    
    /**
     * Email whose messages are requested; onCreate sets it equal to loginemail, and getlikelist
     * receives both.
     */
    private String useremail;
    private String loginemail;
    
    private String appnumber;
    
	private SimpleAdapter adapter;
	private ListView listview = null;
	private SimpleAdapter appadapter;
	private ListView applistview = null;
	private SimpleAdapter androidsadapter;
	private ListView androidslistview = null;
	/**
	 * Row maps handed to the SimpleAdapters; each map key is bound to the row view listed at the
	 * same index in the adapter's id array.
	 */
	private List<Map> list;
	private List<Map> androidslist;
	/**
	 * Record counts from the last parse or database read. Each get*Data loop runs this many times
	 * over its matching list, so a count must never exceed that list's size.
	 */
	private int MLCount;
	private int AppCount; 
	private int AndroidsCount; 
	/**
	 * Number of like records from getlikelist; any value above zero relabels the setup button when
	 * code 2 is handled.
	 */
	private int LikeCount;
	private List<Map> applist;
    /**
     * ParseMessageXML appends to this list and onResume swaps in an empty one before a reload, so
     * a row position in listview is also an index here.
     */
    private List<MessageList> WAMessageList;   
    private List<AppList> WAAppList; 
    /**
     * gerMyAndroids fills this list from the database and ParseUserlistXML appends to it; a tapped
     * row of androidslistview indexes it directly.
     */
    private List<WAUserList> WAUserLists;
    
	private Map<String, Object> listTemp;
	/**
	 * Created by DownloadXMLURL and dismissed by urlhandler on code 1 or 2.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Local copy of the application-wide resume flag; the worker thread reads it to decide whether
	 * to fetch the app and like lists.
	 */
	private boolean needresume;
	
	/**
	 * Raw text of the last response from likepeople, getlikelist or getapplist. It is reset to ""
	 * before each call, so it stays empty when the call fails.
	 */
	private String callresult;
	
	/**
	 * Absolute path of the cached profile picture, built in onCreate.
	 */
	private String userlogofile;    
    
    private View.OnClickListener btnmessageListener = null;
    private View.OnClickListener btnsetupListener = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         
         setContentView(R.layout.myinfomain); 
         
         btnmessage = (Button) findViewById(R.id.btnmessage);
         btnsetup = (Button) findViewById(R.id.btnsetup);
         firstlastname = (TextView) this.findViewById(R.id.firstlastname);
         sexage =  (TextView) this.findViewById(R.id.sexage);
         location = (TextView) this.findViewById(R.id.location);
         mobile = (TextView) this.findViewById(R.id.mobile);
         words = (TextView) this.findViewById(R.id.words);
         likenum = (TextView) this.findViewById(R.id.likenum);
         
         userimg = (ImageView) this.findViewById(R.id.userimg);
         
         // Clears the shared flag so that onResume, which runs right after onCreate, does not
         // start a second message download.
         needresume = false;
         AppParameter appp = (AppParameter)getApplication();
	     appp.setResume(needresume); 
	     
	     WAUserLists = new ArrayList<WAUserList>();
	     
	     SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE); 
         loginemail=settings.getString(MYNAME, "");
         useremail =loginemail;
         firstlastname.setText(settings.getString(MYFIRSTNAME, "")+" "+settings.getString(MYLASTNAME, ""));
         // A sex value starting with "M" or "1" shows Male; anything else, including an empty
         // value, shows Female. The class value follows the comma.
         if ((settings.getString(MYSEX, "").startsWith("M")) || (settings.getString(MYSEX, "").startsWith("1"))){
        	 sexage.setText("Male,"+settings.getString(MYCLASS, ""));
         }
         else{
        	 sexage.setText("Female,"+settings.getString(MYCLASS, "")); 
         }
         location.setText(settings.getString(MYCITY, ""));
         mobile.setText(settings.getString(MYCELLPHONE, ""));
         words.setText(settings.getString(MYSOMETHING,""));
         likenum.setText(settings.getString(MYLIKENUMBER, ""));
         
         appnumber=settings.getString(MYAPPNUMBER, "");
         
         // Example: a stored image "/userlogo/u7.jpg" becomes "/u7.jpg", so the file read is the
         // storage root plus "/u7.jpg", the same name DownloadImageFile writes for type "1".
         // decodeFile returns null when the file is absent, which leaves the view without a
         // picture.
         userlogofile = Environment.getExternalStorageDirectory().toString()+settings.getString(MYIMAGE, "").replace("userlogo/", "");	
 	     BitmapFactory.Options options = new BitmapFactory.Options();
 	     Bitmap bitmap = BitmapFactory.decodeFile(userlogofile,options);
 	     userimg.setImageBitmap(bitmap);
         
        WAMessageList = new ArrayList<MessageList>();
   		WAAppList = new ArrayList<AppList>();
   		
   		TabHost tabhost = getTabHost();
         
        String MyInfo = (String) getText(R.string.myinfo);
        String MyAndroids = (String) getText(R.string.myandroids);
        
        // The first tab shows the userinfo layout and the second shows the androids layout; the
        // tag strings only identify the tabs.
        tabhost.addTab(tabhost 
        		 .newTabSpec("android01") 
		    	.setIndicator(MyInfo) 
		    	.setContent(R.id.userinfo)); 
        
         // 建立第二個標籤頁 
	 tabhost.addTab(tabhost 
		    	.newTabSpec("android02") 
		    	.setIndicator(MyAndroids) 
		    	.setContent(R.id.androids)); 
	 
	    //========== 自定義tabwidget ==========
		TabWidget tabwidget = tabhost.getTabWidget();

		// For each tab indicator, the stored layout height is lowered by 15 pixels in place, then
		// the title text is given that height, white colour and centred gravity.
		for (int i = 0; i < tabwidget.getChildCount(); i++)
		{
			TextView tv = (TextView) tabwidget.getChildAt(i).findViewById(android.R.id.title);
			tabwidget.getChildAt(i).getLayoutParams().height -= 15;
			tv.setHeight(tabwidget.getChildAt(i).getLayoutParams().height);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		}
		
		
         
         // The download starts a thread and returns at once, after which gerMyAndroids fills
         // WAUserLists on the UI thread. Code 2 can only be handled on this same thread after
         // onCreate returns, so the androids list is complete when its adapter is built.
         DownloadXMLURL("", "", useremail);
         gerMyAndroids();
         
         btnmessageListener = new View.OnClickListener() 
         {             
        	 public void onClick(View v)
             {
        		// Clears the shared resume flag, then passes the displayed name and the user email
        		// to WriteMessage.
        		needresume = false;
         		AppParameter appp = (AppParameter)getApplication();
        	    appp.setResume(needresume);
         		
         		Bundle parabundle = new Bundle();
         		parabundle.putString("firstlastname", firstlastname.getText().toString());
         		parabundle.putString("uemail", useremail);
         		
        		Intent intent = new Intent(MyInfoMain.this, WriteMessage.class); 
         		intent.putExtras(parabundle); 
                startActivity(intent);
             }  
         };
         btnmessage.setOnClickListener(btnmessageListener);
         
         btnsetupListener = new View.OnClickListener()
         {
        	 public void onClick(View v)
             {
        		Intent intent = new Intent(MyInfoMain.this, UserSetup.class); 
                startActivity(intent);
             }
         };
        btnsetup.setOnClickListener(btnsetupListener);
        
        
        // Rows are built from WAMessageList in the same order, so the clicked position selects the
        // matching message object.
        listview = (ListView) findViewById(R.id.usermessagelistview);
        androidslistview = (ListView) findViewById(R.id.androidslist);
        //=========message list click===============
        listview.setOnItemClickListener(new OnItemClickListener() {
        	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        		needresume = false;
         		AppParameter appp = (AppParameter)getApplication();
        	    appp.setResume(needresume);
        	    
        	    Bundle parabundle = new Bundle(); 
        	    parabundle.putString("firstlastname", firstlastname.getText().toString());
	        	// Every field of the tapped message is copied into the extras; "frommy" is set to
	        	// "1" for opens from this screen.
	        	parabundle.putString("mid",WAMessageList.get(position).getmid());
	        	parabundle.putString("iemail", WAMessageList.get(position).getiemail());
	        	parabundle.putString("iname", WAMessageList.get(position).getiname());
	        	parabundle.putString("ilogo", WAMessageList.get(position).getilogo());
	        	parabundle.putString("title", WAMessageList.get(position).gettitle());
	        	parabundle.putString("message", WAMessageList.get(position).getmessage());
	        	parabundle.putString("when", WAMessageList.get(position).getwhen());
	        	parabundle.putString("where", WAMessageList.get(position).getwhere());
	        	parabundle.putString("url", WAMessageList.get(position).geturl());
	        	parabundle.putString("image", WAMessageList.get(position).getimage());
	        	parabundle.putString("time", WAMessageList.get(position).getmtime());
	        	parabundle.putString("uname", WAMessageList.get(position).getuname());
	        	parabundle.putString("frommy", "1");
        	    
        	    Intent intent = new Intent();
        		intent.setClass(MyInfoMain.this, UserMessageInfo.class);
        	    intent.putExtras(parabundle);
        		startActivity(intent);
        	}
        });
        
        androidslistview.setOnItemClickListener(new OnItemClickListener() {
        	 
	         @Override 
	         public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
	            Log.d("WeAndroids","click:"+String.valueOf(position));
	            
	            Intent intent = new Intent(); 
	        	intent.setClass(MyInfoMain.this, UserInfoMain.class);
	        	
	        	Bundle parabundle = new Bundle(); 
	        	Log.d("WeAndroids","click:"+String.valueOf(position));
	        	// Several extra keys differ from the field names: "useragesex" carries only the
	        	// age and "userlocaltion" carries the country.
	        	parabundle.putString("useremail",WAUserLists.get(position).getemail());
	        	parabundle.putString("username", WAUserLists.get(position).getfirstname());
	        	parabundle.putString("useragesex", WAUserLists.get(position).getage());
	        	parabundle.putString("userlocaltion", WAUserLists.get(position).getcountry());
	        	parabundle.putString("city", WAUserLists.get(position).getcity());
	        	parabundle.putString("usercellphone", WAUserLists.get(position).getcellphone());
	        	parabundle.putString("usersomething", WAUserLists.get(position).getsomething());
	        	parabundle.putString("userimage", WAUserLists.get(position).getimage());
	        	parabundle.putString("likenumber", WAUserLists.get(position).getlikenumber());
	        	parabundle.putString("appnumber", WAUserLists.get(position).getappnumber());
	        	
	        	intent.putExtras(parabundle);
	        	startActivity(intent);
	         } 
    });
    }
    
    @Override 
    protected void onResume() { 
    	// Reads the application flag on each resume. When it is true, onResume clears the messages
    	// and runs the download again. The flag is now true, so that worker skips the app and like
    	// calls.
    	super.onResume();
    	
    	AppParameter appp = (AppParameter)getApplication();
   	    needresume = appp.getResume();
   	 
    	if (needresume){
    		 // ParseMessageXML appends, so a fresh list is needed to keep the reloaded messages
    		 // from adding to the old ones.
    		 WAMessageList = new ArrayList<MessageList>();
    		 DownloadXMLURL("", "", useremail);
    		 Log.d("WeAndroids", "resume");
    	}
    }
    
    
    /**
     * Builds one row map per message for the first MLCount entries. The picture path is the sender
     * logo with "/message/" and "/userlogo/" collapsed, so "/userlogo/u7.jpg" maps to "/u7.jpg"
     * under external storage, the file DownloadImageFile saved for type "1".
     */
    private List getData() { 
        list =  new ArrayList<Map>();
        
        for (int i=0; i < MLCount; i++){
        	Map<String, Object> map = new HashMap<String, Object>();
        	
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	String imgfile= WAMessageList.get(i).getilogo().replace("/message/", "/").replace("/userlogo/", "/");
        	Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+imgfile,options);
	          
            map.put("UserImg", bitmap);
    		
            map.put("UserName",WAMessageList.get(i).getiname());
            
            map.put("Title",WAMessageList.get(i).gettitle());
            map.put("Time",WAMessageList.get(i).getmtime());
            map.put("ReplyNum",WAMessageList.get(i).getreplynumber());
            
            list.add(map);
        } 
         
        return list; 
    }
    
    /**
     * Builds one row per user for the first AndroidsCount entries. The name is the first name plus
     * a space plus the last name, and database rows have an empty last name. The info lines are
     * age and the "something" text, and the picture path drops "/apps/" or "/userlogo/".
     */
    private List getAndroidsData() { 
        androidslist =  new ArrayList<Map>();
        
        for (int i=0; i < AndroidsCount; i++){
        	Map<String, Object> map = new HashMap<String, Object>();
        	
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	String imgfile= WAUserLists.get(i).getimage().replace("/apps/", "/").replace("/userlogo/", "/");;
        	Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+imgfile,options);
	  	    
            map.put("ADuserimg", bitmap);
	        
            map.put("ADtv",WAUserLists.get(i).getfirstname()+" "+WAUserLists.get(i).getlastname());
            map.put("ADinfo1",WAUserLists.get(i).getage());
            map.put("ADinfo2",WAUserLists.get(i).getsomething());
            
            androidslist.add(map);
        } 
         
        return androidslist; 
    }
    
    /**
     * Builds rows for the first AppCount apps, looking up each icon under the name
     * DownloadImageFile writes for type "3", with "/apps/" removed.
     */
    private List getappData() { 
        applist =  new ArrayList<Map>();
        
        for (int i=0; i < AppCount; i++){
        	Map<String, Object> map = new HashMap<String, Object>();
        	
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	String imgfile= WAAppList.get(i).getimage().replace("/apps/", "/");;
        	Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+imgfile,options);
	  	    
            map.put("UAppLogo", bitmap);
	        
            map.put("UAppName",WAAppList.get(i).getappname());
            map.put("UAppTitle",WAAppList.get(i).getmessage());
            map.put("UAppTime",WAAppList.get(i).getsharedtime());
            
            applist.add(map);
        } 
         
        return applist; 
    }
    
    /**
     * Posts a code for urlhandler to handle on the UI thread: 0 only logs, 1 reports an error, and
     * 2 binds the lists. Code 3 has no case and reaches only the base handler.
     */
    private void sendMsg(int flag) {
         Message msg = new Message();
             msg.what = flag;
             urlhandler.sendMessage(msg);
    }
    
    @SuppressWarnings("unchecked")
	private Handler urlhandler = new Handler() {
            public void handleMessage(Message msg) {
                  switch (msg.what) {
                        case 0:
                              Log.d("WeAndroids","case 0");
                              break;
                        case 1:
                              dialog.dismiss();
                              Toast.makeText(MyInfoMain.this, "Connection Error!",Toast.LENGTH_LONG).show();
                              break;
                        case 2:
                        	  	// Each time code 2 arrives, both adapters are rebuilt from the
                        	  	// current fields and replace any previous ones.
                        	  	adapter = new SimpleAdapter(MyInfoMain.this,
        			    				getData(),
        			    				R.layout.usermessagelistview,
        			    				new String[] { "UserName","UserImg","Title","Time","ReplyNum" },
        			    				new int[] { R.id.MUserName,R.id.MUserImg,R.id.Title,R.id.Time,R.id.ReplyMessageNum });
        			      listview.setAdapter(adapter);    
        			      
        			      // The default SimpleAdapter binding does not accept Bitmap values. This
        			      // binder sets them on ImageViews itself, and returning false leaves
        			      // other values, such as text, to the default binding.
        			      adapter.setViewBinder(new ViewBinder() {
        			    	  	public boolean setViewValue(View view, Object data,
        			    					String textRepresentation) {
        			    				// 判斷是否為我們要處理的物件
        			    				if (view instanceof ImageView  && data instanceof Bitmap) {
        			    					ImageView iv = (ImageView) view;
        			    					iv.setImageBitmap((Bitmap) data);	// bitmap
        			    					return true;
        			    				} else
        			    					return false;
        			    			}
        			      });
        			      
        			      // Binds the users read by gerMyAndroids (and any appended by
        			      // ParseUserlistXML) into the second tab's list.
        			      androidsadapter = new SimpleAdapter(MyInfoMain.this,
		    			    			getAndroidsData(), 
		    			    			R.layout.other_listview_item, 
		    			    			new String[] { "ADuserimg" , "ADtv" , "ADinfo1" , "ADinfo2" , "ADinfo3"}, 
		    			    			new int[] {R.id.userimg, R.id.tv, R.id.info1, R.id.info2, R.id.info3 }); 
		    	 		androidslistview.setAdapter(androidsadapter);
				    
				    	 androidsadapter.setViewBinder(new ViewBinder() {
				    	  	public boolean setViewValue(View view, Object data,
				    					String textRepresentation) {
				    				// 判斷是否為我們要處理的物件
				    				if (view instanceof ImageView  && data instanceof Bitmap) {
				    					ImageView iv = (ImageView) view;
				    					iv.setImageBitmap((Bitmap) data);	// bitmap
				    					return true;
				    				} else
				    					return false;
				    			}
				    	 });
        			      
        			      // Only a positive count from getlikelist changes the label; otherwise
        			      // the laid-out text stays.
        			      if (LikeCount>0){
        			    	btnsetup.setText("Dislike");  
        			      }
        			      
        			      // Dismissing here ends the non-cancelable wait that DownloadXMLURL
        			      // opened.
        			      dialog.dismiss();
        			      break;
                  }
                  super.handleMessage(msg);
            }
    };
    /**
     * Calls the getmessagelist service with type, mid and email and an empty criteria, on a new
     * thread. It returns true immediately, and results arrive later through urlhandler. The dialog
     * field is replaced on each call.
     */
    private boolean DownloadXMLURL(String type,String mid, String email) {
         
    	Log.d("WeAndroids","needresume="+String.valueOf(needresume));
    	
         String Please = (String) getText(R.string.wait);
         
         // Indeterminate and non-cancelable, so the screen waits until code 1 or 2 dismisses it.
         dialog = ProgressDialog.show(MyInfoMain.this, null, Please, true, false);
         new Thread() {
                  public void run() {
        	  		String NameSpace="http://microsoft.com/webservices/"; 
           
        	  		String webURL="http://www.appserver.example/Service.asmx";

        	  		String MethodName="getmessagelist";
                    sendMsg(0);
                   
                    String SOAP_ACTION=NameSpace+MethodName;
                    SoapObject request=new SoapObject(NameSpace,MethodName);

                    request.addProperty("type",type);
                    request.addProperty("mid",mid);
                    request.addProperty("email",email);
                    request.addProperty("criteria","");
                    
                    request.addProperty("datastr","dalviNor");
                    
                    SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
                    // ksoap2's dotNet flag formats the request for the ASMX endpoint, and the SOAP
                    // action is the namespace followed by the method name.
                    envelope.dotNet=true;
                    envelope.bodyOut=request;
                    AndroidHttpTransport hts=new AndroidHttpTransport(webURL);
                    Log.d("WeAndroids","AndroidHttpTransport");
                    try {
                              hts.call(SOAP_ACTION, envelope); 
                              Log.d("WeAndroids","envelope");
                    } catch (IOException e) {
                              // Transport or parse failures post code 1, which dismisses the
                              // dialog and shows a toast; the thread then ends without posting
                              // code 2.
                              sendMsg(1);
                              e.printStackTrace();
                              return;
                    } catch (XmlPullParserException e) {
                              sendMsg(1);
                              e.printStackTrace();
                              return;
                    }
                    // A server-side fault is reported the same way as a connection error.
                    if (envelope.bodyIn instanceof SoapFault) {
                              sendMsg(1);
                              return;
                    }
                    SoapObject so = (SoapObject)envelope.bodyIn;
                    Log.d("WeAndroids","bodyIn");
                    // The response object prints as "name=value; " pairs, which the Parse methods
                    // cut apart by searching for field names.
                    String result=so.toString();
                    
                    ParseMessageXML(result);
                    
                    Log.d("WeAndroids","result");
                    
                    // Only a load made while the flag is false fetches apps and likes, and apps
                    // are skipped when the stored count is "0". Both calls run on this worker
                    // before code 2, so AppCount and LikeCount are set before the handler reads
                    // them.
                    if (!needresume){
	                    Log.d("WeAndroids","getlikelist");
	                    //===== get AppList =========
	                    if (!appnumber.equals("0")){
	                    	getapplist(useremail);
	                    }
	                    getlikelist(loginemail, useremail);
                    }
                    
             	    sendMsg(2);
                  } 
         }.start();
         return true;
    }
    /**
     * Each record's field value is the text between "name=" and the start of the next field's
     * name, minus the two-character "; " separator. Example: for "ID=42; type=1; ..." the code
     * gets k1=0, start 3 and k2=7, so substring(3,5) yields "42". The last element "now" only
     * marks where "uname" ends.
     */
    public void ParseMessageXML(String inStream){
        String[] XMLElement = { "ID","type","iemail","iname","ilogo", "uemail","title","when","where","Message","image","url","mtime","replynumber","uname","now"};
        
        MLCount =0;
        
        Log.d("WeAndroids",inStream);
       
         // The piece before the first marker holds no record, so the loop starts at index 1.
         String[] UserData = inStream.split("MList=anyType");             
         
         for (int i = 1; i < UserData.length; i++) {
        	 MessageList messagelist = new MessageList();
        
        	//將資料放入物件
            for (int j = 0; j < XMLElement.length-1; j++) {
                  int k1 = UserData[i].indexOf(XMLElement[j] + "=");
                  int k2 = UserData[i].indexOf(XMLElement[j + 1] + "=");
                  
                  // Optional fields print as "anyType{}" when empty; that text is replaced with ""
                  // so empty values stay empty.
                  if (j == 14) {
                	  messagelist.setuname(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2).replace("anyType{}", ""));
                  }
                  if (j == 13) {
                	  messagelist.setreplynumber(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 12) {
                	  messagelist.setmtime(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 11) {
                	  messagelist.seturl(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2).replace("anyType{}", ""));
                  }
                  if (j == 10) {
                	  messagelist.setimage(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2).replace("anyType{}", ""));
                	  // The message image is cached as type "2", which strips "/message/" from its
                	  // file name.
                	  DownloadImageFile("2",UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2).replace("anyType{}", ""));
                  }
                  if (j == 9) {
                	  messagelist.setmessage(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2).replace("anyType{}", ""));
                  }
                  if (j == 8) {
                	  messagelist.setwhere(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2).replace("anyType{}", ""));
                  }
                  if (j == 7) {
                	  messagelist.setwhen(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2).replace("anyType{}", ""));
                  }
                  if (j == 6) {
                	  messagelist.settitle(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 5) {
                	  messagelist.setuemail(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2).replace("anyType{}", ""));
                  }
                  if (j == 4) {
                	  messagelist.setilogo(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                	  // The sender logo is cached as type "1", matching the path getData later
                	  // decodes.
                	  DownloadImageFile("1",UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 3) {
                	  messagelist.setiname(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                 }
                  if (j == 0) {
                	  messagelist.setmid(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 1) {
                	  messagelist.settype(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 2) {
                	  messagelist.setiemail(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
            }
            // MLCount is reset at the start, so it counts only records from this call, while the
            // list itself is appended to.
            WAMessageList.add(messagelist); 
            MLCount = MLCount +1; 
         } 
    }
        
    /**
     * Downloads a server-relative image path and caches it under external storage. The name is
     * made by removing one folder segment that depends on type: "1" removes "/userlogo/", "2"
     * removes "/message/" and "3" removes "/apps/". Example: type "3" with "/apps/a1.png" writes
     * the storage root plus "/a1.png".
     */
    public void DownloadImageFile(String type, String imgurl){
    	
    	String imgfilename = "";
    	String imageurl;
    	
    	imageurl = "http://www.appserver.example"+imgurl;
    	// An empty path returns before any file or network work.
    	if (imgurl.equals("")) return;
    	
    	if(type.equals("1")){
    		imgfilename = imgurl.replace("/userlogo/", "/");
    	}
    	if(type.equals("2")){
    		imgfilename = imgurl.replace("/message/", "/");
    	}
    	if(type.equals("3")){
    		imgfilename = imgurl.replace("/apps/", "/");
    	}
    	
		File storageDir = Environment.getExternalStorageDirectory();
		File myCaptureFile = new File(storageDir.toString()+imgfilename);
		// Any other type leaves the name "", so the file is the storage root itself; its canonical
		// path lacks the trailing separator, so the check fails and nothing is written.
		if (!isInsideFolder(storageDir, myCaptureFile)) return;
	    // An existing file is reused as is, so a changed picture on the server with the same name
	    // is not fetched again.
	    if(!myCaptureFile.exists()){
	    	try
			{
				URL myFileUrl =new URL(imageurl);
				HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
				conn.setDoInput(true);
				conn.connect();
				
				InputStream is = conn.getInputStream();
				Bitmap bitmap=BitmapFactory.decodeStream(is);				        
				// A response that does not decode as an image writes no file.
				if (bitmap == null) return;
				        
				FileOutputStream output = new FileOutputStream(myCaptureFile);
				// App icons are saved as PNG and all other images as JPEG at quality 100.
				if(type.equals("3")){
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
				}
				else{
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
				}
				output.close();
			} 
			catch(MalformedURLException e)
			{
				// Failures post code 1, which dismisses the dialog and shows a toast, but the
				// calling parse continues with the next field.
				sendMsg(1);
				e.printStackTrace();
			} 
			catch (IOException e)
			{
				sendMsg(1);
				e.printStackTrace();
			}
	    }
    }
    
    /**
     * Returns true only when file resolves to a path under base. Canonical paths resolve ".."
     * segments, and the added separator stops a sibling such as "/mnt/sdcard2" from matching a
     * base of "/mnt/sdcard". Any IOException counts as outside.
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
     * Synchronous likepeople call that blocks until the response arrives. callresult holds the
     * response text, or stays "" on a transport error or a server fault.
     */
    public void likepeople(String type, String iemail, String uemail){
    	String NameSpace="http://microsoft.com/webservices/"; 
        String webURL="http://www.appserver.example/Service.asmx";
        String MethodName="likepeople";
        callresult = "";
        String SOAP_ACTION=NameSpace+MethodName;
        SoapObject request=new SoapObject(NameSpace,MethodName);

        request.addProperty("type",type);
        request.addProperty("iemail",iemail);
        request.addProperty("uemail",uemail);
        request.addProperty("datastr","dalviNor");

        SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet=true;
        envelope.bodyOut=request;
        AndroidHttpTransport hts=new AndroidHttpTransport(webURL);
        Log.d("WeAndroids","replymessage 1");
        try {
        	Log.d("WeAndroids","replymessage 2");
            hts.call(SOAP_ACTION, envelope);                         
        } 
        catch (IOException e) {
        	Log.d("WeAndroids","replymessage 3");
            e.printStackTrace();
            return;	
        } catch (XmlPullParserException e) {
        	Log.d("WeAndroids","replymessage 4");
            e.printStackTrace();
            return;
        }	
        
        try {
        	Log.d("WeAndroids","replymessage 5");
            // getResponse throws SoapFault when the server returned a fault, which leaves
            // callresult empty.
            Object ro = envelope.getResponse();        
            callresult = ro.toString();
 	       
        } catch (SoapFault e) {
        	Log.d("WeAndroids","replymessage 6");
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronous call run on DownloadXMLURL's worker. It sends the viewer's and the profile
     * owner's emails and hands the response text to ParseLikeXML; on any failure LikeCount keeps
     * its earlier value.
     */
    public void getlikelist(String iemail, String uemail){
    	String NameSpace="http://microsoft.com/webservices/"; 
        String webURL="http://www.appserver.example/Service.asmx";
        String MethodName="getlikelist";
        callresult = "";
        String SOAP_ACTION=NameSpace+MethodName;
        SoapObject request=new SoapObject(NameSpace,MethodName);

        request.addProperty("iemail",iemail);
        request.addProperty("uemail",uemail);
        request.addProperty("datastr","dalviNor");

        SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet=true;
        envelope.bodyOut=request;
        AndroidHttpTransport hts=new AndroidHttpTransport(webURL);
        Log.d("WeAndroids","replymessage 1");
        try {
        	Log.d("WeAndroids","replymessage 2");
            hts.call(SOAP_ACTION, envelope);                         
        } 
        catch (IOException e) {
        	Log.d("WeAndroids","replymessage 3");
            e.printStackTrace();
            return;	
        } catch (XmlPullParserException e) {
        	Log.d("WeAndroids","replymessage 4");
            e.printStackTrace();
            return;
        }	
        
        try {
        	Log.d("WeAndroids","replymessage 5");
            Object ro = envelope.getResponse();        
            callresult = ro.toString();
            
            ParseLikeXML(callresult);
 	       
        } catch (SoapFault e) {
        	Log.d("WeAndroids","replymessage 6");
            e.printStackTrace();
        }
    }
    
    /**
     * Counts like records as the number of marker occurrences. Example: text with two
     * "LikeList=anyType" markers splits into three pieces, giving LikeCount 2; text without the
     * marker gives 0.
     */
    public void ParseLikeXML(String inStream){
        
        LikeCount = 0;
        Log.d("WeAndroids",inStream);
       
         String[] UserData = inStream.split("LikeList=anyType");             
         
         for (int i = 1; i < UserData.length; i++) {
        	 LikeCount = LikeCount +1;
            
         } 
    }
    
    /**
     * Synchronous getapplist call for one email; the response text goes to ParseAppXML, and
     * failures leave WAAppList and AppCount unchanged.
     */
    public void getapplist(String email){
    	String NameSpace="http://microsoft.com/webservices/"; 
        String webURL="http://www.appserver.example/Service.asmx";
        String MethodName="getapplist";
        callresult = "";
        String SOAP_ACTION=NameSpace+MethodName;
        SoapObject request=new SoapObject(NameSpace,MethodName);

        request.addProperty("email",email);
        request.addProperty("datastr","dalviNor");

        SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet=true;
        envelope.bodyOut=request;
        AndroidHttpTransport hts=new AndroidHttpTransport(webURL);
        Log.d("WeAndroids","replymessage 1");
        try {
        	Log.d("WeAndroids","replymessage 2");
            hts.call(SOAP_ACTION, envelope);                         
        } 
        catch (IOException e) {
        	Log.d("WeAndroids","replymessage 3");
            e.printStackTrace();
            return;	
        } catch (XmlPullParserException e) {
        	Log.d("WeAndroids","replymessage 4");
            e.printStackTrace();
            return;
        }	
        
        try {
        	Log.d("WeAndroids","replymessage 5");
            Object ro = envelope.getResponse();        
            callresult = ro.toString();
            
            ParseAppXML(callresult);
 	       
        } catch (SoapFault e) {
        	Log.d("WeAndroids","replymessage 6");
            e.printStackTrace();
        }
    }
    
    /**
     * Uses the same between-field-names cutting as ParseMessageXML; "temp" only marks where
     * "sharedtime" ends, and ID is read past but not stored.
     */
    public void ParseAppXML(String inStream){
        String[] XMLElement = { "ID","email","appname","packagename","image","message","sharedtime","temp"};
        
        AppCount =0;
        Log.d("WeAndroids",inStream);
       
         // The record marker here is spelled "AppeList=anyType".
         String[] UserData = inStream.split("AppeList=anyType");             
         
         for (int i = 1; i < UserData.length; i++) {
        	 AppList applist = new AppList();
             
        	//將資料放入物件
            for (int j = 0; j < XMLElement.length-1; j++) {
                  int k1 = UserData[i].indexOf(XMLElement[j] + "=");
                  int k2 = UserData[i].indexOf(XMLElement[j + 1] + "=");
                  
                  if (j == 6) {
                	  applist.setsharedtime(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 5) {
                	  applist.setmessage(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2).replace("anyType{}", ""));
                  }
                  if (j == 4) {
                	  applist.setimage(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                	  // Each app icon is cached as type "3", which strips "/apps/" and stores PNG,
                	  // the path getappData decodes.
                	  DownloadImageFile("3",UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 3) {
                	  applist.setpackagename(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 1) {
                	  applist.setemail(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 2) {
                	  applist.setappname(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
            }
            WAAppList.add(applist); 
            AppCount = AppCount +1;
         } 
    }
    
    
    /**
     * Calls getUserlist on a new thread with empty country and state values. The result is parsed
     * into WAUserLists, and the thread posts code 3 when done or code 1 on failure. Unlike
     * DownloadXMLURL, it shows no dialog.
     */
    private boolean DownloadUserXMLURL(final String district, final String type, final String criteria) {
        
    	new Thread() {
                  public void run() {
        	  Log.d("WeAndroids","DownloadXMLURL-1");
        	  
        	  String NameSpace="http://microsoft.com/webservices/"; 
           
        	  String webURL="http://www.appserver.example/Service.asmx";
        	  
        	  String MethodName="getUserlist";
                     
                   sendMsg(0);
                   
                   String SOAP_ACTION=NameSpace+MethodName;
                   SoapObject request=new SoapObject(NameSpace,MethodName);

                   request.addProperty("district",district);
                   request.addProperty("type",type);
                   request.addProperty("criteria",criteria);
                   request.addProperty("country","");
             	   request.addProperty("state","");
                   request.addProperty("datastr","dalviNor");
                   
                   Log.d("WeAndroids",("type="+type));
             	   Log.d("WeAndroids",("criteria="+criteria));
                   
             	   SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
                   envelope.dotNet=true;
                   envelope.bodyOut=request;
                   AndroidHttpTransport hts=new AndroidHttpTransport(webURL);
                   Log.d("WeAndroids","AndroidHttpTransport");
                   try {
                             hts.call(SOAP_ACTION, envelope); 
                             Log.d("WeAndroids","envelope");
                   } catch (IOException e) {
                             sendMsg(1);
                             e.printStackTrace();
                             return;
                   } catch (XmlPullParserException e) {
                             sendMsg(1);
                             e.printStackTrace();
                             return;
                   }
                   if (envelope.bodyIn instanceof SoapFault) {
                             sendMsg(1);
                             return;
                   }
                   SoapObject so = (SoapObject)envelope.bodyIn;
                   Log.d("WeAndroids","bodyIn");
                   String result=so.toString();
                   
                   ParseUserlistXML(result);
                   
                   Log.d("WeAndroids","result");
                   
             	   sendMsg(3);
             	   
             	   
                  } 
         }.start();
         return true;
    }
    
    /**
     * Reads the saved users from the local database into WAUserLists on the calling thread.
     * Columns map as 0 email, 1 first name, 2 age, 3 country, 4 cellphone, 5 something, 6 like
     * number, 7 app number and 8 image. Last name, state, city and sex are set to "".
     */
    public void gerMyAndroids(){
    	AndroidsCount =0;
    	WAUserList wauserlist =null;
    	
    	DbTool dbTool = new DbTool(this); 
	    Cursor androidsCursor = dbTool.selectMyAndroids();  
	    // moveToFirst is false for an empty result, which leaves the list unchanged and
	    // AndroidsCount at 0.
	    if (androidsCursor.moveToFirst()) 
	    { 
	        do{ 
	        	wauserlist = new WAUserList();
	        	
	            wauserlist.setemail(androidsCursor.getString(0));
                wauserlist.setfirstname(androidsCursor.getString(1));
                wauserlist.setlastname("");
                wauserlist.setimage(androidsCursor.getString(8));
                wauserlist.setcountry(androidsCursor.getString(3));
                wauserlist.setstate("");
                wauserlist.setcity("");
                wauserlist.setage(androidsCursor.getString(2));
                wauserlist.setsex("");
                wauserlist.setcellphone(androidsCursor.getString(4));
                wauserlist.setsomething(androidsCursor.getString(5));
                wauserlist.setlikenumber(androidsCursor.getString(6));
                wauserlist.setappnumber(androidsCursor.getString(7));
	            
                AndroidsCount = AndroidsCount +1;
                
                WAUserLists.add(wauserlist);
                
	        } while (androidsCursor.moveToNext());
	    }	
	    // Both the cursor and the database helper are closed once all rows are copied.
	    androidsCursor.close();
	    dbTool.close();
    }
    
    /**
     * The loop bound of length minus 2 runs j from 0 to 14, so "uploadtime" only marks where
     * "appnumber" ends and "iemail" is never read. ID and password are skipped.
     */
    public void ParseUserlistXML(String inStream){
        String[] XMLElement = { "ID","email","password","firstname","lastname","logo","country","state","city","age","sex","cellphone","something","likenumber","appnumber","uploadtime","iemail"};
        WAUserList wauserlist = null;
        AndroidsCount = 0;
        
        Log.d("WeAndroids",inStream);
       
        String[] UserData = inStream.split("UserList=anyType");             
         
        for (int i = 1; i < UserData.length; i++) {
        	wauserlist = new WAUserList();
        	
        	//將資料放入物件
            for (int j = 0; j < XMLElement.length-2; j++) {
                  int k1 = UserData[i].indexOf(XMLElement[j] + "=");
                  int k2 = UserData[i].indexOf(XMLElement[j + 1] + "=");
                  
                   if (j == 1) {                      
                    wauserlist.setemail(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 3) {
                    wauserlist.setfirstname(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 4) {
                    wauserlist.setlastname(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 5) {
                    wauserlist.setimage(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                    // User logos are cached as type "1", which strips "/userlogo/".
                    DownloadImageFile("1", UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 6) {
                    wauserlist.setcountry(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 7) {
                    wauserlist.setstate(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 8) {
                    wauserlist.setcity(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 9) {
                    wauserlist.setage(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  if (j == 10) {
                     // A sex value of exactly "0" becomes Female, and any other text, including an
                     // empty one, becomes Male.
                     if (UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2).equals("0")){
                  	   wauserlist.setsex("Female");
                     }
                      else{
                    	wauserlist.setsex("Male"); 
                      }
                    }
                  if (j == 11) {
                      wauserlist.setcellphone(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));       
                  }
                  
                  if (j == 12) {
                    wauserlist.setsomething(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  
                  if (j == 13) {
                    wauserlist.setlikenumber(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
                  
                  if (j == 14) {
                    wauserlist.setappnumber(UserData[i].substring(k1+ XMLElement[j].length() + 1,k2-2));
                  }
            }
            WAUserLists.add(wauserlist);
         	
            // AndroidsCount was reset to 0 above, so it counts only the users added by this call.
            AndroidsCount+=1;
        } 
        
       
    }

}
