/*
 * Shows a paged list of activity messages for the user's country, or for all countries, backed by
 * a SOAP web service and a local database. DownloadXMLURL runs a worker thread that sends the
 * request, stores the returned records through DbTool, then rebuilds WAMessageList from the
 * database; it reports progress as codes to urlhandler, which changes views on the UI thread.
 * ListAdapter shows 20 rows at first, and the footer button adds 20 more at a time, up to
 * totalUserCount. Row pictures are cached as JPEG files on external storage: getView decodes a
 * cached file or starts a background download that posts code 2 so the rows are redrawn. A keyword
 * list fetched with the messages feeds a picker that fills the search box.
 */
package com.dalvinor;

import android.app.AlertDialog;
import android.app.ListActivity;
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
import android.widget.ProgressBar;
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
 * Registered as the list's scroll listener only in handler case 1, so onScroll and
 * onScrollStateChanged start firing after the first load completes.
 */
public class ActivityListScrollView extends ListActivity implements AbsListView.OnScrollListener
{  
	public static final int ITEM0 = Menu.FIRST;
    public static final int ITEM1 = Menu.FIRST +1;
	public static final String SETTING_INFO = "setting_infos";
	public static final String NAME = "email";
	public static final String CountryName = "country";
	public static final String StateName = "state";
	/**
	 * Rows behind the adapter, by position. It is filled only from the database read in
	 * ParseUserlistXML and is cleared by the search and Global paths before a reload.
	 */
	private List<MessageList> WAMessageList;
	private String weareandroid_path;
	/**
	 * Largest numeric mid read from the database so far, starting at "0"; sent as the mid
	 * parameter of each server request and not reset by a search or Global reload.
	 */
	private String latestID;
	boolean saveData;
	/**
	 * False until the user searches or picks Global; while false, DownloadXMLURL skips the network
	 * and only reads the database.
	 */
	boolean fromServer;
	private String ParaNext;
	private String email;
	private String Country;
	private String State;
	private	EditText  searchkeywords;
	private	ImageButton btnsearch;
	private	ImageButton btnkeywords;
    /**
     * Cache file name last computed by returnDiskBitMap or returnBitMap; shared between calls, so
     * it only holds the name for the call that set it most recently.
     */
    private String imgfilename; 
    /**
     * Holds keywordscount words from ParseKeywordsXML; starts with room for 50 and is replaced by
     * a larger array when more arrive.
     */
    private String[] keywords;
    private int keywordscount;
	ProgressBar pbwaiting;
	ListView list;

	/**总数据，最大显示应该小于总数据*/   
	int count = 500;   

	/**当前可视的长度*/   
	int visibleItemCount;   

	/**滑动时的状态*/   
	int scrollState;   

	/**最后可见项的位置*/   
	int lastItem;   

	/**
	 * Number of rows read from the database in the last load; caps how far the footer button grows
	 * listAdapter.count.
	 */
	private int  totalUserCount = 0;
	private View.OnClickListener btnsearchListener = null;
	private View.OnClickListener btnkeywordsListener = null;
	/**
	 * One flag per list position, set once a picture download has started for it, so scrolling
	 * back does not start a second thread for the same row. Positions must stay below 500.
	 */
	private boolean []filedownload;
	private boolean filedownloading; 

	/**
	 * Footer row holding footerButton and the progress layout; removed and re-added around each
	 * reload.
	 */
	View view;
	Button footerButton;
	LinearLayout footerProgressBarLayout;
	UserListHandler handler = new UserListHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_listview);
		LayoutInflater inflater = LayoutInflater.from(this);
		pbwaiting=(ProgressBar) findViewById(R.id.pbar);
		btnsearch=(ImageButton) findViewById(R.id.search);
		searchkeywords=(EditText) findViewById(R.id.searchkeywords); 
		btnkeywords=(ImageButton) findViewById(R.id.btnkeywords); 
		keywords=new String[50];
        fromServer=false;
        saveData=false;
        // Starting at "0" lets any numeric mid from the database replace it.
        latestID="0";
		view = inflater.inflate(R.layout.news_listview_footer_more, null);
		footerButton = (Button)view.findViewById(R.id.button);
		footerProgressBarLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
		footerProgressBarLayout.setVisibility(View.GONE);

		//download pictures
		filedownload=new boolean[500]; 
		for (int ii=0;ii<500;ii++)
			filedownload[ii]=false;
		filedownloading=false;
		
		//Get user info
        SharedPreferences settings = getSharedPreferences(SETTING_INFO,MODE_PRIVATE);
        // Missing settings read as empty strings, so with no stored country the title becomes "-"
        // followed by the label.
        email = settings.getString(NAME, "");   
        Country = settings.getString(CountryName, "");  
        State = settings.getString(StateName, "");
	    
		Intent thisIntent = getIntent();		
		Bundle bundle = thisIntent.getExtras();
	    // getExtras() returns null when the launching intent carries no extras, so this screen
	    // must be started with a bundle.
	    ParaNext=bundle.getString("ParaNext"); 
		// Picture cache directory used by returnDiskBitMap, DownloadPicture and returnBitMap;
		// nothing here creates it, and when it is missing, saving fails with message 3.
		weareandroid_path=Environment.getExternalStorageDirectory()+"/dalviNor/";

	    WAMessageList=new ArrayList<MessageList>();		
		
		String Activities=(String) this.getText(R.string.activities);
		this.setTitle(Country+"-"+Activities);
	    // fromServer is still false here, so this first load only reads messages of type "3"
	    // already stored in the database.
	    DownloadXMLURL("3","",Country);
	    
        btnsearchListener = new View.OnClickListener() {
	     	   public void onClick(View v)
	     	   {
	     		   String Searchwords=searchkeywords.getText().toString();
	     		   // An empty search shows the "getting" toast first; either way the reload below
	     		   // goes to the server.
	     		   if (Searchwords.equals(""))
	     		   {
		         		String Getting=(String) getText(R.string.getting);
		         		Toast.makeText(ActivityListScrollView.this, Getting, Toast.LENGTH_LONG).show();	     			   
	     			   saveData=true;
	     		   }
	     		   else
	     			   saveData=false;
	     		   fromServer=true;

	     		   Log.d("ActivityList","search-1");
	     		   
	     		  // ParseUserlistXML appends to WAMessageList, so without this clear the old rows
	     		  // would appear twice.
	     		  WAMessageList.clear();
	     		   Log.d("ActivityList","search-2");
	     		   
	     		   // The footer comes off here and is put back by handler case 0 once the worker
	     		   // starts.
	     		   list.removeFooterView(view);   
	     		   Log.d("ActivityList","search-3");
	     		   
	     		   // Showing zero rows keeps getView from reading positions of the now empty list
	     		   // until case 1 sets the new count.
	     		   listAdapter.count = 0;
	     		   Log.d("ActivityList","search-4");
	     		   
	     		   listAdapter.notifyDataSetChanged();
	     		   Log.d("ActivityList","search-5");
		   		   
	     		   footerButton.setVisibility(View.GONE);
	     		   Log.d("ActivityList","search-6");
	     		   
	     		   String Activities=(String) getText(R.string.activities);    		   
	     		   setTitle(Country+"-"+Activities);
	     		   DownloadXMLURL("3",Searchwords,Country);
	     	   }
	        };
	        btnsearch.setOnClickListener(btnsearchListener);
	     	  
	        btnkeywordsListener = new View.OnClickListener() {
		     	   public void onClick(View v)
		     	   {
		     		   // Does nothing until ParseKeywordsXML has found at least one keyword.
		     		   if (keywordscount>0)
		     		   {

		     			   // Copies only the first keywordscount entries, since slots past that
		     			   // may still hold words from an earlier response.
		     			   CharSequence []keywordsdata= new CharSequence[keywordscount];
		     			   for (int sti=0;sti<keywordscount;sti++)
		     				   keywordsdata[sti]=keywords[sti].subSequence(0, keywords[sti].length());
		     			   
		   	    			AlertDialog.Builder builderkeywords = new AlertDialog.Builder(ActivityListScrollView.this);
		   	    			builderkeywords.setTitle("Please select");

		   	    			builderkeywords.setItems(keywordsdata, new DialogInterface.OnClickListener() {
		   	    			    public void onClick(DialogInterface dialog, int item) {
		   	    			    	
		   	    			    	// item indexes keywordsdata, which matches keywords one to
		   	    			    	// one.
		   	    			    	searchkeywords.setText(keywords[item]);
		   	    			        dialog.dismiss();
		   	    			        
		   	    			    }});
		   	    			builderkeywords.setNegativeButton("Cancel",null);
		   	    			
		   	    			AlertDialog keywordsalert = builderkeywords.create();
		   	    			keywordsalert.show();
		     		   }
		     	   }
		        };
		        btnkeywords.setOnClickListener(btnkeywordsListener);

        footerButton.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				Log.d("ActivityList",String.valueOf(totalUserCount));
				Log.d("ActivityList",String.valueOf(listAdapter.count));
				Log.d("ActivityList",String.valueOf(lastItem));
				// Acts only when the footer is the last visible row and the list is at rest.
				// Messages fill positions 0 to count-1 and the footer sits at position count, so
				// with count 20 and rows 0 to 20 visible, lastItem = 0 + 21 - 1 = 20.
				if (lastItem==listAdapter.count && scrollState == SCROLL_STATE_IDLE){
					footerButton.setVisibility(View.GONE);
					footerProgressBarLayout.setVisibility(View.VISIBLE);

			        // Stops adding once listAdapter.count passes the 500-row limit held in the
			        // outer count field.
			        if (listAdapter.count<=count)
			           {
					        final Handler handler = new Handler();
					        // After one second on the UI thread, adds 20 rows capped at
					        // totalUserCount; with 45 rows loaded, count goes 20, 40, 45.
					        handler.postDelayed(new Runnable() {
							      public void run() {
									  Log.d("ActivityList","点击增加20-Click More");
							    	  listAdapter.count +=20;
							    	  if (listAdapter.count>totalUserCount)
							    		  listAdapter.count=totalUserCount;
							    	   listAdapter.notifyDataSetChanged();
							    	  footerButton.setVisibility(View.VISIBLE);
							    	  footerProgressBarLayout.setVisibility(View.GONE);
							      }
							    }, 1000);					  
					 }
				   }
				}});
	}
	
	/**
	 * Two items: ITEM0 opens the message editor, and ITEM1 reloads messages for all countries.
	 */
	public boolean onCreateOptionsMenu(Menu menu) 
	{  
		super.onCreateOptionsMenu(menu);  
		  
		String Activities=(String) getText(R.string.activities);  
		menu.add(0, ITEM0, 0, getText(R.string.create));
		menu.add(0, ITEM1, 0, "Global"+"-"+Activities); 
		  
		return true;  
	}  
		  
	public boolean onOptionsItemSelected(MenuItem item)   
	{  
		switch(item.getItemId())   
		{  
		case ITEM0:     
			Intent intent = new Intent();  
			intent.setClass(ActivityListScrollView.this,WriteActivityMessage.class);  
			startActivity(intent);    
			break;  
		// Same reset as the search button, then a server load with no criteria and an empty
		// country.
		case ITEM1:     
			   Log.d("ActivityList","search-1");
	     		   
	     		  WAMessageList.clear();
	     		   Log.d("ActivityList","search-2");
	     		   
	     		   list.removeFooterView(view);   
	     		   Log.d("ActivityList","search-3");
	     		   
	     		   listAdapter.count = 0;
	     		   Log.d("ActivityList","search-4");
	     		   
	     		   listAdapter.notifyDataSetChanged();
	     		   Log.d("ActivityList","search-5");
		   		   
	     		   footerButton.setVisibility(View.GONE);
	     		   Log.d("ActivityList","search-6");
	     		   
				String Activities=(String) getText(R.string.activities);  
			  setTitle("Global"+"-"+Activities);
			fromServer=true;
			DownloadXMLURL("3","","");
			break;  		  
		}  
		  
		return super.onOptionsItemSelected(item);  
	}  	
	
	/**
	 * position indexes WAMessageList directly, as the list has no header rows. Every field of the
	 * message is passed to WAActivityMessageInfo, and the name goes under both "firstlastname" and
	 * "iname".
	 */
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Bundle parabundle = new Bundle();
		parabundle.putString("firstlastname", WAMessageList.get(position).getiname());
		parabundle.putString("mid", WAMessageList.get(position).getmid());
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
	
		Intent intent = new Intent(ActivityListScrollView.this,WAActivityMessageInfo.class);
		intent.putExtras(parabundle);
		startActivity(intent);
	}	 
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
	    this.visibleItemCount = visibleItemCount;  
	    Log.d("ActivityList","firstVisibleItem-"+String.valueOf(firstVisibleItem));
	    Log.d("ActivityList","visibleItemCount-"+String.valueOf(visibleItemCount));
	    // Position of the last visible row, footer included; the footer button compares it with
	    // listAdapter.count.
	    lastItem = firstVisibleItem + visibleItemCount - 1;   
	    System.out.println(listAdapter.count);  
	    // Once count reaches the 500 cap, the footer is removed so no more pages can be requested.
	    if(listAdapter.count>=count)
	    	list.removeFooterView(this.view);
	    }
	  
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
	    this.scrollState = scrollState;   
	    // Rebuilds the rows each time scrolling stops, which is how pictures saved during a scroll
	    // get shown.
	    if(this.scrollState == SCROLL_STATE_IDLE )
	    	listAdapter.notifyDataSetChanged();
	    }
	
	/**
	 * Single adapter reused across reloads; its count is set by handler case 1 and the footer
	 * button, not taken from the list size.
	 */
	ListAdapter  listAdapter = new ListAdapter();
	class ListAdapter extends BaseAdapter
	{
		/**
		 * Rows reported to the ListView; must not exceed WAMessageList.size(), since getView
		 * indexes the list with each position.
		 */
		int count = 20;   
		@Override
		public int getCount()
		{
			return count;
		}

		@Override
		public Object getItem(int position)
		{
			// getItem and getItemId both return the position; rows read WAMessageList directly.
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
			// Inflates a fresh row on each call and ignores convertView, so each redraw also calls
			// returnDiskBitMap again for every visible row.
			View view = LayoutInflater.from(ActivityListScrollView.this).inflate(R.layout.news_listview_item, null);
			
			ImageView imguser = (ImageView) view.findViewById(R.id.userimg);		
			Bitmap picmap;
			String imageUrl;
			// Uses the message picture when there is one, else the poster's logo; both are server
			// paths appended to the host.
			if (WAMessageList.get(position).getimage().equals(""))
				imageUrl="http://www.appserver.example"+WAMessageList.get(position).getilogo();
			else
				imageUrl="http://www.appserver.example"+WAMessageList.get(position).getimage();
			// Null while the file is not cached yet; the row then keeps the layout's default image
			// until a redraw after message 2.
			picmap = returnDiskBitMap(imageUrl,position);		     
		     if (picmap!=null)
		    	 imguser.setImageBitmap(picmap);
		     
			TextView tv = (TextView) view.findViewById(R.id.tv);
			TextView Info3 = (TextView) view.findViewById(R.id.info3);    
			TextView Info1 = (TextView) view.findViewById(R.id.info1);
			TextView Info2 = (TextView) view.findViewById(R.id.info2);    			
			Info1.setText(WAMessageList.get(position).gettitle());
			Info2.setText(WAMessageList.get(position).getwhere());
			Info3.setText(WAMessageList.get(position).getwhen());

			tv.setText(WAMessageList.get(position).getiname());
		     		 
			return view;
		}
	}
	
	/**
	 * Maps a picture URL to a cache file name and decodes that file from disk. If the file is
	 * missing, it starts at most one background download per position and returns null.
	 */
	public Bitmap returnDiskBitMap(String url,int position)
	{                                                    
		Bitmap bitmap = null; 
	    String imageUrl = url;
	    // Keeps the last path segment, drops its last four characters and adds ".jpg":
	    // "/message/a1.png" gives "a1.jpg". The segment must be at least four characters long, or
	    // copyValueOf throws.
	    String[] imgfile = imageUrl.split("/");  
	    imgfilename = imgfile[imgfile.length-1];
	    imgfilename = String.copyValueOf(imgfilename.toCharArray(),0,imgfilename.length()-4);
	    imgfilename = imgfilename + ".jpg"; 
	    imgfilename=imgfilename.replace("/","");
	    // Splitting on "/" already removed slashes; this turns a name like "a.jpeg", which becomes
	    // "a..jpg", into "a.jpg".
	    imgfilename=imgfilename.replace("..",".");
		File myCaptureFile = new File(weareandroid_path+imgfilename);                   
    	if(!myCaptureFile.exists()) 
    	{   
    			if (filedownload[position]==false)
    			{
    				filedownloading=true;

    				
    			    imgfile = imageUrl.split("/");  
    			    String timgfilename = imgfile[imgfile.length-1];
    			    timgfilename = String.copyValueOf(timgfilename.toCharArray(),0,timgfilename.length()-4);
    			    timgfilename = imgfilename + ".jpg"; 
    			    timgfilename=imgfilename.replace("/","");
    			    timgfilename=imgfilename.replace("..",".");

    			 // Saves under the same cache name checked above, so the next getView after
    			 // message 2 finds the file.
    			 DownloadPicture(imageUrl,position,timgfilename);
    			   
    			   filedownload[position]=true;
    			   
    			}
    	}
    	else
    	{
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	    	bitmap = BitmapFactory.decodeFile((weareandroid_path+imgfilename), options);
	        // A file that fails to decode is deleted; it is fetched again only if its position has
	        // not been requested yet.
	        if (bitmap==null)      
	        {  
	        	myCaptureFile.delete();
        		Log.d("ActivityList","打开文件失败!");     
	        }  
    	}
	    return bitmap; 
	}

	
	/**
	 * Downloads on a new thread and re-encodes the picture as JPEG at quality 100 into the cache
	 * directory. It posts 2 on success or 3 on any failure, and the return value is true even when
	 * the thread later fails.
	 */
	private boolean DownloadPicture(final String url,final int iposition,final String diskfilename)
	{
		
		new Thread()
		{
			public void run()
			{
		    	Log.d("ActivityList","启动线程:"+String.valueOf(iposition)+":"+url);

		    	File myCaptureFile = new File(weareandroid_path+diskfilename);                   
		    	Log.d("ActivityList","启动线程下载为"+diskfilename);
				if (!url.contains(diskfilename))
					Log.d("ActivityList","Bullshit XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
				Bitmap bitmap; 
				URL myFileUrl;
				try 
				 {   
				    myFileUrl = new URL(url);                                
				 } 
				 catch (MalformedURLException e1)
				 { 
				    e1.printStackTrace();
				    Log.d("ActivityList","URL error");
				    sendMsg(3);
				    return;
			     } 
				 
			     try 
			     {
			       // Any IOException, including HTTP errors raised by getInputStream, ends the
			       // thread with message 3.
			       HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			       conn.setDoInput(true); 
		           conn.connect(); 
			       InputStream is = conn.getInputStream(); 
			       bitmap = BitmapFactory.decodeStream(is);
			       is.close(); 
			     }
			     catch (IOException e) 
			     { 
				    e.printStackTrace();
				    Log.d("ActivityList","getInputStream error");
				    sendMsg(3);
				    return;
			     }
			     // decodeStream returns null for data that is not an image, and nothing is written
			     // then.
			     if (bitmap==null)
			     {
				    sendMsg(3);
				    return;
			     }
			     try 
			     { 
				      // Throws FileNotFoundException when the cache directory does not exist.
				      FileOutputStream output = new FileOutputStream(myCaptureFile); 
				      if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)) 
				      {  
				    	  Log.d("ActivityList","线程保存文件成功!"+weareandroid_path+diskfilename); 	
				    	  Log.d("ActivityList","线程保存文件成功!"+url);   
				    	  sendMsg(2);
				      } 
				     else 
				      {   
				    	  Log.d("ActivityList","保存文件失败!"+weareandroid_path+diskfilename);
				    	  Log.d("ActivityList","FileOutputStream error");
				    	  sendMsg(3);
				      }
				     try 
				     { 
				        output.close(); 
				     } 
				     catch (IOException e)
				     { 
				    	 Log.d("ActivityList","保存文件失败!"+weareandroid_path+diskfilename);
				        e.printStackTrace();   
				    	Log.d("ActivityList","FileOutputStream error");
				    	sendMsg(3); 
				        return;
				     } 				      
				  }
				  catch (FileNotFoundException e) 
				  {  
			    	 Log.d("ActivityList","保存文件失败!"+weareandroid_path+diskfilename);
					  e.printStackTrace(); 
				 	Log.d("ActivityList","FileOutputStream error");
					sendMsg(3); 
				 	return;
				  }
			}
		}.start();
		return true;
	  }
	
	
	//Download from URL
	public Bitmap returnBitMap(String url,int position)
	{                                                    
		// Blocking counterpart of returnDiskBitMap: when the file is missing it downloads and
		// caches it on the calling thread, so it must not run on the UI thread. It returns the
		// downloaded bitmap or the decoded cached one.
		URL myFileUrl = null;                                          
		Bitmap bitmap = null; 
	    String imageUrl = url;
	    String[] imgfile = imageUrl.split("/");  
	    imgfilename = imgfile[imgfile.length-1];
	    // Same naming rule as returnDiskBitMap: last segment, minus four characters, plus ".jpg".
	    imgfilename = String.copyValueOf(imgfilename.toCharArray(),0,imgfilename.length()-4);
	    imgfilename = imgfilename + ".jpg";
	    imgfilename=imgfilename.replace("/","");
	    imgfilename=imgfilename.replace("..",".");
		File myCaptureFile = new File(weareandroid_path+imgfilename);                   
    	if(!myCaptureFile.exists()) 
    	{   
	                 try 
	                 { 
	                     myFileUrl = new URL(url); 	                         
	                 } 
	                 catch (MalformedURLException e1)
	                 { 
	                    e1.printStackTrace();                                  
	                 } 
	             try 
	             { 
	                    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection(); 
	                    conn.setDoInput(true); 
	                    conn.connect(); 
	                    InputStream is = conn.getInputStream(); 
	                    bitmap = BitmapFactory.decodeStream(is);
	                    is.close(); 
	             }
	             catch (IOException e) 
	             { 
	                   e.printStackTrace();
	                   
	             }
	             try 
	             { 
	                  FileOutputStream output = new FileOutputStream(myCaptureFile); 
	                  if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)) 
	                  {  
	                	  Log.d("ActivityList","其他保存文件成功!"+weareandroid_path+imgfilename);                                         
	                  } 
	                  else 
	                  {   
	                	  Log.d("ActivityList","保存文件失败!"+weareandroid_path+imgfilename);  
	                  }    
	                 try 
	                 { 
	                    output.close(); 
	                 } 
	                 catch (IOException e)
	                 { 
	                	 Log.d("ActivityList","保存文件失败!"+weareandroid_path+imgfilename);  
	                    e.printStackTrace(); 
	                 } 
	              } 
	              catch (FileNotFoundException e) 
	              {  
	            	  Log.d("ActivityList","保存文件失败!"+weareandroid_path+imgfilename);  
	                  e.printStackTrace(); 
	              }
             
    	}
    	else
    	{
    		Log.d("ActivityList","准备打开文件成功2-"+weareandroid_path+imgfilename); 
	    	BitmapFactory.Options options = new BitmapFactory.Options();
	    	bitmap = BitmapFactory.decodeFile((weareandroid_path+imgfilename), options);
	    	
	        if (bitmap!=null)        	
        		Log.d("ActivityList","打开文件成功2!");      
    	}
	    
	    return bitmap; 
	}
	
	
	/**
	 * Compares canonical paths, so ".", ".." and symbolic links are resolved first. The separator
	 * suffix keeps "/sdcard2/x" from matching base "/sdcard", and the base itself does not count
	 * as inside; an IOException answers false.
	 */
	private static boolean isWithinFolder(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Queues a code for urlhandler's UI thread, so worker threads can call it, and messages sent
	 * from one thread are handled in order.
	 */
	private void sendMsg(final int flag)
	{
		Message msg = new Message();   
	    msg.what = flag;
	    urlhandler.sendMessage(msg);
	}	

	
	/**
	 * Blocking SOAP call for the keyword list of a type and the stored country, run on
	 * DownloadXMLURL's worker thread. It returns false and posts 3 on transport or XML errors or a
	 * SOAP fault, and returns false without a message when no keyword is found.
	 */
	private boolean DownloadKeywords(final String type)
	{
		boolean success=true;
		
	    String NameSpace = "http://microsoft.com/webservices/";   
	    String webURL = "http://www.appserver.example/Service.asmx"; 
	    
	    String MethodName = "getmessagekeywords";
		String SOAP_ACTION = NameSpace + MethodName;
		
		SoapObject request = new SoapObject(NameSpace, MethodName);
		request.addProperty("type",type);
		request.addProperty("country",Country);
		request.addProperty("datastr","iNBA");

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// dotNet makes ksoap2 encode the request the way ASP.NET services expect.
		envelope.dotNet = true;   
		envelope.bodyOut = request; 
		AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
		Log.d("ActivityList","AndroidHttpTransport");
		try
		{   
			hts.call(SOAP_ACTION, envelope);
			Log.d("ActivityList","envelope");
		} 
		catch (IOException e)
		{   sendMsg(3); 
			e.printStackTrace();
			return false;
		} 
		catch (XmlPullParserException e)
		{   sendMsg(3); 
			e.printStackTrace();
			return false;
		}  
		if (envelope.bodyIn instanceof SoapFault)
		{   sendMsg(3); 
			return false;
		}
		SoapObject so = (SoapObject) envelope.bodyIn;				

		Log.d("ActivityList","bodyIn");
		// The parser works on the text form of the response, not on its properties.
		String result = so.toString();	
		ParseKeywordsXML(result);
		Log.d("ActivityList",result);
		if (keywordscount<=0)
			success=false;
		
  	    return success;
	}	
	
	 //Parse XML
    public void ParseKeywordsXML(String inStream)
    {		
   	 // Each "KeyWords=anyType" marks one entry, so the count is pieces minus one, and a response
   	 // without it yields 0. The word lies between "words=" and two characters before "count=":
   	 // "{words=music; count=4; }" gives "music".
   	 String[] XMLElement={"words","count"};
   	 Log.d("ActivityList",inStream);
   	 String[] UserData = inStream.split("KeyWords=anyType");
   	 keywordscount=UserData.length-1;
   	 // The array only grows; keywordscount, not keywords.length, tells how many slots are current.
   	 if (keywordscount>keywords.length)
   		 keywords=new String[keywordscount];
 		for (int i=1;i<UserData.length;i++)
 		{
		   		// XMLElement.length-1 is 1, so only words is read, and count serves only as the
		   		// end marker.
		   		for (int j=0;j<XMLElement.length-1;j++)     		   			
		   		{  	
			   			int k1=UserData[i].indexOf(XMLElement[j]+"=");    
			   			int k2=UserData[i].indexOf(XMLElement[j+1]+"=");
			   			
			   			keywords[i-1]=UserData[i].substring(k1+XMLElement[j].length()+1,k2-2);
		   		}
 		}   		
    }
	
	/**
	 * Starts a load on a new thread and returns true at once. The worker posts 0; when fromServer
	 * is set it sends the request and fetches keywords; then it rebuilds WAMessageList from the
	 * database and posts 1. A failed request posts only 3, so the list stays without its adapter
	 * until a later load succeeds.
	 */
	private boolean DownloadXMLURL(final String type,final String criteria,final String country)
	{
		pbwaiting.setVisibility(View.VISIBLE);
		// The worker adds to WAMessageList, so the list lets go of the adapter until message 1.
		if (list != null) list.setAdapter(null);
		
		new Thread()
		{
			public void run()
			{
				Log.d("ActivityList","DownloadXMLURL-1");
			    String NameSpace = "http://microsoft.com/webservices/";   
			    String webURL = "http://www.appserver.example/Service.asmx"; 
			    String MethodName = "getmessagelist";	
			    String result="";
			    
				// Posted first so handler case 0 adds the footer before case 1 sets the adapter;
				// on older Android versions ListView accepts footers only before an adapter is
				// set.
				sendMsg(0);
				if (fromServer==true)
				{
					String SOAP_ACTION = NameSpace + MethodName;
					
					SoapObject request = new SoapObject(NameSpace, MethodName);
					request.addProperty("type",type);
					request.addProperty("mid",latestID); 
					request.addProperty("email","");
					request.addProperty("criteria",criteria);
					request.addProperty("country",country);
					request.addProperty("datastr","iNBA");
	 
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
					envelope.dotNet = true;   
					envelope.bodyOut = request; 
					AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
					Log.d("ActivityList","AndroidHttpTransport");
					try
					{   
						hts.call(SOAP_ACTION, envelope);
						Log.d("ActivityList","envelope");
					} 
					catch (IOException e)
					{   sendMsg(3); 
						e.printStackTrace();
						return;
					} 
					catch (XmlPullParserException e)
					{   sendMsg(3); 
						e.printStackTrace();
						return;
					}  
					if (envelope.bodyIn instanceof SoapFault)
					{   sendMsg(3); 
						return;
					}
					SoapObject so = (SoapObject) envelope.bodyIn;				
		
					Log.d("ActivityList","bodyIn");
					result = so.toString();								
					// The parsers read the text produced by SoapObject.toString().
					ParseUserlistXML(result,type);
					Log.d("ActivityList","result");
					// Its result is not checked, so the list still loads when keywords fail,
					// though that failure also posts 3 and hides the spinner.
					DownloadKeywords(type);
				}
			    else
			    	ParseUserlistXML(result,type);
				sendMsg(1);
				
			}
		}.start();
		return true;
	}	

    //Parse XML
    public void ParseUserlistXML(String inStream,String type)
    {
    	 // Field names in the order they appear in the response text; each value lies between one
    	 // name and the next, so "now" only ends the replynumber value and is never stored.
    	 String[] XMLElement={"ID","type","iemail","iname","ilogo","uemail","title","when","where","Message","image","url","mtime","replynumber","now"};

    	 totalUserCount=0;
    	 if (fromServer==true)
    	 {
	    	 // Holds up to 500 records for one batch insert.
	    	 String[] strSQl=new String[500];   
	    	 Log.d("ActivityList",inStream);
	    	 // Piece 0 is the text before the first record, so the loop starts at 1.
	    	 String[] UserData = inStream.split("MList=anyType");
	 		for (int i=1;i<UserData.length;i++)
	 		{
	 			MessageList messagelist = new MessageList();  //创建一个新的对象		 			
			   		for (int j=0;j<XMLElement.length-1;j++)     		   			
			   		{  	
				   			// For j = 3, in "iname=Ann; ilogo=/u/a.jpg; " the value starts after
				   			// "iname=" and ends two characters before "ilogo=", giving "Ann".
				   			int k1=UserData[i].indexOf(XMLElement[j]+"=");    
				   			int k2=UserData[i].indexOf(XMLElement[j+1]+"=");
				   			Log.d("ActivityList","UserData-k1-"+String.valueOf(j)+" "+String.valueOf(k1));
				   			Log.d("ActivityList","UserData-k2-"+String.valueOf(k2));	 
				   			
				   			if (j==13)     		   			
				   				messagelist.setreplynumber(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
				   			if (j==12)     		   			
				   				messagelist.setmtime(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
				   			if (j==11)     		   			
				   				messagelist.seturl((UserData[i].substring(k1+XMLElement[j].length()+1,k2-2)).replace("anyType{}", ""));
				   			if (j==10)      
				   			{		   			
				   				messagelist.setimage((UserData[i].substring(k1+XMLElement[j].length()+1,k2-2)).replace("anyType{}", ""));
				   				// Downloads the picture right here on the worker thread, before
				   				// the record is stored.
				   				DownloadImageFile("2",UserData[i].substring(k1+XMLElement[j].length()+1,k2-2).replace("anyType{}", ""));
				   			}
				   			if (j==9)     		   			
				   				messagelist.setmessage((UserData[i].substring(k1+XMLElement[j].length()+1,k2-2)).replace("anyType{}", ""));
				   			if (j==8)     		   			
				   				messagelist.setwhere((UserData[i].substring(k1+XMLElement[j].length()+1,k2-2)).replace("anyType{}", ""));
				   			if (j==7)     		   			
				   				messagelist.setwhen((UserData[i].substring(k1+XMLElement[j].length()+1,k2-2)).replace("anyType{}", ""));
				   			if (j==6)     		   			
				   				messagelist.settitle(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
				   			if (j==5)     		   			
				   				messagelist.setuemail((UserData[i].substring(k1+XMLElement[j].length()+1,k2-2)).replace("anyType{}", ""));
				   			if (j==4)  
				   			{   		   			
				   				messagelist.setilogo(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
				   				DownloadImageFile("1",UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
				   			}
				   			if (j==3)     		   			
				   				messagelist.setiname(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
				   			if (j==0)     		   			
				   				messagelist.setmid(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
				   			if (j==1)     		   			
				   				messagelist.settype(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));
				   			if (j==2)     		   			
				   				messagelist.setiemail(UserData[i].substring(k1+XMLElement[j].length()+1,k2-2));				   			
			   		}			   		   		

		    	 Log.d("ActivityList","wauserlist1");				   
			   		// Joins the fields with "=WA=" in the order mid, type, iemail, iname, uemail,
			   		// ilogo, image, title, message, when, where, url, mtime, then two fixed remark
			   		// values and an empty last field; replynumber is not stored.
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
			   		strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+"remark"+"1";
			   		strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+"remark"+"2";
			   		strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+"";
			   		
			   		totalUserCount++; 		    		    			  
			   		Log.d("ActivityList","wauserlist2");
	 		}
	 		   // Only records from this response are written; the parsed objects are not kept, and
	 		   // the rows are read back below.
	 		   if (totalUserCount>0)
	 		   {
	 		         DbTool db=new DbTool(this);
	 		         db.insertmessagebybatch(strSQl,totalUserCount);
	 		         db.close();
	 		   }
    	 }
	 		   
		   // Restarting the count makes it end as the number of database rows, not server records.
		   totalUserCount=0;
	 		Log.d("ActivityList","db5-1");
	 		
	           DbTool db=new DbTool(this);
	           // Reads every stored message of this type and appends each one to WAMessageList.
	           Cursor wordsCursor=db.SelectMessageInfo(type); 
 			    // 开始添加数据 
 			    if(wordsCursor.moveToFirst())
 			    {
		 			  Log.d("ActivityList","db5-2");
 			    	do{   	  
     			  MessageList messagelist = new MessageList();  //创建一个新的对象
     			  // mids are compared as integers, so each must be a decimal number; 9 < 10 holds
     			  // here, where a string comparison would say otherwise.
     			  if (Integer.valueOf(latestID)<Integer.valueOf(wordsCursor.getString(0)))
     				  latestID=wordsCursor.getString(0);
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

     			totalUserCount++;
     			
     			WAMessageList.add(messagelist);  
			    }while(wordsCursor.moveToNext());
 			   }
 			   
 			    wordsCursor.close();
 	            db.close();
 	            
    }
    
	/**
	 * Blocking download of a server image path into external storage, called from ParseUserlistXML
	 * on the worker thread. Type "1" drops "/userlogo/", "2" drops "/message/" and "3" drops
	 * "/apps/": "/message/p/a.jpg" is saved as storage plus "/p/a.jpg". An unknown type leaves the
	 * name empty, so the target is the storage directory itself, which isWithinFolder rejects.
	 */
	public void DownloadImageFile(final String type,final String imgurl)
	{	
		String imgfilename="";
		final String imageurl="http://www.appserver.example"+imgurl;
		if (!imgurl.equals(""))
	    {
		    if (type.equals("1"))
		    	imgfilename=imgurl.replace("/userlogo/","/");		    	
		    if (type.equals("2"))
		    	imgfilename=imgurl.replace("/message/","/");		    	
		    if (type.equals("3"))
		    	imgfilename=imgurl.replace("/apps/","/");		 		    	
			Log.d("ActivityList",Environment.getExternalStorageDirectory()+imgfilename);  
			File myCaptureFile = new File(Environment.getExternalStorageDirectory()+imgfilename);                   
		    // The file is written only if its canonical path lies inside external storage and it
		    // does not exist yet, so a path whose "/../" leads outside is skipped.
		    if(isWithinFolder(Environment.getExternalStorageDirectory(), myCaptureFile) && !myCaptureFile.exists()) 
		    {   	                
		    	Bitmap bitmap; 
				 try 
				 {   
    			    URL myFileUrl = new URL(imageurl);                                
    			    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
    			    conn.setDoInput(true); 
    			    conn.connect(); 
    			    InputStream is = conn.getInputStream(); 
    			    bitmap = BitmapFactory.decodeStream(is); 				
    			    // Non-image data ends the download with no message and no file.
    			    if (bitmap==null)
    			    	return;
    			    FileOutputStream output = new FileOutputStream(myCaptureFile); 					
					   // Type "3" images are kept as PNG and the others as JPEG, both at quality
					   // 100.
					   if (type.equals("3"))
					   {
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);						   
					   }
					   else
    			         bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
    			    output.close(); 
    			 } 
    			 catch (MalformedURLException e1)
                 {
    				// Failures post 3, which hides the spinner, but the caller goes on with the
    				// next field.
    				sendMsg(3); 
                    e1.printStackTrace();
				 }
				catch (IOException e) 
				{
					sendMsg(3); 
					e.printStackTrace();  
				}
		    }
	    }    
	}	
	
	/**
	 * The handler is created on the main thread with the activity. handleMessage therefore runs on
	 * the UI thread, and every view change requested by the worker threads goes through it. Codes:
	 * 0 = attach the footer, 1 = list loaded, 2 = picture saved, 3 = error (the spinner stops).
	 */
	private Handler urlhandler = new Handler()   
	{ 
 	 public void handleMessage(Message msg) 
  {
  		 switch(msg.what)
  		 {
  		   case 0:
  			   Log.d("ActivityList","case 0");
  			   
		   	    // The ListView is fetched here, so list stays null until the first message 0,
		   	    // which is why DownloadXMLURL checks it.
		   	    list = getListView();
		   	    list.addFooterView(view);
		   	    
	 	  break;		
  		   case 1:   
   			Log.d("ActivityList","Fill data OK");
	   	   		// 12 rows give count 12 with the footer hidden; 45 rows give count 20 with the
	   	   		// footer button shown.
	   	   		if (totalUserCount<=20)
	   	   		{
	   	   			listAdapter.count=totalUserCount;
	   	   			footerButton.setVisibility(View.GONE);
	   	   			footerProgressBarLayout.setVisibility(View.GONE);
	   	   		}
	   	   		else
	   	   			listAdapter.count=20;
  			   if (totalUserCount>20)
  				   footerButton.setVisibility(View.VISIBLE);
  			   pbwaiting.setVisibility(View.GONE);
  			   
  			   if (totalUserCount==0)
  			   {
	         		String pleaserefresh=(String) getText(R.string.pleaserefresh);
	         		Toast.makeText(ActivityListScrollView.this, pleaserefresh, Toast.LENGTH_LONG).show();	  
  			   }
  			   		  
   	   		   // Reattaching the adapter makes the ListView read the rows filled by the worker.
   	   		   list.setAdapter(listAdapter);   
   	   		   list.setOnScrollListener(ActivityListScrollView.this);   	    			

			break;	
  		   case 2:   
   			   filedownloading=false;
   			   // Redraws only while idle, so rows are not rebuilt mid-scroll; onScrollStateChanged
   			   // redraws once scrolling stops.
   			   if (scrollState == SCROLL_STATE_IDLE )   
   			     listAdapter.notifyDataSetChanged();
     			if (totalUserCount==0)
     			{
	         		String pleaserefresh=(String) getText(R.string.pleaserefresh);
	         		Toast.makeText(ActivityListScrollView.this, pleaserefresh, Toast.LENGTH_LONG).show();	  
     			}	  
  			   
			break;
  		   case 3:   
   			Log.d("ActivityList","Download error");
   			// Errors only hide the spinner; a failed list request never sends message 1, so the
   			// adapter stays detached.
   			pbwaiting.setVisibility(View.GONE);
  			   
		break;
  		 }
		 super.handleMessage(msg);
	}
	};	  
}
