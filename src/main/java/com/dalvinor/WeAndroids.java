/*
 * Main menu screen of the app: it lays out navigation buttons, an ad banner and two image buttons,
 * then opens list screens or dialogs when they are tapped. During onCreate a background thread
 * reads a stored match number through DbTool and calls the SOAP web service with ksoap2. When the
 * number is empty it logs in to get one. The UI thread then shows that number as digit drawables
 * on btnmatchnumber. The field callresult is shared between the SOAP helpers and the UI callbacks,
 * which read it after a helper has filled it in.
 */
package com.dalvinor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.DalreVio.DbTool;
import com.XML.Summary;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Home activity. Profile values come from the SETTING_INFO preferences, and the web-service
 * helpers below talk to a single .asmx endpoint.
 */
public class WeAndroids extends Activity { 
	
	/**
	 * Set to the running instance in onCreate, so other code can reach this activity statically;
	 * it stays null until the first onCreate.
	 */
	public static WeAndroids WAInstace = null;
	/**
	 * Keys in the SETTING_INFO preferences file. The email, name, image and class keys are read in
	 * onCreate, and country and state are written by ParseSummaryXML.
	 */
	public static final String NAME = "email";
	public static final String MYCLASS = "class";
	public static final String MYFIRSTNAME = "firstname";
	public static final String MYLASTNAME = "lastname";
	public static final String MYIMAGE = "image";
	public static final String CountryName = "country";
	public static final String StateName = "state";
	public static final String SETTING_INFO = "setting_infos";
	
	private String email;
	private String firstname;
	private String lastname;
	private String ilogo;
	private String myclass;
	/**
	 * Starts as "" in onCreate. The background thread fills it from log row "1" or from the login
	 * reply, and the UI-thread block compares it with "0" to "12".
	 */
	private String matchnumber;
	
	/**
	 * Eight drawables, one per row of ListItemAdapter; this array's length fixes the adapter's row
	 * count.
	 */
	private int[] imgIds = { R.drawable.ggicon, R.drawable.yyhicon, R.drawable.azicon, R.drawable.gficon, R.drawable.hiicon, 
            R.drawable.tgicon, R.drawable.ndicon, R.drawable.mmyicon };
	
	private Button btn01;
	private Button btnmatchnumber;
	private Button btn02;
	private Button btn03;
	private Button btn07;
	private Button btn08;
	private ImageButton btnimg01;
	private ImageButton btnimg02;
	private TextView apptitle;
	
    private AdView adView;
	
	/**
	 * Builds the screen, then starts the match-number lookup on a background thread, and finally
	 * attaches every click listener.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		   // requestWindowFeature must run before setContentView, or the framework throws.
		   requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		matchnumber="";
		// The banner is added to admainLayout in code rather than in the layout XML, then loaded
		// with a default request.
		adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
		LinearLayout layout = (LinearLayout)findViewById(R.id.admainLayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		
		WAInstace=this;
		
		btn01=(Button) findViewById(R.id.btn01);
		btnmatchnumber=(Button) findViewById(R.id.btnmatchnumber);
		btn02=(Button) findViewById(R.id.btn02);
		btn03=(Button) findViewById(R.id.btn03);
		btn07=(Button) findViewById(R.id.btn07);
		btn08=(Button) findViewById(R.id.btn08);
		btnimg01=(ImageButton) findViewById(R.id.btnimg01);
		btnimg02=(ImageButton) findViewById(R.id.btnimg02);
		apptitle=(TextView) findViewById(R.id.apptitle);
		
		// Missing keys fall back to "", so email is "" for a user who never saved settings, and
		// that "" is what getiLogin and talktome send.
		SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
        email = settings.getString(NAME, "");
        firstname = settings.getString(MYFIRSTNAME, "");
        lastname = settings.getString(MYLASTNAME, "");
        ilogo = settings.getString(MYIMAGE, "");
        myclass = settings.getString(MYCLASS, "");
        String appname=(String) getText(R.string.app_name);
        apptitle.setText(appname);
        
        DisplayMetrics dm = getResources().getDisplayMetrics();        
        int screenHeight =  dm.heightPixels;
        
        // Both large buttons take a quarter of the screen height; on an 800-pixel-tall display
        // each becomes 200 pixels.
        ViewGroup.LayoutParams lp= btn01.getLayoutParams();  
        lp.height =screenHeight/4; 
        btn01.setLayoutParams(lp); 
        
        lp= btnmatchnumber.getLayoutParams();  
        lp.height =screenHeight/4; 
        btnmatchnumber.setLayoutParams(lp); 
        String TxtStr=(String) getText(R.string.mapstr);
        btn01.setText(TxtStr);     
        
        TxtStr=(String) getText(R.string.linestr);
        btn02.setText(TxtStr);  
        
        TxtStr=(String) getText(R.string.peoplestr);
        btn03.setText(TxtStr);  
        
        btn07.setText(myclass);
        btn07.setText(getText(R.string.talktostar));  
        
        TxtStr=(String) getText(R.string.mestr);
        btn08.setText(TxtStr);  
                
        // Network and database work runs here, off the UI thread. Widget updates go back through
        // runOnUiThread at the end.
        new Thread() {
        public void run() {
        try {
    		   DbTool db=new DbTool(WeAndroids.this);    
    	       // The loop keeps overwriting matchnumber, so the value from column 2 of the last
    	       // row returned wins. With no rows it stays "".
    	       Cursor  logCursor=db.SelectLog("1");
    	       if(logCursor.moveToFirst()){
    	       	do {	    	     	   
    	       		matchnumber=logCursor.getString(2);
    	       	}
    	       	while (logCursor.moveToNext());	    	       	
    	       }
    	       logCursor.close();	
    	       db.close();
	           // getiConnect's reply lands in callresult but is replaced by the login reply when a
	           // login is needed.
	           callresult=getiConnect();	
	           
	           // Login happens only when no number was stored, so after the first success later
	           // launches reuse the saved value without calling ilogin.
	           if (matchnumber.equals("")){
	        	    callresult=getiLogin(email);
		    	    if(callresult.contains("OK")){
		    		   // the match number follows "OK" and ends at the next ';'
		    		   int oki=callresult.indexOf("OK");
		    		   // The +3 skips "OK" and one separator character. For a reply containing
		    		   // "OK,7;" the tail is "7;" and cutting at ';' leaves "7". A ';' must
		    		   // follow, since indexOf returning -1 would make substring throw.
		    		   matchnumber=callresult.substring(oki+3,callresult.length());
		    		   oki=matchnumber.indexOf(";");
		    		   matchnumber=matchnumber.substring(0, oki);
		    		   
		    		   // Stores the number under log key "1" so the next launch's SelectLog("1")
		    		   // finds it.
		    		   db=new DbTool(WeAndroids.this);     
		    		   db.InsertLog("1", matchnumber);	    		   
		    		   db.close();
		    		}
	           }
            Log.d("WeAndroids", "matchnumber="+matchnumber);} catch (IOException e) {
	        	e.printStackTrace();
		    } catch (XmlPullParserException e) {
			    e.printStackTrace();
		}
        
        // Sits after the try/catch, so it also runs when a network or parse exception was caught;
        // matchnumber may then still be "".
        runOnUiThread(new Runnable() {
        public void run() {
        if (matchnumber.equals("0")){
        	btnmatchnumber.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.m0),null);
		}
        if (matchnumber.equals("1")){
        	btnmatchnumber.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.m1),null);
		}
        if (matchnumber.equals("2")){
        	btnmatchnumber.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.m2),null);
		}
        if (matchnumber.equals("3")){
        	btnmatchnumber.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.m3),null);
		}
        if (matchnumber.equals("4")){
        	btnmatchnumber.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.m4),null);
		}
        if (matchnumber.equals("5")){
        	btnmatchnumber.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.m5),null);
		}
        if (matchnumber.equals("6")){
        	btnmatchnumber.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.m6),null);
		}
        if (matchnumber.equals("7")){
        	btnmatchnumber.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.m7),null);
		}
        if (matchnumber.equals("8")){
        	btnmatchnumber.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.m8),null);
		}
        if (matchnumber.equals("9")){
        	btnmatchnumber.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.m9),null);
		}
        // Two-digit values put a "1" drawable on the left and the second digit on the right, with
        // the button text cleared; "11" shows m1 on both sides. Values outside "0" to "12" leave
        // the button as it was.
        if (matchnumber.equals("10")){
        	btnmatchnumber.setText("");
        	btnmatchnumber.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.m1),
        			null,getResources().getDrawable(R.drawable.m0),null);
		}
        if (matchnumber.equals("11")){
        	btnmatchnumber.setText("");
        	btnmatchnumber.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.m1),
        			null,getResources().getDrawable(R.drawable.m1),null);
		}
        if (matchnumber.equals("12")){
        	btnmatchnumber.setText("");
        	btnmatchnumber.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.m1),
        			null,getResources().getDrawable(R.drawable.m2),null);
		}
        }
        });
        }
        }.start();
                
        // Opens a dialog for a short message. OK checks the input and the log, then sends it on a
        // background thread.
        btnimg02Listener = new Button.OnClickListener() {
     	   
        	public void onClick(View v) {
        		View talkView =LayoutInflater.from(WeAndroids.this).inflate(R.layout.talktome, null); 
        		AlertDialog.Builder builder = new AlertDialog.Builder(WeAndroids.this); 
        		String qm=(String) getText(R.string.quickmessage);   
        		builder.setTitle(qm).setView(talkView) 
         			 .setPositiveButton("OK", 
                      new DialogInterface.OnClickListener() { 
                                 public void onClick( 
                                           DialogInterface dialog,  
                                           int whichButton) {
                                  
                                   EditText TextTalktome = (EditText) talkView 
                                            .findViewById(R.id.txttalktome);
                                  
                                   final String message=TextTalktome.getText().toString();
                                   Log.d("WeAndroids", "TextTalktome 1");
                                   
                                   // An empty message only shows the talktome5 toast and sends
                                   // nothing.
                                   if (!message.equals("")){
                                   DbTool dbtool=new DbTool(WeAndroids.this);
           		        	   	   // If log row "2" has any row, the talktome4 toast shows and
           		        	   	   // nothing is sent. The database is closed on both branches
           		        	   	   // before anything else happens.
           		        	   	   Cursor logCursor=dbtool.SelectLog("2");
	           		        	   if(logCursor.moveToFirst()){
	           		        	    	dbtool.close(); 
	           		        	    	String talktome4=(String) getText(R.string.talktome4);
	           		        	    	Toast.makeText(WeAndroids.this, talktome4, Toast.LENGTH_LONG).show(); 
	           		        	   }
	           		        	   else{
	           		        	    	dbtool.close();
	           		        	     
			 		                    // talktome does a blocking SOAP call, so it runs on its
			 		                    // own thread and only the toast goes back to the UI
			 		                    // thread.
			 		                    new Thread() {
			 		                    public void run() {
			 		                    talktome(email,firstname,lastname,message);	
			 		                    Log.d("WeAndroids", "TextTalktome OK");
			 		                    runOnUiThread(new Runnable() {
			 		                    public void run() {
			 		                    // talktome resets callresult to "" first, so a failed call
			 		                    // shows no toast at all; only a reply containing "OK"
			 		                    // gives feedback.
			 		                    if(callresult.contains("OK")){
				           		        	 String talktome3=(String) getText(R.string.talktome3);
				           		        	 Toast.makeText(WeAndroids.this, talktome3, Toast.LENGTH_LONG).show(); 				        
		 	 		                    }
			 		                    }
			 		                    });
			 		                    }
			 		                    }.start();
		           		        	   }
        		                   }
	           		                   else	{   		
                                     String talktome5=(String) getText(R.string.talktome5);
 	           		                 Toast.makeText(WeAndroids.this, talktome5, Toast.LENGTH_LONG).show(); 			 		                     
	           		                   }

                              }}).setNegativeButton("Cancel",              
                              new DialogInterface.OnClickListener() { 
                                 public void onClick( 
                                     DialogInterface dialog,  
                                     int whichButton) {  
                                 } 
                              }).show();  
        	}
        };
        btnimg02.setOnClickListener(btnimg02Listener);
        
        // Shows the aboutme layout in a dialog whose OK button only closes it.
        btnimg01Listener = new Button.OnClickListener() {
        	
     	   	public void onClick(View v) {
     	   		View aboutView =LayoutInflater.from(WeAndroids.this).inflate(R.layout.aboutme, null); 
     	   		
     	   		new AlertDialog.Builder(WeAndroids.this) 
     	   		.setTitle("About Me") 
     	   		.setView(aboutView) 
     	   		.setPositiveButton("OK", 
     	   				new DialogInterface.OnClickListener() { 
     	   					public void onClick( 
     	   							DialogInterface dialog,  
     	   							int whichButton) {
     	   					
     	   				} 
     	   		}).show();     	   		
     	   	}
		};
		btnimg01.setOnClickListener(btnimg01Listener);
     	      	   
        // Opens NewsListScrollView on page "1" with empty words.
        btn01Listener = new Button.OnClickListener() {
	   	   	public void onClick(View v) {	   	   		
	   	   	   Intent intent = new Intent();  
	           intent.setClass(WeAndroids.this,NewsListScrollView.class); 
	           
	           Bundle parabundle=new Bundle();             
	           parabundle.putString("ParaNext", "1");  
	           parabundle.putString("ParaWords", ""); 
	           
	           intent.putExtras(parabundle);  
	           startActivity(intent);  
	   	   	}       
        };
        btn01.setOnClickListener(btn01Listener);
        
        btnmatchnumberListener = new Button.OnClickListener() {
	   	   	public void onClick(View v) {	   	   		
	   	   	   Intent intent = new Intent();  
	           intent.setClass(WeAndroids.this,NewsListScrollView.class); 
	           
	           Bundle parabundle=new Bundle();             
	           parabundle.putString("ParaNext", "1");  
	           // ParaWords "7" sets the match-number screen apart from btn01, which opens
	           // the same activity with "".
	           parabundle.putString("ParaWords", "7"); 
	           
	           intent.putExtras(parabundle);  
	           startActivity(intent);  
	   	   	}       
        };
        btnmatchnumber.setOnClickListener(btnmatchnumberListener);
        
        // Same extras as btn01, but the target is LinesListScrollView.
        btn02Listener = new Button.OnClickListener() {
		   	public void onClick(View v) {	   	   		
		   	   Intent intent = new Intent();  
		       intent.setClass(WeAndroids.this,LinesListScrollView.class); 
		           
		       Bundle parabundle=new Bundle();             
		       parabundle.putString("ParaNext", "1");  
		       parabundle.putString("ParaWords", ""); 
		           
		       intent.putExtras(parabundle);  
		       startActivity(intent);  
		   	}
        };
        btn02.setOnClickListener(btn02Listener);

        // Opens WallAllListScrollView with the same "1" and "" extras.
        btn03Listener = new Button.OnClickListener() {
		   	public void onClick(View v) {	   	   		
		   	   Intent intent = new Intent();  
		       intent.setClass(WeAndroids.this,WallAllListScrollView.class); 
		           
		       Bundle parabundle=new Bundle();             
		       parabundle.putString("ParaNext", "1");  
		       parabundle.putString("ParaWords", ""); 
		           
		       intent.putExtras(parabundle);  
		       startActivity(intent);  
		   	}
        };  
        btn03.setOnClickListener(btn03Listener);  
        
        // This screen receives its words under the key "SearchWords" rather than "ParaWords".
        btn07Listener = new Button.OnClickListener() {
		   	public void onClick(View v) {	   	   		
		   	   Intent intent = new Intent();  
		       intent.setClass(WeAndroids.this,BasicUserListScrollView.class); 
		           
		       Bundle parabundle=new Bundle();             
		       parabundle.putString("ParaNext", "1");  
		       parabundle.putString("SearchWords", ""); 
		           
		       intent.putExtras(parabundle);  
		       startActivity(intent);  
		   	}
        };              
        btn07.setOnClickListener(btn07Listener); 
        
        // Starts MyInfoMain with no extras.
        btn08Listener = new Button.OnClickListener() {
		   	public void onClick(View v) {	   	   		
		   	   Intent intent = new Intent();  
		       intent.setClass(WeAndroids.this,MyInfoMain.class);
		           		           
		       startActivity(intent);  
		   	}
        };            
        btn08.setOnClickListener(btn08Listener); 
        
	}
	
	/**
	 * Field initializers run when the object is constructed, before onCreate, so these nulls never
	 * overwrite the listeners assigned in onCreate.
	 */
	private  Button.OnClickListener btnimg01Listener = null;	
	private  Button.OnClickListener btnimg02Listener = null;
	private  Button.OnClickListener btn01Listener = null;
	private  Button.OnClickListener btnmatchnumberListener = null;
	private  Button.OnClickListener btn02Listener = null;
	private  Button.OnClickListener btn03Listener = null;
	private  Button.OnClickListener btn05Listener = null;
	private  Button.OnClickListener btn06Listener = null;
	private  Button.OnClickListener btn07Listener = null;
	private  Button.OnClickListener btn08Listener = null;
	private  Button.OnClickListener btn04Listener = null;
	
	@Override
	protected void onResume() {
		super.onResume();
			
	}
	@Override
	public void onDestroy()
	{
	  super.onDestroy();	 
	}
	
	/**
	 * Returns true only when an active network exists, is connected and is available. Roaming is
	 * checked but does not change the result.
	 */
	public boolean HaveInternet()
    {
        boolean result = true;
              
        ConnectivityManager mConnectivity = (ConnectivityManager) 
                                             getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = mConnectivity.getActiveNetworkInfo();

        if (info != null && info.isConnected())
        {
            if (info != null && info.isAvailable())
            {
                if (info.isRoaming()) { }
            }
            else
            {
                result = false;
            }
        }
        else
        {
            result = false;
        }
        return result;          
    } 
	
	/**
	 * Reply text from the last SOAP helper that set it. It is written on background threads and
	 * read in UI-thread runnables after the write.
	 */
	private String callresult="";
	
	/**
	 * Calls the ilogin method with the email, and returns the response body's toString text, which
	 * the caller then searches for "OK".
	 */
	public String getiLogin(String email) throws IOException, XmlPullParserException { 
	    String NameSpace = "http://microsoft.com/webservices/";
	    String webURL ="http://www.service-host.example/Service.asmx";	    
	    String MethodName = "ilogin";
	    String SOAP_ACTION = NameSpace + MethodName;   
	    
	    SoapObject request = new SoapObject(NameSpace, MethodName);
	    request.addProperty("email", email);   
	    request.addProperty("datastr", "dalviNor");	    
	    
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    envelope.dotNet = true;
        envelope.bodyOut = request;	   
        AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
        hts.call(SOAP_ACTION, envelope);
        // ksoap2 puts a SoapFault in bodyIn on a server fault; rethrowing it reports the fault as
        // an IOException subtype, because SoapFault extends IOException.
        if (envelope.bodyIn instanceof SoapFault) throw (SoapFault) envelope.bodyIn;
        SoapObject so = (SoapObject)envelope.bodyIn;
	    return so.toString();	    
	}
	
	/**
	 * Sends only datastr to iConnect and returns the reply text. Faults and transport errors
	 * propagate to the caller.
	 */
	public String getiConnect() throws IOException, XmlPullParserException { 
	    String NameSpace = "http://microsoft.com/webservices/";
	    String webURL ="http://www.service-host.example/Service.asmx";	    
	    String MethodName = "iConnect";
	    String SOAP_ACTION = NameSpace + MethodName;   
	    
	    SoapObject request = new SoapObject(NameSpace, MethodName);	        
	    request.addProperty("datastr", "dalviNor");	    
	    
	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    envelope.dotNet = true;
        envelope.bodyOut = request;	   
        AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
        hts.call(SOAP_ACTION, envelope);
        if (envelope.bodyIn instanceof SoapFault) throw (SoapFault) envelope.bodyIn;
        SoapObject so = (SoapObject)envelope.bodyIn;
	    return so.toString();	    
	}
	
	 /**
	  * Fetches the summary for an email, fills mySummary and preferences through ParseSummaryXML,
	  * and returns the raw reply text.
	  */
	 public String getSummary(String email) throws IOException, XmlPullParserException { 
		    String NameSpace = "http://microsoft.com/webservices/";
		    String webURL ="http://www.service-host.example/Service.asmx";
		    String MethodName = "getSummary";
		    String SOAP_ACTION = NameSpace + MethodName;   
		    String phonemodel=Build.MANUFACTURER + " " + Build.MODEL;
		    
		    SoapObject request = new SoapObject(NameSpace, MethodName);
		    request.addProperty("email", email);   
		    request.addProperty("datastr", "dalviNor");
		    
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    envelope.dotNet = true;
	        envelope.bodyOut = request;	   
	        AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
	        
	        hts.call(SOAP_ACTION, envelope);
	        if (envelope.bodyIn instanceof SoapFault) throw (SoapFault) envelope.bodyIn;
	        SoapObject so = (SoapObject)envelope.bodyIn;
		    String reply=so.toString();
		    Log.d("WeAndroids",String.valueOf(so.getPropertyCount()));
		    // Parsing runs before the return, so mySummary and the stored country and state are
		    // already updated when the caller gets the reply.
		    ParseSummaryXML( so.toString() );
		    return reply;
	 }
	 
	 /**
	  * Filled by ParseSummaryXML. Each setter gets a label followed by a count in parentheses.
	  */
	 Summary mySummary = new Summary();
	 
	 /**
	  * Cuts the toString text of a SOAP reply into Summary records and picks fields out by name.
	  * Only the first record feeds mySummary and the preferences.
	  */
	 public void ParseSummaryXML(String inStream) {
			 
		 String[] XMLElement={"global","countrydesc","statedesc","country","state","news","activity","wall","apps","email"};
		 String[][] returnSummary=new String[200][10];		 
		 // Text before the first marker is not a record, which is why the loop starts at 1 and
		 // writes row i-1.
		 String[] records=inStream.split("Summary=anyType");
		 int i;
		 int j;
		 int k1;
		 int k2;
		
		 // each value sits between "name=" and the start of the next element's "name="
		 for (i = 1; i < records.length; i++) {
			 // j runs from 0 to 8 because each value ends where the next name begins, so the last
			 // name, email, is only used as an end marker and is never extracted.
			 for(j=0; j< XMLElement.length-1 ;j++){
			 k1=records[i].indexOf(XMLElement[j]+"=");
			 k2=records[i].indexOf(XMLElement[j+1]+"=");
			 // For "global=12; countrydesc=" the start is just past "global=" and the end drops
			 // the two characters before "countrydesc", giving "12". A missing name makes indexOf
			 // return -1 and the slice invalid.
			 returnSummary[i-1][j]=records[i].substring(k1+XMLElement[j].length()+1, k2-2);
			 Log.d("WeAndroids",returnSummary[i-1][j]);
			 }
		 }
		 String News=(String) getText(R.string.news);
		 String Activities=(String) getText(R.string.activities);
		 String Walls=(String) getText(R.string.walls);
		 String Apps=(String) getText(R.string.apps);
		 String Global=(String) getText(R.string.global);
		 
		 // With no records, the row-0 cells are still null, and string concatenation prints them
		 // as the text "null".
		 mySummary.setglobal(Global+ " (" + returnSummary[0][0]+")");
		 mySummary.setcountry(returnSummary[0][1]+ " (" + returnSummary[0][3]+")");
		 mySummary.setstate(returnSummary[0][2]+ " (" + returnSummary[0][4]+")");
		 mySummary.setnews(News+ " (" + returnSummary[0][5]+")");
		 mySummary.setactivities(Activities+ " (" + returnSummary[0][6]+")");
		 mySummary.setwall(Walls+ " (" + returnSummary[0][7]+")");		
		 mySummary.setapps(Apps+ " (" + returnSummary[0][8]+")");
		 
		 // commit writes synchronously; the country and state descriptions become readable under
		 // CountryName and StateName.
		 SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		 settings.edit().putString(CountryName, returnSummary[0][1]).putString(StateName, returnSummary[0][2])
          .commit();
	 }
	 
	 /**
	  * Sends a message through writemessage and leaves the reply text in callresult. Errors are
	  * logged and swallowed, so callers can only test callresult.
	  */
	 public void talktome(String email,String firstname,String lastname,String message) { 
		    String NameSpace = "http://microsoft.com/webservices/";
		    String webURL ="http://www.service-host.example/Service.asmx";
		    String MethodName = "writemessage";
		    // Cleared first so that any early return below leaves "" rather than a stale reply
		    // from an earlier call.
		    callresult="";
		    
		    String SOAP_ACTION = NameSpace + MethodName;   
		    
		    SoapObject request = new SoapObject(NameSpace, MethodName);
		    request.addProperty("type", "1"); 
		    request.addProperty("iemail", email);	        
		    request.addProperty("uemail", ""); 
		    // The message goes in the title property with each single quote doubled, so "it's" is
		    // sent as "it''s".
		    request.addProperty("title", message.replace("'", "''"));	        
		    request.addProperty("message", "");
		    request.addProperty("when", "");
		    request.addProperty("where", "");
		    request.addProperty("url", "");
		    // The country property carries the value saved under the class key, not a country
		    // name.
		    request.addProperty("country", myclass); 
		    request.addProperty("datastr", "dalviNor");
		    
		    
		    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		    envelope.dotNet = true;
	        envelope.bodyOut = request;	   
	        AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
	        Log.d("WeAndroids", "replymessage 1");
	        try {	        	
	        	Log.d("WeAndroids", "replymessage 2");
	        	hts.call(SOAP_ACTION, envelope);					
		    } catch (IOException e) {
	        	Log.d("WeAndroids", "replymessage 3");
		    	e.printStackTrace();
		        return;          
		    } catch (XmlPullParserException e) {
		    	Log.d("WeAndroids", "replymessage 4");
		        e.printStackTrace();
		        return;
		    }	      
		    // getResponse throws SoapFault on a server fault; that is logged and callresult stays
		    // "".
		    try {
		    	Log.d("WeAndroids", "replymessage 5");
		        Object ro = envelope.getResponse();
		        callresult = ro.toString();
		    } catch (SoapFault e) {	
		    	Log.d("WeAndroids", "login6");
		        e.printStackTrace();		       
		     }   
		    
		    return;
	 }
	 
	 /**
	  * Adapter for eight fixed rows. Each row is a fresh TextView with an icon on the left;
	  * getItem and getItemId return placeholders.
	  */
	 class ListItemAdapter extends BaseAdapter {		

			public int getCount() {
				return imgIds.length;
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return 0;
			}

			public View getView(int position, View contentView,	ViewGroup parent) {
				 TextView textView = new TextView(WeAndroids.this);				 
				 // The markets array must have at least as many entries as imgIds, or indexing by
				 // position fails.
				 String text = getResources().getStringArray(R.array.markets)[position];
				 textView.setText(text);
				 textView.setTextSize(20.0f);				 
				 AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                         ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				 textView.setLayoutParams(layoutParams);
				 textView.setGravity(Gravity.CENTER_VERTICAL);
				 textView.setMinHeight(65);
				 textView.setTextColor(Color.BLACK);
                 // The icon for row n is imgIds[n], so icons and market names pair up by index.
                 textView.setCompoundDrawablesWithIntrinsicBounds(imgIds[position], 0, 0, 0);
                 textView.setPadding(15, 0, 15, 0);
                 textView.setCompoundDrawablePadding(15); 
				 return textView;
			}			
		}	
}
