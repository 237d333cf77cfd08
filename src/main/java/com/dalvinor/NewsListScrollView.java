/*
 * Shows a paged list of messages that come either from a SOAP web service or from a local database
 * cache, with a search box, a city picker, a district picker and per-row pictures cached as files
 * on external storage. Each load goes through DownloadXMLURL, which shows a progress dialog,
 * detaches the adapter and starts a worker thread. That thread fills WAMessageList through
 * ParseUserlistXML and posts codes to urlhandler, which re-adds the footer (0), sizes the first
 * page and reattaches the adapter (1), redraws after a picture is saved (2) or reports a failure
 * (3). fromServer picks the source, saveData decides whether a fresh reply replaces the cache, and
 * filedownloading keeps the search and picker handlers from starting a second load while one runs.
 * Later pages grow by twenty rows per footer click up to totalUserCount, and onResume reloads when
 * the application-wide resume flag held by AppParameter is set.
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
import java.util.Arrays;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class NewsListScrollView extends ListActivity implements AbsListView.OnScrollListener{
	//菜单项定义
	public static final int ITEM0=Menu.FIRST;
	public static final int ITEM1=Menu.FIRST+1;
    private ImageButton btnsearch;
    private ImageButton btnkeywords;
    private ImageButton btndistrictwords;
    private ImageButton btnaddcourt;
    private Button btnMessage;
    private Button btnRecommend;
    private TextView classname;
    private EditText searchkeywords;
	ListView list;
	int visibleItemCount;
	/**
	 * Ceiling on shown rows: it sizes filedownload and gates the More click, and once
	 * listAdapter.count reaches it onScroll drops the footer.
	 */
	int count = 500;
    /**
     * Message type sent as the type argument to the service and used as the cache key; starts at
     * 10 and becomes ParaWords when the caller passes one.
     */
    private String SType; 
    public static final String SETTING_INFO = "setting_infos";
	public static final String NAME = "email";
	public static final String CountryName = "country";	
	public static final String CityName = "city";
	public static final String StateName = "state";	
	public static final String MYCLASS = "class";
	public static final String MYCLASSPHOTO = "classphoto";
	/**
	 * Rows behind the adapter; ParseUserlistXML clears and refills it on the worker thread, and
	 * getView and onListItemClick index it by list position.
	 */
	private List<MessageList> WAMessageList;
	/**
	 * Copy of the application-wide resume flag; onResume reads it back from AppParameter and
	 * reloads when it is true.
	 */
	boolean needresume;
	private String ParaNext;
	private String email;
	private String Country;
	private String State;
	private String ParaWords;
	private String classphoto;
	private String imgfilename;
	private String weareandroid_path;
	/**
	 * City names for the city picker, filled by KeywordsAllCity; keywordscount says how many slots
	 * are valid.
	 */
	private String[] keywords;
	/**
	 * District names, filled by ParseCityDistricts from the database or by ParseKeywordsXML from a
	 * service reply; districtwordscount says how many are valid.
	 */
	private String[] districtkeywords;
	
	private int keywordscount; 
	private int districtwordscount; 
	/**
	 * Largest numeric message id seen while reading the cache, kept as a string; starts at 0.
	 */
	private String latestID; 
	/**
	 * True makes the load worker call the service; false makes it read the cached rows for the
	 * current type instead.
	 */
	boolean fromServer;
	/**
	 * Only matters with fromServer: true deletes the cached rows of the type and stores the fresh
	 * reply, false shows the reply without touching the cache.
	 */
	boolean saveData;
	private String allclass;
	
    /**
     * One flag per list position, set once a picture download has been started for it so later
     * getView calls do not start another; grown on demand by returnDiskBitMap.
     */
    private boolean[] filedownload;
    /**
     * True while a list load started by search or a picker runs; urlhandler cases 1, 2 and 3 clear
     * it.
     */
    private boolean filedownloading;
	private ProgressDialog dialog = null;
	/**
	 * Number of rows in WAMessageList after the last parse, and the cap for paging.
	 */
	private int totalUserCount = 0;
    private View.OnClickListener btnsearchListener = null;
    private View.OnClickListener btnkeywordsListener = null;
    private View.OnClickListener btndistrictwordsListener = null;
    private View.OnClickListener btnaddcourtListener = null;
    private View.OnClickListener btnmessageListener = null;
    private View.OnClickListener btnrecommendListener = null;
    /**
     * Adapter shared by every load; it is detached at the start of each load and reattached in
     * urlhandler case 1.
     */
    ListAdapter listAdapter = new ListAdapter();
	UserListHandler handler = new UserListHandler();
    
    //更多
   View view;
   Button footerButton;
   /**
    * Position of the last visible row, footer included, as computed in onScroll.
    */
   int lastItem;
   /**
    * Latest scroll state; picture redraws and the More click only act while it is idle.
    */
   int scrollState;
   LinearLayout footerProgressBarLayout;
   
  /**
   * Wires the views, loads city names, reads the saved profile and the caller's extras, starts the
   * first load, and registers every button handler.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
        setContentView(R.layout.news_listview);
	    LayoutInflater inflater = LayoutInflater.from(this);	    
        btnsearch = (ImageButton) findViewById(R.id.search);
        searchkeywords = (EditText) findViewById(R.id.searchkeywords);
        btnkeywords = (ImageButton) findViewById(R.id.btnkeywords);
        btndistrictwords = (ImageButton) findViewById(R.id.btndistrictwords);
        btnaddcourt = (ImageButton) findViewById(R.id.btnaddcourt);
        btnMessage = (Button) findViewById(R.id.btnmessage); 
        btnRecommend = (Button) findViewById(R.id.btnrecommend); 
        classname = (TextView) findViewById(R.id.classname); 
        // Default message type until the caller's ParaWords or a picker changes it.
        SType = "10";
        needresume= false;
        allclass = (String)getText(R.string.allclass);        
		AppParameter appp = ((AppParameter)getApplication()); 	
		// Clears the application-wide resume flag so the onResume that follows creation does not
		// start a second load.
		appp.setResume(needresume);			 
        filedownloading = false;
        // Both name arrays have 50 slots and are written by index, one slot per database row or
        // reply record.
        keywords = new String[50];
        districtkeywords = new String[50];
        latestID = "0";
        fromServer = false;
        saveData = false;
	    //更多
	    view = inflater.inflate(R.layout.news_listview_footer_more, null);
	    footerButton = (Button) view.findViewById(R.id.button);
	    footerProgressBarLayout = (LinearLayout) view.findViewById(R.id.linearlayout);
	    // The progress part of the footer stays hidden until the More button is pressed.
	    footerProgressBarLayout.setVisibility(LinearLayout.GONE);
	    //图片加载或下载，重新定义大小是为了数组初始化值
	    filedownload = new boolean[count];
	    for(int ii=0;ii<count;ii++){
    	 filedownload[ii] = false;
	    }
        // Fills keywords and keywordscount from the database before any picker can be opened.
        KeywordsAllCity(); 	
	    //获取用户信息
	    SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE); 
    	email=settings.getString(NAME, ""); 
    	// Only the last of these three assignments remains, so Country holds the stored class
    	// value, which the header shows and each load sends as country.
    	Country=settings.getString(CountryName, ""); 
    	Country=settings.getString(CityName, ""); 
    	Country=settings.getString(MYCLASS, ""); 
    	classphoto=settings.getString("classphoto", ""); 
        classname.setText(Country);
        State=settings.getString(StateName, ""); 
        
		//取得父窗口传递进来的参数
		Intent thisIntent = getIntent();
		Bundle parabunde = thisIntent.getExtras();
		ParaNext = parabunde.getString("ParaNext");
		ParaWords = parabunde.getString("ParaWords");
		// Folder on external storage where row pictures are cached; the trailing slash lets file
		// names be appended directly.
		weareandroid_path = Environment.getExternalStorageDirectory() + "/dalviNor/";

        WAMessageList = new ArrayList<MessageList>();
		String Walls = (String)getText(R.string.walls);
		this.setTitle(Walls);
        // Without ParaWords the first load uses type 10 and, since fromServer is still false,
        // reads the cache; with ParaWords that value becomes the type and the service is asked,
        // with saveData false so the cache is kept.
        if (ParaWords.equals(""))
        {
        	DownloadXMLURL(SType,"",Country);
        }else{

            classname.setText((String)getText(R.string.myclass03));

    		fromServer = true;
    		saveData = false;
        	SType = ParaWords;
        	DownloadXMLURL(SType,"",Country);
        }
        //写消息按钮响应事件
        btnmessageListener = new View.OnClickListener() { 
	        public void onClick(View v) { 
				needresume= false;
				AppParameter appp = ((AppParameter)getApplication()); 	
				appp.setResume(needresume);
				//启动其他窗口
				Bundle parabundle = new Bundle();
				parabundle.putString("ParaWords",ParaWords);
				Intent intent_WriteMessage = new Intent(NewsListScrollView.this,WriteWallMessage.class);
				intent_WriteMessage.putExtras(parabundle);
				startActivity(intent_WriteMessage);				
	        }

		}; 
		btnMessage.setOnClickListener(btnmessageListener); //写论坛消息
		
        //新增球场按钮响应事件
        btnaddcourtListener = new View.OnClickListener() { 
	        public void onClick(View v) { 
				//启动其他窗口
				Bundle parabundle = new Bundle();
				parabundle.putString(CityName,classname.getText().toString());
				Intent intent_WriteMessage = new Intent(NewsListScrollView.this,WriteNewCourtMessage.class);
				intent_WriteMessage.putExtras(parabundle);
				startActivity(intent_WriteMessage);							
	        }

		}; 
		btnaddcourt.setOnClickListener(btnaddcourtListener);
		
        //写推荐按钮响应事件
        btnrecommendListener = new View.OnClickListener() { 
	        public void onClick(View v) { 
				needresume= false;
				AppParameter appp = ((AppParameter)getApplication()); 	
				appp.setResume(needresume);
				
				//启动其他窗口
				Bundle parabundle = new Bundle();
				parabundle.putString("ParaWords",ParaWords);
				Intent intent_WriteMessage = new Intent(NewsListScrollView.this,WriteRecommendMessage.class);
				intent_WriteMessage.putExtras(parabundle);
				startActivity(intent_WriteMessage);				
	        }
		}; 
		btnRecommend.setOnClickListener(btnrecommendListener);
	       
        //查询按钮响应事件
        btnsearchListener = new View.OnClickListener() { 
	        public void onClick(View v) { 
			  String RecommendStr = (String)getText(R.string.recommend); 
	          String Searchwords=searchkeywords.getText().toString();
			  if(!filedownloading){
			  // Typing the localized recommend label searches for the (R) marker instead.
			  if (Searchwords.equals(RecommendStr)){
				  Searchwords="(R)";  
			  }
			  filedownloading=true;					
			  // An empty search refreshes the whole type and rewrites the cache; a non-empty one
			  // empties the visible list first and leaves the cache alone.
			  if(Searchwords.equals("")){
					saveData = true;
	                // The footer is taken off because urlhandler case 0 adds it again at the start
	                // of every load, which would otherwise stack a second footer.
	                list.removeFooterView(view);//先移除foot
	          	    footerButton.setVisibility(View.GONE);  
			  }
			  else{
					saveData = false;
	                list.removeFooterView(view);//先移除foot
	                	// Zero rows until case 1 sets the page size, so nothing from the previous
	                	// search stays on screen.
	                	listAdapter.count=0;
	                	listAdapter.notifyDataSetChanged();
	          	    footerButton.setVisibility(View.GONE);  
			  }
		
			  fromServer = true;
	          DownloadXMLURL(SType,Searchwords,Country); 

			  }
		
			 
	        }

		}; 
		btnsearch.setOnClickListener(btnsearchListener); //查询消息
		

        //显示关键词按钮响应事件
        btnkeywordsListener = new View.OnClickListener() { 
	        // Shows the city names in a dialog; choosing one reloads messages for that city from
	        // the server.
	        public void onClick(View v) { 
	   	        if(keywordscount>0)
		        {
	              CharSequence [] keywordsdata = new CharSequence[keywordscount];
			      for (int sti=0;sti<keywordscount;sti++)		      {
				   keywordsdata[sti] = (keywords[sti].subSequence(0, keywords[sti].length()));
			      }		
			
		          AlertDialog.Builder builderkeywords = new AlertDialog.Builder(NewsListScrollView.this);
		          builderkeywords.setTitle("请选择城市");
		          builderkeywords.setItems(keywordsdata,new DialogInterface.OnClickListener(){
			        public void onClick(DialogInterface dialog, int item){
				    searchkeywords.setText(keywords[item]);
					classname.setText(keywords[item]);
				    // The second setText pair replaces the first: the stored name is shown without
				    // its first character, so an entry "*Lyon" appears as "Lyon".
				    searchkeywords.setText(keywords[item].substring(1, keywords[item].length())); 	
					classname.setText(keywords[item].substring(1, keywords[item].length()));	
					dialog.dismiss();	              

				              // Because the trimmed city name is now in the box, saveData ends up
				              // false unless the name was a single character.
				              String	Searchwords=searchkeywords.getText().toString();
							  if(!filedownloading){
							  filedownloading=true;					
							  if(Searchwords.equals("")){
									saveData = true;
					                list.removeFooterView(view);//先移除foot
					          	    footerButton.setVisibility(View.GONE);  
							  }
							  else{
									saveData = false;
					                list.removeFooterView(view);//先移除foot
					                	listAdapter.count=0;
					                	listAdapter.notifyDataSetChanged();
					          	    footerButton.setVisibility(View.GONE);  
							  }
						
							  fromServer = true;
							  // The city becomes the country argument and the criteria is emptied,
							  // so the request asks for type 10 messages of that city with no text
							  // filter.
							  searchkeywords.setText("");  
						      SType = "10";
                              Country="10"; 
                              Searchwords = "";
                              Country = classname.getText().toString(); 
					          DownloadXMLURL(SType,Searchwords,Country); 

							  }
			      
				    		    			  

			      }

		          }
				   );
		          builderkeywords.setNegativeButton("Cancel", null);
	              AlertDialog keywordsalert= builderkeywords.create();
	              keywordsalert.show(); 		
		        }

	        }

		}; 
		btnkeywords.setOnClickListener(btnkeywordsListener);
		

        //区域关键词按钮响应事件
        btndistrictwordsListener = new View.OnClickListener() { 
	        // Loads the district names for the city in the header, then lets the user pick one as
	        // the search criteria.
	        public void onClick(View v) { 
	              String districtcity = classname.getText().toString();
	              ParseCityDistricts(districtcity);
	   	        // With no districts for that city the button does nothing.
	   	        if(districtwordscount>0)
		        {
	              CharSequence [] keywordsdata = new CharSequence[districtwordscount];
			      for (int sti=0;sti<districtwordscount;sti++)		      {
				   keywordsdata[sti] = (districtkeywords[sti].subSequence(0, districtkeywords[sti].length()));
			      }		
			
		          AlertDialog.Builder builderkeywords = new AlertDialog.Builder(NewsListScrollView.this);
		          builderkeywords.setTitle("请选择区域");
		          builderkeywords.setItems(keywordsdata,new DialogInterface.OnClickListener(){
			      public void onClick(DialogInterface dialog, int item){
				    // The district name becomes the criteria; the box is cleared later, but the
				    // local Searchwords copy keeps the name.
				    searchkeywords.setText(districtkeywords[item]);
					dialog.dismiss();	              

				              String	Searchwords=searchkeywords.getText().toString();
							  if(!filedownloading){
							  filedownloading=true;					
							  if(Searchwords.equals("")){
									saveData = true;
					                list.removeFooterView(view);//先移除foot
					          	    footerButton.setVisibility(View.GONE);  
							  }
							  else{
									saveData = false;
					                list.removeFooterView(view);//先移除foot
					                	listAdapter.count=0;
					                	listAdapter.notifyDataSetChanged();
					          	    footerButton.setVisibility(View.GONE);  
							  }
						
							  fromServer = true;
							  // Type resets to 10 and country to the header city, so the request
							  // filters that city's messages by the district text.
							  searchkeywords.setText("");  
						      SType="10";
                              Country = classname.getText().toString(); 
					          DownloadXMLURL(SType,Searchwords,Country); 

							  }
			      
				    		    			  

			      }

		          }
				   );
		          builderkeywords.setNegativeButton("Cancel", null);
	              AlertDialog keywordsalert= builderkeywords.create();
	              keywordsalert.show(); 		
		        }

	        }

		}; 
		btndistrictwords.setOnClickListener(btndistrictwordsListener);
    //MORE点击事件处理
	footerButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {

			Log.d("TennisNews",String.valueOf(totalUserCount));
			Log.d("TennisNews",String.valueOf(listAdapter.count));
			Log.d("TennisNews",String.valueOf(lastItem));
		    //如果滑动到最后且滚动条停止动动
		    if(lastItem==listAdapter.count ){
		    	 if (scrollState==SCROLL_STATE_IDLE)
		    		{
		    		//隐藏底部按钮 显示加载框
		    		 footerButton.setVisibility(View.GONE);
		    		 footerProgressBarLayout.setVisibility(LinearLayout.VISIBLE);
		    		 //判断数据加载完毕没
		    		 if(listAdapter.count<=count)
		    		 {
		    		//模拟网络请求      
		    		      new Handler().postDelayed(new Runnable() {
			                                public void run() {	
			              		
				                                Log.d("TennisNews","点击增加20-Click More");
				    		    	    		// Twenty more rows, capped at totalUserCount: with
				    		    	    		// 47 messages the count goes 20, 40, 47.
				    		    	    		listAdapter.count+=20;
				    		    	    		if(listAdapter.count>totalUserCount)
				    		    	    		{
				    		    	    		 listAdapter.count=totalUserCount;	
				    		    	    		}
					                                //数据加载完毕 通知数据由变化 刷新数据
				    		    	    		listAdapter.notifyDataSetChanged();
				    		    	    		footerButton.setVisibility(View.VISIBLE);
				    			                footerProgressBarLayout.setVisibility(LinearLayout.GONE);		      
                                   }
		    		      }, 1000);
		    		} 	
		    	   }       	 
		    	}
		 } 
	});
  }

  /**
   * Reloads from the server when the application-wide resume flag is set, with the same empty
   * versus non-empty search split as the search button; unlike that button it neither checks nor
   * sets filedownloading.
   */
  @Override
  protected void onResume() {
	  super.onResume();
		       AppParameter appp = ((AppParameter)getApplication()); 				
		       needresume=appp.getResume();
		   //从其他窗口返回时刷新消息
        if (needresume){
	          String Searchwords=searchkeywords.getText().toString();
				  if(Searchwords.equals("")){
						saveData = true;
		                list.removeFooterView(view);//先移除foot
		          	    footerButton.setVisibility(View.GONE);  
				  }
				  else{
						saveData = false;
		                list.removeFooterView(view);//先移除foot
		                	listAdapter.count=0;
		                	listAdapter.notifyDataSetChanged();
		          	    footerButton.setVisibility(View.GONE);  
				  }			
			  fromServer = true;
	          DownloadXMLURL(SType,Searchwords,Country); 

        }
       
  }
		
  /**
   * Adds the two menu entries, labeled from string resources.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {	  
	  super.onCreateOptionsMenu(menu);
    CharSequence TianJiaMenu = getText(R.string.create);
    CharSequence QuanQiuMenu = getText(R.string.globalwalls);
    menu.add(0, ITEM0, 0, TianJiaMenu);
    menu.add(0, ITEM1, 0, QuanQiuMenu);
    return true;
  }
		  
 
  /**
   * ITEM0 opens the message editor without extras; ITEM1 clears the search and reloads from the
   * server with the current type and country, leaving the cache alone.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch(item.getItemId())
    {
      case ITEM0:
			needresume= false;
			AppParameter appp0 = ((AppParameter)getApplication()); 	
			appp0.setResume(needresume);

        Intent intent = new Intent(NewsListScrollView.this,WriteWallMessage.class);
        startActivity(intent);
      break;
      case ITEM1:
  	   searchkeywords.setText(""); 
          String	Searchwords=searchkeywords.getText().toString();
              saveData = false;
                list.removeFooterView(view);//先移除foot
                	listAdapter.count=0;
                	listAdapter.notifyDataSetChanged();
          	    footerButton.setVisibility(View.GONE);  
    		  fromServer = true;
              DownloadXMLURL(SType,Searchwords,Country);     
  break;
    }
    
    // Both cases still fall through to the superclass, whose result is returned.
    return super.onOptionsItemSelected(item);	  
  }

	/** 响应列表项点击事件的处理方法 **/
	protected void onListItemClick(ListView l, View v, int position, long id) {
	    //响应事件
		Bundle parabundle = new Bundle();
		// Positions map straight onto WAMessageList; every field of the clicked message is copied
		// into the extras, the name under both firstlastname and iname, plus the header city and
		// the current type.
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
		parabundle.putString("uname",WAMessageList.get(position).getuname());
		parabundle.putString("city",classname.getText().toString());
		parabundle.putString("stype",SType);
	
		Intent intent = new Intent(NewsListScrollView.this,WANewsMessageInfo.class);
		intent.putExtras(parabundle);
		startActivity(intent);
	}
	
	/**
	 * Records the last visible position: with firstVisibleItem 15 and 6 visible rows lastItem is
	 * 20, which matches a 20-row page when the footer is in view.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
	  this.visibleItemCount = visibleItemCount;  
   	  Log.d("TennisNews","firstVisibleItem-"+String.valueOf(firstVisibleItem));  
   	  Log.d("TennisNews","visibleItemCount-"+String.valueOf(visibleItemCount));  
      lastItem=firstVisibleItem+visibleItemCount-1;
      //初始化去掉底部按钮
      System.out.println(listAdapter.count);
     	// Once listAdapter.count reaches the 500-row ceiling the footer is dropped on the next
     	// scroll.
     	if(listAdapter.count>=count)
      {
      	list.removeFooterView(this.view);
      }
	}
	/**
	 * Stores the state for the More click and urlhandler case 2, and redraws on idle so pictures
	 * saved during a fling show up.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//当停止滚动的时候执行 
        this.scrollState=scrollState;
		if(this.scrollState==SCROLL_STATE_IDLE)
		{
		listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Exposes the first count rows of WAMessageList; count must never exceed the list's size,
	 * since getView indexes it directly.
	 */
	class ListAdapter extends BaseAdapter
	{
		/**
		 * The page size before the first load; each load resets it.
		 */
		int count=20;
		
		/**
		 * The row total is count rather than WAMessageList.size(), which is how paging hides rows
		 * that are already parsed.
		 */
		@Override
		public int getCount() {
			return count;
		}

		/**
		 * Item and id are just the position; row data is read from WAMessageList instead.
		 */
		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a fresh row on each call rather than reusing convertView, then fills it from
		 * WAMessageList and the cached picture, if any.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(NewsListScrollView.this);
 		    View view = inflater.inflate(R.layout.news_listview_item, null);
 		    ImageView imguser = (ImageView) view.findViewById(R.id.userimg);
 		    ImageView defaultimg = (ImageView) view.findViewById(R.id.defaultimg);
 		    String imageUrl = "";
 		    Bitmap picmap;
 		    // Either way the picture comes from ilogo; the image field only decides the default
 		    // image, hidden when image is empty and shown otherwise.
 		    if(WAMessageList.get(position).getimage().equals("")){
 		   		    	// Values holding http: are used as given; others are paths appended to the
 		   		    	// service host.
 		   		    	if(WAMessageList.get(position).getilogo().contains("http:") ){
 		   	 		     imageUrl = WAMessageList.get(position).getilogo();
 		   	 		    }else{
 		   	 		     imageUrl = "http://www.tennis-service.example" + WAMessageList.get(position).getilogo();
 		   	 		    }
 		    	defaultimg.setVisibility(View.GONE);
 		    	}
 		   	 		    else{
 		   	 		    	if(WAMessageList.get(position).getilogo().contains("http:") ){
 		   	 		     imageUrl = WAMessageList.get(position).getilogo();
 		   	 		    }else{
 		   	 		     imageUrl = "http://www.tennis-service.example" + WAMessageList.get(position).getilogo();
 		    		    }
 		    	defaultimg.setVisibility(View.VISIBLE);
 		    	}
             // Returns the cached bitmap, or null while the file is missing, in which case a
             // download may start and the row keeps its layout image.
             picmap = returnDiskBitMap(imageUrl,position); 
             if(picmap != null){
   		      imguser.setImageBitmap(picmap);
             }
 		    TextView tv = (TextView) view.findViewById(R.id.tv);
 		    TextView Info3 = (TextView) view.findViewById(R.id.info3);
 		    TextView Info1 = (TextView) view.findViewById(R.id.info1);
 		    TextView Info2 = (TextView) view.findViewById(R.id.info2);
 		    //只显示用户名称中*之前的部分
			int nametelesplit =  WAMessageList.get(position).getiname().toString().indexOf("*");
			tv.setText(WAMessageList.get(position).getiname().toString().substring(0,nametelesplit) );
			Info1.setText(WAMessageList.get(position).gettitle() );
			Info3.setText(WAMessageList.get(position).getmtime() );
			// Longer messages are cut to 60 characters plus three dots, so a 75-character message
			// shows its first 60.
			if (WAMessageList.get(position).getmessage().length()>60)
			{
		        Info2.setText(WAMessageList.get(position).getmessage().substring(0,60)+"..." );
			}else{
		        Info2.setText(WAMessageList.get(position).getmessage() );
			}
					  final CharSequence selfunction2 = (String)getText(R.string.myclass02);
					  final CharSequence selfunction3 = (String)getText(R.string.myclass03);
					  final CharSequence selfunction4 = (String)getText(R.string.myclass04);
					  final CharSequence selfunction5 = (String)getText(R.string.myclass05);
					  // When the header shows one of these four class labels, the time slot holds
					  // the full message instead.
					  if (classname.getText().equals(selfunction2))
					  {
						  Info3.setText(WAMessageList.get(position).getmessage()); 
 		    	
					  }
					  if (classname.getText().equals(selfunction3))
					  {
						  Info3.setText(WAMessageList.get(position).getmessage()); 
					  }
					  if (classname.getText().equals(selfunction4))
					  {
						  Info3.setText(WAMessageList.get(position).getmessage()); 
					  }
					  if (classname.getText().equals(selfunction5))
					  {
						  Info3.setText(WAMessageList.get(position).getmessage()); 
					  }
 		    	   
 		    return view;
		}
	}

	//返回历史文件
	   public Bitmap returnDiskBitMap(String url, final int position) 
	   {
		 // Looks for the picture under the sanitized last URL segment in the cache folder: a hit
		 // is decoded and returned, a miss starts at most one background download per position and
		 // returns null.
		 Bitmap bitmap = null;
		 final String imageUrl = url;
		 boolean bResult;
			String[] imgfile = imageUrl.split("/");
			// Writes the shared imgfilename field, keeping only the last segment with spaces
			// removed and .. collapsed, so "/img/a b.png" becomes "ab.png".
			imgfilename = imgfile[imgfile.length - 1];
			imgfilename = imgfilename.replace(" ", "");
			imgfilename = imgfilename.replace("/", "");
			imgfilename = imgfilename.replace("..", ".");
	        File myCaptureFile = new File(weareandroid_path+imgfilename);
	        if (!myCaptureFile.exists())
	        {
		        // Grows the flag array so a position past its end, such as 600 with 500 slots,
		        // gets its own flag.
		        if (position >= filedownload.length)
		        {
		        	filedownload = Arrays.copyOf(filedownload, position + 1);
		        }
		        if(!filedownload[position])
		        {
					//保存路径
					imgfile = imageUrl.split("/");
					String timgfilename = imgfile[imgfile.length - 1];
					// The last segment must have at least four characters, or copyValueOf throws.
					String bcimgfilename = String.copyValueOf(timgfilename.toCharArray() , 0  , timgfilename.length() - 4 );
					timgfilename = imgfilename + ".jpg";
					//删除可能带路径的文件名
					timgfilename = imgfilename.replace("/", "");
					timgfilename = imgfilename.replace("..", ".");

			        // DownloadPicture returns true once its thread starts, so the flag is set even
			        // if the fetch later fails.
			        bResult = DownloadPicture(imageUrl,position,timgfilename);
			    	if (bResult){
			           //有图片下载完标志
			           filedownload[position] = true;
			    	}
		        }
	        }else{ 
		     BitmapFactory.Options options = new BitmapFactory.Options();  
             bitmap = BitmapFactory.decodeFile(weareandroid_path+imgfilename, options);  
             // An unreadable file is deleted and null is returned.
             if(bitmap==null)
             {
                 myCaptureFile.delete();
                 Log.d("TennisNews","打开文件失败!");  
                 return bitmap;
             }
            }
             return bitmap; 	
	   }
	   
	   
	   
	   //返回手机硬盘中没有该图片
	   private boolean DownloadPicture(String url,final int iposition,final String diskfilename)
	   {
			      
	         // Fetches on a worker thread, re-encodes the image as JPEG at quality 100 into the
	         // dalviNor folder, then reports 2 on success or 3 on failure.
	         new Thread(){
	        	 // Runs off the main thread; it posts 2 after a successful save and 3 on each
	        	 // failure, and urlhandler dismisses the progress dialog for both.
	        	 public void run()
	        	 { 
			 		Log.d("TennisNews","启动线程:"+String.valueOf(iposition)+":"+url);
	             	//写入文件
	        	        File myCaptureFile = new File(weareandroid_path+diskfilename);
	        			Log.d("TennisNews","启动线程下载为"+diskfilename);	             	
	        			// Logs when the URL does not contain the disk name, which happens once
	        			// sanitizing has changed it.
	        			if (!url.contains(diskfilename))
	        			{
		        			Log.d("TennisNews","Bullshit XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");	        				
	        			}
	        	
	        		     URL myFileUrl = null;
	        		     try {
	        			 myFileUrl = new URL(url);
	        		     } catch (MalformedURLException e) {
				         e.printStackTrace();
		 				 Log.d("TennisNews","URL error");
	        			 sendMsg(3);
				         return;
				 				        		     }
	        		      Bitmap saveBitmap = null;
	        		      try {
	        			    // Decodes straight from the connection stream; a null bitmap means the
	        			    // body was not an image.
	        			    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
	        			    conn.setDoInput(true);
	        			    conn.connect();
	        			    InputStream is = conn.getInputStream();	 	
	        			    saveBitmap = BitmapFactory.decodeStream(is);
		        			is.close();
	        		     } catch (IOException e) {
				            e.printStackTrace();
			 				 Log.d("TennisNews","getInputStream error");	        				
		        			 sendMsg(3);
					         return;
						 				        		     }
				          if (saveBitmap == null) {
				        	 sendMsg(3);
				        	 return;
				          }
				          //写入文件
				          FileOutputStream fos = null;
				          try {
				         	 // Opening fails with FileNotFoundException if the folder does not
				         	 // exist, which posts 3.
				         	 fos = new FileOutputStream(myCaptureFile);
				      	    // The file always holds JPEG data, even when its name keeps another
				      	    // extension; decodeFile reads it by content.
				      	    if(saveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos))
				             {
				 			 	 Log.d("TennisNews","线程保存文件成功!"+weareandroid_path+diskfilename); 
				 			 	 Log.d("TennisNews","线程保存文件成功!"+url); 
			 			         sendMsg(2);
				             }else
				             {
				                 Log.d("TennisNews","保存文件失败!"+weareandroid_path+diskfilename);  
				 				 Log.d("TennisNews","FileOutputStream error");	        				
			        			 sendMsg(3);	             
							 				             }

		             try {
		            	 fos.close();
		             } catch (IOException e) {
		 			 Log.d("TennisNews","保存文件失败!"+weareandroid_path+diskfilename); 
		                e.printStackTrace();
		 				 Log.d("TennisNews","FileOutputStream error");	        				
			        	 sendMsg(3);
				         return;
						 		             }
				          } catch (FileNotFoundException e) {
				 			 Log.d("TennisNews","保存文件失败!"+weareandroid_path+diskfilename); 
			                e.printStackTrace();
			 				 Log.d("TennisNews","FileOutputStream error");	        				
				        	 sendMsg(3);
				             return;
				 		             
				          }
	        		      
	        	 }
	          }.start();     		     
       // The result only means the thread was started.
       return true;
	   } 
	   //从本地读取图片，没有则下载并保存
	public Bitmap returnBitMap(String url, int position) {

		// Blocking variant that fetches on the calling thread. The name is the last segment with
		// its last four characters replaced by .jpg, so "/img/pic.png" becomes "pic.jpg", and it
		// writes the shared imgfilename field.
		URL myFileUrl = null;
		Bitmap bitmap = null;
		String imageUrl = url;
		String[] imgfile = imageUrl.split("/");
		imgfilename = imgfile[imgfile.length - 1];
		imgfilename = String.copyValueOf(imgfilename.toCharArray(), 0,
				imgfilename.length() - 4);
		imgfilename = imgfilename + ".jpg";
		//删除可能带路径的文件名
		imgfilename = imgfilename.replace("/", "");
		imgfilename = imgfilename.replace("..", ".");

		File myCaptureFile = new File(weareandroid_path+imgfilename);
		// When the file is missing it downloads, saves as JPEG and returns the downloaded bitmap;
		// otherwise it decodes from disk and returns null if that fails.
		if (!myCaptureFile.exists()) {
			try {
				myFileUrl = new URL(imageUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) myFileUrl
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	          //写入文件
	          FileOutputStream fos = null;
	          try {
	         	 fos = new FileOutputStream(myCaptureFile);
	      	    if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos))
	             {
	         		
	                 Log.d("TennisNews","其他保存文件成功!"+weareandroid_path+imgfilename);  
	             }else
	             {
	                 Log.d("TennisNews","保存文件失败!"+weareandroid_path+imgfilename);  
	             }
	             try {
	            	 fos.close();
	             } catch (IOException e) {
	                 Log.d("TennisNews","保存文件失败!"+weareandroid_path+imgfilename);  
	                e.printStackTrace();
	             }
	          } catch (FileNotFoundException e) {
                 Log.d("TennisNews","保存文件失败!"+weareandroid_path+imgfilename);  
	                e.printStackTrace();
	          }
	   
		} else {
			Log.d("TennisNews","准备打开文件成功2-"+weareandroid_path+imgfilename);
			BitmapFactory.Options options = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeFile(weareandroid_path+imgfilename, options);
            if(bitmap!=null)
            {
                Log.d("TennisNews","打开文件成功2!");  
            }
		}
		return bitmap;
	}    
	   
	/**
	 * 根据标志发送Message调用Handler
	 * 
	 * @param flag
	 *            消息类型
	 */
	private void sendMsg(int flag) {
		// urlhandler was created on the main thread, so the worker threads use this to hand UI
		// work back to it; the codes run from 0 to 3.
		Message msg = new Message();
		msg.what = flag;
		urlhandler.sendMessage(msg);
	}
	
	/**
	 * Runs on the main thread. Code 0 always precedes 1 from the same load and a handler delivers
	 * messages in order, so the footer is in place before setAdapter.
	 */
	private Handler urlhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Log.d("TennisNews", "case 0");
                // list is first assigned here, by the first load.
                list = getListView();
           	    list.addFooterView(view);//设置列表底部视图 很关键的一句 一定要写在setAdapter前面
				break;
			case 1:
		         dialog.dismiss();
                   // Page sizing: 12 messages show all 12 with no More button; 35 show 20 with the
                   // button.
                   if (totalUserCount <=20){
                   listAdapter.count = totalUserCount;
                   footerButton.setVisibility(LinearLayout.GONE);
                   footerProgressBarLayout.setVisibility(LinearLayout.GONE);
                   }else{
                   listAdapter.count=20;	
                   }
		 				 Log.d("TennisNews","Fill data OK");	        				
                   if(totalUserCount>20){
                   	footerButton.setVisibility(LinearLayout.VISIBLE);
                   }
                   // An empty result shows a refresh hint; the box is cleared only when no
                   // ParaWords was passed.
                   if(totalUserCount==0){
                	   if (ParaWords.equals("")){
					     searchkeywords.setText("");	
					      }
					   String pleaserefresh = (String)getText(R.string.pleaserefresh);
				       Toast.makeText(NewsListScrollView.this,pleaserefresh , Toast.LENGTH_LONG).show();
                   }		  
                   // Reattaching the adapter makes the list read the rebuilt WAMessageList.
                   NewsListScrollView.this.list.setAdapter(listAdapter);
                   NewsListScrollView.this.list.setOnScrollListener(NewsListScrollView.this);
                   filedownloading=false;
				break;
			case 2:
		         // Code 2 comes from a saved picture.
		         dialog.dismiss();
				 // Redrawing during a fling is left to onScrollStateChanged.
				 if(scrollState==SCROLL_STATE_IDLE)
				 {
						listAdapter.notifyDataSetChanged();
				 }
	                if(totalUserCount==0){
	 					     searchkeywords.setText("");	
	 					     String Please = (String)getText(R.string.pleaserefresh);
	 				       Toast.makeText(NewsListScrollView.this,Please , Toast.LENGTH_LONG).show();
	                   }		  

                   filedownloading=false;
				break;
			case 3:
		         // Code 3 comes from list load and picture failures alike.
		         dialog.dismiss();
		 				 Log.d("TennisNews","Download error");	        				
			     Toast.makeText(NewsListScrollView.this,"Connection Error!" , Toast.LENGTH_LONG).show();
                 filedownloading=false;
				break;
			}
			super.handleMessage(msg);
		}
	};
	
  /**************************************************************************************/
	private boolean DownloadKeywords(String type)
	{
	  // Asks the service's getmessagekeywords for the current type and Country on the calling
	  // thread and hands the reply text to ParseKeywordsXML; the result is false when
	  // keywordscount is zero or less.
	  boolean hasKeywords = true;
		String NameSpace = "http://microsoft.com/webservices/";
		String webURL = "http://www.tennis-service.example/Service.asmx";
		String MethodName = "getmessagekeywords";        
		String SOAP_ACTION = NameSpace + MethodName;
		SoapObject request = new SoapObject(NameSpace, MethodName);
		request.addProperty("type", type);
		request.addProperty("country", Country);
		request.addProperty("datastr", "dalviNor");

		//创建SoapSerializationEnvelope 对象，同时指定soap版本号
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		//由于是.net开发的webservice，所以这里要设置为true
		envelope.dotNet = true;
		envelope.bodyOut = request;

		//创建AndroidHttpTransport 对象，传递WebService 服务器地址
		AndroidHttpTransport hts = new AndroidHttpTransport(webURL);

		Log.d("TennisNews", "AndroidHttpTransport");
		//调用WebService
		try {
			hts.call(SOAP_ACTION, envelope);
			Log.d("TennisNews", "envelope");
		} catch (IOException e) {
	        sendMsg(3);
			e.printStackTrace();
		} catch (XmlPullParserException e) {
	        sendMsg(3);
			e.printStackTrace();
		}
		//获取返回的数据
		SoapObject so = (SoapObject) envelope.bodyIn;
		Log.d("TennisNews", "bodyIn");
		//获取返回的结果
		String result = so.toString();
		ParseKeywordsXML(result);
		Log.d("TennisNews", result);
		if (keywordscount<=0)
		{
		 hasKeywords = false;
		}

		return hasKeywords;
	}
	/**************************************************************************************/
	  //解析社团列表XML
     public void ParseKeywordsXML(String inStream) {
		//XML信息项目
		String[] XMLElement = { "words", "count" };
		// Splits the reply text on KeyWords=anyType; each later piece is one record whose words
		// value lies between "words=" and "count=", minus the trailing "; ". For "{words=North;
		// count=3; }", k1 is 1, the value starts at 7 and ends two before "count=", giving
		// "North".
		Log.d("TennisNews", inStream);
		String[] UserData = inStream.split("KeyWords=anyType");
		// Results go into the district array, one per record.
		districtwordscount = UserData.length - 1;
		for (int i = 1; i < UserData.length; i++) {
			//对每个信息项进行读取
			for (int j = 0; j < XMLElement.length - 1; j++) {
				int k1 = UserData[i].indexOf(XMLElement[j] + "=");
				int k2 = UserData[i].indexOf(XMLElement[j + 1] + "=");
		        districtkeywords[i-1] = UserData[i].substring(
					XMLElement[j].length() + k1 + 1, k2 - 2);
			}
		}
	}
 /**************************************************************************************/     
   
     //区域关键词查询
     public void ParseCityDistricts(String city)
     {
      //数组中插入新的key
      districtwordscount=0;
  	          
      // Resets districtwordscount and stores column 2 of each district row for the city, in cursor
      // order, then closes the cursor and the database.
      DbTool db = new DbTool(this);
      Cursor wordsCursor = db.SelectDistricts(city);
      if (wordsCursor.moveToFirst())
      {
      do
      {
  	    districtkeywords[districtwordscount] = wordsCursor.getString(2);
        districtwordscount +=1;
      }while(wordsCursor.moveToNext()); 
      }   
      wordsCursor.close();
      db.close();
     }
  
     
  /**************************************************************************************/  
	  //声明数组作为keywords 
     public void KeywordsXML(){
      //数组中插入新的key
      keywordscount = 5;
      // Fills the city slots from string resources; keywordscount is 5, so the picker lists slots
      // 0 to 4.
      keywords[0] = (String)getText(R.string.myclass00);
      keywords[1] = (String)getText(R.string.myclass02);
      keywords[2] = (String)getText(R.string.myclass03);
      keywords[3] = (String)getText(R.string.myclass04);
      keywords[4] = (String)getText(R.string.myclass05);
      keywords[5] = (String)getText(R.string.myclass06);
     }
     
	/**************************************************************************************/
	/**
	 * 在线程中调用 WebService 获取消息列表并解析
	 * 
	 * @return 总是返回true
	 */
	private boolean DownloadXMLURL(String type,String criteria,String country) {
		  //加载进度显示
       String wait = (String)getText(R.string.wait);
		// Cancelable, indeterminate progress dialog; urlhandler cases 1, 2 and 3 dismiss it.
		dialog = ProgressDialog.show(this, null, wait, true, true);
		// The worker refills WAMessageList, so the list lets go of the adapter until case 1.
		if (list != null) list.setAdapter(null);
       
	   new Thread(){
		  // Posts 0, then fetches or reads rows, then posts 1; a failure posts 3 and returns
		  // before 1, so the list keeps no adapter until a later load succeeds.
		  public void run()
		  {
			Log.d("TennisNews", "DownloadXMLURL-1");
       	    String NameSpace = "http://microsoft.com/webservices/";
       	    String webURL = "http://www.tennis-service.example/Service.asmx";
       	    String MethodName = "getmessagelist";
       	    String result = "";
       	    sendMsg(0);
       	    if (fromServer)
       		{

       		String SOAP_ACTION = NameSpace + MethodName;
       		SoapObject request = new SoapObject(NameSpace, MethodName);
       		// The request sends the type, a fixed mid of 0, an empty email, the criteria and the
       		// country.
       		request.addProperty("type", type);
       		request.addProperty("mid", "0");
       		request.addProperty("email", "");
       		request.addProperty("criteria", criteria);
       		request.addProperty("country", country);
       		request.addProperty("datastr", "dalviNor");

       		//创建SoapSerializationEnvelope 对象，同时指定soap版本号
       		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
       		//由于是.net开发的webservice，所以这里要设置为true
       		envelope.dotNet = true;
       		envelope.bodyOut = request;

       		//创建AndroidHttpTransport 对象，传递WebService 服务器地址
       		AndroidHttpTransport hts = new AndroidHttpTransport(webURL);

       		Log.d("TennisNews", "AndroidHttpTransport");
       		//调用WebService
       		try {
       			hts.call(SOAP_ACTION, envelope);
       			Log.d("TennisNews", "envelope");
       		} catch (IOException e) {
   	        	sendMsg(3);
       			e.printStackTrace();
       			return;
       		} catch (XmlPullParserException e) {
   	        	sendMsg(3);
       			e.printStackTrace();
       			return;
       		}
       		// A server-side fault arrives as a SoapFault in bodyIn and is treated as a failure
       		// instead of being cast.
       		if (envelope.bodyIn instanceof SoapFault) {
   	        	sendMsg(3);
       			return;
       		}
       		//获取返回的数据
       		SoapObject so = (SoapObject) envelope.bodyIn;
       		Log.d("TennisNews", "bodyIn");
       		//获取返回的结果
       		result = so.toString();
    		// The reply's toString text is what ParseUserlistXML splits.
    		ParseUserlistXML(result,type);
       		Log.d("TennisNews", "result");
       	    }else{ 
      		    // Cache path: the empty text is ignored because fromServer is false.
      		    ParseUserlistXML(result,type);
       	    } 
       		sendMsg(1);
   		  }
	     }.start();
		return true;

	}
	
    /**
     * Rebuilds WAMessageList and totalUserCount from the reply or from the cache; case 1 then sets
     * the first page size.
     */
    public void ParseUserlistXML(String inStream,String stype) {
		//XML信息项目
		String[] XMLElement = { "ID", "type","iemail","iname","ilogo","uemail","title","when","where", "Message", "image", "url","mtime","replynumber","uname","now"};
		// Runs on the load worker. From the server it splits the reply text on MList=anyType and,
		// for each record, reads fields 0 to 14 as the text between one field name with = and the
		// next, minus the trailing "; "; the last name, now, only marks where uname ends.
		totalUserCount = 0;
		// One cache row per record; replaced by a larger array when a reply holds more than 500.
		String strSQl[] = new String[500];
	    WAMessageList.clear(); 

    	if (fromServer)
		{
		// With saveData the type's cached rows are deleted first, so the batch insert below
		// replaces them.
		if (saveData)
		{
		DbTool db = new DbTool(this);
		db.deletemessage(stype);
		db.close();
		}
		
		Log.d("TennisNews", inStream);
		// The first piece is the text before the first record and is skipped.
		String[] UserData = inStream.split("MList=anyType");
		if (UserData.length - 1 > strSQl.length)
		{
			strSQl = new String[UserData.length - 1];
		}
                
        //解析消息更新列表
		for (int i = 1; i < UserData.length; i++) {
			//对每个信息项进行读取
			MessageList messagelist = new MessageList();
			// j stops at 14 because each value needs the next field name as its end marker.
			for (int j = 0; j < XMLElement.length - 1; j++) {
				int k1 = UserData[i].indexOf(XMLElement[j] + "=");
				int k2 = UserData[i].indexOf(XMLElement[j + 1] + "=");
				Log.d("TennisNews", "UserData-k1-"+String.valueOf(j) +" "+ String.valueOf(k1));
				Log.d("TennisNews", "UserData-k2-"+ String.valueOf(k2));
		        if (j == 14){
		        	messagelist.setuname(UserData[i].substring(
						XMLElement[j].length() + k1 + 1, k2 - 2));
		        }		        
		        if (j == 13){
		        	messagelist.setreplynumber(UserData[i].substring(
							XMLElement[j].length() + k1 + 1, k2 - 2));
		        }
		        // For "mtime=3pm; replynumber=2" the value starts after "mtime=" and stops two
		        // characters before "replynumber=", giving "3pm".
		        if (j == 12){
		        	messagelist.setmtime(UserData[i].substring(
							XMLElement[j].length() + k1 + 1, k2 - 2));
		        }
		        // anyType{} is how an empty element appears in the reply text, so it is removed
		        // from these optional fields.
		        if (j == 11){
		        	messagelist.seturl(UserData[i].substring(
							XMLElement[j].length() + k1 + 1, k2 - 2).replace("anyType{}", ""));
		        }
		        if (j == 10){
		        	messagelist.setimage(UserData[i].substring(
							XMLElement[j].length() + k1 + 1, k2 - 2).replace("anyType{}", ""));
		        	// Pictures are fetched synchronously here, before the list shows, so getView
		        	// can find the files; a failed fetch posts 3.
		        	DownloadImageFile("2",UserData[i].substring(
							XMLElement[j].length() + k1 + 1, k2 - 2).replace("anyType{}", ""));
		        }
		        if (j == 9){
		        	messagelist.setmessage(UserData[i].substring(
							XMLElement[j].length() + k1 + 1, k2 - 2).replace("anyType{}", ""));
		        }
				 if (j == 8){
					 messagelist.setwhere(UserData[i].substring(
							 XMLElement[j].length() + k1 + 1, k2 - 2).replace("anyType{}", ""));
				 }
				 if (j == 7){
					 messagelist.setwhen(UserData[i].substring(
							 XMLElement[j].length() + k1 + 1, k2 - 2).replace("anyType{}", ""));
				 }
				 if (j == 6){
					 messagelist.settitle(UserData[i].substring(
							 XMLElement[j].length() + k1 + 1, k2 - 2));
				 }
				 if (j == 5){
					 messagelist.setuemail(UserData[i].substring(
							XMLElement[j].length() + k1 + 1, k2 - 2).replace("anyType{}", ""));
				  }
				  if (j == 4){
					  messagelist.setilogo(UserData[i].substring(
							XMLElement[j].length() + k1 + 1, k2 - 2));
					  // The poster's logo is prefetched the same way, with type 1.
					  DownloadImageFile("1",UserData[i].substring(
								XMLElement[j].length() + k1 + 1, k2 - 2));
				   }
				   if (j == 3){
					   messagelist.setiname(UserData[i].substring(
							XMLElement[j].length() + k1 + 1, k2 - 2));
				   }
				   if (j == 0){
					   messagelist.setmid(UserData[i].substring(
								XMLElement[j].length() + k1 + 1, k2 - 2));
				   }
				   if (j == 1){
					   messagelist.settype(UserData[i].substring(
							XMLElement[j].length() + k1 + 1, k2 - 2));
				   }
				   if (j == 2){
					   messagelist.setiemail(UserData[i].substring(
								XMLElement[j].length() + k1 + 1, k2 - 2));
				   }
			}
			Log.d("TennisNews", "wauserlist1");
	        // Fields joined with =WA=; the order matches the column indexes read back in the cache
	        // branch below, followed by two placeholders.
	        strSQl[totalUserCount]= messagelist.getmid() +"=WA="+
	        		messagelist.gettype() +"=WA="+
			        messagelist.getiemail() +"=WA="+
			        messagelist.getiname() +"=WA="+
			        messagelist.getuemail() +"=WA="+
			        messagelist.getilogo()+"=WA="+
			        messagelist.getimage()+"=WA="+
			        messagelist.gettitle()+"=WA="+
			        messagelist.getmessage()+"=WA="+
			        messagelist.getwhen() +"=WA="+
			        messagelist.getwhere() +"=WA="+
					messagelist.geturl()+"=WA="+
			        messagelist.getmtime()+"=WA="+
			        messagelist.getuname()+"=WA="+"remark2"+"=WA="+""; 
			WAMessageList.add(messagelist);
	        totalUserCount += 1;
			Log.d("TennisNews", "wauserlist2");
		}
		//如果刷新消息到数据库
		
        if(saveData){
        	DbTool db = new DbTool(this);
            // Only the first totalUserCount slots of strSQl are filled.
            db.insertmessagebybatch(strSQl,totalUserCount);
            db.close();}

        SType.equals("6");
     }

     //从本地数据库读取消息
     if (!fromServer)
	{		
		  // Cache path: the rows for the type become messages in cursor order.
		  totalUserCount=0;	

		  Log.d("TennisNews", "db5-1");  
	      DbTool db = new DbTool(this);
	      Cursor wordsCursor = db.SelectMessageInfo(stype);
	      if (wordsCursor.moveToFirst())
	      {
	    	  Log.d("TennisNews", "db5-2");  
	        do
	        {
        MessageList messagelist = new MessageList();

    	  // Ids must be numeric strings, as Integer.valueOf throws otherwise; with rows 12, 40 and
    	  // 7 latestID ends at 40.
    	  if (Integer.valueOf(latestID)<Integer.valueOf(wordsCursor.getString(0)))
    	  {
    	    latestID = wordsCursor.getString(0);
    	  }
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
  		  totalUserCount+= 1;
           WAMessageList.add(messagelist);
	        }while(wordsCursor.moveToNext()); 
	   }   
	      wordsCursor.close();
	      db.close();
	}

	}
	  /**************************************************************************************/
   public void DownloadImageFile (String type,String imgurl){
   	// Empty URLs are skipped. Relative paths get the service host prefix, and the file is saved
   	// under the raw last segment, so "/img/u1.png" lands as u1.png in the cache folder; an
   	// existing file is kept.
   	if (!imgurl.equals("")){
   		String imageurl = imgurl;
   		if(!imageurl.startsWith("http"))
   		{
   		imageurl = "http://www.tennis-service.example" + imgurl;   			
   		}	        		
   		String[] splitstr = imageurl.split("/");
   		String	imgfilename = "/dalviNor/"+splitstr[splitstr.length-1];
  	    Log.d("TennisNews", "1-"+imgfilename);
  	    Log.d("TennisNews", "2-"+imageurl);
  	    // The name is not sanitized as in returnDiskBitMap, so it matches getView's lookup only
  	    // when the segment has no spaces or double dots.
  	    File myCaptureFile = new File(Environment.getExternalStorageDirectory() + imgfilename);
   		if(!myCaptureFile.exists()){
   	      try {
   			      URL myFileUrl = new URL(imageurl);
   			      HttpURLConnection conn = (HttpURLConnection) myFileUrl
   					.openConnection();
   		          conn.setDoInput(true);
   		          conn.connect();
   		          InputStream is = conn.getInputStream();
   		          Bitmap bitmap = BitmapFactory.decodeStream(is);
   		          // A body that is not an image returns quietly, without posting 3.
   		          if (bitmap == null)
   		        	  return;
   	   	          //写入文件
   	 	          FileOutputStream fos = new FileOutputStream(myCaptureFile);
   	 	          // Saved as JPEG at quality 100 whatever the extension.
   	 	          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
   			      fos.close();
   		
   		    } catch (MalformedURLException e) {
   			     sendMsg(3);
   			     e.printStackTrace();
   		    } catch (IOException e) {
   		   	     sendMsg(3);
   			     e.printStackTrace();
   		    }
	    }
   	   }
   }
   /**************************************************************************************/
   //从数据库读取城市关键词
     public void KeywordsAllCity()
  {
	   // The chinese resource picks the column: "0" stores column 2 of each row, anything else
	   // column 4.
	   CharSequence chinese = getText(R.string.chinese);
          //数组中插入新的key
          keywordscount = 0;
    	  
          // keywordscount restarts at 0 and counts one per row returned for an empty filter.
          DbTool db = new DbTool(this);
          Cursor wordsCursor = db.SelectClass("");
          if (wordsCursor.moveToFirst())
          {
          do
          {
   		      //执行关键词提取动作
              if (chinese.equals("0"))
              {
        	    keywords[keywordscount] = wordsCursor.getString(2);
              }	  
              else 
              {
            		  keywords[keywordscount] = wordsCursor.getString(4);   
              }
              keywordscount +=1;
          }while(wordsCursor.moveToNext()); 
          }   
          wordsCursor.close();
          db.close();
  }
	  
}
