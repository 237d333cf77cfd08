/*
 * Shows one message screen: the message passed in through intent extras at the top, its logo and
 * optional image read from cached files on external storage, and below them a list of responses
 * fetched from a SOAP service. onCreate fills the views, records the entry through DbTool, builds
 * the suggested replies and starts DownloadXMLURL. That method's worker thread calls the service,
 * and ParseMessageXML splits the reply text into MessageList records and caches their images
 * through DownloadImageFile. The worker then posts to urlhandler, which binds the list on the UI
 * thread through getData; records whose ID is "0" become up to four link buttons instead of rows.
 * Sending a reply runs replymessage on a worker, and an "OK" result clears the lists and downloads
 * them again.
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
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.DalreVio.DbTool;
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
 * Worker threads fill the lists, counts and callresult, then post to urlhandler before the UI
 * thread reads them, so these fields pass between threads only through that handoff.
 */
public class WANewsMessageInfo extends Activity {
	private TextView iname,uname,bschool;
	private TextView ititle,imessage,itime,iurl;

	private EditText replymessagetxt;
	private Button btnreplymessage,btnpredict,btnmap,btnaddinfo;
	private Button matchurl01,matchurl02,matchurl03,matchurl04,btnnewsurl;
	
	private ImageView ilogo,iimage;
	
	private ListView	listview=null;
	private ProgressDialog dialog=null;
	private SimpleAdapter adapter;
	/**
	 * Row maps for the response list, keyed UserImg, UserName, Title and Time; getData rebuilds it
	 * and addItem appends to it.
	 */
	private List<Map> list;
	/**
	 * Local path of the picture shown in iimage and passed to ShowPhoto; it ends as the message
	 * image path when one is given, else the logo path.
	 */
	private String imagefile="";
	
	/**
	 * Parsed responses shown as list rows; MatchUrlList holds the records whose ID is "0", shown
	 * as link buttons.
	 */
	private List<MessageList> WAMessageList;
	private List<MessageList> MatchUrlList;
	/**
	 * Number of entries ParseMessageXML added to each list; getData loops over MLCount and picks
	 * the button layout from MUCount.
	 */
	private int MLCount;
	private int MUCount;
	
	private String loginemail,stype,mid;
	/**
	 * Result text from replymessage; it stays "" when the call fails, which urlhandler treats as
	 * an error.
	 */
	private String callresult;
	private String mycity;
	/**
	 * Suggested reply texts for the predict button; only the first PRCount are offered, and
	 * MatchPrediction sets that to four.
	 */
	private String[] Prediction;
	private int PRCount;
	
	
	/**
	 * Keys into the private preferences file SETTING_INFO; NAME holds the login email read in
	 * onCreate.
	 */
	public static final String NAME="email";
	public static final String MYCLASS = "class";
	public static final String SETTING_INFO = "setting_infos";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.wanewsmessageinfo);
	    // The array must exist before MatchPrediction writes its four slots further down.
	    Prediction= new String[4];
	    PRCount=0;
	    iname=(TextView)findViewById(R.id.iname);

	    uname=(TextView)findViewById(R.id.heightweight);
	    bschool=(TextView)findViewById(R.id.birthdayschool);
	   	   
	    ititle=(TextView)findViewById(R.id.ititle);
	    imessage=(TextView)findViewById(R.id.imessage);
	    itime=(TextView)findViewById(R.id.itime);
	    iurl=(TextView)findViewById(R.id.iurl);
	    
	    replymessagetxt=(EditText)findViewById(R.id.replymessagetxt);
	    btnreplymessage=(Button)findViewById(R.id.btnreplymessage);
	    btnpredict=(Button)findViewById(R.id.btnpredict);
	    btnmap=(Button)findViewById(R.id.btnmap);
	    btnaddinfo=(Button)findViewById(R.id.btnaddinfo);
	    matchurl01=(Button)findViewById(R.id.matchurl01);
	    matchurl02=(Button)findViewById(R.id.matchurl02);
	    matchurl03=(Button)findViewById(R.id.matchurl03);
	    matchurl04=(Button)findViewById(R.id.matchurl04);
	    btnnewsurl=(Button)findViewById(R.id.btnnewsurl);
	    
	    ilogo=(ImageView)findViewById(R.id.ilogo);
	    iimage=(ImageView)findViewById(R.id.iimage);
	    
		// A missing email key reads as "", which is then sent as the reply author.
		SharedPreferences  sharedata = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		loginemail=sharedata.getString(NAME, "");
	    
		Intent thisIntent=getIntent();
		Bundle parabunde = thisIntent.getExtras();
		// The iname, uname, url, ilogo and image extras are dereferenced directly, so each must be
		// present in the bundle.
		mid=parabunde.getString("mid");
		stype=parabunde.getString("stype");
		int ipos;
		
		mycity=parabunde.getString("city");
		ititle.setText(parabunde.getString("title"));
		// The iname extra packs two values around "*": "A*B" puts "A" in iname and "B" in uname.
		// With no "*", indexOf gives -1 and substring(0, -1) throws.
		ipos=(parabunde.getString("iname")).indexOf("*");
		iname.setText(parabunde.getString("iname").substring(0, ipos));
		uname.setText(parabunde.getString("iname").substring(ipos+1, (parabunde.getString("iname")).length()));
		// The uname extra is split the same way, into bschool and itime.
		ipos=(parabunde.getString("uname")).indexOf("*");
		bschool.setText(parabunde.getString("uname").substring(0, ipos));
		itime.setText(parabunde.getString("uname").substring(ipos+1, (parabunde.getString("uname")).length()));
		imessage.setText(parabunde.getString("message"));
		iurl.setText(parabunde.getString("url"));
		
		// Records the entry under the displayed name, with an empty address and the uname text as
		// the third value.
		MyCourts(iname.getText().toString(),"",uname.getText().toString());
		
		// A relative logo path drops "userlogo/" so it matches the file DownloadImageFile writes.
		// "/dalviNor/userlogo/a.png" becomes "/dalviNor/a.png" under external storage. A full URL
		// keeps only its last path segment, under /dalviNor/.
		if (!parabunde.getString("ilogo").startsWith("http"))
		{
			imagefile=Environment.getExternalStorageDirectory() +  parabunde.getString("ilogo").replace("userlogo/", "");						      	
		} else
		{
			String[] SplitData=parabunde.getString("ilogo").split("/");
			imagefile=Environment.getExternalStorageDirectory() +  "/dalviNor/"  + SplitData[SplitData.length-1];						          					
			imagefile.replace(".png",".jpg");
		}
		Options options = new Options();  
		// decodeFile returns null when the file is not cached yet, which leaves the logo view
		// empty.
		Bitmap bitmap = BitmapFactory.decodeFile(imagefile, options);
	    ilogo.setImageBitmap(bitmap);
		    
		listview=(ListView)findViewById(R.id.usermrlistview);
		
		WAMessageList= new ArrayList<MessageList>();
		MatchUrlList= new ArrayList<MessageList>();
		
		// The raw URL view is collapsed to zero height in both branches; it still holds the
		// address that btnnewsurl opens, and that button gets a height only when the URL is
		// non-empty.
		if (parabunde.getString("url").equals(""))
		{
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)iurl.getLayoutParams(); 
			linearParams.height=0; 
			iurl.setLayoutParams(linearParams); 
		} else
		{
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)iurl.getLayoutParams(); 
			linearParams.height=0; 
			iurl.setLayoutParams(linearParams); 
			LinearLayout.LayoutParams linearParamsurl = (LinearLayout.LayoutParams)btnnewsurl.getLayoutParams(); 
			linearParamsurl.height=LinearLayout.LayoutParams.WRAP_CONTENT; 
			btnnewsurl.setLayoutParams(linearParamsurl); 
		}
		// The message image follows the logo's path rules but drops "message/"; it overwrites
		// imagefile, so ShowPhoto then gets this picture rather than the logo.
		if (!parabunde.getString("image").equals(""))
		{
			if (!parabunde.getString("image").startsWith("http"))
			{
				imagefile=Environment.getExternalStorageDirectory() + parabunde.getString("image").replace("message/", "");						      	
			} else
			{
				String[] splitstr=parabunde.getString("image").split("/");
				imagefile=Environment.getExternalStorageDirectory() + "/dalviNor/" +  splitstr[splitstr.length-1];						          					 
			}
			Options options2 = new Options();  
			bitmap = BitmapFactory.decodeFile(imagefile, options2);
			iimage.setImageBitmap(bitmap);
		}
		else
		{
			// With no image the view shrinks to one pixel high instead of being removed.
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)iimage.getLayoutParams(); 
			linearParams.height=1; 
			iimage.setLayoutParams(linearParams); 
		}
	    
		// Runs after ititle is set, since the suggestions are built from the title text.
		MatchPrediction();
	    
		ilogo.setOnClickListener(new OnClickListener() {
			@Override	
			public void onClick(View v) {
			}
		});
		
		iimage.setOnClickListener(new OnClickListener() {
			@Override	
			public void onClick(View v) {
			    String intentapp="";
			    
			    // Opens the full view only when the chinese string resource is "1"; otherwise a
			    // tap does nothing.
			    if (((String)getText(R.string.chinese)).equals("1"))
			    {
					Intent intent = new Intent(WANewsMessageInfo.this,ShowPhoto.class);
				    Bundle parabundle = new Bundle();
				    parabundle.putString("image",imagefile);
				    parabundle.putString("pictitle",intentapp);
				    intent.putExtras(parabundle);
				    startActivity(intent);	
			    }
			}
		});


		btnmapListener = new OnClickListener() {
			public void onClick(View v) {
				// The query is the city followed directly by the title, with no separator, and the
				// intent is pinned by class name to the maps app's activity.
				Intent i=new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?hl=zh-CN&q=" + mycity + ititle.getText().toString()));
				i.addFlags(0);
				i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				 startActivity(i);
                }
		};
		btnmap.setOnClickListener(btnmapListener);
		
		btnaddinfoListener = new OnClickListener() {
			public void onClick(View v) {
			    // Passes the displayed name and the message ID on to WriteCourtMessage.
			    Bundle parabundle = new Bundle();
				parabundle.putString("firstlastname",iname.getText().toString());
				parabundle.putString("mid", mid);	
				
				Intent intent = new Intent(WANewsMessageInfo.this,WriteCourtMessage.class);
	    		intent.putExtras(parabundle);
	    		startActivity(intent);
			    
                }
		};
		btnaddinfo.setOnClickListener(btnaddinfoListener);
		
		// Starts the first load of responses; the progress dialog it opens stays up until
		// urlhandler gets message 1 or 2.
		DownloadXMLURL("",mid,"");
		
		btnreplymessageListener = new OnClickListener() {
			public void onClick(View v) {
				if (!replymessagetxt.getText().toString().equals(""))
				{
					// The sender's name is appended in brackets, so "hi" is posted as "hi[abc]".
					// replymessage runs on a worker and sets callresult; urlhandler message 3
					// then counts only "OK" as success.
					final String message=replymessagetxt.getText().toString() + '[' + iname.getText().toString() + ']';
					new Thread() {
						public void run() {
							replymessage(mid,message,loginemail);
							sendMsg(3);
						}
					}.start();
				}
			}
		};
		btnreplymessage.setOnClickListener(btnreplymessageListener);
		
		btnpredictListener = new OnClickListener() {
			public void onClick(View v) {
				
				// PRCount is 0 only before MatchPrediction runs; afterwards the dialog lists its
				// four entries.
				if (PRCount>0)
				{
					final CharSequence[] keywordsdata = new CharSequence[PRCount];
		                
		            for(int sti=0;sti<PRCount;sti++)
		            {
		            	// subSequence over the full length hands each String to setItems as a
		            	// CharSequence.
		            	keywordsdata[sti]=Prediction[sti].subSequence(0, Prediction[sti].length());
		            }
		                    
		            AlertDialog.Builder builderkeywords = new AlertDialog.Builder(WANewsMessageInfo.this);
		            builderkeywords.setTitle("Please select");
		            builderkeywords.setItems(keywordsdata, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								
								// Choosing an entry only replaces the reply text; the user still
								// has to press send.
								replymessagetxt.setText(keywordsdata[item]);
							}
			            });
			            
			        builderkeywords.setNegativeButton("Cancel",null);
		            AlertDialog keywordsalert = builderkeywords.create();
		            keywordsalert.show();
				}
			}
		};
		btnpredict.setOnClickListener(btnpredictListener);
		
		
		btnnewsurlListener = new OnClickListener() {
			public void onClick(View v) {
				Intent viewWebIntent = new Intent(Intent.ACTION_VIEW);

				// Reads the address from the hidden iurl view, which onCreate filled from the url
				// extra.
				Uri uri = Uri.parse(iurl.getText().toString());
				viewWebIntent.setData(uri);
				startActivity(viewWebIntent);
			}
	    };
		btnnewsurl.setOnClickListener(btnnewsurlListener);				
		
		matchurl01Listener = new OnClickListener() {
			public void onClick(View v) {
				Intent viewWebIntent = new Intent(Intent.ACTION_VIEW);

				// Each link button opens the title of the matching MatchUrlList record; getData
				// gives this button a height and label only when MUCount covers index 0.
				Uri uri = Uri.parse(MatchUrlList.get(0).gettitle());
				viewWebIntent.setData(uri);
				startActivity(viewWebIntent);
				
			}
	    };
		matchurl01.setOnClickListener(matchurl01Listener);
		
		matchurl02Listener = new OnClickListener() {
			public void onClick(View v) {
				Intent viewWebIntent = new Intent(Intent.ACTION_VIEW);

				Uri uri = Uri.parse(MatchUrlList.get(1).gettitle());
				viewWebIntent.setData(uri);
				startActivity(viewWebIntent);
				
			}
	    };
		matchurl02.setOnClickListener(matchurl02Listener);

		matchurl03Listener = new OnClickListener() {
			public void onClick(View v) {
				Intent viewWebIntent = new Intent(Intent.ACTION_VIEW);

				Uri uri = Uri.parse(MatchUrlList.get(2).gettitle());
				viewWebIntent.setData(uri);
				startActivity(viewWebIntent);
				
			}
	    };
		matchurl03.setOnClickListener(matchurl03Listener);
		
		matchurl04Listener = new OnClickListener() {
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
	 * Assigned in onCreate, each set once on its own button.
	 */
	private OnClickListener btnreplymessageListener=null;
	private OnClickListener btnpredictListener=null;
	private OnClickListener btnnewsurlListener=null;
	private OnClickListener btnmapListener=null;
	private OnClickListener btnaddinfoListener=null;
	private OnClickListener matchurl01Listener=null;
	private OnClickListener matchurl02Listener=null;
	private OnClickListener matchurl03Listener=null;
	private OnClickListener matchurl04Listener=null;
	   
    /**
     * Blocking SOAP call, so it runs on a worker thread; its result reaches the UI only through
     * callresult and message 3.
     */
    public void replymessage(String mid,String message,String email)
    {
    	SoapSerializationEnvelope envelope = null;
    	String NameSpace = "http://microsoft.com/webservices/";
        String webURL = "http://www.service.example/Service.asmx";  //URL
        String MethodName = "replymessage";
        // Cleared first so that any failure below leaves "" and message 3 shows the connection
        // error.
        callresult="";

        String SOAP_ACTION  = NameSpace + MethodName;
        SoapObject request = new SoapObject(NameSpace, MethodName);

        //property which holds input parameters   
        request.addProperty("mid", mid);
        request.addProperty("message", message);
        request.addProperty("email", email);
        // datastr carries the same fixed value that the response-list call sends.
        request.addProperty("datastr", "dalviNor");
 

        envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // dotNet makes ksoap2 serialize the request in the form a .NET ASMX endpoint reads.
        envelope.dotNet = true;
        envelope.bodyOut = request;

        AndroidHttpTransport  hts= new AndroidHttpTransport(webURL);
    	Log.d("TennisNews","replymessage 1");
        try {
        	Log.d("TennisNews","replymessage 2");
			hts.call(SOAP_ACTION, envelope);
		} catch (IOException e) {
			Log.d("TennisNews","replymessage 3");
			e.printStackTrace();
			// A transport or parse failure returns with callresult still "".
			return;
		} catch (XmlPullParserException e) {
        	Log.d("TennisNews","replymessage 4");
			e.printStackTrace();
			return;
		}

		try {
	    	Log.d("TennisNews","replymessage 5");
          // getResponse throws SoapFault when the service replies with a fault, which also leaves
          // callresult "".
          Object ro=envelope.getResponse();
          callresult = ro.toString();
        } catch (SoapFault e) {	
	    	Log.d("TennisNews","login6");
			e.printStackTrace();
		}
		return;
		

   }
   
    /**
     * Runs on the UI thread from urlhandler case 2, after ParseMessageXML filled the lists, so it
     * may also resize and label the link buttons.
     */
    private List getData() {  
   	 
    	list = new ArrayList<Map>();  
    	for(int i=0;i<MLCount;i++)
    	{
    		Map<String, Object> map = new HashMap<String, Object>();
    		Options options = new Options();  
    		// Drops both folder names so the path matches the file DownloadImageFile saved:
    		// "/dalviNor/userlogo/a.png" reads <storage>/dalviNor/a.png. A missing file gives a
    		// null bitmap, which the ViewBinder leaves to SimpleAdapter's own handling.
    		String imgfile=WAMessageList.get(i).getilogo().replace("/message/", "/").replace("/userlogo/", "/");				// logo
    		Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + imgfile , options);
    		map.put("UserImg",bitmap);
    		map.put("UserName", WAMessageList.get(i).getiname());
    		map.put("Title", WAMessageList.get(i).gettitle());
    		map.put("Time", WAMessageList.get(i).getmtime());
    		list.add(map);
    	}
    	
		// Shows one link button per match record, labelled with the record's iname, buttons 01 up
		// to MUCount; with more than four records no branch matches and none are resized. Buttons
		// 02 to 04 share matchurl01's LayoutParams object.
		if (MUCount == 1)
		{
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)matchurl01.getLayoutParams(); 
			linearParams.height=LinearLayout.LayoutParams.WRAP_CONTENT; 
			matchurl01.setLayoutParams(linearParams); 
			matchurl01.setText(MatchUrlList.get(0).getiname());
		}
		if (MUCount == 2)
		{
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)matchurl01.getLayoutParams(); 
			linearParams.height=LinearLayout.LayoutParams.WRAP_CONTENT; 
			matchurl01.setLayoutParams(linearParams); 
			matchurl01.setText(MatchUrlList.get(0).getiname());
			matchurl02.setLayoutParams(linearParams); 
			matchurl02.setText(MatchUrlList.get(1).getiname());
		}
		if (MUCount == 3)
		{
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)matchurl01.getLayoutParams(); 
			linearParams.height=LinearLayout.LayoutParams.WRAP_CONTENT; 
			matchurl01.setLayoutParams(linearParams); 
			matchurl01.setText(MatchUrlList.get(0).getiname());
			matchurl02.setLayoutParams(linearParams); 
			matchurl02.setText(MatchUrlList.get(1).getiname());
			matchurl03.setLayoutParams(linearParams); 
			matchurl03.setText(MatchUrlList.get(2).getiname());
		}
		if (MUCount == 4)
		{
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams)matchurl01.getLayoutParams(); 
			linearParams.height=LinearLayout.LayoutParams.WRAP_CONTENT; 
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
    
	/**
	 * urlhandler was created with the activity on the main thread, so handleMessage runs there
	 * even when a worker calls this.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		urlhandler.sendMessage(msg);
	}

	private Handler urlhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 0 only logs. 1 is a network failure, which closes the progress dialog and the
			// screen. 2 means parsing finished and the list can be bound. 3 means a reply was
			// sent.
			case 0:
				Log.d("TennisNews","case 0");
				break;
			case 1:
				// Any load failure closes the dialog and ends the screen.
				dialog.dismiss();
				finish();
				break;
			case 2:
				adapter = new SimpleAdapter(WANewsMessageInfo.this, getData(),
						R.layout.usermessagelistview, new String[] {
							"UserName","UserImg","Title","Time"},
							new int[] { R.id.MUserName,R.id.MUserImg,R.id.Title,R.id.Time});
				listview .setAdapter(adapter);
				// Bitmaps are set directly on ImageViews; returning false for everything else lets
				// SimpleAdapter bind the text fields itself.
				adapter.setViewBinder(new ViewBinder() {  @Override  public boolean setViewValue(View view, Object data,String textRepresentation) {   boolean ret=false;          if(view instanceof ImageView&& data instanceof Bitmap){              ImageView iv=(ImageView) view;              iv.setImageBitmap((Bitmap) data);              ret=true;          }          return ret;      }  });

				dialog.dismiss();
				break;
			case 3:
				// On success the lists are replaced before reloading, because ParseMessageXML
				// appends to them and resets only the counts.
				if(callresult.equals("OK"))
				{
					replymessagetxt.setText("");
					WAMessageList= new ArrayList<MessageList>();
					MatchUrlList= new ArrayList<MessageList>();
					
					DownloadXMLURL("",mid,"");
				}
				else
				{
					String  ConnectError= (String) getText(R.string.connectionerror);
					Toast.makeText(WANewsMessageInfo.this,ConnectError, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	private boolean DownloadXMLURL(String type, String mid,String memail) {

		// Shows an indeterminate progress dialog that cannot be cancelled, then returns true at
		// once while the load and parse run on a new thread that reports through sendMsg.
		dialog = ProgressDialog.show(WANewsMessageInfo.this, null, "Please wait...", true,
				false);
		new Thread() {
			public void run() {
				Log.d("TennisNews","DownloadXMLURL=" + mid);
				String NameSpace = "http://microsoft.com/webservices/";
				String webURL = "http://www.service.example/Service.asmx"; // URL
				String MethodName = "getmessageresponselist";
				sendMsg(0);

				String SOAP_ACTION = NameSpace + MethodName;
				SoapObject request = new SoapObject(NameSpace, MethodName);

			    // Only mid and the fixed datastr are sent.
			    request.addProperty("mid", mid);
			    request.addProperty("datastr", "dalviNor");
			    
			    
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER11);
				envelope.dotNet = true;
				envelope.bodyOut = request;

				AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
				Log.d("TennisNews","AndroidHttpTransport");

				try {
					hts.call(SOAP_ACTION, envelope);
					Log.d("TennisNews","envelope");
				} catch (IOException e) {
					sendMsg(1);
					e.printStackTrace();
					return;
				} catch (XmlPullParserException e) {
					sendMsg(1);
					e.printStackTrace();
					return;
				}

				// A fault reply fails like a network error.
				if (envelope.bodyIn instanceof SoapFault) {
					sendMsg(1);
					return;
				}
				SoapObject so = (SoapObject) envelope.bodyIn;
				Log.d("TennisNews","bodyIn");
				// The body is parsed from ksoap2's toString text rather than by walking the
				// SoapObject, so ParseMessageXML depends on that text format.
				String result=so.toString();
					
				// Parsing, and the image downloads it triggers, run here on the worker before
				// message 2 lets the UI read the lists.
				ParseMessageXML(result);				
				Log.d("TennisNews","result");
					
				sendMsg(2);
				
			}
		}.start();
		return true;
	}
	
	/**
	 * Reads ksoap2's text form of the reply, where each record starts after "MList=anyType" and
	 * fields appear as "name=value; ".
	 */
	public void ParseMessageXML(String inStream)
    {
	 	 // Field names in reply order; each value runs from after "name=" to two characters before
	 	 // the next name, so the last field, now, is never read.
	 	 String[] XMLElement= new String[] {
			 "ID","type","iemail","iname","ilogo","uemail","title","when","where","Message",
			 "image","url","mtime","replynumber","now"};

		 String[] UserData;
		 
	 	MLCount=0;
    	MUCount=0;
	    Log.d("TennisNews",inStream);
		// Element 0 is the text before the first record, which is why i starts at 1.
		UserData=inStream.split("MList=anyType");
		int i,j;
		for(i=1;i<UserData.length;i++)
		{
			MessageList messagelist= new MessageList();
			
			
		    for(j=0;j<XMLElement.length-1;j++)
		    {
			    // indexOf finds the first occurrence in the record. For "ID=5; type=a; " k1 is 0
			    // and k2 is 6, so substring(0+2+1, 6-2) is "5".
			    int k1=UserData[i].indexOf(XMLElement[j]+"=");
			    int k2=UserData[i].indexOf(XMLElement[j+1]+"=");
			    
		    	if(j==13)																// replynumber
		    	{
			    	messagelist.setreplynumber(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
		    	}

		    	if(j==12)																// time
		    	{
			    	messagelist.setmtime(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
		    	}
		    	
		    	if(j==11)																// URL
		    	{
			    	// ksoap2 prints an empty element as "anyType{}", so the fields that strip it
			    	// come out as "".
			    	messagelist.seturl((UserData[i].substring(k1+XMLElement[j].length()+1, k2-2)).replace("anyType{}", ""));
		    	}
		    	if(j==10)																//Image
		    	{
			    	messagelist.setimage((UserData[i].substring(k1+XMLElement[j].length()+1, k2-2)).replace("anyType{}", ""));  

			    	// Downloads happen during parsing, so each uncached image delays the list;
			    	// type "2" selects the message folder rule.
			    	DownloadImageFile("2",(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2)).replace("anyType{}", ""));
		    	}
		    	if(j==9)																// message
		    	{
			    	messagelist.setmessage((UserData[i].substring(k1+XMLElement[j].length()+1, k2-2)).replace("anyType{}", ""));
			    	
		    	}
		    	if(j==8)																// where
		    	{
			    	messagelist.setwhere((UserData[i].substring(k1+XMLElement[j].length()+1, k2-2)).replace("anyType{}", ""));
		    	}
		    	if(j==7)																// when
		    	{
			    	messagelist.setwhen((UserData[i].substring(k1+XMLElement[j].length()+1, k2-2)).replace("anyType{}", ""));
		    	}

		    	if(j==6)																// title
		    	{
			    	messagelist.settitle(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
		    	}
		    	if(j==5)																// uemail
		    	{
			    	messagelist.setuemail((UserData[i].substring(k1+XMLElement[j].length()+1, k2-2)).replace("anyType{}", ""));
		    	}
		    	if(j==4)																// logo
		    	{
			    	messagelist.setilogo(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
			    	// Type "1" caches the logo under the userlogo rule.
			    	DownloadImageFile("1",UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
			    	
		    	}
		    	if(j==3)																// name
		    	{
			    	messagelist.setiname(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));  // name
		    	}
		    	if(j==0)														// ID
		    	{
			    	messagelist.setmid(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
		    	}
		    	if(j==1)														// type
		    	{
			    	messagelist.settype(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
		    	}
		    	if(j==2)														// iemail
		    	{
			    	messagelist.setiemail(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
		    	}
		    }
		    
		    // A record with ID "0" is a link entry for the buttons; any other ID goes into the
		    // list.
		    if (messagelist.getmid().equals("0"))
		    {
			    Log.d("TennisNews","add " + String.valueOf(MUCount+1));
			    MatchUrlList.add(messagelist);
			    MUCount++;
		    }
		    else
		    {
			    Log.d("TennisNews","add " + String.valueOf(MLCount+1));
			    WAMessageList.add(messagelist);
			    MLCount++;
		    }
		}

	    Log.d("TennisNews","MUCount=" + String.valueOf(MUCount));
    }
    
    /**
     * Appends one row with a drawable resource ID as its image; list and adapter exist only after
     * urlhandler case 2 has run, so it must not be called before that.
     */
    public void addItem(String linkString) {  
		HashMap<String, Object> map = new HashMap<String, Object>();  
		map.put("UserImg", R.drawable.radio_off);  
        map.put("UserName", linkString);  
    	list.add(map);  
    	adapter.notifyDataSetChanged();
    	
    }
	
    /**
     * Runs on the download worker. Type "1" drops "/userlogo/" and type "2" drops "/message/", so
     * "/dalviNor/message/b.jpg" is saved at <storage>/dalviNor/b.jpg; any other type leaves the
     * name empty, and the storage directory itself then fails the folder check and is skipped.
     */
    public void DownloadImageFile(String type,String imgurl)
    {
	    String imgfilename="";
    	// The server path is appended straight to the host, so imgurl has to begin with "/".
    	String imageurl="http://www.service.example" + imgurl;
	    if (!imgurl.equals(""))
	    {
		    if (type.equals("1"))		// logo
		    {
		    	imgfilename=imgurl.replace("/userlogo/", "/");						      	
		    }
		    if (type.equals("2"))		// message
		    {
		    	imgfilename=imgurl.replace("/message/", "/");						      	
		    }
		    
	    Log.d("TennisNews",Environment.getExternalStorageDirectory() + imgfilename);
	
	    File myCaptureFile=new File(Environment.getExternalStorageDirectory() + imgfilename);
		// Canonical paths resolve ".." and links, so a name such as "/../x" that leads out of
		// external storage is logged and skipped.
		if (!isInsideFolder(Environment.getExternalStorageDirectory(), myCaptureFile))
		{
			Log.d("TennisNews","Skipping " + imgfilename);
			return;
		}
		// An existing file counts as cached and is not fetched again.
		if (!myCaptureFile.exists())
		{
			Log.d("TennisNews","Downloading " + Environment.getExternalStorageDirectory() + imgfilename);
			try {
				URL myFileUrl=new URL(imageurl);				
		        HttpURLConnection conn =(HttpURLConnection)myFileUrl.openConnection();
		        conn.setDoInput(true);
		        conn.connect();
		        InputStream is = conn.getInputStream();
		        Bitmap bitmap = BitmapFactory.decodeStream(is);
		        // Data that is no image leaves the placeholder and writes no cache file.
		        if (bitmap == null)
		        {
		        	return;
		        }
			    java.io.FileOutputStream output = new java.io.FileOutputStream(myCaptureFile);
			    // Saved as JPEG at quality 100, whatever extension the file name has.
			    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
			    output.close();
		    
			} catch (MalformedURLException e) {
				// A single image that fails keeps its placeholder; the load goes on.
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		    
		}
		Log.d("TennisNews","Download Finish");
	    }
    }

    /**
     * Compares canonical paths; the separator added to the base keeps a sibling such as "/sdcardX"
     * from matching "/sdcard". Any IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File file)
    {
    	try {
    		String basePath = base.getCanonicalPath();
    		if (!basePath.endsWith(File.separator))
    		{
    			basePath = basePath + File.separator;
    		}
    		return file.getCanonicalPath().startsWith(basePath);
    	} catch (IOException e) {
    		return false;
    	}
    }


    
    /**
     * Shows each item's toString in a fixed 110 by 48 pixel white, centred TextView; getItem and
     * getItemId both return the position.
     */
    public class GridAdapter extends BaseAdapter {
	    Context context;
	    List list;

	    public GridAdapter(Context c, List datalist) {
		    context = c;
		    list = datalist;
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

	    public View getView(int position, View convertView, ViewGroup parent) {
		    TextView tv;
		    // Reuses the recycled view when one is given; layout and text style are set again each
		    // time either way.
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
    
    /**
     * Always offers four suggestions and sizes the predict button to its content. Titles without
     * "vs" after index 0 keep the four fixed texts; with it, the texts name each side winning
     * within 10 or 20 points.
     */
    public void MatchPrediction()
    {
    	String PredictionStr;
    	int vsi;
    	
    	// The chinese resource picks the language of the match texts, and the R.string.predict
    	// text prefixes each one.
    	String ChineseStr=(String)getText(R.string.chinese);
	    PredictionStr= (String) getText(R.string.predict);
	    
	    String Teams=(String) ititle.getText();
	    
	    vsi=Teams.indexOf("vs");
	    
	    Log.d("TennisNews",Teams);	    
	    
	    PRCount=0;
		LinearLayout.LayoutParams linearParams1 = (LinearLayout.LayoutParams)btnpredict.getLayoutParams(); 
		linearParams1.width=0; 
		
	    String Team1,Team2;
		PRCount=4;
		linearParams1.width=LinearLayout.LayoutParams.WRAP_CONTENT; 
		if (ChineseStr.equals("1"))
		{
			Prediction[0]= "这球场不错";
		    Prediction[1]= "我想在这边打球,有没有朋友一起来啊";
		    Prediction[2]= "我经常在这里打球,附近的朋友有空出来一起切磋切磋";
		    Prediction[3]= "这球场一般般";
		} else
		{
			Prediction[0]= "这球场不错";
		    Prediction[1]= "我想在这边打球,有没有朋友一起来啊";
		    Prediction[2]= "我经常在这里打球,附近的朋友有空出来一起切磋切磋";
		    Prediction[3]= "这球场一般般";
		}

	    // vsi > 0 also rules out a title that starts with "vs", which would give an empty first
	    // team.
	    if (vsi >0)
		{
	    	PRCount=4;
			linearParams1.width=LinearLayout.LayoutParams.WRAP_CONTENT; 
	    	// The teams are the trimmed text on each side of "vs": "AB  vs  CD" and "AB vs CD"
	    	// both give Team1 "AB" and Team2 "CD".
	    	Team1=Teams.substring(0, vsi).trim();
	    	Team2=Teams.substring(vsi+2).trim();
	    	
	    	if (ChineseStr.equals("1"))
			{
			    Prediction[0]= PredictionStr + ":" + Team1 + "胜,分差在10分之内";
			    Prediction[1]= PredictionStr + ":" + Team1 + "胜,分差在20分之内";	
			    Prediction[2]= PredictionStr + ":" + Team2 + "胜,分差在10分之内";
			    Prediction[3]= PredictionStr + ":" + Team2 + "胜,分差在20分之内";
			} else
			{
			    Prediction[0]= PredictionStr + ": " + Team1 + " will win within 10 points.";
			    Prediction[1]= PredictionStr + ": " + Team1 + " will win within 20 points.";
			    Prediction[2]= PredictionStr + ": " + Team2 + " will win within 10 points.";
			    Prediction[3]= PredictionStr + ": " + Team2 + " will win within 20 points.";
			}   
		}
	    // The params are applied once here, so only the last width set above takes effect.
	    btnpredict.setLayoutParams(linearParams1);
    }
    
	/**
	 * Uses one DbTool for the delete and a second for the add, closing each; onCreate passes the
	 * address as "".
	 */
	private void MyCourts(String name, String address,String telephone) {
		DbTool deleteDb = new DbTool(this);
		deleteDb.DeleteMycourt(name);
		deleteDb.close();
		
		DbTool addDb = new DbTool(this);
		addDb.AddMycourt(name, address, telephone);
		addDb.close();
	}
}
