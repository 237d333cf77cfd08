/*
 * Shows a scrollable wall of one star's messages, chosen by intent extras, and lets the user
 * search it, page through it and open single messages. A worker thread calls a SOAP service and
 * parses the reply text into MessageList rows, or reads them back from the local DbTool database
 * when fromServer is false. Workers report to the UI thread only through sendMsg codes 0 to 5,
 * which urlhandler turns into binding the adapter, closing the progress dialog, refreshing rows or
 * showing the star photo. Row images are cached as files under weareandroid_path and downloaded in
 * the background. The adapter starts at 20 rows and the footer button grows it by 20. The shared
 * flags fromServer, saveData and filedownloading must be set before DownloadXMLURL starts its
 * thread, because that thread reads them while it runs.
 */
package com.dalvinor;

import android.app.ListActivity;
import android.app.ProgressDialog;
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
 * List screen that is also its own scroll listener, so onScroll and onScrollStateChanged keep
 * lastItem and scrollState current for the footer button. The listener is registered only in
 * handler case 1, after the adapter is bound.
 */
public class StarsWallListScrollView extends ListActivity implements
		AbsListView.OnScrollListener {

	private TextView classname;
	private ImageButton btnsearch;
	private EditText searchkeywords;
	private ImageButton btnkeywords;
	private Button btnMessage;
	private Button btnmessagenumber;
	private Button btnRecommend;
	/**
	 * Listeners are built in onCreate and kept in fields; btnmessagenumberListener does nothing
	 * when clicked.
	 */
	private View.OnClickListener btnmessageListener = null;
	private View.OnClickListener btnmessagenumberListener = null;
	private View.OnClickListener btnrecommendListener = null;
	private View.OnClickListener btnsearchListener = null;
	private View.OnClickListener btnkeywordsListener = null;

	private String email;
	/**
	 * Keys into the private "setting_infos" preferences file that onCreate reads.
	 */
	public static final String SETTING_INFO = "setting_infos";
	public static final String NAME = "email";
	public static final String MYCLASS = "class";
	public static final String MYCLASSPHOTO = "classphoto";
	public static final String CountryName = "country";
	public static final String CityName = "city";
	public static final String StateName = "state";

	/**
	 * External storage root plus "/dalviNor/", set in onCreate; every row image and the star photo
	 * are read and written relative to it.
	 */
	private String weareandroid_path;
	/**
	 * Photo path from the extras with ".jpg" changed to "b.jpg"; DownloadStarPicture and handler
	 * case 5 derive the same local file name from it, so they must stay in step.
	 */
	private String StarPhoto;
	private String StarEmail;
	private String StarMessageNumber;
	private String ParaNext;
	private String ParaWords;

	/**
	 * SType is set to "1" in onCreate and sent as the service type, used as the DbTool message
	 * type and passed on to opened messages.
	 */
	private String SType;
	/**
	 * Highest numeric mid met while reading rows from the database; starts at "0" and is only
	 * raised.
	 */
	private String latestID;
	/**
	 * Mirrors the resume flag held by AppParameter; onResume reloads the wall only when that flag
	 * reads true.
	 */
	boolean needresume;
	/**
	 * Fifty keyword slots filled by KeywordsXML or ParseKeywordsXML; keywordscount is set by each
	 * of them.
	 */
	private String[] keywords;
	private int keywordscount;

	/**
	 * Rows of the latest load, indexed by list position; ParseUserlistXML clears and refills it on
	 * the worker thread.
	 */
	private List<MessageList> WAMessageList;
	private String imgfilename;
	private ProgressDialog dialog = null;
	/**
	 * Number of rows the last load parsed; it caps listAdapter.count so getView never indexes past
	 * WAMessageList.
	 */
	private int totalUserCount = 0;
	private String Country;
	private String classphoto;
	private String State;
	/**
	 * fromServer picks a parse of the SOAP reply (true) or a database read (false); saveData true
	 * makes a server load replace the stored messages; filedownloading is true while a
	 * search-started load runs.
	 */
	boolean fromServer;
	boolean saveData;
	private boolean filedownloading;

	private ImageView starimg;

	Button footerButton;
	LinearLayout footerProgressBarLayout;
	/**
	 * One flag per row position, set once a download thread has been started for that row, so
	 * repeated getView calls do not start the same download again.
	 */
	private boolean[] filedownload;
	View footerView;
	/**
	 * Row limit: it sizes filedownload and the strSQl batch, and the footer is removed once the
	 * adapter reaches it.
	 */
	int count = 500;
	ListView list;
	/**
	 * Written by the scroll callbacks and read by the footer button's click handler.
	 */
	int scrollState;
	int lastItem;
	int visibleItemCount;

	public static final int ITEM0 = Menu.FIRST;
	public static final int ITEM1 = Menu.FIRST + 1;

	/**
	 * Its count field, not the size of WAMessageList, decides how many rows the list asks for.
	 */
	ListAdapter listAdapter = new ListAdapter();
	UserListHandler handler = new UserListHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stars_wall_listview);
		LayoutInflater inflater = LayoutInflater.from(this);

		btnsearch = (ImageButton) findViewById(R.id.search);
		searchkeywords = (EditText) findViewById(R.id.searchkeywords);
		btnkeywords = (ImageButton) findViewById(R.id.btnkeywords);
		btnMessage = (Button) findViewById(R.id.btnmessage);
		btnmessagenumber = (Button) findViewById(R.id.btnmessagenumber);
		btnRecommend = (Button) findViewById(R.id.btnrecommend);
		classname = (TextView) findViewById(R.id.classname);
		starimg = (ImageView) findViewById(R.id.starimg);

		// Clearing the application's resume flag here keeps the onResume that follows onCreate
		// from starting a second load next to the one below.
		SType = "1";
		needresume = false;
		AppParameter appp = (AppParameter) getApplication();
		appp.setResume(needresume);
		filedownloading = false;
		keywords = new String[50];
		latestID = "0";
		fromServer = true;
		saveData = false;

		// The footer is inflated now but attached only in handler case 0, once getListView has
		// been stored in list; its progress bar stays hidden until More is pressed.
		footerView = inflater.inflate(R.layout.stars_wall_listview_footer_more, null);

		footerButton = (Button) footerView.findViewById(R.id.button);
		footerProgressBarLayout = (LinearLayout) footerView
				.findViewById(R.id.linearlayout);
		footerProgressBarLayout.setVisibility(View.GONE);

		// Java already fills new boolean arrays with false; the loop sets the same values
		// explicitly.
		filedownload = new boolean[count];

		for (int ii = 0; ii < count; ii++) {
			filedownload[ii] = false;
		}
		KeywordsXML();

		// Country is assigned three times in a row, so it ends up holding the value stored under
		// MYCLASS, and that value is what each load sends as country.
		SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		email = settings.getString(NAME, "");
		Country = settings.getString(CountryName, "");
		Country = settings.getString(CityName, "");
		Country = settings.getString(MYCLASS, "");
		classphoto = settings.getString(MYCLASSPHOTO, "");
		State = settings.getString(StateName, "");

		Intent thisIntent = getIntent();
		Bundle parabunde = thisIntent.getExtras();

		// The extras must be present and must carry ParaNext, ParaWords, StarName, StarPhoto,
		// StarEmail and StarMessageNumber, or the calls below throw.
		ParaNext = parabunde.getString("ParaNext");
		ParaWords = parabunde.getString("ParaWords");

		String StarName = parabunde.getString("StarName");
		// StarName needs at least two comma-separated parts: for "A,B" the title shows "B" when
		// the chinese string resource is "0", and "A" otherwise.
		String[] StarNames = StarName.split(",");
		if (getText(R.string.chinese).equals("0")) {
			classname.setText(StarNames[1]);
		} else {
			classname.setText(StarNames[0]);
		}

		// replace acts on every ".jpg", so "/dalviNor/userlogo/p.jpg" becomes
		// "/dalviNor/userlogo/pb.jpg".
		StarPhoto = parabunde.getString("StarPhoto").replace(".jpg", "b.jpg");
		StarEmail = parabunde.getString("StarEmail").toString();
		StarMessageNumber = parabunde.getString("StarMessageNumber").toString();
		btnmessagenumber.setText(StarMessageNumber);
		weareandroid_path = Environment.getExternalStorageDirectory()
				+ "/dalviNor/";

		WAMessageList = new ArrayList<MessageList>();

		String Walls = (String) getText(R.string.walls);
		setTitle(Walls);

		DownloadStarPicture(StarPhoto);

		// With no ParaWords the whole wall loads with empty criteria. Otherwise the text before
		// the first "**" becomes the search text, e.g. "serve**x" gives "serve"; ParaWords without
		// "**" makes substring(0, -1) throw.
		if (ParaWords.equals("")) {
			DownloadXMLURL(SType, "", Country);
		} else {
			int pistar = ParaWords.indexOf("**");
			searchkeywords.setText(ParaWords.substring(0, pistar));
			String RecommendStr = (String) getText(R.string.recommend);
			String Searchwords = searchkeywords.getText().toString();
			if (filedownloading)
				return;
			// The localized recommend word is sent to the service as the criteria "(R)".
			if (Searchwords.equals(RecommendStr))
				Searchwords = "(R)";
			filedownloading = true;
			fromServer = true;
			saveData = false;
			DownloadXMLURL(SType, Searchwords, Country);
		}

		// Clears the resume flag before leaving, so returning here does not reload, then hands
		// ParaWords, the shown star name and StarEmail to WriteStarMessage.
		btnmessageListener = new View.OnClickListener() {
			public void onClick(View v) {

				needresume = false;
				AppParameter appp = (AppParameter) getApplication();
				appp.setResume(needresume);

				Bundle parabundle = new Bundle();
				parabundle.putString("ParaWords", ParaWords);
				parabundle.putString("StarName", (String) classname.getText());
				parabundle.putString("StarEmail", StarEmail);

				Intent intent = new Intent(StarsWallListScrollView.this,
						WriteStarMessage.class);
				intent.putExtras(parabundle);
				startActivity(intent);
			}
		};
		btnMessage.setOnClickListener(btnmessageListener);

		btnmessagenumberListener = new View.OnClickListener() {
			public void onClick(View v) {
			}
		};
		btnmessagenumber.setOnClickListener(btnmessagenumberListener);

		// Same resume handling as the message button; only ParaWords goes to
		// WriteRecommendMessage.
		btnrecommendListener = new View.OnClickListener() {
			public void onClick(View v) {
				needresume = false;
				AppParameter appp = (AppParameter) getApplication();
				appp.setResume(needresume);

				Bundle parabundle = new Bundle();
				parabundle.putString("ParaWords", ParaWords);
				Intent intent = new Intent(StarsWallListScrollView.this,
						WriteRecommendMessage.class);
				intent.putExtras(parabundle);
				startActivity(intent);
			}
		};
		btnRecommend.setOnClickListener(btnrecommendListener);

		// Ignored while a search load is running. Empty text reloads the full wall and saves it
		// (saveData true) while keeping the old rows visible. Other text hides all rows (count 0)
		// and does not save. Both branches drop the footer, because case 0 adds it again and a
		// ListView would otherwise show it twice.
		btnsearchListener = new View.OnClickListener() {
			public void onClick(View v) {
				String RecommendStr = (String) getText(R.string.recommend);
				String Searchwords = searchkeywords.getText().toString();
				if (filedownloading)
					return;
				if (Searchwords.equals(RecommendStr))
					Searchwords = "(R)";
				filedownloading = true;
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
				DownloadXMLURL(SType, Searchwords, Country);

			}
		};
		btnsearch.setOnClickListener(btnsearchListener);
		// Closes this screen and returns to the one that started it.
		btnkeywordsListener = new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		};
		btnkeywords.setOnClickListener(btnkeywordsListener);

		// The footer counts as a list position, so with 20 rows it sits at index 20; the button
		// acts only when that index is the last visible one and scrolling has stopped. After a
		// one-second delay the count grows by 20 and is capped at totalUserCount, e.g. 45 messages
		// give 20, then 40, then 45 rows.
		footerButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d("TennisWall", String.valueOf(totalUserCount));
				Log.d("TennisWall", String.valueOf(listAdapter.count));
				Log.d("TennisWall", String.valueOf(lastItem));

				if (lastItem == listAdapter.count
						&& scrollState == SCROLL_STATE_IDLE) {
					footerButton.setVisibility(View.GONE);
					footerProgressBarLayout.setVisibility(View.VISIBLE);
					// Rows grow only while the count is at most 500.
					if (listAdapter.count <= count) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								Log.d("TennisWall", "点击增加20-Click More");
								listAdapter.count += 20;

								// Never show more rows than there are messages
								if (listAdapter.count > totalUserCount)
									listAdapter.count = totalUserCount;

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

	/**
	 * Reloads only when the application's resume flag is true. This uses the same branching as the
	 * search button, but without the filedownloading check, and keeps the current search text.
	 */
	protected void onResume() {
		super.onResume();

		AppParameter appp = (AppParameter) getApplication();
		needresume = appp.getResume();
		if (needresume == true) {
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
			DownloadXMLURL(SType, Searchwords, Country);
		}
	}

	/**
	 * Adds two items: ITEM0 opens a new wall message and ITEM1 reloads the global wall.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		String text = (String) getText(R.string.create);
		String text1 = (String) getText(R.string.globalwalls);
		menu.add(0, ITEM0, 0, text);
		menu.add(0, ITEM1, 0, text1);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ITEM0:
			needresume = false;
			AppParameter appp = (AppParameter) getApplication();
			appp.setResume(needresume);

			Intent intent = new Intent(this, WriteWallMessage.class);
			startActivity(intent);
			break;
		// Clears the search text and loads the full wall without saving it, hiding the rows until
		// the new load binds the adapter.
		case ITEM1:
			searchkeywords.setText("");
			String Searchwords = searchkeywords.getText().toString();
			saveData = false;
			list.removeFooterView(footerView);
			listAdapter.count = 0;
			listAdapter.notifyDataSetChanged();
			footerButton.setVisibility(View.GONE);
			fromServer = true;
			DownloadXMLURL(SType, Searchwords, Country);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * No header views are added, so the clicked position indexes WAMessageList directly; every
	 * field of that row is copied into the extras for WAWallMessageInfo.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Bundle parabundle = new Bundle();
		parabundle.putString("firstlastname",
				WAMessageList.get(position).getiname());

		parabundle.putString("mid", WAMessageList.get(position).getmid());
		parabundle.putString("iemail", WAMessageList.get(position).getiemail());
		parabundle.putString("iname", WAMessageList.get(position).getiname());
		parabundle.putString("ilogo", WAMessageList.get(position).getilogo());
		parabundle.putString("title", WAMessageList.get(position).gettitle());
		parabundle.putString("message", WAMessageList.get(position)
				.getmessage());
		parabundle.putString("when", WAMessageList.get(position).getwhen());
		parabundle.putString("where", WAMessageList.get(position).getwhere());
		parabundle.putString("url", WAMessageList.get(position).geturl());
		parabundle.putString("image", WAMessageList.get(position).getimage());
		parabundle.putString("time", WAMessageList.get(position).getmtime());
		parabundle.putString("uname", WAMessageList.get(position).getuname());

		parabundle.putString("stype", SType);

		Intent intent = new Intent(this, WAWallMessageInfo.class);
		intent.putExtras(parabundle);

		startActivity(intent);
	}

	/**
	 * lastItem is the index of the last visible position: for first 15 with 6 visible it is 20,
	 * which matches the footer when 20 rows are shown.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		this.visibleItemCount = visibleItemCount;
		Log.d("TennisWall", "firstVisibleItem-" + String.valueOf(firstVisibleItem));
		Log.d("TennisWall", "visibleItemCount-" + String.valueOf(visibleItemCount));

		lastItem = (firstVisibleItem + visibleItemCount) - 1;
		System.out.println(listAdapter.count);

		// Once 500 rows are reached, the footer is taken off so no further growth can be asked
		// for.
		if (listAdapter.count >= count) {
			list.removeFooterView(footerView);
		}
	}

	/**
	 * Refreshing on idle picks up images that finished while the list was moving, because handler
	 * case 2 skips its refresh during a scroll.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		if (this.scrollState == SCROLL_STATE_IDLE) {
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Rows come from WAMessageList by position; count is set from outside by the handler and the
	 * footer button, and it must never exceed WAMessageList's size.
	 */
	class ListAdapter extends BaseAdapter {

		int count = 20;

		public int getCount() {

			return count;
		}

		public Object getItem(int position) {

			return position;
		}

		public long getItemId(int position) {

			return position;
		}

		/**
		 * A new row view is inflated on every call and convertView is not used, so each redraw
		 * reads the row's image from disk again.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = LayoutInflater
					.from(StarsWallListScrollView.this);

			View view = inflater.inflate(R.layout.stars_wall_listview_item,
					null);

			ImageView imguser = (ImageView) view.findViewById(R.id.userimg);
			ImageView defaultimg = (ImageView) view
					.findViewById(R.id.defaultimg);

			// The image URL always comes from ilogo, used as is when it contains "http:" and
			// otherwise appended to the service host. The image field only decides whether
			// defaultimg is shown: it is hidden when image is empty.
			String imageUrl;
			if (WAMessageList.get(position).getimage().equals("")) {
				if (WAMessageList.get(position).getilogo().contains("http:")) {
					imageUrl = WAMessageList.get(position).getilogo();
				} else {
					imageUrl = "http://www.tennisapp.example"
							+ WAMessageList.get(position).getilogo();
				}
				defaultimg.setVisibility(View.GONE);
			} else {
				if (WAMessageList.get(position).getilogo().contains("http:")) {
					imageUrl = WAMessageList.get(position).getilogo();
				} else {
					imageUrl = "http://www.tennisapp.example"
							+ WAMessageList.get(position).getilogo();
				}
				defaultimg.setVisibility(View.VISIBLE);
			}

			// Returns null the first time a row's file is missing, because the download runs on
			// its own thread; the picture appears on a later redraw after message 2.
			Bitmap picmap = returnDiskBitMap(imageUrl, position);

			if (picmap != null) {
				imguser.setImageBitmap(picmap);
			}

			TextView tv = (TextView) view.findViewById(R.id.tv);
			TextView Info3 = (TextView) view.findViewById(R.id.info3);
			TextView Info1 = (TextView) view.findViewById(R.id.info1);
			TextView Info2 = (TextView) view.findViewById(R.id.info2);

			String titlestr;
			titlestr = WAMessageList.get(position).gettitle();

			// A title starting with "**" loses those two characters (e.g. "**Hi" becomes "Hi"),
			// the name turns red, and the third line shows the message instead of the time.
			if (titlestr.startsWith("**")) {
				titlestr = titlestr.substring(2, titlestr.length());
				tv.setTextColor(Color.RED);
				Info3.setText(WAMessageList.get(position).getmessage());
			} else {
				Info3.setText(WAMessageList.get(position).getmtime());
			}

			Info1.setText(titlestr);
			// Previews longer than 60 characters are cut to 60 and followed by "...".
			if (WAMessageList.get(position).getmessage().length() > 60) {
				Info2.setText(WAMessageList.get(position).getmessage()
						.substring(0, 60)
						+ "...");
			} else {
				Info2.setText(WAMessageList.get(position).getmessage());
			}

			String selfunction2 = (String) getText(R.string.myclass02);
			String selfunction3 = (String) getText(R.string.myclass03);
			String selfunction4 = (String) getText(R.string.myclass04);
			String selfunction5 = (String) getText(R.string.myclass05);

			// For the four class names from myclass02 to myclass05, the third line shows the
			// message text and overrides the time or flagged-title choice made above.
			if (classname.getText().equals(selfunction2)) {
				Info3.setText(WAMessageList.get(position).getmessage());
			}
			if (classname.getText().equals(selfunction3)) {
				Info3.setText(WAMessageList.get(position).getmessage());
			}
			if (classname.getText().equals(selfunction4)) {
				Info3.setText(WAMessageList.get(position).getmessage());
			}
			if (classname.getText().equals(selfunction5)) {
				Info3.setText(WAMessageList.get(position).getmessage());
			}

			tv.setText(WAMessageList.get(position).getiname());
			return view;
		}

	}

	/**
	 * Created as a field while the activity is built on the main thread, so each message below is
	 * handled on the UI thread, in the order it was sent.
	 */
	private Handler urlhandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent first by every load. Each load after the first removes the footer before it
			// starts, so adding it here keeps exactly one footer. It also sets list before case 1
			// uses it.
			case 0:
				Log.d("TennisWall", "case 0");
				list = getListView();
				list.addFooterView(footerView);

				break;

			// Shows min(totalUserCount, 20) rows, with the More button only when there are more
			// than 20: 12 messages show 12 rows and no button, while 45 show 20 rows and the
			// button.
			case 1:

				dialog.dismiss();
				Log.d("TennisWall", "Fill data OK");

				if (totalUserCount <= 20) {
					listAdapter.count = totalUserCount;
					footerButton.setVisibility(View.GONE);
					footerProgressBarLayout.setVisibility(View.GONE);
				} else {
					listAdapter.count = 20;
				}

				// When count > 20 ready to display more data button
				if (totalUserCount > 20) {
					footerButton.setVisibility(View.VISIBLE);
				}

				if (totalUserCount == 0) {
					if (ParaWords.equals("")) {
						searchkeywords.setText("");
					}
				}

				// Binds the adapter again, because DownloadXMLURL detached it before the worker
				// refilled WAMessageList.
				list.setAdapter(listAdapter);

				list.setOnScrollListener(StarsWallListScrollView.this);
				// Clearing filedownloading in cases 1 and 3 lets the next search start; while it
				// is set, search clicks return at once.
				filedownloading = false;
				break;

			// Sent when a row image has been saved; the refresh waits for idle scrolling, and
			// onScrollStateChanged performs it later.
			case 2:
				if (scrollState == SCROLL_STATE_IDLE) {

					listAdapter.notifyDataSetChanged();
				}

				if (totalUserCount == 0) {

					searchkeywords.setText("");
				}
				break;

			// Load failures and row-image URL errors come here; the dialog is dismissed and the
			// search guard cleared.
			case 3:
				dialog.dismiss();
				Log.d("TennisWall", "Download error");
				filedownloading = false;
				break;
			// Star photo download failed; only a log entry is written and the view keeps whatever
			// it held.
			case 4:
				Log.d("TennisWall", "Download error");
				break;
			case 5:
				Log.d("TennisWall", "Download OK");
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Same file name that DownloadStarPicture saved: the photo path without
				// "/dalviNor/userlogo/".
				Bitmap bitmap = BitmapFactory.decodeFile(weareandroid_path
						+ StarPhoto.replace("/dalviNor/userlogo/", ""), options);
				starimg.setImageBitmap(bitmap);
				break;

			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Cache name is the last URL segment with spaces removed, the last four characters cut and
	 * ".jpg" added, e.g. ".../pic 1.png" gives "pic1.jpg". The name is kept in the imgfilename
	 * field, and a segment shorter than four characters makes copyValueOf throw.
	 */
	public Bitmap returnDiskBitMap(String imageUrl, int position) {

		String[] imgfile = imageUrl.split("/");
		Bitmap bitmap = null;
		imgfilename = imgfile[imgfile.length - 1];
		imgfilename = imgfilename.replace(" ", "");

		imgfilename = String.copyValueOf(imgfilename.toCharArray(), 0,
				imgfilename.length() - 4);
		imgfilename = imgfilename + ".jpg";
		imgfilename = imgfilename.replace("/", "");
		imgfilename = imgfilename.replace("..", ".");

		File myCaptureFile = new File(weareandroid_path + imgfilename);
		if (!myCaptureFile.exists()) {

			// The position flag is never cleared here, so a row whose download failed is not tried
			// again while this activity lives.
			if (!filedownload[position]) {

				imgfile = imageUrl.split("/");

				String timgfilename = imgfile[imgfile.length - 1];

				// Each of the last three assignments starts again from imgfilename, so the name
				// handed to DownloadPicture is the same one checked above, and the saved file is
				// found on the next call.
				timgfilename = String.copyValueOf(timgfilename.toCharArray(), 0,
						timgfilename.length() - 4);
				timgfilename = imgfilename + ".jpg";
				timgfilename = imgfilename.replace("/", "");
				timgfilename = imgfilename.replace("..", ".");
				DownloadPicture(imageUrl, position, timgfilename);
				filedownload[position] = true;
			}

		} else {

			BitmapFactory.Options options = new BitmapFactory.Options();

			bitmap = BitmapFactory.decodeFile(weareandroid_path + imgfilename,
					options);
			// A file that will not decode is deleted, so a later call sees it as missing.
			if (bitmap == null) {
				myCaptureFile.delete();
				Log.d("TennisWall", "打开文件失败!");
			}
		}
		return bitmap;
	}

	/**
	 * Saves the image as a JPEG under the given name on a new thread. It returns true at once; the
	 * outcome arrives as message 2 (list refresh) or 3; a picture that cannot be fetched or decoded
	 * is not saved and sends neither.
	 */
	private boolean DownloadPicture(String url, int iposition,
			String diskfilename) {
		// The arguments are copied into finals so the anonymous thread can capture them.
		final String ipfilename = diskfilename;
		final String pictureurl = url;
		final int ipposition = iposition;

		new Thread() {
			public void run() {

				Log.d("TennisWall", "启动线程:" + String.valueOf(ipposition)
						+ ":" + pictureurl);

				URL myFileUrl = null;
				Bitmap bitmap = null;
				File myCaptureFile = new File(weareandroid_path + ipfilename);

				Log.d("TennisWall", "启动线程下载为" + ipfilename);
				// Only a diagnostic log entry when the URL does not contain the target file name;
				// the download goes ahead anyway.
				if (!pictureurl.contains(ipfilename)) {
					Log.d("TennisWall",
							"Bullshit XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
				}

				try {
					myFileUrl = new URL(pictureurl);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Log.d("TennisWall", "URL error");
					sendMsg(3);
					return;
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
					Log.d("TennisWall", "getInputStream error");
					return;
				}
				if (bitmap == null)
					return;
				try {
					FileOutputStream output = new FileOutputStream(
							myCaptureFile);
					// 把位图输出到指定的文件中
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)) {
						Log.d("TennisWall", "线程保存文件成功!" + weareandroid_path
								+ ipfilename);
						Log.d("TennisWall", "线程保存文件成功!" + pictureurl);
						sendMsg(2);
					} else {
						Log.d("TennisWall", "保存文件失败!" + weareandroid_path
								+ ipfilename);
						Log.d("TennisWall", "FileOutputStream error");
						sendMsg(3);
					}
					try {
						output.close();
					} catch (IOException e) {
						Log.d("TennisWall", "保存文件失败!" + weareandroid_path
								+ ipfilename);
						e.printStackTrace();
						Log.d("TennisWall", "FileOutputStream error");
						sendMsg(3);
					}
				} catch (FileNotFoundException e) {
					Log.d("TennisWall", "保存文件失败!" + weareandroid_path
							+ ipfilename);
					e.printStackTrace();
					Log.d("TennisWall", "FileOutputStream error");
					sendMsg(3);
				}
			}
		}.start();
		return true;

	}

	/**
	 * Local name is the photo path without "/dalviNor/userlogo/", e.g. "/dalviNor/userlogo/pb.jpg"
	 * becomes "pb.jpg". A missing file is fetched from the service host on a new thread and
	 * reported as message 5 or 4. An existing file is decoded at once on the calling thread.
	 */
	private void DownloadStarPicture(String url) {

		final String diskfilename = url.replace("/dalviNor/userlogo/", "");

		File myCaptureFile = new File(weareandroid_path + diskfilename);
		if (!myCaptureFile.exists()) {

			new Thread() {
				public void run() {

					final String ipfilename = diskfilename;
					final String pictureurl = url;

					URL myFileUrl = null;
					Bitmap bitmap = null;
					File myCaptureFile = new File(weareandroid_path
							+ ipfilename);

					try {
						myFileUrl = new URL("http://www.tennisapp.example"
								+ pictureurl);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						Log.d("TennisWall", "URL error");
						sendMsg(4);
						return;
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
						Log.d("TennisWall", "getInputStream error");
						sendMsg(4);
						return;
					}
					if (bitmap == null) {
						sendMsg(4);
						return;
					}
					try {
						FileOutputStream output = new FileOutputStream(
								myCaptureFile);
						// 把位图输出到指定的文件中
						if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
								output)) {
							Log.d("TennisWall", "线程保存文件成功!"
									+ weareandroid_path + ipfilename);
							Log.d("TennisWall", "线程保存文件成功!" + pictureurl);
							sendMsg(5);
						} else {
							Log.d("TennisWall", "保存文件失败!"
									+ weareandroid_path + ipfilename);
							Log.d("TennisWall", "FileOutputStream error");
							sendMsg(4);
						}
						try {
							output.close();
						} catch (IOException e) {
							Log.d("TennisWall", "保存文件失败!"
									+ weareandroid_path + ipfilename);
							e.printStackTrace();
							Log.d("TennisWall", "FileOutputStream error");
							sendMsg(4);
						}
					} catch (FileNotFoundException e) {
						Log.d("TennisWall", "保存文件失败!" + weareandroid_path
								+ ipfilename);
						e.printStackTrace();
						Log.d("TennisWall", "FileOutputStream error");
						sendMsg(4);
					}
				}
			}.start();

			return;
		} else {

			BitmapFactory.Options options = new BitmapFactory.Options();

			Bitmap bitmap = BitmapFactory.decodeFile(weareandroid_path
					+ diskfilename, options);
			starimg.setImageBitmap(bitmap);
			return;
		}

	}

	// 文件缓存
	public Bitmap returnBitMap(String imageUrl, int position) {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		String[] imgfile = imageUrl.split("/");

		imgfilename = imgfile[imgfile.length - 1];

		imgfilename = String.copyValueOf(imgfilename.toCharArray(), 0,
				imgfilename.length() - 4);
		imgfilename = imgfilename + ".jpg";
		imgfilename = imgfilename.replace("/", "");
		imgfilename = imgfilename.replace("..", ".");

		File myCaptureFile = new File(weareandroid_path + imgfilename);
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
			if (bitmap == null)
				return null;

			try {
				FileOutputStream output = new FileOutputStream(myCaptureFile);
				// 把位图输出到指定的文件中
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)) {
					Log.d("TennisWall", "其他保存文件成功!" + weareandroid_path
							+ imgfilename);
				} else {
					Log.d("TennisWall", "保存文件失败!" + weareandroid_path
							+ imgfilename);
				}
				try {
					output.close();
				} catch (IOException e) {
					Log.d("TennisWall", "保存文件失败!" + weareandroid_path
							+ imgfilename);
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				Log.d("TennisWall", "保存文件失败!" + weareandroid_path
						+ imgfilename);
				e.printStackTrace();
			}

		} else {
			Log.d("TennisWall", "准备打开文件成功2-" + weareandroid_path
					+ imgfilename);
			BitmapFactory.Options options = new BitmapFactory.Options();

			bitmap = BitmapFactory.decodeFile(weareandroid_path + imgfilename,
					options);
			if (bitmap != null)
				Log.d("TennisWall", "打开文件成功2!");

		}
		return bitmap;

	}

	/**
	 * The only route from worker threads to the UI; the message code picks the urlhandler case.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		urlhandler.sendMessage(msg);
	}

	/**
	 * Blocking SOAP call to getmessagekeywords. Failures send message 3 and return false; it
	 * returns true only when at least one keyword was parsed. dotNet makes ksoap2 write the
	 * request in the form the .asmx service expects.
	 */
	private boolean DownloadKeywords(String type) {
		String NameSpace = "http://microsoft.com/webservices/";
		String webURL = "http://www.tennisapp.example/Service.asmx";
		String MethodName = "getmessagekeywords";

		// type keywords country
		String SOAP_ACTION = NameSpace + MethodName;
		SoapObject request = new SoapObject(NameSpace, MethodName);

		request.addProperty("type", type);
		request.addProperty("country", Country);
		request.addProperty("datastr", "dalviNor");

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.bodyOut = request;

		AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
		Log.d("TennisWall", "AndroidHttpTransport");
		try {
			hts.call(SOAP_ACTION, envelope);
			Log.d("TennisWall", "envelope");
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

		// The reply is read from the SoapObject's toString text, not from its typed properties, so
		// the parsers depend on that text format.
		SoapObject so = (SoapObject) envelope.bodyIn;
		Log.d("TennisWall", "bodyIn");
		String result = so.toString();

		ParseKeywordsXML(result);

		Log.d("TennisWall", result);

		if (keywordscount > 0)
			return true;
		else
			return false;

	}

	/**
	 * Each piece after a "KeyWords=anyType" marker is one entry, and the text between "words=" and
	 * two characters before "count=" is taken. For "{words=ace; count=3; }" the start is just
	 * after "words=" and the end drops "; ", giving "ace".
	 */
	public void ParseKeywordsXML(String inStream) {
		String[] XMLElement = { "words", "count" };

		Log.d("TennisWall", inStream);

		String[] UserData = inStream.split("KeyWords=anyType");

		keywordscount = UserData.length - 1;

		for (int i = 1; i < UserData.length; i++) {
			for (int j = 0; j < XMLElement.length - 1; j++) {
				int k1 = UserData[i].indexOf(XMLElement[j] + "=");

				int k2 = UserData[i].indexOf(XMLElement[j + 1] + "=");

				keywords[i - 1] = (UserData[i].substring(k1
						+ XMLElement[j].length() + 1, k2 - 2));
			}
		}
	}

	/**
	 * Loads the local keyword list from the resources myclass01 to myclass06 into slots 0 to 5 and
	 * sets keywordscount to 5.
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
	 * Runs on the UI thread: it shows the dialog and detaches the adapter, then leaves the fetch
	 * and parse to a worker thread. The worker sends 0, then 1 on success or 3 on failure. It
	 * always returns true, before the load has finished.
	 */
	private boolean DownloadXMLURL(String type, String criteria, String country) {

		String wait = (String) getText(R.string.wait);
		// The dialog can be cancelled; handler cases 1 and 3 dismiss it.
		dialog = ProgressDialog.show(this, null, wait, true, true);
		// The worker refills WAMessageList, so the list lets go of the adapter until case 1.
		if (list != null) list.setAdapter(null);

		final String selectedType = type;
		final String iCriteria = criteria;
		final String selectedCountry = country;
		new Thread() {
			public void run() {
				Log.d("TennisWall", "DownloadXMLURL-1");
				String NameSpace = "http://microsoft.com/webservices/";
				String webURL = "http://www.tennisapp.example/Service.asmx";
				String MethodName = "getmessagelist";
				String result = "";
				// Queued before any parsing, so case 0 sets list and adds the footer before case 1
				// can use them.
				sendMsg(0);
				// MessageList Type mid email criteria country datastr

				if (fromServer) {

					String SOAP_ACTION = NameSpace + MethodName;
					SoapObject request = new SoapObject(NameSpace, MethodName);

					request.addProperty("type", selectedType);
					request.addProperty("mid", "0");
					// mid is always "0", and StarEmail limits the reply to this star's messages.
					request.addProperty("email", StarEmail);

					request.addProperty("criteria", iCriteria);
					request.addProperty("country", selectedCountry);

					request.addProperty("datastr", "dalviNor");

					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.dotNet = true;
					envelope.bodyOut = request;

					AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
					Log.d("TennisWall", "AndroidHttpTransport");
					try {
						hts.call(SOAP_ACTION, envelope);
						Log.d("TennisWall", "envelope");
					} catch (IOException e) {
						sendMsg(3);
						e.printStackTrace();
						// On failure only message 3 is sent, so the dialog closes and the list
						// stays empty until the next load.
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

					SoapObject so = (SoapObject) envelope.bodyIn;
					Log.d("TennisWall", "bodyIn");
					result = so.toString();

					// Parsing, image downloads and database writes all happen here on the worker
					// thread, while the dialog stays up.
					ParseUserlistXML(result, selectedType);

					Log.d("TennisWall", "result");

					// Waits 100 ms before reporting success; an interrupt is treated as a failed
					// load.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						sendMsg(3);
						e.printStackTrace();
						return;
					}
				} else {
					// result is still empty on this path; ParseUserlistXML reads the database
					// instead when fromServer is false.
					ParseUserlistXML(result, selectedType);
				}

				sendMsg(1);
			}
		}.start();

		return true;

	}

	/**
	 * Each piece after an "MList=anyType" marker is one message. Field j runs from after "name="
	 * to two characters before the next name, so the names must be listed in reply order, and
	 * "now" serves only as the end marker of uname. For example "ID=7; type=1;" gives mid "7".
	 * Several fields strip "anyType{}", the text an empty SOAP value prints as.
	 */
	public void ParseUserlistXML(String inStream, String type) {
		String[] XMLElement = { "ID", "type", "iemail", "iname", "ilogo",
				"uemail", "title", "when", "where", "Message", "image", "url",
				"mtime", "replynumber", "uname", "now" };

		int k1;
		int k2;
		totalUserCount = 0;
		WAMessageList.clear();

		if (fromServer) {
			String[] strSQl = new String[count];
			// With saveData set, the stored messages of this type are deleted before the new batch
			// is inserted.
			if (saveData) {
				DbTool db6 = new DbTool(this);
				db6.deletemessage(type);
				db6.close();
			}
			Log.d("TennisWall", inStream);
			String[] UserData = inStream.split("MList=anyType");
			for (int i = 1; i < UserData.length; i++) {
				MessageList messagelist = new MessageList();
				for (int j = 0; j < XMLElement.length - 1; j++) {
					k1 = UserData[i].indexOf(XMLElement[j] + "=");
					k2 = UserData[i].indexOf(XMLElement[j + 1] + "=");
					Log.d("TennisWall",
							"UserData-k1-" + String.valueOf(j) + " "
									+ String.valueOf(k1));
					Log.d("TennisWall",
							"UserData-k2-" + String.valueOf(k2));

					if (j == 14)
						messagelist.setuname(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					if (j == 13)
						messagelist.setreplynumber(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					if (j == 12)
						messagelist.setmtime(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					if (j == 11)
						messagelist.seturl(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2).replace(
								"anyType{}", ""));
					if (j == 10) {
						messagelist.setimage(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2).replace(
								"anyType{}", ""));

						// Message image
						DownloadImageFile(
								"2",
								UserData[i].substring(k1 + XMLElement[j].length()
										+ 1, k2 - 2).replace("anyType{}", ""));
					}
					if (j == 9)
						messagelist.setmessage(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2).replace(
								"anyType{}", ""));
					if (j == 8)
						messagelist.setwhere(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2).replace(
								"anyType{}", ""));
					if (j == 7)
						messagelist.setwhen(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2).replace(
								"anyType{}", ""));
					if (j == 6)
						messagelist.settitle(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));

					if (j == 5)
						messagelist.setuemail(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2).replace(
								"anyType{}", ""));

					if (j == 4) {
						messagelist.setilogo(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));

						// User logo
						DownloadImageFile(
								"1",
								UserData[i].substring(k1
										+ XMLElement[j].length() + 1, k2 - 2));
					}
					if (j == 3)
						messagelist.setiname(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));

					if (j == 0)
						messagelist.setmid(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					if (j == 1)
						messagelist.settype(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					if (j == 2)
						messagelist.setiemail(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
				}
				Log.d("TennisWall", "wauserlist1");

				// Each message becomes one "=WA="-joined line: mid, type, iemail, iname, uemail,
				// ilogo, image, title, message, when, where, url, mtime, then "remark1" and
				// "remark2" and a closing "=WA=".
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
				strSQl[totalUserCount] = strSQl[totalUserCount] + "=WA="
						+ "remark1" + "=WA=" + "remark2" + "=WA=";

				WAMessageList.add(messagelist);
				totalUserCount++;
				Log.d("TennisWall", "wauserlist2");
			}

			if (saveData) {
				DbTool db4 = new DbTool(this);

				// Only the first totalUserCount entries of strSQl are filled, and that count is
				// passed with the array.
				db4.insertmessagebybatch(strSQl, totalUserCount);

				db4.close();
			}
			// For type "6" the same lines also replace the stored players.
			if (SType.equals("6")) {
				DbTool db4 = new DbTool(this);
				db4.deletplayers();
				db4.close();
				DbTool db5 = new DbTool(this);
				db5.insertplayerbybatch(strSQl, totalUserCount);
				db5.close();
			}

		}

		// From database
		if (!fromServer) {
			totalUserCount = 0;
			Log.d("TennisWall", "db5-1");

			DbTool db5 = new DbTool(this);
			Cursor wordsCursor = db5.SelectMessageInfo(type);
			if (wordsCursor.moveToFirst()) {
				Log.d("TennisWall", "db5-2");
				do {
					MessageList messagelist = new MessageList();
					if (Integer.valueOf(latestID).intValue() < Integer
							.valueOf(wordsCursor.getString(0)).intValue()) {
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

					totalUserCount = totalUserCount + 1;

					WAMessageList.add(messagelist);
				} while (wordsCursor.moveToNext());
			}
			wordsCursor.close();
			db5.close();
		}
	}

	/**
	 * Type "1" is a user logo, "2" a message image and "3" is saved as PNG. The local path is the
	 * URL path with that folder segment removed, e.g. "/userlogo/a/b.jpg" gives "/a/b.jpg". URLs
	 * under "/images/" (8 characters) or "/PlayerImages/" (14 characters) are stored under
	 * "/dalviNor/" by the text that follows.
	 */
	public void DownloadImageFile(String type, String imgurl) {
		String imgfilename = "";
		if (imgurl.equals(""))
			return;
		String imageurl;
		imageurl = imgurl;
		if (!imageurl.startsWith("http")) {
			imageurl = "http://www.tennisapp.example" + imgurl;
		}
		Log.d("TennisWall",
				Environment.getExternalStorageDirectory() + imgfilename);

		if (type.equals("1")) {
			imgfilename = imgurl.replace("/userlogo/", "/");
		}
		if (type.equals("2")) {
			imgfilename = imgurl.replace("/message/", "/");
		}
		if (type.equals("3")) {
			imgfilename = imgurl.replace("/apps/", "/");
		}
		if (imageurl.contains("/images/")) {
			imgfilename = "/dalviNor/"
					+ imageurl.substring(imageurl.indexOf("/images/") + 8,
							imageurl.length());
		}
		if (imageurl.contains("/PlayerImages/")) {
			imgfilename = "/dalviNor/"
					+ imageurl.substring(imageurl.indexOf("/PlayerImages/") + 14,
							imageurl.length());
		}

		Log.d("TennisWall", imageurl);
		Log.d("TennisWall", imgfilename);

		File storageDir = Environment.getExternalStorageDirectory();
		File myCaptureFile = new File(storageDir + imgfilename);
		// Names containing ".." could resolve outside external storage; such paths are logged and
		// skipped.
		if (!isInsideFolder(storageDir, myCaptureFile)) {
			Log.d("TennisWall", "Invalid image path: " + imgfilename);
			return;
		}

		// A cached file is left as is. A malformed URL sends message 3, which closes the dialog
		// while parsing goes on; other I/O errors are only logged. An undecodable image creates no
		// file.
		if (!myCaptureFile.exists()) {
			URL myFileUrl = null;
			try {
				myFileUrl = new URL(imageurl);
				HttpURLConnection conn = (HttpURLConnection) myFileUrl
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				if (bitmap == null)
					return;
				FileOutputStream output = new FileOutputStream(myCaptureFile);
				// 把位图输出到指定的文件中
				if (type.equals("3")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
				}
				output.close();
			} catch (MalformedURLException e) {
				sendMsg(3);
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Canonical paths resolve ".." and links before the comparison. The trailing separator keeps a
	 * sibling such as "/sdcard2/x" from matching the base "/sdcard". An I/O error counts as
	 * outside.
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
}
