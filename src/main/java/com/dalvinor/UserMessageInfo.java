/*
 * Shows one message whose details arrive as intent extras, with its logo and optional image read
 * from external storage, followed by the list of responses fetched from a SOAP web service.
 * onCreate fills the views from the extras and then calls DownloadXMLURL. That method runs the
 * request on a worker thread, where ParseMessageXML splits the reply text into MessageList records
 * and DownloadImageFile caches their pictures on external storage. It then posts codes through
 * sendMsg to urlhandler, which builds the list on the UI thread with getData and viewBinder. The
 * reply and delete buttons run replymessage or deletemessage on worker threads, and both leave the
 * service's answer in the shared callresult field for the UI-thread callback to read.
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

public class UserMessageInfo extends Activity {
	private TextView iname,firstlastname;
	private TextView ititle;
	private TextView iurl;
	private TextView itime;
	private TextView tofrom;
	private EditText replymessagetxt;
	private Button btnreply;
	private Button btndelete;
	private Button btnuser;
	
	private ImageView ilogo;
	private ImageView iimage;
	/**
	 * Holds the logo path first and is overwritten by the message image path only when an image
	 * extra is present, so the image click opens whichever path was set last.
	 */
	private String imagefile;
	private String loginemail;
	private String loginname;
	
	private String mid;
	
	/**
	 * Records parsed from the latest response list; filled on the worker thread by ParseMessageXML
	 * and read on the UI thread by getData after code 2 arrives.
	 */
	private List<MessageList> WAMessageList;
	private List<Map> list;
	/**
	 * Number of records appended by the latest ParseMessageXML call; getData reads exactly this
	 * many entries from WAMessageList.
	 */
	private int MLCount;
	/**
	 * callresult is reset to "" at the start of each reply or delete call, so a failed call leaves
	 * it empty rather than holding an older answer.
	 */
	private String useremail,callresult;
	private String frommy;
	private ListView listview = null;
	private SimpleAdapter adapter;
	private ProgressDialog dialog = null;
	private View.OnClickListener btnreplymessageListener = null;
	private View.OnClickListener btndeleteListener = null;
	private View.OnClickListener btnuserListener = null;
	/**
	 * Preference file and keys from which onCreate reads the logged-in user's email and name.
	 */
	public static final String SETTING_INFO = "setting_infos";
	public static final String NAME = "email";
	public static final String MYFIRSTNAME = "firstname";
	public static final String MYLASTNAME = "lastname";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usermessageinfo);
		
		firstlastname=(TextView)findViewById(R.id.firstlastname);
		iname = (TextView)findViewById(R.id.iname);
		ititle = (TextView)findViewById(R.id.ititle);
		itime = (TextView)findViewById(R.id.itime);
		iurl= (TextView)findViewById(R.id.iurl);
		tofrom= (TextView)findViewById(R.id.tofrom);
		replymessagetxt=(EditText)findViewById(R.id.replymessagetxt);
		btnreply = (Button)findViewById(R.id.btnreplymessage);
		btndelete= (Button)findViewById(R.id.btndelete);
		
		btnuser= (Button)findViewById(R.id.btnuser);
		
		ilogo = (ImageView)findViewById(R.id.ilogo);
		iimage= (ImageView)findViewById(R.id.iimage);
		
		SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		loginemail = settings.getString(NAME, "");
		// Missing preferences give an empty email and a name of a single space, which matches no
		// real sender name.
		loginname =settings.getString(MYFIRSTNAME, "")+" "+settings.getString(MYLASTNAME, "");
		
		Intent thisIntent = getIntent();
		Bundle parabunde=thisIntent.getExtras();
		
		// The starting intent must carry the string extras used below; frommy, iname, url, ilogo
		// and image are dereferenced directly (uname and iemail in some branches), so any one of
		// them missing throws.
		mid=parabunde.getString("mid");
		
		String towho=(String) getText(R.string.towho);
		String fromwho=(String) getText(R.string.fromwho);
		
		iname.setText(parabunde.getString("iname"));
		useremail=parabunde.getString("iemail");
		frommy=parabunde.getString("frommy");
		
		Log.d("MsgInfo", "useremail="+useremail);
		Log.d("MsgInfo", "loginemail="+loginemail);
		
		firstlastname.setText("");
		
		// frommy "0" shows the message as from its sender, with delete visible only when the
		// sender's email is the login email. Otherwise, when iname is the logged-in name, the
		// recipient name uname is shown under the "to" label, or the firstlastname extra with the
		// label left unchanged if uname is empty. Any other iname is shown as the sender.
		if(frommy.equals("0")){
          if(useremail.equals(loginemail)){
		    btndelete.setVisibility(Button.VISIBLE);
		  }else{
			btndelete.setVisibility(Button.INVISIBLE);
		  }
		  tofrom.setText(fromwho);
		  firstlastname.setText(parabunde.getString("iname"));
		}else{
		   if(parabunde.getString("iname").equals(loginname)){
			 if(parabunde.getString("uname").equals("")){
				firstlastname.setText(parabunde.getString("firstlastname"));
			 }else{
				tofrom.setText(towho);
				firstlastname.setText(parabunde.getString("uname"));
			 }
			 
		   }else{
			 tofrom.setText(fromwho);
			 firstlastname.setText(parabunde.getString("iname"));
		   }
		}
		
		// With no name to show there is nothing to search for, so the user button is hidden.
		if(firstlastname.getText().toString().trim().equals("")){
		  btnuser.setVisibility(Button.INVISIBLE);
		}
		ititle.setText(parabunde.getString("title"));
		iurl.setText(parabunde.getString("url"));
		itime.setText(parabunde.getString("time"));
		// The first "userlogo/" is dropped from the server path to match DownloadImageFile's
		// type-1 naming; for example "/userlogo/u1.jpg" becomes "/u1.jpg" under external storage.
		// A missing file decodes to null and leaves the view empty.
		imagefile=Environment.getExternalStorageDirectory()+parabunde.getString("ilogo").replace("userlogo/", "");
	
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap=BitmapFactory.decodeFile(imagefile, options);
		ilogo.setImageBitmap(bitmap);
		
		listview = (ListView) findViewById(R.id.usermrlistview);
		WAMessageList=new ArrayList<MessageList>();
		
		// An empty URL shrinks the view to one pixel high rather than changing its visibility.
		if(parabunde.getString("url").equals("")){
			 LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) iurl.getLayoutParams(); 
			 linearParams.height=1;
			 iurl.setLayoutParams(linearParams);
	    }
		if(!parabunde.getString("image").equals("")){
		  // Same mapping as the logo, but with "message/" removed, matching DownloadImageFile type
		  // 2.
		  imagefile=Environment.getExternalStorageDirectory()+parabunde.getString("image").replace("message/", "");
		  BitmapFactory.Options options1 = new BitmapFactory.Options();
		  bitmap=BitmapFactory.decodeFile(imagefile, options1);
		  iimage.setImageBitmap(bitmap);
		}else{
		  LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) iimage.getLayoutParams(); 
		  linearParams.height=1;
		  iimage.setLayoutParams(linearParams);
		}
		// Loads the responses for this message id; the progress dialog it opens stays up until the
		// handler gets code 1 or 2.
		DownloadXMLURL("",mid,"");
		
		iimage.setOnClickListener(new View.OnClickListener()
		{					
			
			@Override
			public void onClick(View v) {
		          
		          Bundle parabundlep = new Bundle();
		          
		          // Passes the local file path, not the server path, to the photo screen.
		          parabundlep.putString("image", imagefile);
			      Intent intent = new Intent(UserMessageInfo.this, ShowPhoto.class);
			      intent.putExtras(parabundlep);
			      
				  startActivity(intent);
			}
		});

		btnreplymessageListener=new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Empty text is ignored, so no request is sent.
				if(!replymessagetxt.getText().toString().equals("")){
					final String message=replymessagetxt.getText().toString();
					// The call runs on a worker thread and its result is handled back on the UI
					// thread; the button stays off until then so one reply is not sent twice.
					btnreply.setEnabled(false);
					new Thread() {
						public void run() {
							replymessage(mid,message,loginemail);
							runOnUiThread(new Runnable() {
								public void run() {
									btnreply.setEnabled(true);
									// callresult was set by replymessage just above.
									if(callresult.equals("OK")){
										// A successful reply sets the application's resume flag,
										// clears the box and reloads the list from a fresh
										// WAMessageList, so the parsed records are not appended to
										// the old ones.
										boolean needresume=true;
										AppParameter appp = (AppParameter)getApplication(); 
										appp.setResume(needresume);
										
										replymessagetxt.setText("");
										WAMessageList =new ArrayList<MessageList>();
										DownloadXMLURL("",mid,"");
									}else{
										String connectionerror=(String) getText(R.string.connectionerror);
										Toast.makeText(UserMessageInfo.this, connectionerror, Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}.start();
				}
			}
	    	
	     };
	     btnreply.setOnClickListener(btnreplymessageListener);
	     
	     // Opens the user list with ParaNext "1" and the shown name as the search text.
	     btnuserListener=new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					
					    Intent intent =new Intent(UserMessageInfo.this,BasicUserListScrollView.class);
				        Bundle parabundle =new Bundle();
 
				        parabundle.putString("ParaNext", "1");
					    parabundle.putString("SearchWords", firstlastname.getText().toString());
					    intent.putExtras(parabundle);
					    startActivity(intent);
					}
			    
			};
	     btnuser.setOnClickListener(btnuserListener);
	     // Asks for confirmation first. The resume flag is set before the call whatever its
	     // result; an answer containing "OK" shows a toast and closes the screen, and any other
	     // answer leaves the screen open without a message.
	     btndeleteListener=new View.OnClickListener(){
				
				@Override
				public void onClick(View v) {
					String deletemessage=(String) getText(R.string.deletemessage);
					String Warningmessage=(String)getText(R.string.warning);
					String deleteok=(String) getText(R.string.deleteok);
					
					AlertDialog.Builder builderdelete = new AlertDialog.Builder(UserMessageInfo.this);

					builderdelete.setTitle(Warningmessage)
					.setMessage(deletemessage)
					.setPositiveButton("OK",new DialogInterface.OnClickListener()
					{    public void onClick(DialogInterface dialog, int whichButton){

					     boolean needresume=true;
					     AppParameter appp = (AppParameter)getApplication(); 
					     appp.setResume(needresume);
						
						 // The call runs on a worker thread and its result is handled back on the UI thread.
						 new Thread() {
							 public void run() {
								 deletemessage(mid);
								 runOnUiThread(new Runnable() {
									 public void run() {
										 if(callresult.contains("OK")){
												Toast.makeText(UserMessageInfo.this, deleteok, Toast.LENGTH_SHORT).show();
												finish();
										 }
									 }
								 });
							 }
						 }.start();

						}
					})
					.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
					{   public void onClick(DialogInterface dialog, int whichButton){

						}
					}).show();
					
				}
		  };
	     btndelete.setOnClickListener(btndeleteListener);
	}
	/**
	 * Blocking SOAP 1.1 call that sends the message id and datastr, so it must run off the UI
	 * thread. On a transport or parse error callresult stays "", on a SOAP fault it also stays "",
	 * and otherwise it holds the response's text.
	 */
	public void deletemessage(String mid) {
	
	    String NameSpace="http://microsoft.com/webservices/";  
	    String webURL="http://www.service.example/Service.asmx";
	    String MethodName="deletemessage";
	    callresult="";
	    String SOAP_ACTION=NameSpace+MethodName;
	    SoapObject request=new SoapObject(NameSpace,MethodName);
	     
	    request.addProperty("mid", mid);
		request.addProperty("datastr", "dalviNor");
	     
		SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Switches ksoap2 to the encoding used by .NET web services.
		envelope.dotNet=true;
	    envelope.bodyOut=request;
		
		AndroidHttpTransport hts=new AndroidHttpTransport(webURL);
		Log.d("MsgInfo", "replymessage 1");
		try
		{
			Log.d("MsgInfo", "replymessage 2");

			hts.call(SOAP_ACTION, envelope);
		}
		catch(IOException e)
		{
			Log.d("MsgInfo", "replymessage 3");

			e.printStackTrace();
			return;
		}
		catch(XmlPullParserException e)
		{
			Log.d("MsgInfo", "replymessage 4");
			e.printStackTrace();
			return;
		}
		try
		{
			Log.d("MsgInfo", "replymessage 5");

			Object ro=envelope.getResponse();
			callresult=ro.toString();
		}
		catch (SoapFault e)
		{
			Log.d("MsgInfo", "login6");

			e.printStackTrace();
		}
		
	}
	/**
	 * Same request pattern as deletemessage, sending the message id, reply text, sender email and
	 * datastr, with the same callresult outcomes.
	 */
	public void replymessage(String mid,String message,String email) {
		
	    String NameSpace="http://microsoft.com/webservices/";  
	    String webURL="http://www.service.example/Service.asmx";
	    String MethodName="replymessage";
	    callresult="";
	    String SOAP_ACTION=NameSpace+MethodName;
	    SoapObject request=new SoapObject(NameSpace,MethodName);
	     
	    request.addProperty("mid", mid);
	    // Each single quote is doubled before sending, so "it's" goes out as "it''s".
	    request.addProperty("message", message.replace("'", "''"));
	    request.addProperty("email", email);
		request.addProperty("datastr", "dalviNor");
	     
		SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.dotNet=true;
	    envelope.bodyOut=request;
		
		AndroidHttpTransport hts=new AndroidHttpTransport(webURL);
		Log.d("MsgInfo", "replymessage 1");
		try
		{
			Log.d("MsgInfo", "replymessage 2");

			hts.call(SOAP_ACTION, envelope);
		}
		catch(IOException e)
		{
			Log.d("MsgInfo", "replymessage 3");

			e.printStackTrace();
			return;
		}
		catch(XmlPullParserException e)
		{
			Log.d("MsgInfo", "replymessage 4");
			e.printStackTrace();
			return;
		}
		try
		{
			Log.d("MsgInfo", "replymessage 5");

			Object ro=envelope.getResponse();
			callresult=ro.toString();
		}
		catch (SoapFault e)
		{
			Log.d("MsgInfo", "login6");

			e.printStackTrace();
		}
		
	}
	/**
	 * Binds only Bitmap data to ImageViews; returning false for anything else lets SimpleAdapter
	 * do its own binding, as for the name, title and time text.
	 */
	private SimpleAdapter.ViewBinder viewBinder= new SimpleAdapter.ViewBinder() {
	    	public boolean setViewValue(
	    			View view, Object data, String textRepresentation) {
	    		boolean bind = false;
    			if (view instanceof ImageView && data instanceof Bitmap){
    				ImageView i = (ImageView) view;
    				i.setImageBitmap((Bitmap) data);
    				bind = true;
    			}
	    		return bind;
	    	}
    };
    
	/**
	 * Builds one map per record from the first MLCount entries, under the keys the adapter in case
	 * 2 maps to row views, and keeps the list in the field so addItem can append to it.
	 */
	private List getData(){
        list = new ArrayList<Map>();
        
        for(int i=0;i<MLCount;i++){
    		Map<String, Object> map = new HashMap<String, Object>();
    		BitmapFactory.Options options = new BitmapFactory.Options();

    		// Removes the "/message/" or "/userlogo/" folder to get the same local name
    		// DownloadImageFile wrote; for example "/userlogo/u1.jpg" reads the file "/u1.jpg"
    		// under external storage.
    		String imgfile=WAMessageList.get(i).getilogo().replace("/message/", "/").replace("/userlogo/", "/");
    		Bitmap bitmap=BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+imgfile, options);

    		map.put("UserImg",bitmap);
    		map.put("UserName", WAMessageList.get(i).getiname());
    		map.put("Title", WAMessageList.get(i).gettitle());
    		map.put("Time",WAMessageList.get(i).getmtime());
    		list.add(map);
        }
        return list;
    }
	/**
	 * Adapter that shows each item's toString as white, centered, 20-size text in a 110 by 48
	 * cell, reusing convertView when one is given; getItem and getItemId both return the position.
	 */
	public class GridAdapter extends BaseAdapter{
        Context context;
        List list;
        
        public GridAdapter(Context c, List datalist) {
        		context = c;
        		list=datalist;
        }

        public GridAdapter(TabHost.OnTabChangeListener onTabChangeListener, List<String> asList) {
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
                
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			TextView tv;
            if (convertView == null) {
                tv = new TextView(context);
            } else {
                tv = (TextView) convertView;
            }
            tv.setLayoutParams(new AbsListView.LayoutParams(110, 48));tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(20);

            tv.setText(list.get(position).toString());

            return tv;
        }
	}
	/**
	 * Created on the UI thread together with the activity, so messages posted from worker threads
	 * are handled on the UI thread, where views may be touched.
	 */
	private Handler urlhandler = new Handler() {

        public void handleMessage(Message msg) {
        	switch (msg.what) {
        		// 0 only logs, 1 is a fatal load error (or a malformed image URL) that closes the
        		// screen, and 2 means WAMessageList is parsed and ready to display.
        		case 0:
        			Log.d("MsgInfo","case 0");
        		  break;
        		case 1:
        			dialog.dismiss();
	     		    finish();
        			break; 
				case 2:
					// Runs only after ParseMessageXML has finished on the worker thread, so
					// WAMessageList and MLCount are complete when getData reads them.
					adapter =new SimpleAdapter(UserMessageInfo.this, getData(), 
			                R.layout.usermessagelistview,
			    			new String[] {"UserName", "UserImg","Title","Time"},
			    		    new int[] {R.id.MUserName, R.id.MUserImg,R.id.Title,R.id.Time});
					listview.setAdapter(adapter);
					adapter.setViewBinder(viewBinder);
					dialog.dismiss();
					break;
			}
		    super.handleMessage(msg);
		}
    };
	
	/**
	 * Posts a code to urlhandler; 0, 1 and 2 are the values the handler acts on.
	 */
	private void sendMsg(int flag)
	{
		Message msg = new Message();
		msg.what = flag;
		urlhandler.sendMessage(msg);
	}
	/**
	 * Opens a non-cancelable progress dialog, starts the worker thread and returns true at once
	 * without waiting. Each call replaces the dialog field, which the handler later dismisses.
	 */
	private boolean DownloadXMLURL(final String type, final String mid,final String email) {
	
 	   dialog = ProgressDialog.show(this, null, "Please wait...", true, false); 
	   new Thread() {
			public void run() {
				  String result="";
				  Log.d("MsgInfo","DownloadXMLURL-1");
				  String NameSpace="http://microsoft.com/webservices/";  
				  String webURL="http://www.service.example/Service.asmx";
				  String MethodName="getmessageresponselist";
				  
				  // Code 0 only logs, leaving the dialog up.
				  sendMsg(0);
			      String SOAP_ACTION=NameSpace+MethodName;
			      SoapObject request=new SoapObject(NameSpace,MethodName);
			      request.addProperty("mid", mid);
			      request.addProperty("datastr", "dalviNor");
			      
				  SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
				  envelope.dotNet=true; 
				   
				  envelope.bodyOut=request;
				
				  AndroidHttpTransport hts=new AndroidHttpTransport(webURL);
				  Log.d("MsgInfo","AndroidHttpTransport");
				  try{
					    hts.call(SOAP_ACTION, envelope);
					    Log.d("MsgInfo","envelope");

				    }
				    catch(IOException e)
				    {
					    sendMsg(1);
					    e.printStackTrace();
					    return;
				    }
				    catch(XmlPullParserException e)
				    {
					    sendMsg(1);
					    e.printStackTrace();
					    return;
				    }
				    
				  // A SOAP fault reply is a failed call like the ones caught above.
				  if(envelope.bodyIn instanceof SoapFault)
				  {
					  sendMsg(1);
					  return;
				  }
				  SoapObject so=(SoapObject)envelope.bodyIn;
				  Log.d("MsgInfo","bodyIn");

				  // ksoap2 renders the reply as text with "key=value; " pairs and "anyType{}" for
				  // empty values, the format ParseMessageXML reads.
				  result=so.toString();
				   // Parsing, and all the image downloads it triggers, finish on this thread
				   // before code 2 is sent, so the pictures are on disk when the rows are built.
				   ParseMessageXML(result);
				   Log.d("MsgInfo","result");


				  sendMsg(2);

			}
		}.start();

		
		return true;
	}
	// Splits the SOAP response text into message records and reads each field between its key and the next key.
	public void ParseMessageXML(String inStream) {

		// Each field is read from just after "key=" up to two characters before the next key, so
		// this order must match the order of the fields in the reply; "now" is only an end marker
		// and is never read. For "ID=12; type=a;" the value starts three characters after "ID="
		// and ends before "; type=", giving "12".
		String[] XMLElement={"ID","type","iemail","iname","ilogo","uemail","title","when","where","Message","image","url","mtime","replynumber","now"};
		int k1,k2,i,j;
		
		// Only the count is reset here; callers hand in a new WAMessageList before each load.
		MLCount=0;
		MessageList messagelist;
			
	    Log.d("MsgInfo", inStream);
	    // Piece 0 is the text before the first record and is skipped because i starts at 1.
	    String []UserData=inStream.split("MList=anyType");
	    for(i=1;i<UserData.length;i++){
	    	messagelist=new MessageList();
	    	for(j=0;j<XMLElement.length-1;j++){
	    		
				k1=UserData[i].indexOf(XMLElement[j]+"=");
		    	k2=UserData[i].indexOf(XMLElement[j+1]+"=");
		    	if(j==13) messagelist.setreplynumber(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
		    	if(j==12) { 
		    		messagelist.setmtime(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
		    	}
		    	// Some fields strip "anyType{}" so that empty values become "".
		    	if(j==11) messagelist.seturl(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2).replace("anyType{}", ""));
		    	if(j==10){
		    	      messagelist.setimage(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2).replace("anyType{}", ""));
		    		  // Message images are cached as type 2 and logos as type 1, each
		    		  // synchronously during parsing.
		    		  DownloadImageFile("2",UserData[i].substring(k1+XMLElement[j].length()+1,k2-2).replace("anyType{}", "")); 
		    	     
		    	}
		    	if(j==9)  messagelist.setmessage(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2).replace("anyType{}", ""));
		    	if(j==8)  messagelist.setwhere(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2).replace("anyType{}", ""));
		    	if(j==7)  messagelist.setwhen(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2).replace("anyType{}", ""));
		    	if(j==6)  messagelist.settitle(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
		    	if(j==5)  messagelist.setuemail(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2).replace("anyType{}", ""));
		    	if(j==4){ 
		    		messagelist.setilogo(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
		    		DownloadImageFile("1",UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
		    	
		    	
		    	}
		    	if(j==3)  messagelist.setiname(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
		    	if(j==0)  messagelist.setmid(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
		    	if(j==1)  messagelist.settype(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
		    	if(j==2)  messagelist.setiemail(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
		    	
		    	
		    }
	    	Log.d("MsgInfo","add "+String.valueOf(MLCount+1));
 	    	// Each record is appended even if some keys were not found.
 	    	WAMessageList.add(messagelist);
			MLCount++;
	    }
	  
			
	}
    /**
     * Appends a row holding a drawable resource id and a name, then refreshes; list and adapter
     * must already be set by a code 2 load.
     */
    public void addItem(String linkString) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("UserImg", R.drawable.radio_off);
		map.put("UserName", linkString);
		list.add(map);
		adapter.notifyDataSetChanged();
	}
    /**
     * Fetches the image at the server path and saves it under external storage with the folder
     * segment named by type removed. An empty path does nothing, and an existing file is reused
     * without downloading.
     */
    public void DownloadImageFile(String type, String imgurl){
      String imgfilename="";
   	  String imageurl="http://www.service.example"+imgurl;
   	  if(!imgurl.equals("")){
   		  
		   
		    if(type.equals("1"))  imgfilename=imgurl.replace("/userlogo/", "/");
		    if(type.equals("2"))  imgfilename=imgurl.replace("/message/", "/");
		    
		    Log.d("MsgInfo",Environment.getExternalStorageDirectory()+imgfilename);
		    File myCaptureFile = new File(Environment.getExternalStorageDirectory()+imgfilename);
		    // Rejects names such as "/../x" whose canonical path lands outside external storage.
		    if(!isInsideDirectory(Environment.getExternalStorageDirectory(), myCaptureFile)){
		    	return;
		    }
		    if(!myCaptureFile.exists()){
			    try 
			    {
			        URL myFileUrl = new URL(imageurl);
			        HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			        conn.setDoInput(true);
			        conn.connect();
			        InputStream is = conn.getInputStream();
			        
			        Bitmap bitmap=BitmapFactory.decodeStream(is);
			        // Data that is no image leaves no file, so the row keeps its default picture.
			        if(bitmap==null) return;
			        
			        FileOutputStream output = new FileOutputStream(myCaptureFile);
			        // The picture is saved as JPEG at quality 100 whatever its original format.
			        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
			        output.close(); 
			        
			    } 
			    catch(MalformedURLException e) 
			    {
			    	// A malformed image URL sends 1, which dismisses the dialog and closes the
			    	// whole activity.
			    	sendMsg(1);
			    	e.printStackTrace();
				    return;
			    }
			    catch(IOException e)
			    {
			    	// A picture that cannot be fetched only leaves its row with the default picture.
					e.printStackTrace();
					return;
				}
		    }
		    Log.d("MsgInfo", "Download Finsh");
       }
	  
   }
    /**
     * Compares canonical paths with a trailing separator added, so for base "/sdcard" a file
     * "/sdcard2/x" is rejected and the base itself is not counted as inside it. An IOException
     * counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
    	try {
    		String basePath = base.getCanonicalPath();
    		String filePath = file.getCanonicalPath();
    		return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }
}
