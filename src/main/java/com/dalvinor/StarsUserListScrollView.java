/*
 * Shows a searchable list of users fetched from a SOAP web service, with a row of twenty star
 * buttons above it for the first twenty users. onCreate picks a district from the ParaNext extra
 * and calls DownloadXMLURL. Its worker thread calls the service, parses the reply in
 * ParseUserlistXML into WAUserLists, and posts numbered messages to urlhandler on the main thread.
 * Message 0 adds the footer, messages 4 to 23 fill the star slots as rows arrive, message 1
 * attaches ListAdapter with the first 20 rows, and message 3 ends the screen on a failure. User
 * pictures are cached as files under weareandroid_path; rows still lacking one start a
 * DownloadPicture thread, whose message 2 makes the list rebind, and the footer button pages the
 * list 20 rows at a time.
 */
package com.dalvinor;

import android.app.ListActivity;
import android.app.ProgressDialog;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import com.XML.UserList;
import com.XML.UserListHandler;
import com.XML.WAUserList;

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
 * Message 1 registers the activity as the list's scroll listener. onScroll and
 * onScrollStateChanged keep lastItem and scrollState, which the footer button checks before it
 * adds rows.
 */
public class StarsUserListScrollView extends ListActivity implements OnScrollListener {
	
	/**
	 * Preference keys and file name for the settings read once in onCreate. A missing value falls
	 * back to an empty string.
	 */
	public static final String NAME ="email";
	public static final String CountryName="country";
	public static final String StateName="state";
	public static final String SETTING_INFO="setting_infos";
	/**
	 * Country and State come from preferences. They are sent with every getUserlist request,
	 * whatever district ParaNext selects.
	 */
	private String Country;
	private String State;
	/**
	 * The extra that picks the district: "1" is the defaultcity string resource, "2" is Country
	 * and "3" is State. With any other value onCreate starts no download and the search button
	 * fetches nothing.
	 */
	private String ParaNext;
	private String defaultcity;
	/**
	 * Has 500 slots, filled by LoadSearchWords, ParseKeywords or ParseKeywordsXML. keywordscount
	 * records how many slots the latest of them filled; KeywordsList also sets it to the class
	 * count.
	 */
	private String[] keywords;
	private int     keywordscount;
	/**
	 * Folder for cached pictures, set in onCreate to the external storage root plus a fixed folder
	 * name ending in a slash. File names are appended to it directly.
	 */
	private String weareandroid_path;
	/**
	 * Written by every returnDiskBitMap and returnBitMap call, so its value only holds for the
	 * call in progress.
	 */
	private String imgfilename;
	
	/**
	 * Each DownloadXMLURL call shows it. Message 1 hides it again only when at most 20 users came
	 * back.
	 */
	ProgressBar pbwaiting;
	private ImageButton btnsearch;
	private ImageButton btnkeywords;
	/**
	 * fromServer selects the SOAP request over the local database in DownloadXMLURL and
	 * ParseUserlistXML. When saveData is true, ParseUserlistXML replaces the stored rows for the
	 * type with the fresh ones.
	 */
	boolean fromServer;
	boolean saveData;
	boolean firstTime;
	private boolean filedownloading;
	/**
	 * One flag per list position, set once DownloadPicture has started for that row. A row rebound
	 * before its file lands therefore starts no second thread. onCreate sizes it to count (500).
	 */
	private boolean[] filedownload;
	private ProgressDialog dialog = null;            
	private EditText searchkeywords;
	/**
	 * Number of rows parsed by the last ParseUserlistXML call. Message 1 and the footer button cap
	 * listAdapter.count at it.
	 */
	private int totalUserCount=0;
	private List<UserList> mUserList;
	/**
	 * Rows of the current result. The worker thread refills them in ParseUserlistXML, and getView,
	 * the star handlers and onListItemClick read them on the main thread. A row's index is its
	 * list position, and indexes 0 to 19 are also the star slots.
	 */
	private List<WAUserList> WAUserLists;
	private View.OnClickListener  btnsearchListener = null;
	private View.OnClickListener  btnkeywordsListener = null;
	
	ListView list ;
	/**
	 * One adapter serves every result. DownloadXMLURL detaches it and message 1 attaches it again.
	 */
	ListAdapter listAdapter = new ListAdapter();
	UserListHandler handler = new UserListHandler();
	/**
	 * Bound of 500 used in three places: the size of filedownload, the least size of the strSQl
	 * batch, and the row count at which paging stops and onScroll drops the footer.
	 */
	int count = 500;
	/**
	 * Class names loaded by KeywordsList. There are 50 slots, so the class table may hold at most
	 * 50 rows.
	 */
	String[] classname;	
	LinearLayout footerProgressBarLayout;
	Button footerButton; 
	/**
	 * Copied from the scroll callbacks. lastItem is the adapter index of the last visible item,
	 * footer included, and the footer button compares it with listAdapter.count.
	 */
	int visibleItemCount;
	int lastItem;
	int scrollState;
	/**
	 * Footer holding the "more" button and a progress row. Message 0 adds it to the list, and a
	 * search click removes it.
	 */
	View footerView;

	//stars
	private ImageButton btnstar1;
	private ImageButton btnstar2;
	private ImageButton btnstar3;
	private ImageButton btnstar4;
	private ImageButton btnstar5;
	private ImageButton btnstar6;
	private ImageButton btnstar7;
	private ImageButton btnstar8;
	private ImageButton btnstar9;
	private ImageButton btnstar10;
	private ImageButton btnstar11;
	private ImageButton btnstar12;
	private ImageButton btnstar13;
	private ImageButton btnstar14;
	private ImageButton btnstar15;
	private ImageButton btnstar16;
	private ImageButton btnstar17;
	private ImageButton btnstar18;
	private ImageButton btnstar19;
	private ImageButton btnstar20;
	
	private TextView txtstar1;
	private TextView txtstar2;
	private TextView txtstar3;
	private TextView txtstar4;
	private TextView txtstar5;
	private TextView txtstar6;
	private TextView txtstar7;
	private TextView txtstar8;
	private TextView txtstar9;
	private TextView txtstar10;
	private TextView txtstar11;
	private TextView txtstar12;
	private TextView txtstar13;
	private TextView txtstar14;
	private TextView txtstar15;
	private TextView txtstar16;
	private TextView txtstar17;
	private TextView txtstar18;
	private TextView txtstar19;
	private TextView txtstar20;
	
	
	
	private View.OnClickListener  btnstar1Listener = null;
	private View.OnClickListener  btnstar2Listener = null;
	private View.OnClickListener  btnstar3Listener = null;
	private View.OnClickListener  btnstar4Listener = null;
	private View.OnClickListener  btnstar5Listener = null;
	private View.OnClickListener  btnstar6Listener = null;
	private View.OnClickListener  btnstar7Listener = null;
	private View.OnClickListener  btnstar8Listener = null;
	private View.OnClickListener  btnstar9Listener = null;
	private View.OnClickListener  btnstar10Listener = null;
	private View.OnClickListener  btnstar11Listener = null;
	private View.OnClickListener  btnstar12Listener = null;
	private View.OnClickListener  btnstar13Listener = null;
	private View.OnClickListener  btnstar14Listener = null;
	private View.OnClickListener  btnstar15Listener = null;
	private View.OnClickListener  btnstar16Listener = null;
	private View.OnClickListener  btnstar17Listener = null;
	private View.OnClickListener  btnstar18Listener = null;
	private View.OnClickListener  btnstar19Listener = null;
	private View.OnClickListener  btnstar20Listener = null;
	
	private String email; 
	
	/**
	 * The row count lives in count, not in WAUserLists.size(), so only the first count rows show.
	 * getView reads WAUserLists by position, so count must stay at or below the parsed rows;
	 * message 1 and the footer button cap it at totalUserCount.
	 */
	class ListAdapter extends BaseAdapter 
	{		
		/**
		 * This is the starting page size. The adapter is attached only in message 1, which first
		 * sets count from the loaded total.
		 */
		int count = 20;

		public int getCount() 
		{
			return count;
		}

		public Object getItem(int position) 
		{
			// getItem and getItemId both return the position itself. getView reads row data
			// straight from WAUserLists.
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}

		/**
		 * Inflates a new row on every call instead of reusing convertView, so each rebind calls
		 * returnDiskBitMap again. This is how a picture saved since the last bind shows up.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			//get user list info
			View view = LayoutInflater.from(StarsUserListScrollView.this).inflate(R.layout.stars_listview_item, null);
			ImageView imguser = (ImageView) view.findViewById(R.id.userimg);
			// Appends the stored image path to the fixed host prefix to form the picture URL.
			// returnDiskBitMap derives the cache file name from that URL.
			String imageUrl="http://www.app-host.example" + WAUserLists.get(position).getimage();
			// Null means the file is not cached yet (a download may just have started) or did not
			// decode. The row then keeps the layout's default image.
			Bitmap picmap=returnDiskBitMap(imageUrl,position);
			if(picmap!=null)
			{imguser.setImageBitmap(picmap);}
			TextView tv = (TextView) view.findViewById(R.id.tv);
			TextView Info3 = (TextView) view.findViewById(R.id.info3);
			TextView Info1 = (TextView) view.findViewById(R.id.info1);
			TextView Info2 = (TextView) view.findViewById(R.id.info2);
			
			// Shows sex and class joined by a comma, e.g. "Female,<class>". ParseUserlistXML has
			// already turned the sex digit into a word.
			Info1.setText(WAUserLists.get(position).getsex() + "," +WAUserLists.get(position).getclasstxt());
			Info2.setText(WAUserLists.get(position).getsomething());
			Info3.setText("");
			
			tv.setText(WAUserLists.get(position).getfirstname()+" "+WAUserLists.get(position).getlastname());
			return view;
		}
	}
	
	/**
	 * Opens the user detail screen for the tapped row. position indexes WAUserLists directly,
	 * because the list rows are the adapter rows in order, with only the footer after them.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		Intent intent = new Intent(this, UserInfoMain.class); 
		Bundle parabunde=new Bundle(); 
        parabunde.putString("useremail", WAUserLists.get(position).getemail());
        parabunde.putString("username", WAUserLists.get(position).getfirstname()+" "+WAUserLists.get(position).getlastname());
        // Despite its key, useragesex carries sex and class, not age: the same text as the row's
        // second line.
        parabunde.putString("useragesex", WAUserLists.get(position).getsex()+","+WAUserLists.get(position).getclasstxt());
        // Joins the location as city,state,country.
        parabunde.putString("userlocaltion", WAUserLists.get(position).getcity()+","+WAUserLists.get(position).getstate()+","+WAUserLists.get(position).getcountry());
        parabunde.putString("city", WAUserLists.get(position).getcity());
        parabunde.putString("usercellphone", WAUserLists.get(position).getcellphone());
        parabunde.putString("usersomething",WAUserLists.get(position).getsomething());
        parabunde.putString("userimage", WAUserLists.get(position).getimage());
        parabunde.putString("likenumber",WAUserLists.get(position).getlikenumber());
        parabunde.putString("appnumber",WAUserLists.get(position).getappnumber());
        intent.putExtras(parabunde); 
        startActivity(intent);	
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stars_listview);
		
		// Looks up the star buttons and their count labels in order: button n and label n belong
		// to WAUserLists index n-1.
		btnstar1 = (ImageButton)findViewById(R.id.btnstar1);
		btnstar2 = (ImageButton)findViewById(R.id.btnstar2);
		btnstar3 = (ImageButton)findViewById(R.id.btnstar3);
		btnstar4 = (ImageButton)findViewById(R.id.btnstar4);
		btnstar5 = (ImageButton)findViewById(R.id.btnstar5);
		btnstar6 = (ImageButton)findViewById(R.id.btnstar6);
		btnstar7 = (ImageButton)findViewById(R.id.btnstar7);
		btnstar8 = (ImageButton)findViewById(R.id.btnstar8);
		btnstar9 = (ImageButton)findViewById(R.id.btnstar9);
		btnstar10 = (ImageButton)findViewById(R.id.btnstar10);
		btnstar11 = (ImageButton)findViewById(R.id.btnstar11);
		btnstar12 = (ImageButton)findViewById(R.id.btnstar12);
		btnstar13 = (ImageButton)findViewById(R.id.btnstar13);
		btnstar14 = (ImageButton)findViewById(R.id.btnstar14);
		btnstar15 = (ImageButton)findViewById(R.id.btnstar15);
		btnstar16 = (ImageButton)findViewById(R.id.btnstar16);
		btnstar17 = (ImageButton)findViewById(R.id.btnstar17);
		btnstar18 = (ImageButton)findViewById(R.id.btnstar18);
		btnstar19 = (ImageButton)findViewById(R.id.btnstar19);
		btnstar20 = (ImageButton)findViewById(R.id.btnstar20);
		
		txtstar1 = (TextView)findViewById(R.id.txtstar1);
		txtstar2 = (TextView)findViewById(R.id.txtstar2);
		txtstar3 = (TextView)findViewById(R.id.txtstar3);
		txtstar4 = (TextView)findViewById(R.id.txtstar4);
		txtstar5 = (TextView)findViewById(R.id.txtstar5);
		txtstar6 = (TextView)findViewById(R.id.txtstar6);
		txtstar7 = (TextView)findViewById(R.id.txtstar7);
		txtstar8 = (TextView)findViewById(R.id.txtstar8);
		txtstar9 = (TextView)findViewById(R.id.txtstar9);
		txtstar10 = (TextView)findViewById(R.id.txtstar10);
		txtstar11 = (TextView)findViewById(R.id.txtstar11);
		txtstar12 = (TextView)findViewById(R.id.txtstar12);
		txtstar13 = (TextView)findViewById(R.id.txtstar13);
		txtstar14 = (TextView)findViewById(R.id.txtstar14);
		txtstar15 = (TextView)findViewById(R.id.txtstar15);
		txtstar16 = (TextView)findViewById(R.id.txtstar16);
		txtstar17 = (TextView)findViewById(R.id.txtstar17);
		txtstar18 = (TextView)findViewById(R.id.txtstar18);
		txtstar19 = (TextView)findViewById(R.id.txtstar19);
		txtstar20 = (TextView)findViewById(R.id.txtstar20);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		pbwaiting = (ProgressBar) findViewById(R.id.pbar);
		btnsearch = (ImageButton)findViewById(R.id.search);
		searchkeywords = (EditText)findViewById(R.id.searchkeywords);
		btnkeywords = (ImageButton)findViewById(R.id.btnkeywords);
		keywords = new String[500];
		// Start state: fetch from the server, store nothing in the database, no search pending.
		fromServer=true;
		saveData=false;
		firstTime=true;
		filedownloading=false;
		// The footer is inflated once and reused. Its progress row stays hidden until a footer
		// click.
		footerView = inflater.inflate(R.layout.stars_listview_footer_more, null);
		footerButton = (Button) footerView.findViewById(R.id.button);
		footerProgressBarLayout = (LinearLayout) footerView.findViewById(R.id.linearlayout);
		footerProgressBarLayout.setVisibility(View.GONE);
		
		// A new boolean array is already all false; the loop sets the same values explicitly.
		filedownload=new boolean[count];
		classname = new String[50];
		// KeywordsList reads the class table into classname and sets keywordscount before any list
		// data loads.
		KeywordsList();
		for(int ii=0;ii<count;ii++) 
		{
			filedownload[ii] = false;
		}
		
		SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		email = settings.getString(NAME, "");
	    Country = settings.getString(CountryName, "");
	    State = settings.getString(StateName, "");
		
		// The starting Intent must carry extras with ParaNext and SearchWords. Both strings are
		// compared with equals below.
		Intent thisIntent=getIntent();
        Bundle parabunde= thisIntent.getExtras();
        ParaNext = parabunde.getString("ParaNext");
        String SearchWords=parabunde.getString("SearchWords");
        
        // The box starts with the words passed in, and each search click reads the box again.
        searchkeywords.setText(SearchWords);
		
		//SD卡上存放下载图片的目录
		weareandroid_path=Environment.getExternalStorageDirectory()+"/dalviNor/";
		mUserList = new ArrayList<UserList>();
		WAUserLists = new ArrayList<WAUserList>();
		
		// District used when ParaNext is "1".
		defaultcity = (String) getText(R.string.defaultcity);
		
		// The three ParaNext values exclude each other, so at most one DownloadXMLURL starts here.
		if (ParaNext.equals("1"))
		{
			// With no search words the flags keep their start values, and the list loads
			// unfiltered.
			if(SearchWords.equals("")){DownloadXMLURL(defaultcity,ParaNext,"");}
			else
			{
				// Same flag values as the start state above, plus firstTime cleared.
				saveData=false;
				firstTime=false;
				fromServer=true;
				DownloadXMLURL(defaultcity,ParaNext,SearchWords);
			}
		}
		
		if (ParaNext.equals("2")) 
		{
			// Country and State also serve as the screen title for their modes.
			setTitle(Country);
			DownloadXMLURL(Country,ParaNext,"");
			
		}
		
		if (ParaNext.equals("3")) 
		{
			setTitle(State);
			DownloadXMLURL(State,ParaNext,"");
		}
		
		btnsearchListener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// Read at click time, so the words can differ from the SearchWords extra that
				// opened the screen.
				final String Searchwords=searchkeywords.getText().toString();
				saveData=false;
				// filedownloading blocks a second search while a download is pending. Messages 1
				// and 3 clear it.
				if(!filedownloading)
				{
					    filedownloading=true;
					    if(Searchwords.equals("")) 
					    {
					    	saveData=false;
					    	list.removeFooterView(footerView);
					    	footerButton.setVisibility(View.GONE);
					    }	        	
					    else
					    {
					    	saveData=false;
					    	list.removeFooterView(footerView);
					    	// A non-empty search empties the visible list at once. Either search lets
					    	// go of the adapter in DownloadXMLURL until the new result arrives.
					    	listAdapter.count = 0;
					    	listAdapter.notifyDataSetChanged();
					    	footerButton.setVisibility(View.GONE);	
					    }
						firstTime=false;
						Log.d("AppLog", "search-1");
				        list.removeFooterView(footerView);
				        footerButton.setVisibility(View.GONE);	
						fromServer=true;
						// Each ParaNext value sends the same search words with its own district.
						if (ParaNext.equals("1")) 
						{
							DownloadXMLURL(defaultcity,ParaNext,Searchwords);
						}
						
						if (ParaNext.equals("2")) 
						{
							DownloadXMLURL(Country,ParaNext,Searchwords);
						}
						
						if (ParaNext.equals("3")) 
						{
							DownloadXMLURL(State,ParaNext,Searchwords);
						}
				}
			}
		};
		btnsearch.setOnClickListener(btnsearchListener);
		
		btnkeywordsListener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
			 // Only closes this screen, returning to whatever started it.
			 finish();
			}
		};
		btnkeywords.setOnClickListener(btnkeywordsListener);
		
		// Each star button opens the wall for one fixed list index: 0 for btnstar1 through 19 for
		// btnstar20. A click before that many users are loaded does nothing.
		btnstar1Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                // Example: with 1 user loaded, size 1 fails "<= 0", so star 1 opens. Star 2's
                // check "<= 1" holds, so it returns.
                if (WAUserLists.size() <= 0) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                // The wall screen gets ParaNext "1" and empty ParaWords here. The star's first
                // name, photo path, email and app number tell it whose wall to show.
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(0).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(0).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(0).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(0).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar1.setOnClickListener(btnstar1Listener);
		
		btnstar2Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                // Needs at least 2 rows, because it reads index 1.
                if (WAUserLists.size() <= 1) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(1).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(1).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(1).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(1).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar2.setOnClickListener(btnstar2Listener);
		
		btnstar3Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 2) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(2).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(2).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(2).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(2).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar3.setOnClickListener(btnstar3Listener);
		
		btnstar4Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                // Needs at least 4 rows, because it reads index 3.
                if (WAUserLists.size() <= 3) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(3).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(3).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(3).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(3).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar4.setOnClickListener(btnstar4Listener);
		
		btnstar5Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 4) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(4).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(4).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(4).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(4).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar5.setOnClickListener(btnstar5Listener);
		
		btnstar6Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 5) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(5).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(5).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(5).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(5).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar6.setOnClickListener(btnstar6Listener);
		
		btnstar7Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 6) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(6).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(6).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(6).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(6).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar7.setOnClickListener(btnstar7Listener);
		
		btnstar8Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 7) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(7).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(7).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(7).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(7).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar8.setOnClickListener(btnstar8Listener);
		
		btnstar9Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 8) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(8).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(8).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(8).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(8).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar9.setOnClickListener(btnstar9Listener);
		
		btnstar10Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 9) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(9).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(9).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(9).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(9).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar10.setOnClickListener(btnstar10Listener);
		
		btnstar11Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 10) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(10).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(10).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(10).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(10).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar11.setOnClickListener(btnstar11Listener);
		
		btnstar12Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 11) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(11).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(11).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(11).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(11).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar12.setOnClickListener(btnstar12Listener);
		
		btnstar13Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 12) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(12).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(12).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(12).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(12).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar13.setOnClickListener(btnstar13Listener);
		
		btnstar14Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 13) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(13).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(13).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(13).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(13).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar14.setOnClickListener(btnstar14Listener);
		
		btnstar15Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 14) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(14).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(14).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(14).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(14).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar15.setOnClickListener(btnstar15Listener);
		
		btnstar16Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 15) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(15).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(15).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(15).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(15).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar16.setOnClickListener(btnstar16Listener);
		
		btnstar17Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 16) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(16).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(16).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(16).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(16).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar17.setOnClickListener(btnstar17Listener);
		
		btnstar18Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 17) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(17).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(17).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(17).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(17).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar18.setOnClickListener(btnstar18Listener);
		
		btnstar19Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                if (WAUserLists.size() <= 18) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(18).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(18).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(18).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(18).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar19.setOnClickListener(btnstar19Listener);
		
		btnstar20Listener = new View.OnClickListener()
		{
			public void onClick(View v) 
			{
                // Last slot: needs 20 rows. Rows from the 21st on have no star.
                if (WAUserLists.size() <= 19) return;
                Intent intent = new Intent(StarsUserListScrollView.this, StarsWallListScrollView.class); 
                Bundle parabundle=new Bundle(); 
                parabundle.putString("ParaNext","1"); 
                parabundle.putString("ParaWords","");
                parabundle.putString("StarName",WAUserLists.get(19).getfirstname()); 
                parabundle.putString("StarPhoto",WAUserLists.get(19).getimage());
                parabundle.putString("StarEmail",WAUserLists.get(19).getemail());
                parabundle.putString("StarMessageNumber",WAUserLists.get(19).getappnumber());
                intent.putExtras(parabundle); 
			    startActivity(intent);
			}
		};
		btnstar20.setOnClickListener(btnstar20Listener);
		
		// Adds 20 rows per click, but only when the footer is the last visible item and the list
		// is idle.
		footerButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Log.d("AppLog",String.valueOf(totalUserCount));
				Log.d("AppLog",String.valueOf(listAdapter.count));
				Log.d("AppLog", String.valueOf(lastItem));
				// With 20 rows shown the footer sits at adapter index 20. When it is the last
				// visible item, lastItem is 20 and equals listAdapter.count.
				if(lastItem == listAdapter.count && scrollState == SCROLL_STATE_IDLE)
				{
					footerButton.setVisibility(View.GONE);
					//显示进度
					footerProgressBarLayout.setVisibility(View.VISIBLE);
					//更新数据
					if(listAdapter.count<=count)
					{
						// 设置一个时间延迟，这个时间延迟可以设置大点看倒进度条效果
						new Handler().postDelayed(new Runnable() 
						{
								public void run() 
								{
									Log.d("AppLog", "点击增加20-Click More");
									// Example: with 45 users and 20 rows shown, one click gives
									// 40. The next gives 60, capped to 45.
									listAdapter.count = listAdapter.count + 20;		
									if(listAdapter.count>totalUserCount) listAdapter.count=totalUserCount; 
									listAdapter.notifyDataSetChanged();
									footerButton.setVisibility(View.VISIBLE);
									footerProgressBarLayout.setVisibility(View.GONE);
								}
						}, 500);
					}
				}
			}
		});
	}
	
	/**
	 * Runs on every scroll and keeps the visible range for the footer button.
	 */
	@Override

    public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)

    {

            this.visibleItemCount = visibleItemCount;

            Log.d("AppLog", "firstVisibleItem-"+String.valueOf(firstVisibleItem));
            Log.d("AppLog", "visibleItemCount-"+String.valueOf(visibleItemCount));

            // Example: first visible index 12 with 9 items visible gives lastItem 20.
            lastItem = firstVisibleItem + visibleItemCount -1 ;

            System.out.println(listAdapter.count);

            // Once 500 or more rows are shown, every scroll call removes the footer.
            if(listAdapter.count >= count) //如果到listview的最后一个就删除foot
            {

                    list.removeFooterView(footerView);

            }

    }

	/**
	 * Saves the state for the footer check. Each return to idle rebinds the visible rows, so
	 * getView tries returnDiskBitMap for them again.
	 */
	@Override

    public void onScrollStateChanged(AbsListView view, int scrollState) 

    {

            this.scrollState = scrollState;

            if(this.scrollState == OnScrollListener.SCROLL_STATE_IDLE) //滚动停止时

            {

                    listAdapter.notifyDataSetChanged();

            }

    }
	
	/**
	 * Returns the cached picture for a row, or null. It maps the URL to a cache file name. If the
	 * file is missing it starts at most one DownloadPicture for this position and returns null; if
	 * the file exists it decodes it. position must be below count (500), the size of filedownload.
	 */
	public Bitmap returnDiskBitMap(String url,int position)
	{
		
		Bitmap bitmap=null;
		//1、先读取内存的文件
		String imageUrl=url;
		// Example: ".../abc.png" gives last segment "abc.png". Dropping the last four characters
		// gives "abc", and appending ".jpg" gives "abc.jpg". The segment needs at least four
		// characters.
		String[] imgfile=imageUrl.split("/");
		imgfilename=imgfile[imgfile.length-1];
		imgfilename=String.copyValueOf(imgfilename.toCharArray(), 0, imgfilename.length()-4);
		imgfilename=imgfilename+".jpg";
		// Then removes any slash and turns ".." into ".".
		imgfilename=imgfilename.replace("/", "");
		imgfilename=imgfilename.replace("..", ".");
		
		File myCaptureFile = new File(weareandroid_path+imgfilename); 
		//2、内存中若有文件则读取，若没有，再从网上下载
		if(!myCaptureFile.exists())
		{
			//判断是否已经启动了从网络下载的线程
			if(!filedownload[position])
			{
				// Rebuilt from the URL, but its last three steps start from imgfilename, so
				// timgfilename ends equal to imgfilename: the same file this method just checked.
				imgfile=imageUrl.split("/");
				String timgfilename=imgfile[imgfile.length-1];
				timgfilename=String.copyValueOf(timgfilename.toCharArray(), 0, timgfilename.length()-4);
				timgfilename=imgfilename+".jpg";
				timgfilename=imgfilename.replace("/", "");
				timgfilename=imgfilename.replace("..", ".");
					// The flag is set as soon as the thread starts, whether or not the download
					// later succeeds. Only onCreate clears it, so this method will not restart a
					// failed download for the row.
					DownloadPicture(imageUrl,position,timgfilename);//下载图片
					filedownload[position]=true;
			}
		}
		else
		{
			// Default options: full-size decode, no sampling.
			BitmapFactory.Options options=new BitmapFactory.Options();
		    bitmap = BitmapFactory.decodeFile(weareandroid_path+imgfilename,options);
		    // A file that exists but does not decode is deleted, so the next bind sees it as
		    // missing. A download then starts only if none was started for this position.
		    if(bitmap==null)
		    {
		    	myCaptureFile.delete();
		    	Log.d("AppLog", "打开文件失败!");
		    }
		}
		
		return bitmap;
	}
	

	//创建内部类 
    private Handler urlhandler=new Handler()
    {
     // Runs on the main thread for every message from sendMsg. Message 0 adds the footer, 1 means
     // the result is ready, 2 means a picture was saved, 3 means a failure, 4 to 23 fill star slot
     // what-4, and any other number is ignored.
     public void handleMessage(Message msg)
  		 {
    	 
    	     String starimgfile;
    	     Bitmap bitmap;
    	     
  			 switch(msg.what)
  			 {
  			    
  			 	case 0: //显示footview
  			 		{
  								// list is first set here, so it stays null until the first message
  								// 0 is handled. Message 0 goes out before the fetch, so the footer
  								// is added before message 1 sets the adapter. A search removes the
  								// footer before its download, so it is added once per load.
  								list = getListView();
  				        	    list.addFooterView(footerView);
  			 			break;
  			 		}
  			 	case 1: //下载数据完毕,显示数据表
  			 		{
								Log.d("AppLog", "Fill data OK");
								filedownloading=false;
								dialog.dismiss();
								// Example: 12 users gives count 12 with footer and spinner hidden.
								// 45 users gives count 20 with the footer button shown and the
								// spinner left visible.
								if(totalUserCount<=20) 
								{
									listAdapter.count=totalUserCount;
									footerButton.setVisibility(View.GONE);
									footerProgressBarLayout.setVisibility(View.GONE);
								}
								else listAdapter.count=20;
								if(totalUserCount>20) footerButton.setVisibility(View.VISIBLE);
								else  pbwaiting.setVisibility(View.GONE);
								
        	                    // Attaching the adapter again makes the list read the new
        	                    // WAUserLists rows.
        	                    list.setAdapter(listAdapter); 
      
        	                    list.setOnScrollListener(StarsUserListScrollView.this);
        	                    
        	                    // Zero rows, for example an empty reply or an empty local table,
        	                    // shows a toast asking the user to refresh.
        	                    if (totalUserCount==0)
        	                    { 
        	                    	String pleaserefresh = (String) getText(R.string.pleaserefresh);
        	                    	Toast.makeText(StarsUserListScrollView.this, pleaserefresh, Toast.LENGTH_LONG).show(); 
        	                    }
  			 			break;
  			 		}
  			 	case 2: //每下载一张图片就创建一张显示图片
  			 		{
    		 			    // Rows are rebound only when the list is idle.
    		 			    // Images saved during a scroll appear once onScrollStateChanged sees
    		 			    // the idle state.
    		 			    if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) listAdapter.notifyDataSetChanged();
  			             
  			 			break;
  			 		}
  			 	case 3: //下载出错
  			 		{
					        // Clears the search lock and closes the wait dialog before the screen
					        // closes.
					        filedownloading=false;
            		        dialog.dismiss();
            		        Log.d("AppLog", "Download error");
							Toast.makeText(StarsUserListScrollView.this, "Connection Error!", Toast.LENGTH_LONG).show(); 
							// Every failure sent as 3 closes this screen. An image that cannot be
							// fetched or decoded sends nothing, and its row or star keeps the placeholder.
							finish();
  			 			break;
  			 		}
  			 	case 4:
  			 	{
  			 		// Message 4 fills star 1 from row 0. ParseUserlistXML sends message i+3 right
  			 		// after it adds row i, so the row is already in WAUserLists when this runs.
  			 		// The label shows the row's app number.
  			 		int imgnum=0;
   		 		    txtstar1.setText(WAUserLists.get(imgnum).getappnumber());
   	            	// Stripping "/dalviNor/userlogo/" leaves the bare file name that
   	            	// DownloadImageFile saved under weareandroid_path. The two names agree only
   	            	// when the image path starts with that prefix and has no deeper folder.
   	            	// Otherwise decodeFile finds no file and the button gets a null bitmap.
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar1.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	// Message 5: star 2 from row 1, same steps as message 4.
  			 	case 5:
  			 	{
  			 		int imgnum=1;
   		 		    txtstar2.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar2.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	// Message 6: star 3 from row 2.
  			 	case 6:
  			 	{
  			 		int imgnum=2;
   		 		    txtstar3.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar3.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 7:
  			 	{
  			 		int imgnum=3;
   		 		    txtstar4.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar4.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 8:
  			 	{
  			 		int imgnum=4;
   		 		    txtstar5.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar5.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 9:
  			 	{
  			 		int imgnum=5;
   		 		    txtstar6.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar6.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 10:
  			 	{
  			 		int imgnum=6;
   		 		    txtstar7.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar7.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 11:
  			 	{
  			 		int imgnum=7;
   		 		    txtstar8.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar8.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 12:
  			 	{
  			 		int imgnum=8;
   		 		    txtstar9.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar9.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 13:
  			 	{
  			 		int imgnum=9;
   		 		    txtstar10.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar10.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 14:
  			 	{
  			 		int imgnum=10;
   		 		    txtstar11.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar11.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 15:
  			 	{
  			 		int imgnum=11;
   		 		    txtstar12.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar12.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 16:
  			 	{
  			 		int imgnum=12;
   		 		    txtstar13.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar13.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 17:
  			 	{
  			 		int imgnum=13;
   		 		    txtstar14.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar14.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 18:
  			 	{
  			 		int imgnum=14;
   		 		    txtstar15.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar15.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 19:
  			 	{
  			 		int imgnum=15;
   		 		    txtstar16.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar16.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 20:
  			 	{
  			 		int imgnum=16;
   		 		    txtstar17.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar17.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 21:
  			 	{
  			 		int imgnum=17;
   		 		    txtstar18.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar18.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	case 22:
  			 	{
  			 		int imgnum=18;
   		 		    txtstar19.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar19.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	// Message 23: star 20 from row 19, the last slot. The 21st row's message 24 falls
  			 	// through to default.
  			 	case 23:
  			 	{
  			 		int imgnum=19;
   		 		    txtstar20.setText(WAUserLists.get(imgnum).getappnumber());
   	            	starimgfile=WAUserLists.get(imgnum).getimage().replace("/dalviNor/userlogo/", "");
   				    BitmapFactory.Options options=new BitmapFactory.Options();
   					bitmap = BitmapFactory.decodeFile(weareandroid_path+starimgfile,options);
   					      btnstar20.setImageBitmap(bitmap);
  			 		
  			 	    break;
  			 	}
  			 	
  			 	// Messages from 24 up come from rows 21 onward and change nothing.
  			 	default:
  			 	    break;
  			 	
  			 }
   		  // Handler's own handleMessage is called after the switch for every message.
   		  super.handleMessage(msg);
  		 }
	    
    };
    
  //线程下载图片 url存放网络图片地址 iposition第几行
  	private boolean DownloadPicture(final String url,final int iposition,final String diskfilename)
  	{
  		
  		// Fetches one picture on its own thread, saves it as JPEG under diskfilename in
  		// weareandroid_path, and posts message 2 so the list rebinds. A bad URL or a failed save
  		// posts message 3, which closes the screen. A network error or an undecodable reply only
  		// returns.
  		new Thread()
  		{
  			public void run()
  			{
  				Log.d("AppLog", "启动线程:"+String.valueOf(iposition)+":"+ url);
  				 File myCaptureFile = new File(weareandroid_path+diskfilename); 
  				 Log.d("AppLog", "启动线程下载为"+diskfilename);
  				 
  				 // Only logs when the saved name does not occur in the URL, as when
  				 // returnDiskBitMap renamed ".png" to ".jpg". The download still goes ahead.
  				 if(!url.contains(diskfilename))
  				 {
  					 Log.d("AppLog", "Bullshit XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
  				 }
  				 
  				 URL myFileUrl = null; 
  				 try 
  				 { 
  					 myFileUrl= new URL(url); 
  				 }
  				 catch (MalformedURLException e)
  				 {
  					 e.printStackTrace(); 
  					 Log.d("AppLog", "URL error");
  					 // Message 3 shows the connection error toast and finishes the activity.
  					 sendMsg(3);
  					 return; 
  				 }
  				 
  				 Bitmap bitmap=null; 
  				 try { 
  				 HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection(); 
  				 conn.setDoInput(true); 
  				 conn.connect(); 
  				 InputStream is = conn.getInputStream(); 
  				 // decodeStream returns null for data it cannot decode. The check below then
  				 // returns without a message.
  				 bitmap = BitmapFactory.decodeStream(is); 
  				 is.close(); 

  				 }
  				 catch (IOException e) 
  				 { 
  					 e.printStackTrace(); 
  					 Log.d("AppLog", "getInputStream error");
  					 // Returns quietly. filedownload keeps this row marked, so returnDiskBitMap
  					 // does not start it again.
  					 return; 
  				 } 
  				 if(bitmap==null) return;
  				 
  				 try 
  				 { 
  					 FileOutputStream output = new FileOutputStream(myCaptureFile); 

  					 // Quality 100 is the highest JPEG setting. The file is saved as JPEG whatever
  					 // format the server sent.
  					 if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output))
  					 { 
  						 Log.d("AppLog","线程保存文件成功!"+weareandroid_path+diskfilename); 
  						 Log.d("AppLog","线程保存文件成功!"+url);
  						 // Sent before the stream is closed. A close failure below then also sends
  						 // message 3.
  						 sendMsg(2); 
  					 }
  					 else 
  					 {
  						 Log.d("AppLog","保存文件失败!"+weareandroid_path+diskfilename); 
  						 Log.d("AppLog", "FileOutputStream error");
  						 sendMsg(3);
  					 } 
  				 try 
  				 { 
  					 output.close(); 
  				 }
  				 catch (IOException e) 
  				 { 
  					 Log.d("AppLog","保存文件失败!"+weareandroid_path+diskfilename); 
  					 e.printStackTrace();
  					 Log.d("AppLog", "FileOutputStream error");
  					 sendMsg(3);
  					 
  				 } 
  				 } 
  				 catch (FileNotFoundException e)
  				 { 
  					 Log.d("AppLog","保存文件失败!"+weareandroid_path+diskfilename); 
  					 e.printStackTrace();
  					 Log.d("AppLog", "FileOutputStream error");
  					 // Thrown when the output file cannot be created, for example when the folder
  					 // does not exist.
  					 sendMsg(3);
  				 }
  			}
  		}.start();

  		// The method returns before the download finishes. A saved picture arrives as message 2.
  		return true;
  	}
        
	/**
	 * Blocking form of the picture lookup. It uses the same cache file name as returnDiskBitMap,
	 * and when the file is missing it downloads, decodes and saves the picture on the calling
	 * thread. An existing file is decoded from disk instead. It sends no handler message and does
	 * not delete a file that fails to decode.
	 */
	public Bitmap returnBitMap(String url,int position)
	{
		URL myFileUrl = null;  
		Bitmap bitmap = null;
		
		String imageUrl=url;
		String[] imgfile=imageUrl.split("/");
		// Same renaming as returnDiskBitMap: last segment, last four characters dropped, ".jpg"
		// appended.
		imgfilename=imgfile[imgfile.length-1];
		imgfilename=String.copyValueOf(imgfilename.toCharArray(), 0, imgfilename.length()-4);
		imgfilename=imgfilename+".jpg";
		imgfilename=imgfilename.replace("/", "");
		imgfilename=imgfilename.replace("..", ".");
		File myCaptureFile = new File(weareandroid_path+imgfilename);  
		if(!myCaptureFile.exists())
		{
			try 
			{  
			    myFileUrl= new URL(url);  
		    } 
		    catch (MalformedURLException e) {  
			    e.printStackTrace();  
		    }  
			try  
		    {  
		        HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();  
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
				// Save failures are only logged; the downloaded bitmap is still returned.
				FileOutputStream output = new FileOutputStream(myCaptureFile);
				if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output))
				{
					Log.d("AppLog","其他保存文件成功!"+weareandroid_path+imgfilename);	
				}
				else
				{
					Log.d("AppLog","保存文件失败!"+weareandroid_path+imgfilename);	
			    }
				try 
				{ 
					output.close(); 
				}
				catch (IOException e)
				{ 
					Log.d("AppLog","保存文件失败!"+weareandroid_path+imgfilename);	
					e.printStackTrace();
				} 
			}
			catch (FileNotFoundException e)
			{ 
				Log.d("AppLog","保存文件失败!"+weareandroid_path+imgfilename);	
				e.printStackTrace();
			}
		}
		else
	  	{
			Log.d("AppLog","准备打开文件成功2-"+weareandroid_path+imgfilename);	
			BitmapFactory.Options options=new BitmapFactory.Options();
		    bitmap = BitmapFactory.decodeFile(weareandroid_path+imgfilename,options); 
			
			if(bitmap!=null)
			{
				Log.d("AppLog","打开文件成功2!");
			}
        }  
		
		return bitmap; 
        
	}
	
    //发送信息到handler处理
  	private void sendMsg(int flag)
  	{
  		// Wraps flag in a new Message and queues it on urlhandler, whose handleMessage then runs
  		// on the main thread. Worker threads reach the views only through this.
  		Message msg=new Message();
  		msg.what=flag;
  		urlhandler.sendMessage(msg);
  	}
  	
  	//Download Keywords
	 
	private boolean DownloadKeywords(String country)
	{
		// Calls the service's getPopulation method for a country, turns the reply into keywords
		// through ParseKeywordsXML, and returns whether any keyword was found. It blocks on the
		// network call. A transport or parse error also posts message 3, which closes the screen.
		String NameSpace="http://microsoft.com/webservices/";
		String webURL = "http://www.app-host.example/Service.asmx";
		String MethodName="getPopulation";  
		String SOAP_ACTION = NameSpace + MethodName;
		SoapObject request = new SoapObject(NameSpace,MethodName);
		// Sends the country name and a fixed datastr tag as string properties.
		request.addProperty("country",country);
		request.addProperty("datastr","dalviNor");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11); 
		// dotNet makes ksoap2 encode the request in the form an ASP.NET service expects.
		envelope.dotNet=true;
		envelope.bodyOut=request;
		
		AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
		Log.d("AppLog", "AndroidHttpTransport");
		try 
		{
			hts.call(SOAP_ACTION, envelope);
			Log.d("AppLog", "envelope");
		}
		catch (IOException e)
		{
			sendMsg(3);
			e.printStackTrace();
		} 
		catch (XmlPullParserException e)
		{
			sendMsg(3);
		    e.printStackTrace();
		}  
		// Reads the reply body back as a SoapObject. Its toString text is what ParseKeywordsXML
		// splits.
		SoapObject so = (SoapObject) envelope.bodyIn; 
		Log.d("AppLog", "bodyIn");
		String result=so.toString();  
		ParseKeywordsXML(result);
		
		Log.d("AppLog", result);
		
		// ParseKeywordsXML has set keywordscount to the number of records.
		if(keywordscount<=0) return false;
		else
		  return true;
	}
 	
 	/**
 	 * Fills keywords from the local country and city table: column 0 of each row when type is "1",
 	 * column 1 otherwise. keywordscount becomes the row count. With no rows it keeps its old
 	 * value.
 	 */
 	public void LoadSearchWords(final String type,final String Criteria) 
    {
    	DbTool db5;
    	db5= new DbTool(StarsUserListScrollView.this);
    	
    	Cursor wordsCursor=db5.SelectCountryCity(type,Criteria);
		if (wordsCursor.moveToFirst()) 
		{
			Log.d("AppLog", "db5-2");
			// ii counts from 1, so row n goes to slot n-1, and ii-1 after the loop is the number
			// of rows.
			int ii=1;
			do 
			{
				if(type.equals("1"))
				   keywords[ii-1] = wordsCursor.getString(0);
				else
				   keywords[ii-1] = wordsCursor.getString(1);
				
				ii=ii+1;
				} while (wordsCursor.moveToNext());
				keywordscount=ii-1;
			}
		   wordsCursor.close();
		   db5.close();
    }
    
    /**
     * Copies the first keywordscount class names into keywords, so it expects KeywordsList to have
     * run last.
     */
    public void ParseKeywords()
    {
    	for (int i=0;i<keywordscount;i++)
    	{
    			keywords[i]=classname[i];
    	 }
    }
    
    //解析XML
	
	public void ParseKeywordsXML(String inStream) 
    {
		// Turns a getPopulation reply into "place (number)" entries in keywords. Each record
		// follows a "Popu=anyType" marker, so the text before the first marker is skipped and
		// keywordscount equals the marker count.
		String[] XMLElement={"place","number","now"};
		Log.d("AppLog", inStream);
		
		String[] UserData=inStream.split("Popu=anyType");
		keywordscount=UserData.length-1;
		for (int i=1;i<UserData.length;i++)
		{

			 int k1;
			 int k2;
			 // Reads only the first two keys. "now" serves only as the end of the number field.
			 for(int j=0;j<XMLElement.length-1;j++)
			 {
				 k1 = UserData[i].indexOf(XMLElement[j]+"=");
			 	 k2 = UserData[i].indexOf(XMLElement[j+1]+"=");
			 
			 	 if(j==0) 
				 {
			 		 // Example: piece "{place=Lyon; number=12; now=...}" has k1 at "place=", so
			 		 // the start k1+6 is just past the "=". k2 is at "number=", so the end k2-2
			 		 // falls before "; ". That gives "Lyon"; j=1 then makes "Lyon (12)".
			 		 keywords[i-1]=UserData[i].substring(XMLElement[j].length()+k1+1,k2-2);
				 }
			 	
			 	 if(j==1)
			 	 {
			 		 
				 	 keywords[i-1]=keywords[i-1]+" ("+UserData[i].substring(XMLElement[j].length()+k1+1,k2-2)+")";
				 }
			 }
			 
		}
	
		
    }
 
    /**
     * Shows the wait dialog and spinner, detaches the adapter, and starts a worker that fetches or
     * loads the rows and then posts message 1. It returns at once, and returns true on every call.
     */
    private boolean DownloadXMLURL(final String district, final String type, final String criteria)
	{
    	String wait = (String) getText(R.string.wait);
		// This is the dialog that messages 1 and 3 dismiss.
		dialog = ProgressDialog.show(StarsUserListScrollView.this, null, wait, true,true); 
		pbwaiting.setVisibility(View.VISIBLE);
		// The worker refills WAUserLists, so the list lets go of the adapter until message 1.
		if (list != null) list.setAdapter(null);
  	     
        // The worker sends its messages in order: first message 0 (add footer), then the star
        // messages while parsing, then message 1 once every row is in WAUserLists. A failed call
        // posts 3 and returns without sending 1.
        new Thread()
        {
        	public void run() 
        	{
        		Log.d("AppLog", "DownloadXMLURL-1");
        		sendMsg(0); //显示footview
        		
        		String result="";
        		// Read on the worker, so its value at that moment decides the source.
        		if(fromServer) //判断是不是从服务器上下载数据		
        		{
        			String NameSpace="http://microsoft.com/webservices/"; 
        			String webURL = "http://www.app-host.example/Service.asmx";
        			String MethodName="getUserlist"; 
        			String SOAP_ACTION = NameSpace + MethodName;
        			SoapObject request = new SoapObject(NameSpace, MethodName);
        			request.addProperty("district",district);
        			// The request's type property is the fixed "7". The ParaNext value in type
        			// only reaches ParseUserlistXML, which uses it as the database type.
        			request.addProperty("type","7");
   				    request.addProperty("criteria",criteria); 
   				    request.addProperty("country",Country);
   				    request.addProperty("state",State);
   				    request.addProperty("datastr","dalviNor");
   				    
   				    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);  
   				    envelope.dotNet=true;
   				    envelope.bodyOut=request; 

   				    AndroidHttpTransport hts = new AndroidHttpTransport(webURL); 
   				    Log.d("AppLog", "AndroidHttpTransport");
   				    try 
   				    {
   					    hts.call(SOAP_ACTION, envelope);
   					    Log.d("AppLog", "envelope");
   				    }
   				    catch (IOException e) 
   				    { 
   					    sendMsg(3);
   					    e.printStackTrace();
   					    return;
   				    } 
   				    catch (XmlPullParserException e)
   				    { 
   					 	sendMsg(3);
   					    e.printStackTrace();
   					    return;
   				    }  
   				    // A SoapFault body cannot be cast to SoapObject, so a fault is reported as
   				    // message 3 before the cast.
   				    if (envelope.bodyIn instanceof SoapFault) { sendMsg(3); return; }
   				    SoapObject so = (SoapObject) envelope.bodyIn; 
   				    Log.d("AppLog", "bodyIn");
   				    result=so.toString(); 
   				    // Runs on this worker thread, so the picture downloads and database writes
   				    // inside it run here too.
   				    ParseUserlistXML(result,type); 
   				    Log.d("AppLog", "result");
        		}
        		else
        		{
        			//离线状态，从数据库获取
   				    ParseUserlistXML(result,type); 
        		}
        		
   				sendMsg(1);
			}
        }.start();
        
  		return true;
	}
	
	//解析XML
	
	public void ParseUserlistXML(String inStream,String type) 
	{
		//UserList=anyType{ 
	    //ID=; email=; password=; firstname=; lastname=; logo=; 
	    //country=; state=; city=; age=; sex=; cellphone=; something=; 
	    //likenumber=; appnumber=; birthday=; classification=; uploadtime=; 
	    //} 
	    //UserList=anyType{...
		String[] XMLElement={"ID", "email","password","firstname","lastname","logo","country","state","city","age","sex","cellphone",
				 			"something","likenumber","appnumber","birthday","classification","uploadtime"};
		// Rebuilds WAUserLists and totalUserCount for one result. From the server it splits the
		// ksoap2 text at each "UserList=anyType" marker, cuts each field out between its key and
		// the next key, downloads the row's picture and posts the row's star message. With
		// saveData it also rewrites the stored rows for type. Offline it reads the same fields
		// from the local table.
		int k1=0;
		int k2=0;
	    
		totalUserCount=0;
		// Clearing first means a failed or empty parse leaves no rows from an earlier result.
		WAUserLists.clear();
		
		if(fromServer)
		{
			if(saveData)
			{
				//先删除掉已存在的数据信息
				DbTool db6 = new DbTool(this);
			    db6.deleteuser(type);
			    db6.close();
			}
			
			Log.d("AppLog", inStream);
			// The text before the first marker is skipped; each later piece is one user.
			String[] UserData=inStream.split("UserList=anyType");
			// One slot per row, with at least count (500) slots.
			String[] strSQl=new String[Math.max(count, UserData.length)];
			
			for (int i=1;i<UserData.length;i++)
			{

				 WAUserList wauserlist=new WAUserList();
				 // j stops one key short of the end, since each field ends where the next key
				 // starts. uploadtime only marks the end of classification and is never read, and
				 // j=2 (password) is skipped.
				 for(int j=0;j<XMLElement.length-1;j++)
				 {
					 k1 = UserData[i].indexOf(XMLElement[j]+"=");
				 	 k2 = UserData[i].indexOf(XMLElement[j+1]+"=");
				 	
				     Log.d("AppLog", "UserData-k1-"+String.valueOf(j)+" "+String.valueOf(k1));
				 	 Log.d("AppLog", "UserData-k2-"+String.valueOf(k2));
				 
				 	 if(j==0) 
					 {
				    	 // Example: a piece starting "{ID=7; email=" has k1 at "ID=", so the start
				    	 // k1+3 is just past the "=". k2 is at "email=", so the end k2-2 falls
				    	 // before "; ", giving "7". The keys must appear in this order in every
				    	 // piece.
				    	 wauserlist.setID(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					 }
				 	
				 	 if(j==1) 
					 {
						 wauserlist.setemail(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					 }
				 	
				 	 if(j==3) 
					 {
				    	 wauserlist.setfirstname(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					 }
				 	
				 	 if(j==4) 
					 {
				    	 // Removes any "anyType{}" text from the last name, so an empty last name
				    	 // shows blank.
				    	 wauserlist.setlastname(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2).replace("anyType{}", ""));
					 }
				 	
				 	 if(j==5) 
					 {
				    	 wauserlist.setimage(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
				    	 // Fetches and saves the picture synchronously before the next field is
				    	 // parsed, so each slow image delays the rows after it. Failures are only
				    	 // logged.
				    	 DownloadImageFile(i,UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					 }
				 	
				 	 if(j==6) 
					 {
				    	 wauserlist.setcountry(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					 }
				 	
				 	 if(j==7) 
					 {
				    	 wauserlist.setstate(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					 }
				 	
				 	 if(j==8) 
					 {
				    	 wauserlist.setcity(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					 }
				 	
				 	 if(j==9) 
					 {
				    	 wauserlist.setage(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					 }
				 	 
				 	if(j==10) 
				 	{
					 	// Sex arrives as a digit: "0" becomes Female and any other value Male.
					 	if(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2).equals("0"))
					 	{	wauserlist.setsex("Female");}
					 	else
					 	{	wauserlist.setsex("Male");}
				 	}
				 	 
					 if(j==11) 
					 {
				    	 wauserlist.setcellphone(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					 }
				 	
				 	 if(j==12) 
					 {
				    	 wauserlist.setsomething(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					 }
				 	 
				 	if(j==13) 
					 {
				    	 wauserlist.setlikenumber(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					 }
				 	
				 	if(j==14) 
					 {
				    	 wauserlist.setappnumber(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					 }
				 	
				 	if(j==15) 
					 {
				    	 wauserlist.setbirthday(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					 }
				 	
				 	if(j==16) 
					 {
				    	 wauserlist.setclasstxt(UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					 }
				}
				Log.d("AppLog","wauserlist1");
				
				//保存数据
				strSQl[totalUserCount]=wauserlist.getID()+"=WA="+wauserlist.getemail();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+"PASSWORD";
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getfirstname();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getlastname();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getimage();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getcountry();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getstate();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getcity();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getage();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getsex();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getcellphone();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getsomething();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getuploadtime();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getlikenumber();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getappnumber();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+type;
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getbirthday();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+wauserlist.getclasstxt();
				strSQl[totalUserCount]=strSQl[totalUserCount]+"=WA="+"";
				
				// The row is added before its message is sent, so message i+3 finds index i-1 in
				// WAUserLists. Rows 1 to 20 send 4 to 23; later rows send higher numbers that the
				// handler ignores.
				WAUserLists.add(wauserlist);
				totalUserCount++;
				Log.d("AppLog","wauserlist2");
				sendMsg(i+3);
			}
			
			// The batch insert gets totalUserCount, the number of filled slots in strSQl.
			if(saveData)
			{
				DbTool db4 = new DbTool(this);
			    db4.insertuserbybatch(strSQl,totalUserCount);
				db4.close();
			}
		}
		   
		// Offline path: reads the rows stored for type instead of parsing inStream.
		if(!fromServer)
		{
			
			totalUserCount=0;
			
			Log.d("AppLog", "db5-1");
			DbTool db5= new DbTool(StarsUserListScrollView.this);
	    	Cursor wordsCursor=db5.SelectUserInfo(type);
			if (wordsCursor.moveToFirst()) 
			{
				int ii=0;
				Log.d("AppLog", "db5-2");
				do 
				{
					 WAUserList wauserlist=new WAUserList();
					 // Cursor indexes match the positions in the strSQl rows above. 2 (password)
					 // and 16 (type) are skipped, and sex is read back as the stored word.
					 wauserlist.setID(wordsCursor.getString(0));
					 
					 wauserlist.setemail(wordsCursor.getString(1));
					 
					 wauserlist.setfirstname(wordsCursor.getString(3));
					 
					 wauserlist.setlastname(wordsCursor.getString(4));
					 
					 wauserlist.setimage(wordsCursor.getString(5));
					 
					 wauserlist.setcountry(wordsCursor.getString(6));
					 
					 wauserlist.setstate(wordsCursor.getString(7));
					 
					 wauserlist.setcity(wordsCursor.getString(8));
					 
					 wauserlist.setage(wordsCursor.getString(9));
					 	 
					wauserlist.setsex(wordsCursor.getString(10));
					
					wauserlist.setcellphone(wordsCursor.getString(11));
					 
					wauserlist.setsomething(wordsCursor.getString(12));
					 
					wauserlist.setuploadtime(wordsCursor.getString(13));
					 
					wauserlist.setlikenumber(wordsCursor.getString(14));
					 
					wauserlist.setappnumber(wordsCursor.getString(15));
					 
					wauserlist.setbirthday(wordsCursor.getString(17));
					
					wauserlist.setclasstxt(wordsCursor.getString(18));
					 
					ii=ii+1;
					totalUserCount++;
				 	WAUserLists.add(wauserlist);
				 	// ii is incremented before the send, so the first row also sends message 4.
				 	sendMsg(ii+3);
				 } while (wordsCursor.moveToNext());
				
			}
			wordsCursor.close();
			db5.close();
		}
	}   
	    
       
 	/**
 	 * Loads class names from the local class table into classname: column 2 when the chinese
 	 * string resource is "0", column 4 otherwise. keywordscount is reset to 0 first, so it ends as
 	 * the row count, or 0 for an empty table.
 	 */
 	public void KeywordsList()
    {
    	keywordscount=0;
    	DbTool db5= new DbTool(StarsUserListScrollView.this);
    	Cursor wordsCursor=db5.SelectClass("");
		if (wordsCursor.moveToFirst()) 
		{   
			do 
			{
			    // getText returns a CharSequence, so this compares the resource text with "0"
			    // through equals.
			    if(getText(R.string.chinese).equals("0"))
			    {
			        classname[keywordscount] = wordsCursor.getString(2);
			    }
			    else
			    {
			    	classname[keywordscount] = wordsCursor.getString(4);
			    }
			    keywordscount=keywordscount+1;
			} while (wordsCursor.moveToNext());
		}
		
		wordsCursor.close();
		db5.close();
    }
    
    
    //下载图片到目录
    public void DownloadImageFile(int imgnum,String imgurl )
	{
		// Downloads a user's picture into the cache folder unless the file already exists; an
		// empty path does nothing. It runs on the calling thread and sends no message. A bad URL,
		// a network error or an undecodable reply is only logged or ignored.
		if(!imgurl.equals(""))
		{
		String imageurl=imgurl;
		// A path that does not start with "http" is treated as relative to the host. The file
		// keeps the URL's last segment unchanged under the external "/dalviNor/" folder, unlike
		// returnDiskBitMap, which rewrites the name to ".jpg".
		if (!imageurl.startsWith("http"))
			imageurl="http://www.app-host.example"+imgurl;
		String[] imgfile=imageurl.split("/");
		// Example: "/pics/abc.png" becomes the host prefix plus that path, and the file is
		// "abc.png" in the fixed folder, keeping the original name.
		String imgfilename="/dalviNor/"+imgfile[imgfile.length-1];
			
	    Log.d("AppLog",imgfilename);
	    Log.d("AppLog",imageurl);
		
		// The external storage root plus the folder name gives the same place as
		// weareandroid_path.
		File myCaptureFile = new File(Environment.getExternalStorageDirectory()+imgfilename);  
		if(!myCaptureFile.exists())
		{
			try 
			{  
				URL myFileUrl = new URL(imageurl);  
		        HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();  
			    conn.setDoInput(true);  
			    conn.connect();  
			    InputStream is = conn.getInputStream();  
			    Bitmap bitmap = BitmapFactory.decodeStream(is);  
			    // Returns before any file is created, so a later call tries again.
			    if (bitmap == null) return;
			    FileOutputStream output = new FileOutputStream(myCaptureFile);
				// Saves at quality 100 as JPEG content, whatever the original format and file
				// extension.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
				output.close();
			}
			catch (MalformedURLException e)
			{ 
				e.printStackTrace(); 
			}
			catch (IOException e)
			{
		        e.printStackTrace();  
		    }
		}
		}
	}
}
