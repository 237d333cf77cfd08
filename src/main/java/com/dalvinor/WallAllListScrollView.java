/*
 * Shows a scrolling list of wall messages that are either fetched from a SOAP web service or read
 * from a local database table, exposing 20 rows at a time behind a "more" footer button.
 * DownloadXMLURL shows a progress dialog, detaches the adapter and starts a worker thread. That
 * thread posts message 0 to urlhandler to attach the footer, fills WAMessageList and
 * totalUserCount through ParseUserlistXML, then posts message 1 so urlhandler sets the row count
 * and reattaches the adapter. The flags fromServer, saveData and filedownloading are shared
 * between the UI thread and that worker: they choose the data source, decide whether the server
 * reply replaces the cached rows, and block overlapping loads. Row avatars come from a disk cache
 * through returnDiskBitMap, whose background downloads post message 2 so the rows are redrawn once
 * scrolling stops.
 */
package com.dalvinor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.DalreVio.DbTool;
import com.XML.MessageList;
import com.XML.UserListHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity is its own scroll listener, so onScroll and onScrollStateChanged keep lastItem and
 * scrollState current; the footer button and urlhandler read both fields.
 */
public class WallAllListScrollView extends ListActivity implements AbsListView.OnScrollListener {

	 /**
	  * Ids of the two options-menu entries, added in onCreateOptionsMenu and matched in
	  * onOptionsItemSelected.
	  */
	 public static final int ITEM0=Menu.FIRST;
	 public static final int ITEM1=Menu.FIRST + 1;

	 /**
	  * Name of the private SharedPreferences file, followed by the keys that onCreate reads from
	  * it.
	  */
	 public static final String SETTING_INFO="setting_infos";
	 public static final String NAME="email";	
	 public static final String CountryName="country";
	 public static final String CityName="city";
	 public static final String MYCLASS="class";
	 public static final String StateName="state";
	 
	/**
	 * Upper bound on exposed rows: the footer button stops growing the list past it, and onScroll
	 * removes the footer once the adapter reaches it. The filedownload and strSQl arrays are also
	 * sized 500.
	 */
	int count = 500;

	/**
	 * List position of the last visible row, footer included. Example: 20 rows plus the footer at
	 * position 20, with firstVisibleItem 12 and 9 visible rows, gives 12 + 9 - 1 = 20, which
	 * equals listAdapter.count, so the footer is the bottom row.
	 */
	int lastItem;
	// Track the list scroll action
	int scrollState;
	/**
	 * When true the worker calls the web service; when false ParseUserlistXML reads the local
	 * message table instead, which is how the first load in onCreate runs when no search word is
	 * given.
	 */
	boolean fromServer;
	/**
	 * When true, a server reply replaces the cached rows of that type: they are deleted first and
	 * then the new rows are inserted in one batch.
	 */
	boolean saveData;
	 
	Button footerButton;    // same to uMore.xml "button"
	LinearLayout footerProgressBarLayout;  // "Loading"  Progress Bar
	 private ProgressDialog dialog = null;
	 /**
	  * Number of messages placed in WAMessageList by the last parse; it caps listAdapter.count so
	  * getView never indexes past the list.
	  */
	 private int totalUserCount=0;

	 /**
	  * Local copy of the resume flag kept in AppParameter; this class clears it before it opens
	  * another screen, and onResume reloads only when the application object reports true.
	  */
	 boolean needresume;

	 /**
	  * Highest message id found among the local rows, kept as a string and compared numerically;
	  * it starts at "0".
	  */
	 private String latestID;
	 /**
	  * Text of the "all" keyword. It is always the first picker entry, and searching for it stores
	  * the server reply in the local table.
	  */
	 private String allclass;
	 
	    ListView list;
	    private TextView classname;
	    
	    private EditText searchkeywords;
	    private ImageButton btnsearch;
	    private ImageButton btnkeywords;
	    private Button btnMessage;
	    private Button btnRecommend;
	    
	    private View.OnClickListener btnsearchListener=null;
	    private View.OnClickListener btnkeywordsListener=null;
	    private View.OnClickListener btnmessageListener=null;
	    private View.OnClickListener btnrecommendListener=null;
	    
	    /**
	     * Number of filled slots in keywords. The picker shows exactly this many entries.
	     */
	    private int keywordscount;
	    /**
	     * Fixed array of 50 slots, filled by KeywordsXML and by ParseKeywordsXML.
	     */
	    private String[] keywords;

	    /**
	     * Rows behind the adapter, indexed by list position in getView and onListItemClick.
	     * ParseUserlistXML clears and refills it on the worker thread.
	     */
	    private List<MessageList> WAMessageList;
	    
	    private String Country;
	    private String State;
	    private String email;
	    private String ParaWords;
	    private String ParaNext;
	    
	    /**
	     * Adapter whose count field, not the size of WAMessageList, decides how many rows the list
	     * shows.
	     */
	    ListAdapter listAdapter = new ListAdapter();
	    UserListHandler handler = new UserListHandler();   

	    /**
	     * Scratch field written by returnDiskBitMap and returnBitMap to hold the derived cache
	     * file name.
	     */
	    private String imgfilename;
	    /**
	     * Directory under external storage where pictures are cached; every cache path is built by
	     * plain concatenation with it.
	     */
	    private String weareandroid_path;
	    /**
	     * One flag per list position, set once a picture download has started for that row.
	     * getView runs many times for the same row, and the flag keeps it from starting the
	     * download again.
	     */
	    private boolean[] filedownload;
	    private boolean filedownloading;

	    /**
	     * Footer row, inflated once. Message 0 adds it to the list; reloads remove it first, and
	     * onScroll removes it once the adapter reaches count.
	     */
	    View footerView;
	    int visibleItemCount;
	    /**
	     * Finds the views, resets the flags, fills the keyword picker from the local database,
	     * reads the saved settings and the intent extras, and starts the first load. Then it
	     * registers the button listeners. The intent must carry extras with a non-null
	     * "ParaWords", because that value is compared with equals right away.
	     */
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.wall_alllistview);
	        
	        LayoutInflater inflater = LayoutInflater.from(this);

	        // image button identify 
	        btnsearch = (ImageButton) findViewById(R.id.search);
	        searchkeywords = (EditText) findViewById(R.id.searchkeywords);
	        btnkeywords = (ImageButton) findViewById(R.id.btnkeywords);
	        btnMessage = (Button) findViewById(R.id.btnmessage);
	        btnRecommend = (Button) findViewById(R.id.btnrecommend);
	        classname= (TextView) findViewById(R.id.classname);
	        

	        // The string resource is cast to String, so it must be plain text without styling
	        // spans.
	        allclass=(String) getText(R.string.allclass);
	        needresume=false;
	        // Clearing the shared resume flag here keeps onResume, which runs right after
	        // onCreate, from starting a second load.
	        AppParameter appp=(AppParameter) getApplication();
	        appp.setResume(needresume);

	        filedownloading=false;
	        keywords=new String[50];
	        // Starts at "0" so the first numeric comparison in ParseUserlistXML has a valid number
	        // to compare against.
	        latestID="0";
	        fromServer=false;
	        saveData=false;
	        
	        // Inflated without a parent; the list adopts the view when message 0 adds it as a
	        // footer.
	        footerView = inflater.inflate(R.layout.wall_alllistview_footer_more, null);
	        footerButton = (Button) footerView.findViewById(R.id.button);
	        footerProgressBarLayout = (LinearLayout) footerView.findViewById(R.id.linearlayout);
	        footerProgressBarLayout.setVisibility(View.GONE);  // not show now
	        
	        // Initialize picture download flags
	        filedownload=new boolean[500];
	        // Every position starts as "no download started yet".
	        for (int ii=0;ii<500;ii++) {
	        	filedownload[ii]=false;
	        }
	       
	        // Runs before any load, so the picker already holds the "all" label and the class
	        // names when the user opens it.
	        KeywordsXML();

	        // Keys that are missing come back as "", which DownloadXMLURL passes on as the
	        // country.
	        SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
	        email = settings.getString(NAME, "");
	        Country = settings.getString(CountryName, "");
	        Country = settings.getString(CityName, "");
	        Country = settings.getString(MYCLASS, "");
	        State = settings.getString(StateName, "");
	        
	        // 得到Intent对象
	        Intent thisIntent = this.getIntent();
	        Bundle parabunde= thisIntent.getExtras();
	        // ParaNext is read but nothing else in this class uses it; ParaWords is also forwarded
	        // to the message and recommend screens.
	        ParaNext=parabunde.getString("ParaNext");
	        ParaWords=parabunde.getString("ParaWords");

	        // My Pictures
			   weareandroid_path= Environment.getExternalStorageDirectory() + "/dalviNor/";
		       
	     
	        WAMessageList=new ArrayList<MessageList>();
	        
	        String Walls=(String) getText(R.string.walls);
	        setTitle(Walls);
			
	        // No search word means the first list comes from the local table, because fromServer
	        // is still false. A search word instead queries the server without touching the cache.
	        if (ParaWords.equals(""))
	        	DownloadXMLURL("1","",Country);
	        else {
		        // The word is shown in the search box and read back from it, so later reloads in
		        // onResume use the same text.
		        searchkeywords.setText(ParaWords);
	        	String Searchwords = searchkeywords.getText().toString();
	   	        	 // Set before the load so that a tap on search or in the picker is ignored
	   	        	 // until urlhandler clears the flag.
	   	        	 filedownloading=true;
	   	        	 fromServer=true;
		        	 saveData=false;
		            	DownloadXMLURL("1",Searchwords,Country); 
	        }
	        
	        // Regist send event
	        btnmessageListener = new View.OnClickListener() {
	            public void onClick(View v) {
	            	needresume=false;
	           	 	AppParameter appp=(AppParameter) getApplication();
	        		appp.setResume(needresume);
	            	
	           	 	Bundle parabundle = new Bundle();  
	           	 	parabundle.putString("ParaWords",ParaWords);
	            	Intent intent = new Intent(WallAllListScrollView.this, WriteWallMessage.class);
	     	        intent.putExtras(parabundle);
	                startActivity(intent);
	            }
	        };
	        btnMessage.setOnClickListener(btnmessageListener);
	        
	         // Regist recommend event
	        btnrecommendListener = new View.OnClickListener() {
	            public void onClick(View v) {
	            	needresume=false;
	           	 	AppParameter appp=(AppParameter) getApplication();
	        		appp.setResume(needresume);
	        		
	           	 	Bundle parabundle = new Bundle();  
	           	 	parabundle.putString("ParaWords",ParaWords);
	            	Intent intent = new Intent(WallAllListScrollView.this, WriteRecommendMessage.class);
	     	        intent.putExtras(parabundle);
	                startActivity(intent);
	            }
	        };
	        btnRecommend.setOnClickListener(btnrecommendListener);

	        
	        // Regist search event
	        btnsearchListener = new View.OnClickListener() {
	            public void onClick(View v) {
	   	         String Searchwords = searchkeywords.getText().toString();
		   	         // filedownloading blocks a second load while one is running. urlhandler
		   	         // clears it in cases 1 and 3.
		   	         if (!filedownloading) {
		   	        	 filedownloading=true;
		   	        	 // Picking the "all" label keeps the current rows on screen and saves the
		   	        	 // reply to the cache. Any other word first hides every row (count 0) and
		   	        	 // leaves the cache alone.
		   	        	 if (Searchwords.equals(allclass)){
			        	 saveData=true;
			        	 // The footer is removed before every reload because message 0 adds it
			        	 // again; without the removal, each load would stack one more footer.
			        	 list.removeFooterView(footerView);
	   	        		 footerButton.setVisibility(View.GONE);  
		   	        	 }
		   	        	 else {
		   	        	 saveData=false;	
		   	        	 list.removeFooterView(footerView);
	   	        		// Dropping the count to 0 before the refresh means the list asks getView
	   	        		// for no rows while the worker rewrites WAMessageList.
	   	        		listAdapter.count = 0;
	   	        		listAdapter.notifyDataSetChanged();
	   	        		 footerButton.setVisibility(View.GONE);  
		   	        	 }
	   		        	 fromServer=true;
			            	DownloadXMLURL("1",Searchwords,Country);        	 
	   	         }
	            }
	        };
	        btnsearch.setOnClickListener(btnsearchListener);

	          
	        // Regist keywords event
	        btnkeywordsListener = new View.OnClickListener() {
	            public void onClick(View v) {
	            	// KeywordsXML puts the "all" label in slot 0, so the picker normally has at
	            	// least one entry.
	            	if (keywordscount>0) {
	           	 	// Copies only the filled slots into the CharSequence array that the dialog
	           	 	// needs.
	           	 	CharSequence[] keywordsdata = new CharSequence[keywordscount];
	        		  for (int sti=0;sti<keywordscount;sti++) {
	        			  keywordsdata[sti]=keywords[sti].subSequence(0, keywords[sti].length());
	        		  }
	        		  
	                 AlertDialog.Builder builderkeywords = new AlertDialog.Builder(WallAllListScrollView.this);
	                  builderkeywords.setTitle("Please select");
	                  builderkeywords.setItems(keywordsdata, new DialogInterface.OnClickListener() {
	                      public void onClick(DialogInterface dialog, int item) {
	          	        	 searchkeywords.setText(keywords[item]);
	          	        	 classname.setText(keywords[item]);
	          	        	 // Entry 0 is the "all" label and is used as it is. Every other entry
	          	        	 // loses its first character before it goes into the search box and
	          	        	 // the label, so "xAbc" becomes "Abc".
	          	        	 if (item!=0) {
	          	        		 searchkeywords.setText(keywords[item].substring(1));
	          	        		 classname.setText(keywords[item].substring(1));
	          	        	 }
	          	        	 dialog.dismiss();
	          	        	 
		   	         String Searchwords = searchkeywords.getText().toString();
		   	         // From here on this follows the search button exactly, including the guard on
		   	         // filedownloading.
		   	         if (!filedownloading) {
		   	        	 filedownloading=true;
		   	        	 if (Searchwords.equals(allclass)){
			        	 	 saveData=true;
			        	 list.removeFooterView(footerView);
	   	        		 footerButton.setVisibility(View.GONE);  
		   	        	 }
		   	        	 else {
		   	        		 saveData=false;	
			        	 list.removeFooterView(footerView);
	   	        		listAdapter.count = 0;
	   	        		listAdapter.notifyDataSetChanged();
	   	        		 footerButton.setVisibility(View.GONE);  
		   	        	 }
	   		        	 fromServer=true;
			            	 DownloadXMLURL("1",Searchwords,Country);        	 
	   	         }	        	 
	                      }
	                  });
	                  // A null listener means Cancel only closes the dialog.
	                  builderkeywords.setNegativeButton("Cancel", null);
	                  AlertDialog keywordsalert = builderkeywords.create();
	                  keywordsalert.show();
	            	}
	            }
	        };
	        btnkeywords.setOnClickListener(btnkeywordsListener);


	        
	    	// Grows the list by 20 rows after a 1000 ms delay with the progress bar showing. The
	    	// count is capped at totalUserCount: with 45 messages and 40 rows shown, 40 + 20 = 60
	    	// is cut to 45.
	    	footerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("WallApp",String.valueOf(totalUserCount));
					Log.d("WallApp",String.valueOf(listAdapter.count));
					Log.d("WallApp",String.valueOf(lastItem));
					// make sure clicked bottom item
					if(lastItem == listAdapter.count  && scrollState == SCROLL_STATE_IDLE ){

						// A tap counts only when the footer is the last visible position and the
						// list is not scrolling.
						footerButton.setVisibility(View.GONE);   
						footerProgressBarLayout.setVisibility(View.VISIBLE);
						if (listAdapter.count <= count) {
							// The Handler is created on the UI thread, so the delayed runnable
							// also runs there and may touch the adapter and views.
							new Handler().postDelayed(new Runnable() {
								public void run() {
									Log.d("WallApp","点击增加20-Click More");
									listAdapter.count += 20;
									if (listAdapter.count>totalUserCount) listAdapter.count=totalUserCount;
									listAdapter.notifyDataSetChanged();
		
									footerButton.setVisibility(View.VISIBLE);//button display
									footerProgressBarLayout.setVisibility(View.GONE);  // "Loading" ProgressBar not show
								}
							}, 1000);
						}
					}
					

				}
	    	});
	    }
	 	   
		/**
		 * Reloads from the server only when the shared resume flag is set. An empty search box
		 * reloads everything and saves it to the cache; any other text reloads that search without
		 * saving. The flag is false after onCreate, so the first onResume does nothing.
		 */
		@Override
		protected void onResume() {
			super.onResume();
			 AppParameter appp=(AppParameter) getApplication();
			 needresume=appp.getResume();
			 
	         if (needresume) {   	        	
		         String Searchwords = searchkeywords.getText().toString();
		         // Here an empty box marks the "all" case, while the search handlers compare
		         // against the allclass label instead.
		         if (Searchwords.equals("")) {
		        	 saveData=true;
		        	 list.removeFooterView(footerView);
      	        	 footerButton.setVisibility(View.GONE);  
		         }
	        	 else {
		        	 saveData=false;	
		        	 list.removeFooterView(footerView);
       	        	 listAdapter.count = 0;
       	        	 listAdapter.notifyDataSetChanged();
       	        	 footerButton.setVisibility(View.GONE);  
		         }
	        	 fromServer=true;
	        	 // Unlike the search handlers, this path does not check or set filedownloading.
	        	 DownloadXMLURL("1",Searchwords,Country); 	
	         }
		    
		}
	    

		// Menulistener implement
	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        super.onCreateOptionsMenu(menu);
	     
	         // Menu labels come from string resources. Returning true makes the menu appear.
	         String text=(String) getText(R.string.create);
	         String text1=(String) getText(R.string.globalwalls);
	         menu.add(0, ITEM0, 0, text);
	         menu.add(0, ITEM1, 0, text1);
	         return true;
	    }

	    /**
	     * ITEM0 opens the message writer without any extras. ITEM1 empties the search box and
	     * reloads every message from the server without caching it. Both cases end in the
	     * superclass call.
	     */
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        case ITEM0:  // write a new wall message
            	needresume=false;
            	AppParameter appp=(AppParameter) getApplication();
        		appp.setResume(needresume);
	        	Intent intent = new Intent(WallAllListScrollView.this, WriteWallMessage.class);
                startActivity(intent);
	        	
	            break;
	        case ITEM1:  // reload all messages from the server
	        	
	        	  // Because the box is cleared first, the criteria sent to the service is the
	        	  // empty string.
	        	  searchkeywords.setText("");	        	 
	        	 
		        	 String Searchwords = searchkeywords.getText().toString();
		        	 saveData=false;		
		        	 list.removeFooterView(footerView);
      	        	 listAdapter.count = 0;
      	        	 listAdapter.notifyDataSetChanged();
      	        	 footerButton.setVisibility(View.GONE);  
		        	 fromServer=true;
		            DownloadXMLURL("1",Searchwords,Country); 
		            break;
	        }
	        return super.onOptionsItemSelected(item);
	    }
    
    

    /**
     * Copies every field of the tapped message into the extras for the detail screen, with "stype"
     * left empty. The position indexes WAMessageList directly, so the rows must stay in the same
     * order as that list.
     */
    @Override   
    protected void onListItemClick(ListView l, View v, int position, long id) {   
    	// add parameter object and transfer to next screen
        Bundle parabundle = new Bundle();   
        // "firstlastname" and "iname" both carry getiname().
        parabundle.putString("firstlastname",WAMessageList.get(position).getiname());
        parabundle.putString("mid",WAMessageList.get(position).getmid());
        parabundle.putString("iemail",WAMessageList.get(position).getiemail());
        parabundle.putString("iname",WAMessageList.get(position).getiname());
        parabundle.putString("ilogo",WAMessageList.get(position).getilogo());
        parabundle.putString("title",WAMessageList.get(position).gettitle());
        parabundle.putString("message",WAMessageList.get(position).getmessage());
        parabundle.putString("when",WAMessageList.get(position).getwhen());
        parabundle.putString("where",WAMessageList.get(position).getwhere());
        parabundle.putString("url",WAMessageList.get(position).geturl());
        parabundle.putString("image",WAMessageList.get(position).getimage());
        parabundle.putString("time",WAMessageList.get(position).getmtime());
        parabundle.putString("stype","");
            Intent intent = new Intent(WallAllListScrollView.this, WAWallMessageInfo.class); 
            intent.putExtras(parabundle);
            startActivity(intent);          
    }

		/**
		 * Keeps lastItem and visibleItemCount current for the footer button, and drops the footer
		 * once the adapter shows count (500) rows or more.
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			this.visibleItemCount = visibleItemCount;
			Log.d("WallApp","firstVisibleItem-"+String.valueOf(firstVisibleItem));
			Log.d("WallApp","visibleItemCount-"+String.valueOf(visibleItemCount));
			lastItem = firstVisibleItem + visibleItemCount - 1;//count incloud the footView
			System.out.println(listAdapter.count);
			if(listAdapter.count >= count){
				list.removeFooterView(footerView);
			}
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The footer button and message 2 both read this value to act only when the list is
			// idle.
			this.scrollState = scrollState;
			// refresh the rows once scrolling has stopped
			if (this.scrollState == SCROLL_STATE_IDLE){
				listAdapter.notifyDataSetChanged();
			}
		}
	    
	    /**
	     * Adapter over WAMessageList. Its own count field is the number of exposed rows, set by
	     * urlhandler and the footer button. getItem and getItemId both return the position itself.
	     */
	    class ListAdapter extends BaseAdapter {
	        /**
	         * Starts at 20, and must never exceed the size of WAMessageList because getView
	         * indexes that list by position.
	         */
	        int count = 20;

	        public int getCount() {
	            return this.count;
	        }

	        public Object getItem(int position) {
	            return position;
	        }

	        public long getItemId(int position) {
	            return position;
	        }

	       
	        
	        /**
	         * Builds a fresh row for each call instead of reusing convertView. It fills the avatar
	         * from the disk cache, prefixes the title with the addressee, cuts the body to 60
	         * characters and sets the time and the author name.
	         */
	        public View getView(int position, View convertView, ViewGroup parent) {
	            
	            LayoutInflater inflater = LayoutInflater.from(WallAllListScrollView.this);
	            View view=inflater.inflate(R.layout.wall_alllistview_item, null);
	            final ImageView imguser=(ImageView) view.findViewById(R.id.userimg);
	            ImageView defaultimg=(ImageView) view.findViewById(R.id.defaultimg);
	            	String imageUrl= "";
	            	 // Both branches build the avatar address from ilogo; only the visibility of
	            	 // defaultimg depends on whether the message carries an image.
	            	 if (WAMessageList.get(position).getimage().equals("")) {
	            		 imageUrl="http://www.wall-service.example"+WAMessageList.get(position).getilogo();
	            		 defaultimg.setVisibility(View.GONE);
	            	 }else {
	            		 imageUrl="http://www.wall-service.example"+WAMessageList.get(position).getilogo();
	             		 defaultimg.setVisibility(View.VISIBLE);
	            	 }
	            	 
	            	 // Returns null until the picture is cached. A later message 2 refresh calls
	            	 // getView again, and by then the file can be decoded.
	            	 Bitmap picmap=returnDiskBitMap(imageUrl,position);
	            	 
	            	 if (picmap!=null) 
	            	 imguser.setImageBitmap(picmap);
	             
	            TextView tv=(TextView) view.findViewById(R.id.tv);

	            TextView Info3=(TextView) view.findViewById(R.id.info3);

	            TextView Info1=(TextView) view.findViewById(R.id.info1);
	            TextView Info2=(TextView) view.findViewById(R.id.info2);

	            String tostar="";
	            // A uname holding a comma is split into two parts. When the "chinese" resource is
	            // "0" the second part is used in an English "(To ...)" prefix; otherwise the first
	            // part is used. For example, "A,B" gives "(To B)".
	            if (WAMessageList.get(position).getuname().trim().contains(",")) {
	            	String[] tostrname=WAMessageList.get(position).getuname().split(",");
	            	if (getText(R.string.chinese).equals("0")) 
	            	tostar="(To "+tostrname[1]+")";
		            else
		            	tostar="(对"+tostrname[0]+"说)";	
			         
	            }
	            Info1.setText(tostar+WAMessageList.get(position).gettitle());
	            
	            // A body of 61 characters or more is cut to its first 60 characters plus "...".
	            if (WAMessageList.get(position).getmessage().length()>60)
	            	Info2.setText(WAMessageList.get(position).getmessage().substring(0, 60)+"...");
	            else
	            	Info2.setText(WAMessageList.get(position).getmessage());
	            
	            Info3.setText(WAMessageList.get(position).getmtime());
	            tv.setText(WAMessageList.get(position).getiname());
	                      
	            return view;
	        }
	 
	    }

	    /**
	     * Maps an image address to a cache file and returns the decoded bitmap, or null. If the
	     * file is missing and no download has started for this position, it starts one in the
	     * background and marks the position. The last path segment must be at least 4 characters
	     * long, and position must be below 500.
	     */
	    public Bitmap returnDiskBitMap(String url,int position) {
	    	Bitmap bitmap=null;
	 	 	String imageUrl=url;
	 	 	String[] imgfile=imageUrl.split("/");
	 	 	imgfilename = imgfile[imgfile.length-1];
	 	 	
	 		// The last 4 characters, assumed to be an extension, are replaced by ".jpg", then "/"
	 		// is stripped and ".." becomes ".". For example, ".../logo12.png" becomes
	 		// "logo12.jpg".
	 		imgfilename=String.copyValueOf(imgfilename.toCharArray(), 0, imgfilename.length()-4);
	 	    imgfilename=imgfilename+".jpg";
	 	 	imgfilename=imgfilename.replace("/", "");
	 	 	imgfilename=imgfilename.replace("..", ".");
	 	    
	 	   File myCaptureFile = new File(weareandroid_path + imgfilename);
	 	   if (!myCaptureFile.exists()){
	 		if (!filedownload[position]) {   
	            imgfile=imageUrl.split("/");
	 	 		String timgfilename=imgfile[imgfile.length-1];
	 		
	 			String.copyValueOf(timgfilename.toCharArray(), 0, timgfilename.length()-4);
	 			imgfilename.concat(".jpg");
	 			imgfilename.replace("/", "");
	 			timgfilename=imgfilename.replace("..", ".");
	            	// The name handed to DownloadPicture is imgfilename as derived above, so the
	            	// thread saves to the same file that the existence check looks at.
	            	DownloadPicture(imageUrl,position,timgfilename);
	            	 filedownload[position]=true;
	            }
	          } else{
	        	  BitmapFactory.Options options = new BitmapFactory.Options();
		          bitmap =BitmapFactory.decodeFile(weareandroid_path + imgfilename,options);
		          // A cached file that cannot be decoded is deleted and null is returned for this
		          // call.
		          if (bitmap==null) {
            		  myCaptureFile.delete();
		        	  Log.d("WallApp","打开文件失败!");
		          }
	        	  }
			return bitmap;
	 		
	    }

	    private boolean DownloadPicture(final String url,final int iposition,final String diskfilename) {        
	        // The download runs on its own thread and the method returns true at once. The result
	        // arrives only as message 2 or 3; a picture that cannot be fetched or decoded is not saved and sends neither.
	        new Thread() {
	            @Override
	            public void run() {
	            	Log.d("WallApp","启动线程:"+String.valueOf(iposition)+":"+url);
	            	// The file is written under the name chosen by the caller, not a name taken
	            	// from the address.
	            	File myCaptureFile = new File(weareandroid_path + diskfilename);
	            	Log.d("WallApp","启动线程下载为"+ diskfilename);
	            		if (!url.contains(diskfilename))       				
	            		{
	            			Log.d("WallApp","Bullshit XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
	            		}	            	
	            	
	            	URL myFileUrl = null;  
	                Bitmap bitmap = null;      
	                try {
						myFileUrl = new URL(url);
				  	}
		        	catch (MalformedURLException e) {
		        		e.printStackTrace();
		        		Log.d("WallApp","URL error");
		        		sendMsg(3);
		        		return;
		        	}
	                try {
						HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
						conn.setDoInput(true);
						conn.connect();
						InputStream is = conn.getInputStream();
						// decodeStream returns null for a body that is not an image; the null
						// check below then ends the thread without writing a file.
						bitmap = BitmapFactory.decodeStream(is);
						is.close();    
			 		} catch (IOException e) {
			 			e.printStackTrace();
		        		Log.d("WallApp","getInputStream error");
		        		return;
			 		}
	                if (bitmap == null) return;
	                	
		                try {
		                		FileOutputStream output = new FileOutputStream(myCaptureFile);
		               		          
		                    //Compress the bitmap   
		                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)) {
			                    Log.d("WallApp","线程保存文件成功!"+weareandroid_path + diskfilename);
			                    Log.d("WallApp","线程保存文件成功!"+url);
			              	    sendMsg(2);
		                    } else {
			                    Log.d("WallApp","保存文件失败!"+weareandroid_path + diskfilename);
			                    Log.d("WallApp","FileOutputStream error");
				        		sendMsg(3);
		                    }         							 			
				 			
				 			try {
		                        output.close();
						 			
				 			}
				 			catch (IOException e) {
			                    Log.d("WallApp","保存文件失败!"+weareandroid_path + diskfilename);
							e.printStackTrace();
			                    Log.d("WallApp","FileOutputStream error");
				        		sendMsg(3);

			            	}
				 			
	                	}
	                
		                catch (FileNotFoundException e) {		               
		                    Log.d("WallApp","保存文件失败!"+weareandroid_path + diskfilename);
							e.printStackTrace();
		                    Log.d("WallApp","FileOutputStream error");
			        		sendMsg(3);
		           		}	        			
	            }
	        }.start();
	        return true; 
	    }


	 		/**
	 		 * Synchronous form of the cache lookup: it uses the same file-name rule as
	 		 * returnDiskBitMap, but downloads and saves a missing picture on the calling thread
	 		 * and returns the fresh bitmap. It returns null if the download or the decode fails.
	 		 */
	 		public Bitmap returnBitMap(String url,int position) {
	 		URL myFileUrl = null;  
	        Bitmap bitmap = null; 
	 	 	String imageUrl=url;
	 	 	String[] imgfile=imageUrl.split("/");
	 	 	imgfilename = imgfile[imgfile.length-1];
	 		imgfilename=String.copyValueOf(imgfilename.toCharArray(), 0, imgfilename.length()-4);
	 	    imgfilename=imgfilename+".jpg";
	 	 	imgfilename=imgfilename.replace("/", "");
	 	 	imgfilename=imgfilename.replace("..", ".");
	    
	 	   File myCaptureFile = new File(weareandroid_path + imgfilename);
	 	   if (!myCaptureFile.exists()) {
	 	 	try {
	 			myFileUrl = new URL(url);
	 		} catch (MalformedURLException e) {
	 			e.printStackTrace();
	 		}
	 		try {
	 			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
	 			conn.setDoInput(true);
	 			conn.connect();
	 			InputStream is = conn.getInputStream();
	 			bitmap = BitmapFactory.decodeStream(is);
	 			is.close();    
	 		} catch (IOException e) {
	 			e.printStackTrace();
	 		}
	 		if (bitmap == null) return null;
	 		
	 		try {
	 			FileOutputStream output = new FileOutputStream(myCaptureFile);
	 			         
	               //Compress the bitmap   
	               if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)) {
	                   Log.d("WallApp","其他保存文件成功!"+weareandroid_path + imgfilename);
	               } else {
	                   Log.d("WallApp","保存文件失败!"+weareandroid_path + imgfilename);
	               }
	 			
	 			try {
	                    output.close();
	 			}
	 			catch (IOException e) {
	                    Log.d("WallApp","保存文件失败!"+weareandroid_path + imgfilename);
					e.printStackTrace();
	               	}
	 			
	 		}
	                   
	 		catch (FileNotFoundException e) {
                    Log.d("WallApp","保存文件失败!"+weareandroid_path + imgfilename);
					e.printStackTrace();
	           	}
	       		}else{
	       		// When the file already exists, it is decoded from disk with default options.
	       		Log.d("WallApp","准备打开文件成功2-"+weareandroid_path + imgfilename);
	       		BitmapFactory.Options options = new BitmapFactory.Options();
	             bitmap =BitmapFactory.decodeFile(weareandroid_path + imgfilename,options);
	             if (bitmap!=null) {
	            	 Log.d("WallApp","打开文件成功2!");
	             }
       			}
	 		return bitmap;
	 		}
	 		
	 		
	 		/**
	 		 * Wraps a code in a Message and queues it on urlhandler, so worker threads can report
	 		 * to the UI thread.
	 		 */
	 		private void sendMsg(int flag) {
	 			Message msg = new Message();
	 			msg.what = flag;
	 			urlhandler.sendMessage(msg);
	 			}

	 			/**
	 			 * Created as a field while the activity is built on the UI thread, so
	 			 * handleMessage runs there. The codes are 0 to attach the footer, 1 when a list
	 			 * load has finished, 2 when a picture was saved, and 3 on a failure.
	 			 */
	 			private Handler urlhandler = new Handler() {
	 			@Override
	 			public void handleMessage(Message msg) {
	 				switch (msg.what) {
	 				case 0:
	 					Log.d("WallApp","case 0");
	 					// list is first assigned here, by the first load's message 0; the click
	 					// handlers and onResume dereference it later.
	 					list = getListView();
	 					list.addFooterView(footerView);
	 					break;
	 				case 1:
	     				// The dialog was created in DownloadXMLURL before the worker posted this
	     				// message.
	     				dialog.dismiss();			
	 					Log.d("WallApp","Fill data OK");
	 		            // At most the first 20 rows are exposed; the footer button appears only
	 		            // when more remain.
	 		            if (totalUserCount<=20) {
	 		            	// Examples: 7 messages give count 7 with the button hidden; 45
	 		            	// messages give count 20 with the button shown.
	 		            	listAdapter.count=totalUserCount;
	 		            	footerButton.setVisibility(View.GONE);   
	 		            	footerProgressBarLayout.setVisibility(View.GONE);
	 		            }else {
	 		            	listAdapter.count=20;
	 		            }
	 		            if (totalUserCount>20) footerButton.setVisibility(View.VISIBLE);
	 		            if (totalUserCount == 0) {
	 		                ParaWords.equals("");
	 		    				String pleaserefresh=(String) getText(R.string.pleaserefresh);
	 		    				Toast.makeText(WallAllListScrollView.this, pleaserefresh, Toast.LENGTH_LONG).show();
	 		            }
	 		            // Reattaches the adapter that DownloadXMLURL detached, now that
	 		            // WAMessageList holds the new rows, and registers this activity as the
	 		            // scroll listener.
	 		            list.setAdapter(listAdapter);
	 			        list.setOnScrollListener(WallAllListScrollView.this);
	 			        filedownloading=false;
	 					break;
					case 2:
	       				// Refreshes only while idle, so rows are not rebuilt during a fling;
	       				// onScrollStateChanged refreshes again when scrolling stops.
	       				if (scrollState==SCROLL_STATE_IDLE){
		 					listAdapter.notifyDataSetChanged();
	       				}
	 		            if (totalUserCount == 0) {
	 		    				String Please=(String) getText(R.string.pleaserefresh);
	 		    				Toast.makeText(WallAllListScrollView.this, Please, Toast.LENGTH_LONG).show();
	 		            }	 
					break;
					case 3:
	     				// Closes the progress dialog and lets the search and picker handlers start
	     				// a new load.
	     				dialog.dismiss();			
	 					Log.d("WallApp","Download error");
	 		            	filedownloading=false;
	 				default:
	 				break;
	 				}
	 				
	 			super.handleMessage(msg);
	 			 }
	 			};
	 			
	 		// Fetches the search keywords from the web service
	 				private boolean DownloadKeywords(final String type) {
	 			        boolean ikeywords=true;
	 			        
	 			  
	 			        final String NameSpace="http://microsoft.com/webservices/";
	 			        final String webURL="http://www.wall-service.example/Service.asmx";
	 			        final String MethodName="getmessagekeywords";
	 			        final String SOAP_ACTION=NameSpace+MethodName;
	 					SoapObject request;
	 						 request=new SoapObject(NameSpace,MethodName);
	 		        	 request.addProperty("type",type);
	 					// The country sent is the Country field read from the settings in
	 					// onCreate.
	 					request.addProperty("country",Country);
	 					request.addProperty("datastr","dalviNor");
	 					 
	 				            
	 			        
	 					SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
	 					envelope.dotNet=true;
	 					//由于是.NET开发的webservice，所以这里要设置为true
	 					envelope.bodyOut=request;
		     
	 					AndroidHttpTransport hts=new AndroidHttpTransport(webURL);
	 					Log.d("WallApp","AndroidHttpTransport");
	 					try {
	 						hts.call(SOAP_ACTION, envelope);
	 					Log.d("WallApp","envelope");
	 					} catch (IOException e) {
	 			        	sendMsg(3);
	 						e.printStackTrace();
	 						return false;
	 					} catch (XmlPullParserException e) {
	 			        	sendMsg(3);
	 						e.printStackTrace();
	 						return false;
	 					}
	 					// A fault reply is checked before the body is cast to SoapObject.
	 					if (envelope.bodyIn instanceof SoapFault) {
	 						sendMsg(3);
	 						return false;
	 					}

	 					SoapObject so=(SoapObject)envelope.bodyIn;//远程调用成功
	 					Log.d("WallApp","bodyIn");
	 					
	 					// The reply is parsed from the text form of the SoapObject, not walked as
	 					// objects.
	 					String strResult=so.toString();
	 		        	// contains="anyType"). need a for loop
	 					ParseKeywordsXML(strResult);

	 		            Log.d("WallApp",strResult);
	 		            
	 		            if (keywordscount <= 0) {
	 		            ikeywords=false;
	 		            }
	 					 
	 			        return ikeywords;
	 				    }
	 			        
	 				    /**
	 				     * Splits the text on "KeyWords=anyType"; each piece after the first is one
	 				     * record, so keywordscount is the number of pieces minus one. A record's
	 				     * value runs from just after "words=" to two characters before "count=":
	 				     * the piece "{words=Abc; count=3; }" yields "Abc". Writing starts at slot
	 				     * 0, which replaces the "all" label.
	 				     */
	 				    public void ParseKeywordsXML (String inStream){	 				    	
	 				    		String[] XMLElement = {"words","count"};
	 			               
	 				    		Log.d("WallApp",inStream);
	 			                String[] UserData=inStream.split("KeyWords=anyType");
	 			                keywordscount = UserData.length-1;
	 			                
	 			                for (int i=1;i<UserData.length;i++) {
	 			                	for (int j=0;j<XMLElement.length-1;j++) {
	 			                	int k1 = UserData[i].indexOf(XMLElement[j]+"=");
	 			                	int k2 = UserData[i].indexOf(XMLElement[j+1]+"="); 
	 			                	keywords[i-1]=UserData[i].substring(k1+XMLElement[j].length()+1, k2-2);
	 			                	}
	 			                }
	 		     	    }		
	 		         

	 		// Loads the search keywords from the local class table
	 		 		  public void KeywordsXML () {
	 		    		  CharSequence chinese=getText(R.string.chinese);
	 		              
	 		    		  keywordscount=0;
	 		              keywords[keywordscount]=allclass;
	 		              keywordscount++;
	 		           
	 		        DbTool db5=new DbTool(this);
	 		        Cursor wordsCursor=db5.SelectClass("");
	 		        if (wordsCursor.moveToFirst()){
	 		        do {
	 		        	if (chinese.equals("0"))
	 		        	keywords[keywordscount]=wordsCursor.getString(2);
	 		        	else
		 		        keywords[keywordscount]=wordsCursor.getString(4);
		                keywordscount++;
	 		        }while(wordsCursor.moveToNext());}
	 		    	// The cursor is closed before its database helper.
	 		    	wordsCursor.close();
	 		        db5.close();
	 		    } 
	 		    
		 		// Loads the message list on a worker thread and reports the result to urlhandler
	 				private boolean DownloadXMLURL(final String type,final String criteria,final String country) {
	 					String wait = (String) getText(R.string.wait);
	 				        dialog = ProgressDialog.show(this,null, wait,true, true);
	 				        // The worker refills WAMessageList, so the list lets go of the adapter until case 1.
	 				        if (list != null) list.setAdapter(null);

	 			        new  Thread() {
	 			            public  void run() {

							Log.d("WallApp","DownloadXMLURL-1");
	 				        final String NameSpace="http://microsoft.com/webservices/";
	 				        final String webURL="http://www.wall-service.example/Service.asmx";
	 				        final String MethodName="getmessagelist";
	 				        final String SOAP_ACTION=NameSpace+MethodName;
	 				        String result = "";
	 					SoapObject request;
	 	                     // Message 0 is queued before the network call, so urlhandler has
	 	                     // assigned list and added the footer before message 1 reaches the
	 	                     // adapter.
	 	                     sendMsg(0);  
	 	                     if (fromServer) {
	 						 request=new SoapObject(NameSpace,MethodName);
	 			        	request.addProperty("type",type);
	 			        	// The id "0" and an empty email are sent on every request; only type,
	 			        	// criteria and country vary.
	 			        	request.addProperty("mid","0");
	 			        	request.addProperty("email","");				        	
	 			        	request.addProperty("criteria",criteria);
	 						request.addProperty("country",country);
	 						request.addProperty("datastr","dalviNor");
	 						 
	 				            
	 				        
	 						SoapSerializationEnvelope envelope=new SoapSerializationEnvelope(SoapEnvelope.VER11);
	 						envelope.dotNet=true;
	 						//由于是.NET开发的webservice，所以这里要设置为true
	 						envelope.bodyOut=request;
	 			     
	 						AndroidHttpTransport hts=new AndroidHttpTransport(webURL);
	 						Log.d("WallApp","AndroidHttpTransport");
	 						try {
	 							hts.call(SOAP_ACTION, envelope);
	 						Log.d("WallApp","envelope");
	 						} catch (IOException e) {
	 				        	sendMsg(3);
	 							e.printStackTrace();
	 							// A failed call reports message 3 and returns without message 1,
	 							// so the list stays empty until the next load.
	 							return;
	 						} catch (XmlPullParserException e) {
	 				        	sendMsg(3);
	 							e.printStackTrace();
	 							return;
	 						}
	 						if (envelope.bodyIn instanceof SoapFault) {
	 							sendMsg(3);
	 							return;
	 						}
	 			
	 						SoapObject so=(SoapObject)envelope.bodyIn;//远程调用成功
	 						Log.d("WallApp","bodyIn");
	 	
	 		                // The result is the text form of the reply, and ParseUserlistXML cuts
	 		                // the records out of it.
	 		                result=so.toString();//得到服务器返回的数组
	 		                ParseUserlistXML(result,type);
	 		                Log.d("WallApp","result");
	 		                try {
	 						Thread.sleep(100);
	 						} catch (InterruptedException e) {
	 			        		sendMsg(3);
	 							e.printStackTrace();
	 							return;
	 						}		
	 	        		}else  {		            	              
	 		                // In the local branch result is still "", and ParseUserlistXML ignores
	 		                // its text when fromServer is false.
	 		                ParseUserlistXML(result,type);
	 	        		}	
	 	              // Sent after both branches, so urlhandler can show whatever ParseUserlistXML
	 	              // left in WAMessageList.
	 	              sendMsg(1);   
	 			            
	 			            }
	 			        }.start();

	 			        return true;
	 					
	 				}
	 		        
	 				 /**
	 				  * Runs on the worker thread. It resets totalUserCount and WAMessageList, then
	 				  * refills them either from the server text or from the local table, as
	 				  * fromServer decides. With saveData set, the server rows also replace the
	 				  * cached rows of the given type.
	 				  */
	 				 public void ParseUserlistXML (String inStream,String type){
	                     // Field names in the order they appear in each server record. A value
	                     // ends where the next name starts, so "now" only marks the end of "uname"
	                     // and is never stored.
	                     String[] XMLElement = {"ID", "type","iemail","iname","ilogo","uemail","title","when","where"
	                    		 ,"Message","image","url","mtime","replynumber","uname","now"};
	                   
	                     this.totalUserCount = 0;   
	                     WAMessageList.clear();
	                     if (fromServer) {
	                     
	                     // One encoded row per message, for the batch insert; it has room for 500
	                     // messages.
	                     String[] strSQl=new String[500];
	                     
	                     if (saveData) {
	                     DbTool db6=new DbTool(this);
	                     db6.deletallemessage(type);
	                     db6.close();
	                     }
	                     
	                     Log.d("WallApp",inStream);
	                     // Each piece after the first holds one message record.
	                     String[] UserData=inStream.split("MList=anyType");
	                     for (int i=1;i<UserData.length;i++) {
	                     MessageList messagelist = new MessageList();
	     		        for (int j=0;j<XMLElement.length-1;j++) {
	                    // A field's value starts after "name=" and stops two characters before the
	                    // next field's name, dropping the "; " separator. From "ID=12; type=1;
	                    // ..." this yields "12" for ID.
	                    int k1 = UserData[i].indexOf(XMLElement[j]+"=");
	                    int k2 = UserData[i].indexOf(XMLElement[j+1]+"="); 
	                    Log.d("WallApp","UserData-k1-"+String.valueOf(j)+" "+String.valueOf(k1));
	                    Log.d("WallApp","UserData-k2-"+String.valueOf(k2));
	                    // The index j picks the setter; the order matches XMLElement. Some fields
	                    // also drop the "anyType{}" text that marks an empty value.
	                    if (j==14){
	               		 messagelist.setuname(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
	                    }
	                    if (j==13){
	               		 messagelist.setreplynumber(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
	                    }
	                    if (j==12){
	               		 messagelist.setmtime(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
	                    }

	                    if (j==11){
	               		 messagelist.seturl(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2).replace("anyType{}", ""));
	                    }
	                    if (j==10) {

	                   		 messagelist.setimage(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2).replace("anyType{}", ""));
	                    		 // Download the message image
	                    		 DownloadImageFile("2",UserData[i].substring(k1+XMLElement[j].length()+1, k2-2).replace("anyType{}", ""));
	                    }
	                    if (j==9)
	               		 messagelist.setmessage(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2).replace("anyType{}", ""));
	                    if (j==8)
	               		 messagelist.setwhere(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2).replace("anyType{}", ""));
	                    if (j==7)
	               		 messagelist.setwhen(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2).replace("anyType{}", ""));
	                    if (j==6)
	               		 messagelist.settitle(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
	                    if (j==5)
	               		 messagelist.setuemail(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2).replace("anyType{}", ""));
	                    if (j==4){
	               		 messagelist.setilogo(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
	               		 // Avatars are cached with type "1" and saved as JPEG under their original
	               		 // file name.
	               		 DownloadImageFile("1",UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
	                    }
	                    if (j==3)
	               		 messagelist.setiname(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));

	                    if (j==0)
	                    messagelist.setmid(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
	                    if (j==1)
	                    messagelist.settype(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
	                    if (j==2)
	                    messagelist.setiemail(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
	     		        }
	    		        Log.d("WallApp","wauserlist1");
	     		        // Encodes the row as mid, type, iemail, iname, uemail, ilogo, image,
	     		        // title, message, when, where, url, mtime and uname, joined by "=WA=",
	     		        // then "remark2" and a trailing separator. replynumber is not stored.
	     		        strSQl[totalUserCount]=messagelist.getmid()+"=WA="+messagelist.gettype();
	     		       strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+messagelist.getiemail();
	     		       strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+messagelist.getiname();
	     		       strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+messagelist.getuemail();
	     		       strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+messagelist.getilogo();
	     		       strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+messagelist.getimage();
	     		       strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+messagelist.gettitle();
	     		       strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+messagelist.getmessage();
	     		       strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+messagelist.getwhen();
	     		       strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+messagelist.getwhere();
	     		       strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+messagelist.geturl();
	     		       strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+messagelist.getmtime();
	     		       strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+messagelist.getuname();
	     		       strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+"remark2";	
	     		       strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA=";				
	                    
	                    WAMessageList.add(messagelist);
	            	 totalUserCount = totalUserCount + 1;
	                    Log.d("WallApp","messagelist.getuname()="+messagelist.getuname());
	     		   }
	                     if (saveData) {
	                     DbTool db4=new DbTool(this);
                     // Inserts only the first totalUserCount entries of strSQl.
                     db4.insertallmessagebybatch(strSQl, totalUserCount);
                     db4.close();
	                     }
	                     }
	                     // Otherwise read the messages saved in the local database
	                     if (!fromServer) {
	                     // The local branch counts its own rows from zero.
	                     totalUserCount = 0;
		     	    	Log.d("WallApp","db5-1");
		     	        DbTool db5=new DbTool(this);
		     	        Cursor wordsCursor=db5.SelectAllMessageInfo(type);
		     	        if (wordsCursor.moveToFirst()){
		     	        	Log.d("WallApp","db5-2");
		     	        do {
		                    MessageList messagelist = new MessageList();
		                    // Ids are parsed as integers, so a non-numeric id in column 0 throws
		                    // NumberFormatException on this worker thread.
		                    if (Integer.valueOf(latestID).intValue()<Integer.valueOf(wordsCursor.getString(0)).intValue()) latestID=wordsCursor.getString(0);
		                    // Cursor columns 0 to 13 map to the same fields, in the same order, as
		                    // the encoded server row.
		                    messagelist.setmid(wordsCursor.getString(0));
		                    messagelist.settype(wordsCursor.getString(1));
		                    messagelist.setiemail(wordsCursor.getString(2));
		                    messagelist.setiname(wordsCursor.getString(3));
		                    messagelist.setuemail(wordsCursor.getString(4));
		                    messagelist.setilogo(wordsCursor.getString(5));
		                    messagelist.setimage(wordsCursor.getString(6));
		                    messagelist.settitle(wordsCursor.getString(7));
		                    messagelist.setmessage(wordsCursor.getString(8));
		                    messagelist.setwhen(wordsCursor.getString(9));
		                    messagelist.setwhere(wordsCursor.getString(10));
		                    messagelist.seturl(wordsCursor.getString(11));
		                    messagelist.setmtime(wordsCursor.getString(12));
		                    messagelist.setuname(wordsCursor.getString(13));
			            	 totalUserCount = totalUserCount + 1;
			     		        WAMessageList.add(messagelist);
		     	        }while(wordsCursor.moveToNext());}
	     		    	wordsCursor.close();
	     		        db5.close();
	                     }

	                 }

// Saves an image to /dalviNor/ on external storage unless it is already there; type "3" is saved as PNG
                 public void DownloadImageFile (String type,String imgurl) {  
                 	if (!imgurl.equals("")) {
                 	String imageurl=imgurl;
                 	if (!imageurl.startsWith("http")) {
                 		imageurl="http://www.wall-service.example"+imgurl;
                 	}	
                		String[] splitstr=imageurl.split("/");
                		String imgfilename="/dalviNor/"+splitstr[splitstr.length-1];
             		    Log.d("WallApp","1-"+imgfilename );
            		    Log.d("WallApp","2-"+imageurl );
                      	 Log.d("WallApp",Environment.getExternalStorageDirectory() +imgfilename );

                          File myCaptureFile = new File(Environment.getExternalStorageDirectory() +imgfilename);
                   	// An existing file is never fetched again. The /dalviNor/ directory is not
                   	// created here, and a failure to open the output is an IOException that is
                   	// only logged.
                   	if (!myCaptureFile.exists()) {
                   	try {
                          URL myFileUrl = new URL(imageurl);
                          HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                           conn.setDoInput(true);
                           conn.connect();
                	
                           InputStream is = conn.getInputStream();
                           Bitmap bitmap = BitmapFactory.decodeStream(is);
                           // A body that does not decode as an image leaves no file, so a later
                           // call will try the download again.
                           if (bitmap == null) return;
                           FileOutputStream output = new FileOutputStream(myCaptureFile);

                          //Compress the bitmap   
                        if (type.equals("3")) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                        }else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                        }
                           output.close();
                      
                       } catch (MalformedURLException e) {
			        	// Only a malformed address posts message 3 to urlhandler.
			        	sendMsg(3);
                       		e.printStackTrace();
                   	} catch (IOException e) {
                    			e.printStackTrace();
                   	}
                   	}
                    }                 

                 }
	 		    
	 }
