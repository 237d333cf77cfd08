/*
 * Shows a paged list of wall messages, loaded either from a SOAP web service or from a local
 * database cache, and keeps their pictures on external storage. Every load goes through
 * DownloadXMLURL, whose worker thread calls ParseUserlistXML to refill WAMessageList and
 * totalUserCount. The worker then posts messages 0 and 1 to urlhandler, which attaches the footer
 * and the ListAdapter on the UI thread. The worker reads fromServer, saveData and SType when it
 * runs, so callers set them before starting a load. The search button and keyword dialog skip a
 * new load while filedownloading is set. ListAdapter exposes only listAdapter.count rows, which
 * the footer button raises 20 at a time, and each row gets its picture through returnDiskBitMap,
 * whose background downloads trigger a redraw through message 2.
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
import android.graphics.Color;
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

public class WallListScrollView extends ListActivity implements AbsListView.OnScrollListener {
	private ImageButton btnsearch,btnkeywords;
	/**
	 * Keyword labels offered by the keyword dialog; only the first keywordscount entries are
	 * listed, and the array holds at most 50.
	 */
	private String[] keywords;
	/**
	 * Number of usable entries in keywords; KeywordsXML sets it to 5 and ParseKeywordsXML sets it
	 * to the parsed count.
	 */
	private int keywordscount;
	private EditText searchkeywords;
	private Button btnMessage, btnRecommend;
	private TextView classname;
	/**
	 * Keys into the SETTING_INFO preferences file, which onCreate reads for the user's address,
	 * location, selected class and class picture.
	 */
	public static final String NAME = "email";	
	public static final String SETTING_INFO = "setting_infos";
	public static final String CountryName = "country";
	public static final String CityName = "city";
	public static final String MYCLASS = "class";
	public static final String MYCLASSPHOTO = "classphoto";
	public static final String StateName = "state";
	/**
	 * SType is the message type sent to the service and used as the cache key; ParaWords and
	 * ParaNext come from the launching intent.
	 */
	private String email, ParaWords, ParaNext, SType, State, Country, classphoto;
	/**
	 * Option menu ids: ITEM0 opens the compose screen and ITEM1 reloads the current type with an
	 * empty search.
	 */
	public static final int ITEM0 = Menu.FIRST;
	public static final int ITEM1 = Menu.FIRST + 1;
	/**
	 * One flag per list position, set once a background picture download has been started for that
	 * row, so returnDiskBitMap requests each position at most once; positions must stay below 500.
	 */
	private boolean[] filedownload;
	/**
	 * weareandroid_path is the picture folder on external storage; imgfilename holds the last file
	 * name derived by returnDiskBitMap or returnBitMap.
	 */
	private String weareandroid_path,imgfilename,latestID;
	/**
	 * Copied to and from AppParameter, which onResume reads to decide whether to reload; every
	 * screen launched from here clears it first.
	 */
	boolean needresume;
	/**
	 * fromServer chooses between the web service and the local cache inside the load worker;
	 * saveData makes a server load replace the cached rows of that type.
	 */
	boolean fromServer,saveData;
	/**
	 * Set when a search starts and cleared by handler message 1 or 3; while it is set, the search
	 * button and keyword dialog do nothing.
	 */
	private boolean filedownloading;
	/****************************
	 * update for scroll *
	 ********************************/
	private List<MessageList> WAMessageList;

	/**
	 * The footer's more button and its progress bar swap visibility while the next 20 rows are
	 * being revealed.
	 */
	Button footerButton;
	LinearLayout footerProgressBarLayout;

	/**
	 * Paging limit: the footer button adds rows only while listAdapter.count is at most this
	 * value, and onScroll removes the footer once the count reaches it.
	 */
	int count = 500;

	/**
	 * Assigned from getListView by handler message 0, so it stays null until the first load worker
	 * has started.
	 */
	ListView list;
	ListAdapter listAdapter = new ListAdapter();

	View footerView;

	/**
	 * Index of the last visible row, computed in onScroll; it equals listAdapter.count when the
	 * footer, which sits after the data rows, is the last visible item.
	 */
	int lastItem;
	int visibleItemCount;

	/**
	 * Latest scroll state reported to onScrollStateChanged; list refreshes from picture downloads
	 * happen only while it is idle.
	 */
	int scrollState;

	/***********************************/

	private ProgressDialog dialog = null;

	/******************** returned result *******************/
	private int totalUserCount = 0;

	/************************** Button *****************************/
	private View.OnClickListener btnsearchListener = null,
			btnkeywordsListener = null,
			btnmessageListener = null,
			btnrecommendListener = null;

	UserListHandler handler = new UserListHandler();

	/******************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wall_listview);
		
		LayoutInflater inflater = LayoutInflater.from(this);

		btnsearch = (ImageButton) findViewById(R.id.search);
		searchkeywords = (EditText) findViewById(R.id.searchkeywords);
		btnkeywords = (ImageButton) findViewById(R.id.btnkeywords);
		btnMessage = (Button) findViewById(R.id.btnmessage);
		btnRecommend = (Button) findViewById(R.id.btnrecommend);
		classname = (TextView) findViewById(R.id.classname);
		// Type "1" is the default wall; the keyword dialog switches it to one of the types 6 to 9.
		SType = "1";
		needresume = false;

		AppParameter appp = ((AppParameter) getApplication());
		// Clears the shared resume flag so that onResume does not reload straight after this first
		// load.
		appp.setResume(needresume);
		
		filedownloading = false;
		keywords = new String[50];
		
		// latestID starts at "0" and is raised to the highest cached message id whenever the local
		// cache is read.
		latestID = "0";
		// With both flags false, a load started below with empty ParaWords reads the local cache
		// instead of calling the service.
		fromServer = false;
		saveData = false;

		footerView = inflater.inflate(R.layout.wall_listview_footer_more, null);
		footerButton = (Button) footerView.findViewById(R.id.button);
		footerProgressBarLayout = (LinearLayout) footerView
				.findViewById(R.id.linearlayout);

		// The progress bar stays hidden until the more button is pressed.
		footerProgressBarLayout.setVisibility(View.GONE);

		filedownload = new boolean[500];
		for (int ii = 0; ii < 500; ii++){
			filedownload[ii] = false;
		}
		
		// Fills keywords with the local category labels before any dialog can open.
		KeywordsXML();
		
		SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		email = settings.getString(NAME, "");
		Country = settings.getString(CountryName, "");
		Country = settings.getString(CityName, "");
		Country = settings.getString(MYCLASS, "");
		classphoto = settings.getString(MYCLASSPHOTO, "");
		// After these reads, Country holds the value stored under MYCLASS; that value is shown as
		// the class name and sent as the country parameter of every request.
		classname.setText(Country);
		
		// These are independent checks on the lowercased class picture name, so when several
		// substrings match, the last matching check sets the keyword button's background; when
		// none match, the layout's own background stays.
		if (classphoto.toLowerCase().contains("blazers") ){
			btnkeywords.setBackgroundResource(R.drawable.blazers);
		}
		if (classphoto.toLowerCase().contains("bobcats") ){
			btnkeywords.setBackgroundResource(R.drawable.bobcats);
		}
		if (classphoto.toLowerCase().contains("bucks") ){
			btnkeywords.setBackgroundResource(R.drawable.bucks);
		}
		if (classphoto.toLowerCase().contains("bulls") ){
			btnkeywords.setBackgroundResource(R.drawable.bulls);
		}
		if (classphoto.toLowerCase().contains("cavaliers") ){
			btnkeywords.setBackgroundResource(R.drawable.cavaliers);
		}
		if (classphoto.toLowerCase().contains("celtics") ){
			btnkeywords.setBackgroundResource(R.drawable.celtics);
		}
		if (classphoto.toLowerCase().contains("clippers") ){
			btnkeywords.setBackgroundResource(R.drawable.clippers);
		}
		if (classphoto.toLowerCase().contains("grizzlies") ){
			btnkeywords.setBackgroundResource(R.drawable.grizzlies);
		}
		if (classphoto.toLowerCase().contains("hawks") ){
			btnkeywords.setBackgroundResource(R.drawable.hawks);
		}
		if (classphoto.toLowerCase().contains("heat") ){
			btnkeywords.setBackgroundResource(R.drawable.heat);
		}
		if (classphoto.toLowerCase().contains("hornets") ){
			btnkeywords.setBackgroundResource(R.drawable.hornets);
		}
		if (classphoto.toLowerCase().contains("jazz") ){
			btnkeywords.setBackgroundResource(R.drawable.jazz);
		}
		if (classphoto.toLowerCase().contains("kings") ){
			btnkeywords.setBackgroundResource(R.drawable.kings);
		}
		if (classphoto.toLowerCase().contains("knicks") ){
			btnkeywords.setBackgroundResource(R.drawable.knicks);
		}
		if (classphoto.toLowerCase().contains("lakers") ){
			btnkeywords.setBackgroundResource(R.drawable.lakers);
		}
		if (classphoto.toLowerCase().contains("magic") ){
			btnkeywords.setBackgroundResource(R.drawable.magic);
		}
		if (classphoto.toLowerCase().contains("mavericks") ){
			btnkeywords.setBackgroundResource(R.drawable.mavericks);
		}
		if (classphoto.toLowerCase().contains("jersey nets") ){
			btnkeywords.setBackgroundResource(R.drawable.nets);
		}
		if (classphoto.toLowerCase().contains("nuggets") ){
			btnkeywords.setBackgroundResource(R.drawable.nuggets);
		}
		if (classphoto.toLowerCase().contains("pacers") ){
			btnkeywords.setBackgroundResource(R.drawable.pacers);
		}
		if (classphoto.toLowerCase().contains("pistons") ){
			btnkeywords.setBackgroundResource(R.drawable.pistons);
		}
		if (classphoto.toLowerCase().contains("raptors") ){
			btnkeywords.setBackgroundResource(R.drawable.raptors);
		}
		if (classphoto.toLowerCase().contains("rockets") ){
			btnkeywords.setBackgroundResource(R.drawable.rockets);
		}
		if (classphoto.toLowerCase().contains("spurs") ){
			btnkeywords.setBackgroundResource(R.drawable.spurs);
		}
		if (classphoto.toLowerCase().contains("suns") ){
			btnkeywords.setBackgroundResource(R.drawable.suns);
		}
		if (classphoto.toLowerCase().contains("thunder") ){
			btnkeywords.setBackgroundResource(R.drawable.thunder);
		}
		if (classphoto.toLowerCase().contains("timberwolves") ){
			btnkeywords.setBackgroundResource(R.drawable.timberwolves);
		}
		if (classphoto.toLowerCase().contains("wizards") ){
			btnkeywords.setBackgroundResource(R.drawable.wizards);
		}
		if (classphoto.toLowerCase().contains("worriors") ){
			btnkeywords.setBackgroundResource(R.drawable.worriors);
		}
		if (classphoto.toLowerCase().contains("76ers") ){
			btnkeywords.setBackgroundResource(R.drawable.i76ers);
		}
		

		State = settings.getString(StateName, "");

		Intent thisIntent = getIntent();
		Bundle parabunde = thisIntent.getExtras();
		// The launching intent must carry extras that include ParaWords; a null bundle or a null
		// ParaWords throws here or at the equals below.
		ParaNext = parabunde.getString("ParaNext");
		ParaWords = parabunde.getString("ParaWords");
		
		// Pictures are read from and written to a "dalviNor" folder under the external storage
		// root.
		weareandroid_path = Environment.getExternalStorageDirectory()+"/dalviNor/";

		WAMessageList = new ArrayList<MessageList>();

		String Walls = (String) getText(R.string.walls);
		setTitle(Walls);

		// Empty ParaWords loads the default wall with empty criteria, and since fromServer is
		// still false, it comes from the cache.
		if (ParaWords.equals("")) {
			DownloadXMLURL(SType, "", Country);
		} else {

			// ParaWords must contain "**", and the text before it becomes the search; for example
			// "news**x" searches for "news". Without the marker, indexOf returns -1 and substring
			// throws.
			int pistar = ParaWords.indexOf("**");
			searchkeywords.setText((ParaWords).substring(0, pistar));

			/********************* check recommend ******************************/
			String RecommendStr = (String) getText(R.string.recommend);
			String Searchwords = searchkeywords.getText().toString();
			if (filedownloading) return; 
			// The localized recommend label is sent to the service as the criterion "(R)" instead
			// of as literal text.
			if (Searchwords.equals(RecommendStr)){
				Searchwords = "(R)";
			}
			filedownloading = true;
			/*********************************************************/

			fromServer = true;
			// saveData stays false, so the search result is shown but not written over the cached
			// wall.
			saveData = false;
			DownloadXMLURL(SType, Searchwords, Country);
		}

		// Both compose buttons clear the resume flag before leaving and pass ParaWords on to the
		// compose screen.
		btnmessageListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				needresume = false;
				AppParameter appp = ((AppParameter) getApplication());
				appp.setResume(needresume);
				
				Bundle parabundle = new Bundle();
				parabundle.putString("ParaWords", ParaWords);
				Intent intent = new Intent(WallListScrollView.this,
						WriteWallMessage.class);
				intent.putExtras(parabundle);
				startActivity(intent);
			}
		};
		btnMessage.setOnClickListener(btnmessageListener);
		/*************************/
		btnrecommendListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				needresume = false;
				AppParameter appp = ((AppParameter) getApplication());
				appp.setResume(needresume);
				
				Bundle parabundle = new Bundle();
				parabundle.putString("ParaWords", ParaWords);
				Intent intent = new Intent(WallListScrollView.this,
						WriteRecommendMessage.class);
				intent.putExtras(parabundle);
				startActivity(intent);
			}
		};
		btnRecommend.setOnClickListener(btnrecommendListener);
		/*************************/
		
		btnsearchListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/********************* check recommend ******************************/
				String RecommendStr = (String) getText(R.string.recommend);
				String Searchwords = searchkeywords.getText().toString();
				// 远程获取
				if (!filedownloading){
					if (Searchwords.equals(RecommendStr)){
						Searchwords = "(R)";
					}
					filedownloading = true;
					/*************** delete footview**************/
					if (Searchwords.equals("")) {
						saveData = true;
						list.removeFooterView(footerView);
						footerButton.setVisibility(View.GONE);
					} else {
						saveData = false;
						list.removeFooterView(footerView);

						listAdapter.count = 0;
						listAdapter.notifyDataSetChanged();
						footerButton.setVisibility(View.GONE);
					}
					/********************************************/

					fromServer = true;
					DownloadXMLURL(SType,
							Searchwords, Country);
					/*********************************************************/
				}
			}
		};
		btnsearch.setOnClickListener(btnsearchListener);
		

		/*************************/

		btnkeywordsListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/**************** subfunction ********************************/
				if (keywordscount > 0) {
					CharSequence[] keywordsdata = new CharSequence[keywordscount];
					for (int sti = 0; sti < keywordscount; sti++) {
						keywordsdata[sti] = keywords[sti].subSequence(0, keywords[sti]
								.length());
					}
	
					AlertDialog.Builder builderkeywords = new AlertDialog.Builder(
							WallListScrollView.this);
					builderkeywords.setTitle("Please select");
					builderkeywords.setItems(keywordsdata,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									searchkeywords.setText(keywords[item]);
									classname.setText(keywords[item]);
									dialog.dismiss();
									/********************* check recommend ******************************/
									String Searchwords = searchkeywords.getText().toString();
									if (!filedownloading){
										filedownloading = true;
	
										/****************************************************************/
										if (item == 0){
											classname.setText(Country);
											Searchwords = "";
											SType = "1";
										}
										
										// For items 1 to 4, Searchwords still holds the picked
										// label, so those take the non-cached branch; item 0 was
										// emptied above and is therefore cached.
										if (Searchwords.equals("")) {
											saveData = true;
											list.removeFooterView(footerView);
											footerButton.setVisibility(View.GONE);
										} else {
											saveData = false;
											list.removeFooterView(footerView);
	
											listAdapter.count = 0;
											listAdapter.notifyDataSetChanged();
											footerButton.setVisibility(View.GONE);
										}
	
										fromServer = true;
										searchkeywords.setText("");
										// Items 1 to 4 select types 6 to 9 and send no criteria.
										// For example, item 2 loads type "7" with an empty
										// criterion and saveData false.
										if (item == 1){
											SType = "6";
											Searchwords = "";
										}
										if (item == 2){
											SType = "7";
											Searchwords = "";
										}
										if (item == 3){
											SType = "8";
											Searchwords = "";
										}
										if (item == 4){
											SType = "9";
											Searchwords = "";
										}
										DownloadXMLURL(SType,
												Searchwords, Country);
									}
								}
							});
					builderkeywords.setNegativeButton("Cancel", null);
	
					AlertDialog keywordsalert = builderkeywords.create();
					keywordsalert.show();
				}
				/**************************************************************/
			}
		};
		btnkeywords.setOnClickListener(btnkeywordsListener);
		/*************************/

		/*************************/

		footerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("WallList", String.valueOf(totalUserCount));
				Log.d("WallList", String.valueOf(listAdapter.count));
				Log.d("WallList", String.valueOf(lastItem));

				// Reacts only when the footer is the last visible row and the list is at rest,
				// that is, after the user has scrolled to the bottom.
				if (lastItem == listAdapter.count
						&& scrollState == SCROLL_STATE_IDLE) {
					footerButton.setVisibility(View.GONE);
					footerProgressBarLayout.setVisibility(View.VISIBLE);

					// Paging stops once count passes the 500 cap; otherwise the new rows appear
					// after a one-second delay posted on the UI thread.
					if (listAdapter.count <= count) {

						// 1秒后添加+20条数据
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Log.d("WallList", "点击增加20-Click More");
								// Count grows by 20 and is capped at totalUserCount. For example,
								// with 47 messages, presses take count from 20 to 40, and then 60
								// is cut to 47.
								listAdapter.count += 20;

								if (listAdapter.count > totalUserCount) {
									listAdapter.count = totalUserCount;
								}

								listAdapter.notifyDataSetChanged();

								footerButton.setVisibility(View.VISIBLE);
								footerProgressBarLayout
										.setVisibility(View.GONE);
							}
						}, 1000);

					}
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		AppParameter appp = ((AppParameter) getApplication());
		// The resume flag is only read here; when it is true, returning to this screen reloads
		// from the server using the current search text and type.
		needresume = appp.getResume();
		
		if (needresume)
		{
			String Searchwords = searchkeywords.getText().toString();
			if (Searchwords.equals("")) {
				saveData = true;
				list.removeFooterView(footerView);
				footerButton.setVisibility(View.GONE);
			} else {
				saveData = false;
				list.removeFooterView(footerView);
	
				listAdapter.count = 0;
				listAdapter.notifyDataSetChanged();
				footerButton.setVisibility(View.GONE);
			}
	
			fromServer = true;
			DownloadXMLURL(SType,
					Searchwords, Country);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Localized labels for the two option items.
		String text = (String) getText(R.string.create);
		String text1 = (String) getText(R.string.globalwalls);
		menu.add(0, ITEM0, 0, text);
		menu.add(0, ITEM1, 0, text1);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent = null;

		// ITEM1 clears the search box and reloads the current type from the server with empty
		// criteria, without writing the cache. Both cases go on to the base class, whose result is
		// returned.
		switch (item.getItemId()) {
		case ITEM0:
			needresume = false;
			AppParameter appp = ((AppParameter) getApplication());
			appp.setResume(needresume);
			
			 intent = new Intent(WallListScrollView.this,
					WriteWallMessage.class);
			startActivity(intent);
			break;
		case ITEM1:
			searchkeywords.setText("");
			String Searchwords = searchkeywords.getText().toString();
			saveData = false;
			list.removeFooterView(footerView);

			listAdapter.count = 0;
			listAdapter.notifyDataSetChanged();
			footerButton.setVisibility(View.GONE);
			fromServer = true;
			DownloadXMLURL(SType, Searchwords,
					Country);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 点击任何一项，打开该留言的详细信息
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Position indexes WAMessageList directly, because the data rows come before the footer.
		// Every field of the clicked message, plus the current type, goes to the detail screen;
		// "firstlastname" and "iname" carry the same value.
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
		parabundle.putString("uname", WAMessageList.get(position).getuname());
		parabundle.putString("stype",  SType);
		

		Intent intent = new Intent(WallListScrollView.this, WAWallMessageInfo.class);
		intent.putExtras(parabundle);
		startActivity(intent);

	}

	/******************************** get the button position ********************************************/
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;

		Log.d("WallList", "firstVisibleItem-" + String.valueOf(firstVisibleItem));
		Log.d("WallList", "visibleItemCount-" +String.valueOf(visibleItemCount));

		// For example, with the first visible row at 15 and 6 rows visible, lastItem is 20, which
		// is the footer when count is 20.
		lastItem = ((firstVisibleItem + visibleItemCount) - 1);
		System.out.println(listAdapter.count);
		// Once count reaches 500, the footer is dropped and no further paging is offered.
		if (listAdapter.count >= count) {
			list.removeFooterView(footerView);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// Refreshing when scrolling stops redraws rows whose pictures were saved while the list
		// was moving, because message 2 skips the refresh during a scroll.
		if (this.scrollState == SCROLL_STATE_IDLE) {
			listAdapter.notifyDataSetChanged();
		}

	}
	/*********************************************************************************************************/
	class ListAdapter extends BaseAdapter {
		/**
		 * This is the number of rows currently exposed, not the total. Paging and handler message 1
		 * raise or reset it.
		 */
		int count = 20;

		@Override
		public int getCount() {
			// getView indexes WAMessageList by position, so count must never exceed its size;
			// message 1 and the footer button both cap it at totalUserCount.
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; data is read from WAMessageList by position in getView
			// and onListItemClick.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(WallListScrollView.this);

			// A new row is inflated on every call and convertView is not reused, so settings such
			// as the red name colour never carry over to another row.
			View view = inflater.inflate(R.layout.wall_listview_item, null);

			/******************************************************/
			ImageView imguser = (ImageView) view
					.findViewById(R.id.userimg);
			ImageView defaultimg = (ImageView) view
					.findViewById(R.id.defaultimg);
			
			String imageUrl;
			// Both branches build the avatar URL from ilogo, prefixing the service host when it
			// lacks "http:". The only difference is that the default picture marker is shown when
			// the message has its own image.
			if (WAMessageList.get(position).getimage().equals("")) {
				if (WAMessageList.get(position).getilogo().contains("http:")) {
					imageUrl = WAMessageList.get(position).getilogo();
				} else {
					imageUrl = "http://www.service-host.example"
							+ WAMessageList.get(position).getilogo();
				}
				defaultimg.setVisibility(View.GONE);
			} else {
				if (WAMessageList.get(position).getilogo().contains("http:")) {
					imageUrl = WAMessageList.get(position).getilogo();
				} else {
					imageUrl = "http://www.service-host.example"
							+ WAMessageList.get(position).getilogo();
				}
				defaultimg.setVisibility(View.VISIBLE);
			}
			
			// Returns null until the picture file exists; the row is redrawn after message 2 or an
			// idle scroll state, and then reads the file from disk.
			Bitmap picmap = returnDiskBitMap(imageUrl, position);
			if (picmap != null) {
				imguser.setImageBitmap(picmap);
			} 
	/******************************************************/
			
			TextView tv = (TextView) view.findViewById(R.id.tv);

			TextView Info3 = (TextView) view.findViewById(R.id.info3);
			TextView Info1 = (TextView) view.findViewById(R.id.info1);
			TextView Info2 = (TextView) view.findViewById(R.id.info2);
			
			String titlestr = WAMessageList.get(position).gettitle();
			// A title starting with "**" is shown without the marker, with the name in red and the
			// message body instead of the time on the third line. For example, "**Hi" is shown as
			// "Hi".
			if (titlestr.startsWith("**")){
				titlestr = titlestr.substring(2,titlestr.length());
				tv.setTextColor(Color.RED);
				Info3.setText(WAMessageList.get(position).getmessage());
			} else {
				Info3.setText(WAMessageList.get(position).getmtime());
			}
			Info1.setText(titlestr);
			
			// Bodies longer than 60 characters are cut to their first 60 characters plus "...".
			if (WAMessageList.get(position).getmessage().length()>60) {
				Info2.setText(WAMessageList.get(position).getmessage().substring(0,60)+"...");
			} else {
				Info2.setText(WAMessageList.get(position).getmessage());
			}
			
			/*********************************************************************************************/
			String selfunction2 = (String) getText(R.string.myclass02);
			String selfunction3 = (String) getText(R.string.myclass03);
			String selfunction4 = (String) getText(R.string.myclass04);
			String selfunction5 = (String) getText(R.string.myclass05);
			if (classname.getText().equals(selfunction2)){
				Info3.setText(WAMessageList.get(position).getmessage());
			}
			if (classname.getText().equals(selfunction3)){
				Info3.setText(WAMessageList.get(position).getmessage());
			}
			if (classname.getText().equals(selfunction4)){
				Info3.setText(WAMessageList.get(position).getmessage());
			}
			if (classname.getText().equals(selfunction5)){
				Info3.setText(WAMessageList.get(position).getmessage());
			}
			/************************************************************************************************/
			tv.setText(WAMessageList.get(position).getiname());

			return view;
		}

	}
	
	/**
	 * Maps a picture URL to a file in the picture folder and decodes it if present; otherwise it
	 * starts at most one background download per position and returns null. The name is the last
	 * URL segment without spaces, with its last four characters replaced by ".jpg". For example,
	 * ".../userlogo/my pic.png" becomes "mypic.jpg". The segment must be at least four characters
	 * long, or copyValueOf throws.
	 */
	public Bitmap returnDiskBitMap(String url,int postion) {
		Bitmap bitmap = null;
		String imageUrl = url;
		String imgfile[] = imageUrl.split("/");
		imgfilename = imgfile[imgfile.length-1];
		imgfilename = imgfilename.replace(" ", "");
		imgfilename = String.copyValueOf(imgfilename.toCharArray(),0,imgfilename.length()-4);
		imgfilename = imgfilename+".jpg";
		imgfilename = imgfilename.replace("/", "");
		imgfilename = imgfilename.replace("..", ".");
   		File myCaptureFile = new File(weareandroid_path+imgfilename);        
        if (!myCaptureFile.exists()) {
	        /****************************************/  
        		if (!filedownload[postion]){
        			String timgfilename;
        			imgfile = imageUrl.split("/");
		    		timgfilename = imgfile[imgfile.length-1];
		    		timgfilename = String.copyValueOf(timgfilename.toCharArray(),0,timgfilename.length()-4);
		    		// Each assignment from here on restarts from imgfilename, so timgfilename ends
		    		// equal to the name checked above and the download is saved to that same path.
		    		timgfilename = imgfilename+".jpg";
		    		timgfilename = imgfilename.replace("/", "");
		    		timgfilename = imgfilename.replace("..", ".");
		    		
		    		DownloadPicture(imageUrl,postion,timgfilename);
		    		// The flag is set as soon as the download starts, so this position is not
		    		// requested again while the activity lives, whatever the outcome.
		    		filedownload[postion] = true;
	    		}
            /**************************************/
        } else {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        bitmap = BitmapFactory.decodeFile(weareandroid_path+imgfilename,options);
	        // An unreadable file is deleted so that the next call finds the file missing.
	        if (bitmap == null){
	        	myCaptureFile.delete();
	        	Log.d("WallList", "打开文件失败!");
	        }
        }
        return bitmap;
	}
	
	/**
	 * Fetches the picture on a new thread, decodes it and writes it as a full-quality JPEG under
	 * diskfilename in the picture folder; it returns true at once, before the download finishes.
	 */
	private boolean DownloadPicture(final String url,final int iposition,final String diskfilename){
		
		// This runs off the UI thread. Results reach the list only through handler messages 2 and
		// 3; a picture that cannot be fetched or decoded is not saved and sends neither.
		Thread thread = new Thread() {
			@Override
			public void run() {
		
				Bitmap bitmap;
				Log.d("WallList", "启动线程:" + String.valueOf(iposition)+":"+url);
				
		        File myCaptureFile = new File(weareandroid_path+diskfilename);
		        
		        Log.d("WallList", "启动线程下载为"+diskfilename);
		        
		        // Logs a diagnostic when the derived file name does not appear in the URL, as
		        // happens when the name rule changed the last segment, for example its extension.
		        if (!url.contains(diskfilename)){
		        	Log.d("WallList", "Bullshit XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
		        }

		        URL myFileUrl = null;
		        try {
		            myFileUrl = new URL(url);
		        } catch (MalformedURLException e) {
		            e.printStackTrace();
		            Log.d("WallList", "URL error");
		            sendMsg(3);
		            return;
		        }
		        try {
		            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
		            conn.setDoInput(true);
		            conn.connect();
		            InputStream is = conn.getInputStream();
		            // decodeStream yields null for data that is not an image; that case returns
		            // below before any file is created.
		            bitmap = BitmapFactory.decodeStream(is);
		            is.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		            Log.d("WallList", "getInputStream error");
		            return;
		        }
		        if (bitmap == null) return;
		        
		        FileOutputStream output;
				try {
					output = new FileOutputStream(myCaptureFile);
					if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)){
						Log.d("WallList", "线程保存文件成功!"+weareandroid_path+diskfilename);
						Log.d("WallList", "线程保存文件成功!"+url);
						// Message 2 makes the handler redraw the list if it is idle, so the row
						// can now find the file.
						sendMsg(2);
					} else {
						Log.d("WallList", "保存文件失败!"+weareandroid_path+diskfilename);
						Log.d("WallList", "FileOutputStream error");
						// Message 3 also dismisses the progress dialog and clears filedownloading,
						// even though it comes from a picture download.
						sendMsg(3);
					}
			        try{
						output.close();
					} catch(IOException e) {
						Log.d("WallList", "保存文件失败!"+weareandroid_path+diskfilename);
						e.printStackTrace();
						Log.d("WallList", "FileOutputStream error");
						sendMsg(3);
					}
				} catch (FileNotFoundException e) {
					Log.d("WallList", "保存文件失败!"+weareandroid_path+diskfilename);
					e.printStackTrace();
					Log.d("WallList", "FileOutputStream error");
					sendMsg(3);
				}
		        
			}
		};
		thread.start();

        return true;
	}
	
	/**
	 * Synchronous variant of returnDiskBitMap that blocks the calling thread: it downloads, saves
	 * and returns a missing picture, or decodes the saved one. Its name rule matches
	 * returnDiskBitMap except that spaces are kept.
	 */
	public Bitmap returnBitMap(String url,int postion) {
        URL myFileUrl = null;    
        Bitmap bitmap = null;
        String imageUrl = url;
		String imgfile[] = imageUrl.split("/");
		imgfilename = imgfile[imgfile.length-1];
		imgfilename = String.copyValueOf(imgfilename.toCharArray(),0,imgfilename.length()-4);
		imgfilename = imgfilename+".jpg";
		imgfilename = imgfilename.replace("/", "");
		imgfilename = imgfilename.replace("..", ".");
        File myCaptureFile = new File(weareandroid_path+imgfilename);        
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
	        // A failed fetch or undecodable data returns null, and nothing is written.
	        if (bitmap == null) return null;
	        
	        FileOutputStream output;
			try {
				output = new FileOutputStream(myCaptureFile);
				if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)){
					Log.d("WallList", "其他保存文件成功!"+weareandroid_path+imgfilename);
				} else {
					Log.d("WallList", "保存文件失败!"+weareandroid_path+imgfilename);
				}
		        try{
					output.close();
				} catch(IOException e) {
					Log.d("WallList", "保存文件失败!"+weareandroid_path+imgfilename);
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				Log.d("WallList", "保存文件失败!"+weareandroid_path+imgfilename);
				e.printStackTrace();
			}
        } else {
        	Log.d("WallList", "准备打开文件成功2-"+weareandroid_path+imgfilename);
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        bitmap = BitmapFactory.decodeFile(weareandroid_path+imgfilename,options);
	        if (bitmap != null){
	        	Log.d("WallList", "打开文件成功2!");
	        }
        }
        return bitmap;
	}

	/**
	 * Created while the activity is constructed on the UI thread, so its messages run there and
	 * may touch views; worker threads reach it only through sendMsg. Codes: 0 load started, 1 load
	 * finished, 2 picture saved, 3 failure.
	 */
	private Handler urlhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 初始化查询
				Log.d("WallList", "case 0");
				/********************** footview *********************************/
				list = getListView();
				// Reloads remove the footer before they start, so adding it here keeps a single
				// footer.
				list.addFooterView(footerView);
				break;
			case 1:
				// 填入数据
				dialog.dismiss();
				Log.d("WallList", "Fill data OK");
				// At most 20 rows are shown first. For example, 47 messages give count 20 with the
				// more button visible, and 8 messages give count 8 with the footer controls
				// hidden.
				if (totalUserCount <= 20) {
					listAdapter.count = totalUserCount;
					footerButton.setVisibility(View.GONE);
					footerProgressBarLayout.setVisibility(View.GONE);
				} else {
					listAdapter.count = 20;
				}
				/********************** footview *********************************/
				if (totalUserCount > 20) {
					footerButton.setVisibility(View.VISIBLE);
				}
				// An empty result shows the please-refresh toast; the search box is cleared only
				// on a screen opened without ParaWords.
				if (totalUserCount == 0) {
					if (ParaWords.equals("")){
						searchkeywords.setText("");
					}
					String pleaserefresh = (String) getText(R.string.pleaserefresh);
					Toast.makeText(WallListScrollView.this,pleaserefresh, Toast.LENGTH_LONG).show();
				}
				// Reattaching the adapter, which DownloadXMLURL released, is what shows the new
				// contents of WAMessageList.
				list.setAdapter(listAdapter); 
				list.setOnScrollListener(WallListScrollView.this);
				filedownloading = false;
				break;
			case 2:
				// The refresh is skipped during a scroll; onScrollStateChanged refreshes once the
				// list stops.
				if (scrollState==SCROLL_STATE_IDLE) {
					listAdapter.notifyDataSetChanged();
				}
				if (totalUserCount == 0) {
					// 取消上次的query查詢
					searchkeywords.setText("");
					String Please = (String) getText(R.string.pleaserefresh);
					Toast.makeText(WallListScrollView.this,	Please, Toast.LENGTH_LONG).show();
				}
				break;
			// Every list load ends with 1 or 3. Each of them clears filedownloading, which
			// is the only thing that lets a new search start.
			case 3:
				dialog.dismiss();
				Log.d("WallList", "Download error");
				filedownloading = false;
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Can be called from worker threads, because sendMessage queues the code for urlhandler on the
	 * UI thread.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		urlhandler.sendMessage(msg);
	}
	
	/**
	 * Synchronous SOAP call that fetches keyword labels for the given type and the current Country
	 * and stores them through ParseKeywordsXML. It returns false after posting message 3 when the
	 * call fails or returns a fault, and also returns false when no keywords are parsed.
	 */
	private boolean DownloadKeywords(final String type) {
		boolean result = true;
		String NameSpace = "http://microsoft.com/webservices/";
		String webURL = "http://www.service-host.example/Service.asmx";
		String MethodName = "getmessagekeywords";
		String SOAP_ACTION = NameSpace + MethodName;

		SoapObject so;

		SoapObject request = new SoapObject(NameSpace, MethodName);

		request.addProperty("type", type);
		request.addProperty("country", Country);
		request.addProperty("datastr", "dalviNor");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.bodyOut = request;
		AndroidHttpTransport hts = new AndroidHttpTransport(webURL);

		Log.d("WallList", "AndroidHttpTransport");

		try {
			hts.call(SOAP_ACTION, envelope);
			Log.d("WallList", "envelope");
		} catch (IOException e) {
			sendMsg(3);
			e.printStackTrace();
			return false;
		} catch (XmlPullParserException e) {
			sendMsg(3);
			e.printStackTrace();
			return false;
		}
		if (envelope.bodyIn instanceof SoapFault) {
			sendMsg(3);
			return false;
		}

		so = (SoapObject) envelope.bodyIn;

		Log.d("WallList", "bodyIn");

		// The reply is parsed from the SoapObject's text form rather than through property access.
		String strResult = so.toString();// http请求得到的结果
		ParseKeywordsXML(strResult);

		Log.d("WallList", strResult);
		
		if (keywordscount <= 0) {
			result = false;
		}		
		return result;
	}
	
	/**
	 * Splits the text at each "KeyWords=anyType", and every piece after the first is one keyword.
	 * Its value lies between "words=" and two characters before "count=". For example,
	 * "{words=abc; count=3; }" gives "abc". More than 50 pieces overflow keywords.
	 */
	public void ParseKeywordsXML(String inStream) {

		int k1, k2;
		String[] XMLElement = new String[] { "words", "count" };
		Log.d("WallList", inStream);

		String[] UserData = inStream.split("KeyWords=anyType");

		keywordscount = UserData.length - 1;
		for (int i = 1; i < UserData.length; i++) {
			for (int j = 0; j < XMLElement.length - 1; j++) {
				k1 = UserData[i].indexOf(XMLElement[j] + "=");
				k2 = UserData[i].indexOf(XMLElement[j + 1] + "=");
				keywords[(i - 1)] = UserData[i].substring(XMLElement[j]
						.length() + k1 + 1, k2 - 2);
			}
		}
	}
	
	/**
	 * Loads the fixed category labels. Only the first five are offered because keywordscount is 5;
	 * keywords[5] is stored but not listed.
	 */
	public void KeywordsXML() {
		keywordscount = 5;
		keywords[0] = (String) getText(R.string.myclass01);
		keywords[1] = (String) getText(R.string.myclass02);
		keywords[2] = (String) getText(R.string.myclass03);
		keywords[3] = (String) getText(R.string.myclass04);
		keywords[4] = (String) getText(R.string.myclass05);
		keywords[5] = (String) getText(R.string.myclass06);
	}

	/**
	 * Starts one load and returns true at once; the outcome arrives as handler message 1 or 3. The
	 * worker reads fromServer and saveData only when it runs, so callers set them first.
	 */
	private boolean DownloadXMLURL(final String type, final String criteria, final String country) {
		boolean result = true;

		/** show prgress bar **/
		String wait = (String) getText(R.string.wait);
		// The dialog is shown on the calling (UI) thread before the worker starts. It is dismissed
		// by handler messages 1 or 3.
		dialog = ProgressDialog.show(WallListScrollView.this, null, wait, true,
				true);
		// The worker refills WAMessageList, so the list lets go of the adapter until case 1.
		if (list != null) list.setAdapter(null);

		Thread thread = new Thread() {
			@Override
			public void run() {
				Log.d("WallList", "DownloadXMLURL-1");

				String NameSpace = "http://microsoft.com/webservices/";
				String webURL = "http://www.service-host.example/Service.asmx";
				String MethodName = "getmessagelist";
				String SOAP_ACTION = NameSpace + MethodName;
				String result = "";
				SoapObject so;

				// Message 0 fetches the ListView and adds the footer before any results arrive.
				sendMsg(0);

				if (fromServer) {
					SoapObject request = new SoapObject(NameSpace, MethodName);

					// Only type, criteria and country vary between requests; the other properties
					// are fixed.
					request.addProperty("type", type);
					request.addProperty("mid", "0");
					request.addProperty("email", "");
					request.addProperty("criteria", criteria);
					request.addProperty("country", country);
					request.addProperty("datastr", "dalviNor");
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.bodyOut = request;
					AndroidHttpTransport hts = new AndroidHttpTransport(webURL);

					Log.d("WallList", "AndroidHttpTransport");
					try {
						hts.call(SOAP_ACTION, envelope);
						Log.d("WallList", "envelope");
					} catch (IOException e) {
						// On any failure, the worker posts 3 and returns without sending message
						// 1, so the list stays detached until the next load.
						sendMsg(3);
						e.printStackTrace();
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

					so = (SoapObject) envelope.bodyIn;

					Log.d("WallList", "bodyIn");

					result = so.toString();// http请求得到的结果
					ParseUserlistXML(result,type);
					Log.d("WallList", "result");

					try {
						sleep(100);
					} catch (InterruptedException e) {
						sendMsg(3);
						e.printStackTrace();
						return;
					}
				} else {
					// The cache branch passes an empty string, which ParseUserlistXML does not
					// read when fromServer is false.
					ParseUserlistXML(result,type);
				}

				sendMsg(1);
			}
		};
		thread.start();
		return result;
	}

	/**
	 * Rebuilds WAMessageList and totalUserCount on the load worker thread, either from the service
	 * reply text or from the local cache for type.
	 */
	public void ParseUserlistXML(String inStream,String type) {
		int k1, k2;

		// Field names in reply order. Each value is cut from just after "<name>=" to two
		// characters before the next name, so "now" only marks where uname ends and is never
		// stored. For example, "ID=12; type=1; ..." gives mid "12".
		String[] XMLElement = new String[] { "ID", "type", "iemail", "iname",
				"ilogo", "uemail", "title", "when", "where", "Message",
				"image", "url", "mtime", "replynumber", "uname", "now" };

		totalUserCount = 0;
		WAMessageList.clear();

		if (fromServer) {
			// Holds one serialized row per record for the cache; more than 500 records overflow
			// it.
			String[] strSQl = new String[500];

			// When saving, the old rows of this type are deleted first, so the batch insert below
			// replaces them.
			if (saveData) {
				/******************* delete old records **************************/
				DbTool db6 = new DbTool(WallListScrollView.this);
				db6.deletemessage(type);
				db6.close();
			}
			
			Log.d("WallList", inStream);

			// Every piece after the first is one message record.
			String[] UserData = inStream.split("MList=anyType");

			for (int i = 1; i < UserData.length; i++) {
				MessageList messagelist = new MessageList();
				for (int j = 0; j < XMLElement.length - 1; j++) {
					k1 = UserData[i].indexOf(XMLElement[j] + "=");
					k2 = UserData[i].indexOf(XMLElement[j + 1] + "=");
					Log.d("WallList", "UserData-k1-" + String.valueOf(j)
							+ " " + String.valueOf(k1));
					Log.d("WallList", "UserData-k2-" + String.valueOf(k2));

					if (j == 14) {
						messagelist.setuname(UserData[i].substring(XMLElement[j]
								.length() + k1 + 1, k2 - 2));
					}
					if (j == 13) {
						messagelist.setreplynumber(UserData[i].substring(XMLElement[j]
								.length() + k1 + 1, k2 - 2));
					}
					if (j == 12) {
						messagelist.setmtime(UserData[i].substring(XMLElement[j]
								.length() + k1 + 1, k2 - 2));
					}
					// Empty values appear in the reply text as "anyType{}", which is turned into
					// an empty string for these fields; the ids, names, title, logo and time keep
					// the text as it is.
					if (j == 11) {
						messagelist.seturl(UserData[i].substring(XMLElement[j]
								.length() + k1 + 1, k2 - 2).replace("anyType{}", ""));
					}
					if (j == 10) {
						messagelist.setimage(UserData[i].substring(
								XMLElement[j].length() + k1 + 1, k2 - 2).replace("anyType{}", ""));

						// Message pictures here, and avatars below, are downloaded synchronously
						// during parsing, so each record waits for its pictures before the next
						// record is read.
						DownloadImageFile("2",UserData[i].substring(XMLElement[j].length()+k1+1,k2-2).replace("anyType{}", ""));
					}
					if (j == 9) {
						messagelist.setmessage(UserData[i].substring(
								XMLElement[j].length() + k1 + 1, k2 - 2).replace("anyType{}", ""));
					}
					if (j == 8) {
						messagelist.setwhere(UserData[i].substring(
								XMLElement[j].length() + k1 + 1, k2 - 2).replace("anyType{}", ""));
					}
					if (j == 7) {
						messagelist.setwhen(UserData[i].substring(
								XMLElement[j].length() + k1 + 1, k2 - 2).replace("anyType{}", ""));
					}
					if (j == 6) {
						messagelist.settitle(UserData[i].substring(
								XMLElement[j].length() + k1 + 1, k2 - 2));
					}
					if (j == 5) {
						messagelist.setuemail(UserData[i].substring(
								XMLElement[j].length() + k1 + 1, k2 - 2).replace("anyType{}", ""));
					}
					if (j == 4) {
						messagelist.setilogo(UserData[i].substring(
								XMLElement[j].length() + k1 + 1, k2 - 2));

						DownloadImageFile("1",UserData[i].substring(XMLElement[j].length()+k1+1,k2-2));
					}
					if (j == 3) {
						messagelist.setiname(UserData[i].substring(
								XMLElement[j].length() + k1 + 1, k2 - 2));
					}
					if (j == 0) {
						messagelist.setmid(UserData[i].substring(
								XMLElement[j].length() + k1 + 1, k2 - 2));
					}
					if (j == 1) {
						messagelist.settype(UserData[i].substring(
								XMLElement[j].length() + k1 + 1, k2 - 2));
					}
					if (j == 2) {
						messagelist.setiemail(UserData[i].substring(
								XMLElement[j].length() + k1 + 1, k2 - 2));
					}
				}
				Log.d("WallList", "wauserlist1");

				// Fields are joined with "=WA=" in cache column order, followed by two remark
				// placeholders and a trailing separator.
				strSQl[totalUserCount] = messagelist.getmid() + "=WA="
						+ messagelist.gettype();
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA="
						+ messagelist.getiemail();
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA="
						+ messagelist.getiname();
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA="
						+ messagelist.getuemail();
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA="
						+ messagelist.getilogo();
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA="
						+ messagelist.getimage();
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA="
						+ messagelist.gettitle();
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA="
						+ messagelist.getmessage();
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA="
						+ messagelist.getwhen();
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA="
						+ messagelist.getwhere();
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA="
						+ messagelist.geturl();
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA="
						+ messagelist.getmtime();
				
				/******************************************* remarks ***********************************/
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA=" + "remark1";
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA=" + "remark2";
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA=";
				/**********************************************************************************************/

				WAMessageList.add(messagelist);
				totalUserCount++;

				Log.d("WallList", "wauserlist2");
			}

			if (saveData) {
				DbTool db4 = new DbTool(WallListScrollView.this);
				db4.insertmessagebybatch(strSQl, totalUserCount);
				db4.close();
			}
			
			// Type "6" results also replace the player table with the same rows; this test reads
			// the SType field, not the type argument.
			if (SType.equals("6")){
				DbTool db4 = new DbTool(WallListScrollView.this);
				db4.deletplayers();
				db4.close();
				DbTool db5 = new DbTool(WallListScrollView.this);
				db5.insertplayerbybatch(strSQl, totalUserCount);
				db5.close();
			}
			
		}

		// The cache branch reads every stored row of type, whatever the criteria.
		if (!fromServer) {
			totalUserCount = 0;
			/********************************* 从本地查询 *****************************************/

			Log.d("WallList", "db5-1");
			DbTool db5 = new DbTool(WallListScrollView.this);
			Cursor wordsCursor = db5.SelectMessageInfo(type);

			if (wordsCursor.moveToFirst()) {
				Log.d("WallList", "db5-2");

				do {
					MessageList messagelist = new MessageList();
					// Tracks the highest message id seen in the cache; ids must be numeric
					// strings, or valueOf throws.
					if (Integer.valueOf(latestID).intValue() < Integer.valueOf(wordsCursor.getString(0)).intValue()) {
						latestID = wordsCursor.getString(0);
					}

					// Columns 0 to 12 map to the fields in the same order used for the cached
					// strings.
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
				} while (wordsCursor.moveToNext());
			}
			wordsCursor.close();
			db5.close();
		}
	}

	/****************************************************************************************/
	public void DownloadImageFile(String type,String imgurl){
		// 图片地址
		String imgfilename = "";
		String imageurl;
		// Runs synchronously on the calling thread and does nothing for an empty URL. A relative
		// URL gets the service host prepended, while the local name is derived from the URL as
		// given.
		if (!imgurl.equals("")) {
	    	imageurl = imgurl;
	    	if (!(imageurl.startsWith("http"))) {
				imageurl = "http://www.service-host.example" + imgurl;
			}
	
			Log.d("WallList", Environment.getExternalStorageDirectory()+ imgfilename);
			// Types 1, 2 and 3 drop their folder from the path; for example, "/userlogo/a.jpg"
			// with type 1 is saved as "a.jpg" directly under the external storage root.
			if (type.equals("1")){
				imgfilename = imgurl.replace("/userlogo/", "/");
			}
			if (type.equals("2")){
				imgfilename = imgurl.replace("/message/", "/");
			}
			if (type.equals("3")){
				imgfilename = imgurl.replace("/apps/", "/");
			}
			
			// URLs containing "/images/" or "/PlayerImages/" override the rule above. For example,
			// ".../images/a/b.jpg" is stored as "/dalviNor/a/b.jpg".
			if (imageurl.contains("/images/")){
				imgfilename = "/dalviNor/"+ imageurl.substring(
						imageurl.indexOf("/images/") + 8, imageurl.length());
			}
			
			if (imageurl.contains("/PlayerImages/")){
				imgfilename = "/dalviNor/"+ imageurl.substring(
						imageurl.indexOf("/PlayerImages/") + 14, imageurl.length());
			}
			Log.d("WallList", imageurl);
			Log.d("WallList", imgfilename);
			File storageDir = Environment.getExternalStorageDirectory();
			File myCaptureFile = new File(storageDir + imgfilename);        
			// Rejects any name whose canonical path leaves external storage, such as one
			// containing "/../".
			if (!isInsideDirectory(storageDir, myCaptureFile)) {
				Log.d("WallList", "Invalid image path: " + imgfilename);
				return;
			}
	        // Files that already exist are never downloaded again.
	        if (!myCaptureFile.exists()) {
		        try {
		            // 設定連線主機
		            URL myFileUrl = new URL(imageurl);
		            // 取得網路連線資料
		            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
		       
		            conn.setDoInput(true);
		            // 連線
		           conn.connect();
		            // 由連線取得輸入資料流
		            InputStream is = conn.getInputStream();
		            
		            Bitmap bitmap = BitmapFactory.decodeStream(is);
		            // Data that is not an image stops here before any file is created.
		            if (bitmap == null) return;
		            FileOutputStream output = new FileOutputStream(myCaptureFile); 
		            // Type 3 pictures are saved as PNG and all others as full-quality JPEG.
		            if (type.equals("3")) {
			        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
					} else { 
		            	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
					}
		            output.close();
		            
		        } catch (MalformedURLException e) {
		            // Message 3 dismisses the progress dialog and clears filedownloading while the
		            // load that called this may still be parsing.
		            sendMsg(3);
		            e.printStackTrace();
		        } catch (IOException e) {
		            e.printStackTrace();   
		        }
	        }
		}
	}

	/**
	 * Compares canonical paths, which resolve "." and ".." segments and symbolic links. The
	 * separator added to the base stops a sibling such as "/storage2" from matching a base of
	 * "/storage". Any IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File base, File file) {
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
	
}
