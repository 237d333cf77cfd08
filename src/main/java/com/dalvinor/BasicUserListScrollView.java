/*
 * Shows a paged list of users, loaded either from a SOAP web service or from a local database
 * table, for the district chosen by ParaNext ("1" default city, "2" country, "3" state) and
 * optional search words. onCreate reads saved preferences and intent extras, then DownloadXMLURL
 * runs a worker thread that rebuilds WAUserLists through ParseUserlistXML and reports to
 * urlhandler on the main thread: message 0 attaches the footer, 1 binds the adapter, 2 redraws
 * after an image is cached, and 3 ends a failed load. The adapter shows listAdapter.count rows,
 * starting at 20 and growing by 20 per footer press up to totalUserCount. Row images come from a
 * disk cache that DownloadPicture fills on its own threads. The flags fromServer, saveData and
 * filedownloading are set on the main thread before a load and read by the worker.
 */
package com.dalvinor;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.View;
import android.view.View.OnClickListener;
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
import java.util.Arrays;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity is its own scroll listener, so onScroll and onScrollStateChanged keep lastItem and
 * scrollState current for the footer button's check.
 */
public class BasicUserListScrollView extends ListActivity implements
		OnScrollListener {
	/**
	 * Preference file and keys; onCreate reads email, country and state from them, with an empty
	 * string for any key not yet stored.
	 */
	public static final String SETTING_INFO = "setting_infos";
	public static final String NAME = "email";
	public static final String CountryName = "country";
	public static final String StateName = "state";
	private String email, Country, State;
	/**
	 * Upper bound on displayed rows: the footer button stops adding rows past it, and onScroll
	 * drops the footer once listAdapter.count reaches it. The adapter's own count field is a
	 * different variable.
	 */
	int count = 500;
	private ProgressDialog dialog = null;
	/**
	 * Number of users in WAUserLists after the last parse; listAdapter.count is clamped to it.
	 */
	private int totalUserCount = 0;
	private ImageButton btnsearch;
	private ImageButton btnkeywords;
	private EditText searchkeywords;
	/**
	 * imgfilename is a shared field rewritten on every returnDiskBitMap or returnBitMap call;
	 * weareandroid_path is the cache directory and ends with a slash.
	 */
	private String imgfilename, weareandroid_path;
	/**
	 * Entries for the city dialog, with keywordscount saying how many leading slots are valid.
	 */
	private String[] keywords;
	private int keywordscount;
	/**
	 * ParaNext picks the district value sent with each load: "1" defaultcity, "2" Country, "3"
	 * State.
	 */
	private String defaultcity, ParaNext;
	/**
	 * One flag per list position, set when a picture download starts, so repeated getView calls
	 * for that row do not start it again; ParseUserlistXML grows it when there are more users than
	 * slots.
	 */
	private boolean[] filedownload;
	private View.OnClickListener btnsearchListener = null;
	private View.OnClickListener btnkeywordsListener = null;
	String[] classname;
	/**
	 * fromServer makes the worker call the service instead of reading the local table; saveData
	 * makes a service reply replace the stored rows of that type.
	 */
	boolean saveData, fromServer, firstTime;
	View footerView;
	ProgressBar pbwaiting;

	/**
	 * lastItem is the index of the last visible row, footer included, and scrollState is the
	 * latest scroll state; both come from the scroll callbacks.
	 */
	int lastItem;
	int visibleItemCount;
	int scrollState;
	private boolean filedownloading;
	Button footerButton;
	LinearLayout footerProgressBarLayout;
	/**
	 * Stays null until message 0 of the first load runs; DownloadXMLURL checks for null before
	 * detaching the adapter.
	 */
	ListView list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_listview);
		LayoutInflater inflater = LayoutInflater.from(this);
		pbwaiting = (ProgressBar) findViewById(R.id.pbar);
		btnsearch = (ImageButton) findViewById(R.id.search);
		searchkeywords = (EditText) findViewById(R.id.searchkeywords);
		btnkeywords = (ImageButton) findViewById(R.id.btnkeywords);
		keywords = new String[500];
		fromServer = false;
		saveData = false;
		firstTime = true;
		filedownloading = false;
		// Inflated without a parent; message 0 adds it to the list and searches remove it, so each
		// load re-adds it once.
		footerView = inflater.inflate(R.layout.other_listview_footer_more, null);
		footerButton = (Button) footerView.findViewById(R.id.button);
		footerProgressBarLayout = (LinearLayout) footerView
				.findViewById(R.id.linearlayout);
		// The footer's progress row stays hidden until the footer button is pressed.
		footerProgressBarLayout.setVisibility(View.GONE);

		filedownload = new boolean[500];

		classname = new String[50];
		// Fills classname with a fixed entry at index 0 followed by class names from the database,
		// and sets keywordscount.
		KeywordsList();

		for (int ii = 0; ii < 500; ii++) {
			filedownload[ii] = false;
		}
		SharedPreferences settings = getSharedPreferences(SETTING_INFO,
				Context.MODE_PRIVATE);
		email = settings.getString(NAME, "");
		Country = settings.getString(CountryName, "");
		State = settings.getString(StateName, "");
		Intent thisIntent = this.getIntent();
		// The launching intent must carry extras with ParaNext and SearchWords, since both are
		// dereferenced directly below.
		Bundle parabunde = thisIntent.getExtras();
		ParaNext = parabunde.getString("ParaNext");
		String SearchWords = parabunde.getString("SearchWords");
		searchkeywords.setText(SearchWords);
		// Cached pictures are stored directly under this directory on external storage.
		weareandroid_path = Environment.getExternalStorageDirectory()
				+ "/dalviNor/";
		mUserList = new ArrayList<UserList>();
		WAUserLists = new ArrayList<WAUserList>();

		defaultcity = (String) getText(R.string.defaultcity);

		// With empty search words the flags keep their initial values, so fromServer is false and
		// the first load reads the local table. With words the load goes to the service, and
		// saveData false leaves the stored rows untouched.
		if (ParaNext.equals("1")) {
			// 按照城市关键字搜索用户：如果搜索词汇为空，则只取出本地用户
			if (SearchWords.equals("")) {
				DownloadXMLURL(defaultcity, ParaNext, "");
			} else {
				saveData = false;
				firstTime = false;
				fromServer = true;
				DownloadXMLURL(defaultcity, ParaNext, SearchWords);
			}
		}
		// Types 2 and 3 start with fromServer still false, so their first load also reads the
		// local table.
		if (ParaNext.equals("2")) {
			DownloadXMLURL(Country, ParaNext, "");
		}
		if (ParaNext.equals("3")) {
			DownloadXMLURL(State, ParaNext, "");
		}

		// filedownloading keeps a second load from starting while one is running. Messages 1
		// and 3 clear it.
		btnsearchListener = new OnClickListener() {
			public void onClick(View v) {
				String Searchwords = searchkeywords.getText().toString();
				if (filedownloading == false) {
					filedownloading = true;
					// An empty box sets saveData, so the unfiltered service reply replaces the
					// locally stored rows of this type; a filtered reply is only shown. Setting
					// count to 0 empties the visible list until message 1 sets it again.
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
					firstTime = false;
					Log.d("UserListView", "search-1");
					list.removeFooterView(footerView);
					footerButton.setVisibility(View.GONE);
					// Both search actions go to the service; only the initial load in onCreate
					// reads the local table.
					fromServer = true;
					if (ParaNext.equals("1")) {
						DownloadXMLURL(defaultcity, ParaNext, Searchwords);
					}
					if (ParaNext.equals("2")) {
						DownloadXMLURL(Country, ParaNext, Searchwords);
					}
					if (ParaNext.equals("3")) {
						DownloadXMLURL(State, ParaNext, Searchwords);
					}
				}
			}
		};
		btnsearch.setOnClickListener(btnsearchListener);

		btnkeywordsListener = new OnClickListener() {
			public void onClick(View v) {
				ParaNext.equals("1");
				// ParseKeywords copies the first keywordscount names from classname into keywords,
				// and each one is turned into a CharSequence for the dialog items.
				ParseKeywords();
				CharSequence[] keywordsdata = new CharSequence[keywordscount];
				for (int sti = 0; sti < keywordscount; sti++) {
					keywordsdata[sti] = keywords[sti].subSequence(0,
							keywords[sti].length());
				}
				AlertDialog.Builder builderkeywords = new AlertDialog.Builder(
						BasicUserListScrollView.this);
				builderkeywords.setTitle("请选择城市");
				builderkeywords.setItems(keywordsdata,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								searchkeywords.setText("");
								// Item 0 is the fixed first entry from KeywordsList and leaves the
								// box empty, which turns the search into an unfiltered refresh.
								// Other items lose their first character through substring(1)
								// before becoming the search words.
								if (item != 0) {
									searchkeywords.setText(keywords[item]
											.substring(1));
								}
								dialog.dismiss();
								String Searchwords = searchkeywords.getText()
										.toString();
								// From here the steps match the search button: an empty box saves
								// the reply, and a non-empty one only shows it.
								if (filedownloading == false) {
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
									firstTime = false;
									Log.d("UserListView", "search-1");
									list.removeFooterView(footerView);
									footerButton.setVisibility(View.GONE);
									fromServer = true;
									if (ParaNext.equals("1")) {
										DownloadXMLURL(defaultcity, ParaNext,
												Searchwords);
									}
									if (ParaNext.equals("2")) {
										DownloadXMLURL(Country, ParaNext,
												Searchwords);
									}
									if (ParaNext.equals("3")) {
										DownloadXMLURL(State, ParaNext,
												Searchwords);
									}
								}
							}
						});
				// A null listener means Cancel just closes the dialog.
				builderkeywords.setNegativeButton("Cancel", null);
				AlertDialog keywordsalert = builderkeywords.create();
				keywordsalert.show();
			}
		};
		btnkeywords.setOnClickListener(btnkeywordsListener);

		footerButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.d("UserListView", String.valueOf(totalUserCount));
				Log.d("UserListView", String.valueOf(listAdapter.count));
				Log.d("UserListView", String.valueOf(lastItem));
				// Acts only when the footer is the last visible row and the list is at rest.
				// Example: with 20 rows the footer sits at position 20, and when it is visible at
				// the bottom lastItem equals 20, which equals listAdapter.count.
				if (lastItem == listAdapter.count
						&& scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					footerButton.setVisibility(View.GONE);
					footerProgressBarLayout.setVisibility(View.VISIBLE);
					if (listAdapter.count <= count) {
						// After a 500 ms delay, 20 more rows are shown, clamped to totalUserCount.
						// Example with 45 users: 20, then 40, then 45.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								Log.d("UserListView", "点击增加20-Click More");
								listAdapter.count += 20;
								if (listAdapter.count > totalUserCount) {
									listAdapter.count = totalUserCount;
								}
								listAdapter.notifyDataSetChanged();

								// The button returns after every step; pressing it again at the
								// end re-clamps, so count never passes totalUserCount.
								footerButton.setVisibility(View.VISIBLE);
								footerProgressBarLayout
										.setVisibility(View.GONE);
							}
						}, 500);
					}
				}

			}
		});

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The clicked position indexes WAUserLists directly, because the adapter's rows are the
		// first count entries of that list.
		Intent intent = new Intent(BasicUserListScrollView.this,
				UserInfoMain.class);
		Bundle parabundle = new Bundle();
		parabundle.putString("useremail", WAUserLists.get(position).getemail());
		parabundle.putString(
				"username",
				WAUserLists.get(position).getfirstname()
						+ " "
						+ WAUserLists.get(position).getlastname());
		// useragesex carries sex and class text joined by a comma, and userlocaltion carries city,
		// state and country.
		parabundle.putString(
				"useragesex",
				WAUserLists.get(position).getsex() + ","
						+ WAUserLists.get(position).getclasstxt());
		parabundle.putString(
				"userlocaltion",
				WAUserLists.get(position).getcity() + ","
						+ WAUserLists.get(position).getstate() + ","
						+ WAUserLists.get(position).getcountry());
		parabundle.putString("city", WAUserLists.get(position).getcity());
		parabundle.putString("usercellphone", WAUserLists.get(position)
				.getcellphone());
		parabundle.putString("usersomething", WAUserLists.get(position)
				.getsomething());
		parabundle.putString("userimage", WAUserLists.get(position).getimage());
		parabundle.putString("likenumber", WAUserLists.get(position)
				.getlikenumber());
		parabundle.putString("appnumber", WAUserLists.get(position)
				.getappnumber());
		intent.putExtras(parabundle);
		this.startActivity(intent);
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		Log.d("UserListView", "firstVisibleItem-"
				+ String.valueOf(firstVisibleItem));
		Log.d("UserListView", "visibleItemCount-"
				+ String.valueOf(visibleItemCount));
		// Example: firstVisibleItem 12 with 9 visible rows gives lastItem 20.
		lastItem = firstVisibleItem + visibleItemCount - 1;

		System.out.println(listAdapter.count);

		// At the row cap the footer is removed, so no further rows can be requested.
		if (listAdapter.count >= count)  {
			list.removeFooterView(footerView);
		}

	}


	public void onScrollStateChanged(AbsListView view, int scrollState) {

		this.scrollState = scrollState;
		// Redrawing at rest lets rows whose pictures finished downloading during a fling load them
		// from disk.
		if (this.scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			listAdapter.notifyDataSetChanged();
		}
	}

	ListAdapter listAdapter = new ListAdapter();

	/**
	 * Shows the first count entries of WAUserLists; count is set by message 1 and raised by the
	 * footer button, and getItem and getItemId just return the position.
	 */
	class ListAdapter extends BaseAdapter {

		int count = 20;

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, and convertView is not reused.
			View view = LayoutInflater.from(BasicUserListScrollView.this)
					.inflate(R.layout.other_listview_item, null);
			ImageView imguser = (ImageView) view
					.findViewById(R.id.userimg);
			// The picture address is a fixed host joined with the image path stored in the user
			// record.
			String imageUrl = "http://www.service-host.example"
					+ WAUserLists.get(position).getimage();
			// The result is null while the picture is not yet cached, so the row keeps its
			// layout's default image until message 2 triggers a redraw.
			Bitmap picmap = returnDiskBitMap(imageUrl, position);
			if (picmap != null) {
				imguser.setImageBitmap(picmap);
			}

			TextView tv = (TextView) view.findViewById(R.id.tv);
			TextView Info3 = (TextView) view.findViewById(R.id.info3);
			TextView Info1 = (TextView) view.findViewById(R.id.info1);
			TextView Info2 = (TextView) view.findViewById(R.id.info2);

			Info1.setText(WAUserLists.get(position).getsex() + ","
					+ WAUserLists.get(position).getclasstxt());
			Info2.setText(WAUserLists.get(position).getsomething());
			// The third info line is always cleared.
			Info3.setText("");

			tv.setText(WAUserLists.get(position).getfirstname() + " "
					+ WAUserLists.get(position).getlastname());
			return view;
		}

	}

	UserListHandler handler = new UserListHandler();

	/**
	 * Created on the main thread, so handleMessage runs there; worker threads reach the views only
	 * through sendMsg.
	 */
	private Handler urlhandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Each load posts this before message 1, so the footer is added before setAdapter, the
			// order older ListView versions require for footers.
			case 0:
				list = BasicUserListScrollView.this.getListView();
				list.addFooterView(footerView);
				break;
			case 1:
				Log.d("UserListView", "Fill data OK");
				filedownloading = false;
				dialog.dismiss();
				// Example: 7 users show 7 rows and hide the footer button; 63 users show 20 rows
				// with the button visible.
				if (totalUserCount <= 20) {
					listAdapter.count = totalUserCount;
					footerButton.setVisibility(View.GONE);
					footerProgressBarLayout.setVisibility(View.GONE);
				} else
					listAdapter.count = 20;
				if (totalUserCount > 20) {
					footerButton.setVisibility(View.VISIBLE);
				} else {
					// The waiting bar is hidden only when every user fits in the first page.
					pbwaiting.setVisibility(View.GONE);
				}
				{
					list.setAdapter(listAdapter);

					list.setOnScrollListener(BasicUserListScrollView.this);
					// An empty result shows a toast asking the user to refresh.
					if (totalUserCount == 0) {
						String pleaserefresh = (String) getText(R.string.pleaserefresh); 
						Toast toast = Toast.makeText(
								BasicUserListScrollView.this, pleaserefresh,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
				break;
			case 2:
				// Sent after a picture is saved; the redraw waits for a resting list, and
				// onScrollStateChanged redraws once the list comes to rest.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					listAdapter.notifyDataSetChanged();
				}

				break;
			case 3:
				// Failure path: the flag is cleared so a new search can start, and the progress
				// dialog is closed.
				filedownloading = false;
				dialog.dismiss();
				Log.d("UserListView", "Download error");
				break;
			}
			super.handleMessage(msg);
		}
	};

	// Returns the cached image from disk, or starts a background download and returns null
	public Bitmap returnDiskBitMap(String url, int position) {
		Bitmap bitmap = null;
		String[] imgfile;
		final String imageUrl = url; // 步骤 1. 准备好URL资源
		// The cache name comes from the last path segment, minus its last four characters, plus
		// ".jpg". Example: "u12.png" gives "u12.jpg", and "u12.jpeg" gives "u12." + ".jpg", which
		// the ".." replacement turns into "u12.jpg". A segment shorter than four characters makes
		// copyValueOf throw.
		imgfile = imageUrl.split("/");
		imgfilename = imgfile[imgfile.length - 1];
		imgfilename = String.copyValueOf(imgfilename.toCharArray(), 0,
				imgfilename.length() - 4) + ".jpg";
		imgfilename = imgfilename.replace("/", "");
		imgfilename = imgfilename.replace("..", ".");
		File myCaptureFile = new File(weareandroid_path + imgfilename);
		if (!myCaptureFile.exists()) {
			// A missing file starts at most one download per position; the flag is set right after
			// the thread starts.
			if (filedownload[position] == false) {
				imgfile = imageUrl.split("/");
				DownloadPicture(imageUrl, position, imgfilename.replace("..", "."));
				filedownload[position] = true;
			}
		} else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeFile(weareandroid_path + imgfilename,
					options);
			// A file that cannot be decoded is deleted, so the next check treats it as missing.
			if (bitmap == null) {
				myCaptureFile.delete();
				Log.d("UserListView", "打开文件失败!");
			}
		}
		return bitmap;
	}

	/**
	 * Fetches one picture on its own thread and saves it as JPEG under weareandroid_path. It
	 * always returns true. A saved picture arrives as message 2; one that cannot be fetched or
	 * decoded sends nothing, so it does not end a list load that is running.
	 */
	private boolean DownloadPicture(final String url, final int iposition,
			final String diskfilename) {

		Thread thread1 = new Thread() {
			@Override
			public void run() {
				Bitmap bitmap;
				URL myFileUrl = null;
				Log.d("UserListView", "启动线程:" + String.valueOf(iposition) + ":"
						+ url);
				// The target file name comes from the caller, already normalised by
				// returnDiskBitMap.
				File myCaptureFile = new File(weareandroid_path + diskfilename);
				Log.d("UserListView", "启动线程下载为" + diskfilename);
				if (!url.contains(diskfilename)) {
					Log.d("UserListView",
							"Bullshit XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
				}
				try {
					// A malformed address sends message 3 and stops before any connection is made.
					myFileUrl = new URL(url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Log.d("UserListView", "URL error");
					sendMsg(3);
					return;
				}
				try {
					HttpURLConnection conn = (HttpURLConnection) myFileUrl
							.openConnection();
					conn.setDoInput(true);
					conn.connect();

					InputStream is = conn.getInputStream();
					// decodeStream returns null for data it cannot decode, and the null check
					// after this leaves the row's placeholder.
					bitmap = BitmapFactory.decodeStream(is);
					is.close();

				} catch (IOException e) {
					e.printStackTrace();
					Log.d("UserListView", "getInputStream error");
					return;
				}
				if (bitmap == null) {
					Log.d("UserListView", "decodeStream error");
					return;
				}
				FileOutputStream output;
				try {
					output = new FileOutputStream(myCaptureFile);

					// Re-encodes the picture as JPEG at quality 100, so the ".jpg" name matches
					// the content whatever format was fetched.
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)) {
						Log.d("UserListView", "线程保存文件成功!"
								+ weareandroid_path + diskfilename);
						Log.d("UserListView", "线程保存文件成功!" + url);
						sendMsg(2);
					} else {
						Log.d("UserListView", "保存文件失败!" + weareandroid_path
								+ diskfilename);
						Log.d("UserListView", "FileOutputStream error");
						sendMsg(3);
					}
					// A failed close sends message 3 even after message 2 has already been sent
					// for this picture.
					try {
						output.close();
					} catch (IOException e) {
						Log.d("UserListView", "保存文件失败!" + weareandroid_path
								+ diskfilename);
						e.printStackTrace();
						Log.d("UserListView", "FileOutputStream error");
						sendMsg(3);
					}

				} catch (FileNotFoundException e) {
					Log.d("UserListView", "保存文件失败!" + weareandroid_path
							+ diskfilename);
					e.printStackTrace();
					Log.d("UserListView", "FileOutputStream error");
					sendMsg(3);
				}
			}
		};
		thread1.start();
		return true;
	}

	/**
	 * Uses the same cache naming as returnDiskBitMap, but fetches and saves on the calling thread
	 * and returns the fetched bitmap; a cached file is decoded from disk instead.
	 */
	public Bitmap returnBitMap(String url, int position) {

		URL myFileUrl = null;
		Bitmap bitmap = null;
		String[] imgfile;
		final String imageUrl = url; // 步骤 1. 准备好URL资源
		imgfile = imageUrl.split("/");
		imgfilename = imgfile[imgfile.length - 1];
		imgfilename = String.copyValueOf(imgfilename.toCharArray(), 0,
				imgfilename.length() - 4) + ".jpg";
		imgfilename = imgfilename.replace("/", "");
		imgfilename = imgfilename.replace("..", ".");
		File myCaptureFile = new File(weareandroid_path + imgfilename);
		if (!myCaptureFile.exists()) {
			try {
				myFileUrl = new URL(url);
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
			FileOutputStream output;
			try {
				output = new FileOutputStream(myCaptureFile);

				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)) {
					Log.d("UserListView", "其他保存文件成功!" + weareandroid_path
							+ imgfilename);
				} else {
					Log.d("UserListView", "保存文件失败!" + weareandroid_path
							+ imgfilename);
				}
				try {
					output.close();

				} catch (IOException e) {
					Log.d("UserListView", "保存文件失败!" + weareandroid_path
							+ imgfilename);
					e.printStackTrace();
				}

			} catch (FileNotFoundException e) {
				Log.d("UserListView", "保存文件失败!" + weareandroid_path
						+ imgfilename);
				e.printStackTrace();
			}
		} else {
			Log.d("UserListView", "准备打开文件成功2-" + weareandroid_path
					+ imgfilename);
			BitmapFactory.Options options = new BitmapFactory.Options();
			bitmap = BitmapFactory.decodeFile(weareandroid_path + imgfilename,
					options);

			if (bitmap != null) {
				Log.d("UserListView", "打开文件成功2!");
			}
		}
		return bitmap;

	}

	/**
	 * Carries only the what code; the handler is bound to the main thread, so this can be called
	 * from any thread.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		urlhandler.sendMessage(msg);

	}

	/**
	 * Asks the service for place entries for a country, parses the reply text into keywords
	 * through ParseKeywordsXML, and returns true when at least one entry was found.
	 */
	private boolean DownloadKeywords(String country) {

		final String NameSpace = "http://microsoft.com/webservices/";
		final String webURL = "http://www.service-host.example/Service.asmx";
		final String MethodName = "getPopulation";
		final String SOAP_ACTION = NameSpace + MethodName;
		SoapObject request = new SoapObject(NameSpace, MethodName);
		request.addProperty("country", country);
		request.addProperty("datastr", "dalviNor");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		// ksoap2's dotNet flag shapes the request for a .NET ASMX service.
		envelope.dotNet = true;
		// 被调用函数参数将要写到这里
		envelope.bodyOut = request;
		AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
		Log.d("UserListView", "AndroidHttpTransport");
		try {
			hts.call(SOAP_ACTION, envelope);
			Log.d("UserListView", "envelope");
		} catch (IOException e) {
			sendMsg(3);
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			sendMsg(3);
			e.printStackTrace();
		}
		SoapObject so = (SoapObject) envelope.bodyIn;
		Log.d("UserListView", "bodyIn");
		String result = so.toString();
		ParseKeywordsXML(result);
		Log.d("UserListView", result);
		if (keywordscount <= 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Fills keywords from the database for the given type: type "1" takes column 0 and any other
	 * type takes column 1. With no rows, keywordscount keeps its previous value.
	 */
	public void LoadSearchWords(String type, String Criteria) {
		int ii;
		DbTool db5 = new DbTool(this);
		Cursor wordsCursor = db5.SelectCountryCity(type, Criteria);
		if (wordsCursor.moveToFirst()) {
			Log.d("UserListView", "db5-2");
			ii = 1;
			do {
				if (type.equals("1"))
					keywords[ii - 1] = wordsCursor.getString(0);
				else
					keywords[ii - 1] = wordsCursor.getString(1);
				ii++;
			} while (wordsCursor.moveToNext());
			keywordscount = ii - 1;
		}
		wordsCursor.close();
		db5.close();
	}

	/**
	 * keywordscount must not exceed the entries KeywordsList stored in classname.
	 */
	public void ParseKeywords() {

		for (int i = 0; i < keywordscount; i++) {
			keywords[i] = classname[i];
		}
	}

	public void ParseKeywordsXML(String inStream) {
		String[] XMLElement = { "place", "number", "now" };
		int k1, k2;
		Log.d("UserListView", inStream);
		// The reply text is split on the record marker; the piece before the first marker is not a
		// record, so the count is pieces minus one. The array grows when the count exceeds its 500
		// slots.
		String[] UserData = inStream.split("Popu=anyType");
		keywordscount = UserData.length - 1;
		if (keywordscount > keywords.length) {
			keywords = Arrays.copyOf(keywords, keywordscount);
		}
		// --遍历，获得各个属性值
		for (int i = 1; i < UserData.length; i++) {
			for (int j = 0; j < XMLElement.length - 1; j++) {
				// A field's value runs from just after "name=" to two characters before the next
				// field's name, skipping the separator. Example: "place=Riverton; number=12;
				// now=..." gives "Riverton", then "Riverton (12)".
				k1 = UserData[i].indexOf(XMLElement[j] + "=");
				k2 = UserData[i].indexOf(XMLElement[j + 1] + "=");
				if (j == 0) {
					keywords[i - 1] = UserData[i].substring(k1
							+ XMLElement[j].length() + 1, k2 - 2);
				}
				if (j == 1)
					keywords[i - 1] = keywords[i - 1]
							+ " ("
							+ UserData[i].substring(k1
									+ XMLElement[j].length() + 1, k2 - 2) + ")";
			}

		}
	}

	/**
	 * Loads the user list in a background thread, from the web service or from
	 * the local database, and reports progress through urlhandler.
	 */
	private boolean DownloadXMLURL(final String district, final String type,
			final String criteria) {
		String wait = (String) getText(R.string.waitrandom);
		// An indeterminate, cancellable dialog; messages 1 and 3 close it.
		dialog = ProgressDialog.show(this, null, wait, true, true);
		pbwaiting.setVisibility(View.VISIBLE);
		// The worker refills WAUserLists, so the list lets go of the adapter until message 1.
		if (list != null) list.setAdapter(null);
		Thread thread = new Thread() {
			@Override
			public void run() {
				Log.d("UserListView", "DownloadXMLURL-1");
				// Sent first so the footer is added on the main thread before message 1 sets the
				// adapter.
				sendMsg(0);
				String result = "";
				if (fromServer) {
					final String NameSpace = "http://microsoft.com/webservices/";
					final String webURL = "http://www.service-host.example/Service.asmx";
					final String MethodName = "getUserlist";
					final String SOAP_ACTION = NameSpace + MethodName;
					SoapObject request = new SoapObject(NameSpace, MethodName);
					request.addProperty("district", district);
					request.addProperty("type", type);
					request.addProperty("criteria", criteria);
					// Country and state from preferences go with every request, alongside the
					// district chosen by type.
					request.addProperty("country", Country);
					request.addProperty("state", State);
					request.addProperty("datastr", "dalviNor");
					SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
							SoapEnvelope.VER11);
					envelope.dotNet = true;
					// 被调用函数参数将要写到这里
					envelope.bodyOut = request;
					AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
					Log.d("UserListView", "AndroidHttpTransport");
					try {
						hts.call(SOAP_ACTION, envelope);
						Log.d("UserListView", "envelope");
					} catch (IOException e) {
						sendMsg(3);
						e.printStackTrace();
						return;
					} catch (XmlPullParserException e) {
						sendMsg(3);
						e.printStackTrace();
						return;
					}
					// A fault reply ends the load through message 3 instead of being parsed.
					if (envelope.bodyIn instanceof SoapFault) {
						sendMsg(3);
						return;
					}
					SoapObject so = (SoapObject) envelope.bodyIn;
					Log.d("UserListView", "bodyIn");
					result = so.toString();
					ParseUserlistXML(result, type);
					Log.d("UserListView", "result");
				} else {
					// The local path passes an empty string, because ParseUserlistXML ignores the
					// text when fromServer is false.
					ParseUserlistXML(result, type);
				}
				// Sent after parsing has finished, so message 1 sees the rebuilt WAUserLists and
				// totalUserCount.
				sendMsg(1);
			}
		};
		thread.start();
		return true;
	}

	private List<UserList> mUserList;
	/**
	 * Users backing the adapter rows and item clicks, indexed by list position.
	 */
	private List<WAUserList> WAUserLists;// ----本地用户信息

	/**
	 * Rebuilds WAUserLists and totalUserCount from the service reply or from the local table for
	 * this type. Message 1 then sets how many rows the adapter shows.
	 */
	public void ParseUserlistXML(String inStream, String type) {
		String[] XMLElement = { "ID", "email", "password", "firstname",
				"lastname", "logo", "country", "state", "city", "age", "sex",
				"cellphone", "something", "likenumber", "appnumber", "birthday",
				"classification", "uploadtime" };
		totalUserCount = 0;
		int k1, k2;
		WAUserLists.clear();

		if (fromServer) {

			// When saving, the stored rows for this type are deleted first, so the batch insert
			// below replaces them.
			if (saveData) {
				DbTool db6 = new DbTool(this);
				db6.deleteuser(type);
				db6.close();
			}
			WAUserList wauserlist = null;
			String[] UserData = inStream.split("UserList=anyType");
			// One line per user, with at least 500 slots; only the first totalUserCount are
			// filled.
			String[] strSQl = new String[Math.max(500, UserData.length)];
			for (int i = 1; i < UserData.length; i++) {
				wauserlist = new WAUserList();
				// j stops one short of the last name, so each field is read up to the start of the
				// next one. Index 2 (password) is skipped and uploadtime is never read from the
				// reply. Example: "ID=17; email=..." gives "17".
				for (int j = 0; j < XMLElement.length - 1; j++) {
					k1 = UserData[i].indexOf(XMLElement[j] + "=");
					k2 = UserData[i].indexOf(XMLElement[j + 1] + "=");
					Log.d("UserListView", "UserData-k1-" + String.valueOf(j)
							+ " " + String.valueOf(k1));
					Log.d("UserListView", "UserData-k2-" + String.valueOf(k2));
					if (j == 0) {
						wauserlist.setID(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					}
					if (j == 1) {
						wauserlist.setemail(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					}
					if (j == 3) {
						wauserlist.setfirstname(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					}
					if (j == 4) {
						// Empty values appear as "anyType{}" in the reply text; that text is
						// removed for last name and city.
						wauserlist.setlastname(UserData[i]
								.substring(k1 + XMLElement[j].length() + 1,
										k2 - 2).replace("anyType{}", ""));
					}
					if (j == 5) {
						wauserlist.setimage(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					}
					if (j == 6) {
						wauserlist.setcountry(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					}
					if (j == 7) {
						wauserlist.setstate(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					}
					if (j == 8) {
						wauserlist.setcity(UserData[i]
								.substring(k1 + XMLElement[j].length() + 1,
										k2 - 2).replace("anyType{}", ""));
					}
					if (j == 9) {
						wauserlist.setage(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					}
					if (j == 10) {
						// A value of "0" becomes "Female" and anything else "Male", so the stored
						// and displayed value is a word.
						if (UserData[i].substring(k1 + XMLElement[j].length()
								+ 1, k2 - 2).equals("0")) {
							wauserlist.setsex("Female");
						} else {
							wauserlist.setsex("Male");
						}
					}
					if (j == 11) {
						wauserlist.setcellphone(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					}
					if (j == 12) {
						wauserlist.setsomething(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					}
					if (j == 13) {
						wauserlist.setlikenumber(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					}
					if (j == 14) {
						wauserlist.setappnumber(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					}
					if (j == 15) {
						wauserlist.setbirthday(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					}
					if (j == 16) {
						wauserlist.setclasstxt(UserData[i].substring(k1
								+ XMLElement[j].length() + 1, k2 - 2));
					}
				}
				Log.d("UserListView", "wauserlist1");

				// The "=WA=" joined order places the password placeholder at index 2 and the type
				// at index 16, matching the column indexes the local branch below reads back.
				strSQl[totalUserCount] = wauserlist.getID() + "=WA="
						+ wauserlist.getemail();
				strSQl[totalUserCount] += "=WA=" + "PASSWORD";
				strSQl[totalUserCount] += "=WA=" + wauserlist.getfirstname();
				strSQl[totalUserCount] += "=WA=" + wauserlist.getlastname();
				strSQl[totalUserCount] += "=WA=" + wauserlist.getimage();
				strSQl[totalUserCount] += "=WA=" + wauserlist.getcountry();
				strSQl[totalUserCount] += "=WA=" + wauserlist.getstate();
				strSQl[totalUserCount] += "=WA=" + wauserlist.getcity();
				strSQl[totalUserCount] += "=WA=" + wauserlist.getage();
				strSQl[totalUserCount] += "=WA=" + wauserlist.getsex();
				strSQl[totalUserCount] += "=WA=" + wauserlist.getcellphone();
				strSQl[totalUserCount] += "=WA=" + wauserlist.getsomething();
				strSQl[totalUserCount] += "=WA=" + wauserlist.getuploadtime();
				strSQl[totalUserCount] += "=WA=" + wauserlist.getlikenumber();
				strSQl[totalUserCount] += "=WA=" + wauserlist.getappnumber();
				strSQl[totalUserCount] += "=WA=" + type;
				strSQl[totalUserCount] += "=WA=" + wauserlist.getbirthday();
				strSQl[totalUserCount] += "=WA=" + wauserlist.getclasstxt();
				strSQl[totalUserCount] += "=WA=";
				WAUserLists.add(wauserlist);
				totalUserCount = totalUserCount + 1;
				Log.d("UserListView", "wauserlist2");
			}
			if (saveData) {
				DbTool db4 = new DbTool(this);
				db4.insertuserbybatch(strSQl, totalUserCount);
				db4.close();
			}
		}
		// --如果不是从网上下载数据，从本地用户中选取
		if (!fromServer) {
			totalUserCount = 0;
			Log.d("UserListView", "db5-1");
			DbTool db5 = new DbTool(this);
			Cursor wordsCursor = db5.SelectUserInfo(type);
			if (wordsCursor.moveToFirst()) {
				WAUserList wauserlist = null;
				Log.d("UserListView", "db5-2");
				do {
					wauserlist = new WAUserList();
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
					totalUserCount = totalUserCount + 1;
					WAUserLists.add(wauserlist);
				} while (wordsCursor.moveToNext());
			}
			wordsCursor.close();
			db5.close();
		}
		// Grows the per-position download flags so every user row has one.
		if (totalUserCount > filedownload.length) {
			filedownload = Arrays.copyOf(filedownload, totalUserCount);
		}
	}

	/**
	 * Index 0 is a fixed first entry, which the dialog treats as an empty search. The rest come
	 * from the class table, using column 2 when the chinese resource is "0" and column 4
	 * otherwise.
	 */
	public void KeywordsList() {
		keywordscount = 0;
		classname[keywordscount] = "所有城市";
		keywordscount++;
		DbTool db5 = new DbTool(this);
		Cursor wordsCursor = db5.SelectClass("");
		if (wordsCursor.moveToFirst()) {
			do {
				if (getText(R.string.chinese).equals("0")) {
					classname[keywordscount] = wordsCursor.getString(2);
				} else {
					classname[keywordscount] = wordsCursor.getString(4);
				}
				keywordscount++;
			} while (wordsCursor.moveToNext());
		}
		wordsCursor.close();
		db5.close();
	}
}
