/*
 * Shows a paged list of rows read from the local database for a chosen keyword, with a footer
 * button that reveals 33 more rows at a time. Keywords are read from the database in onCreate, or
 * from a SOAP service through DownloadKeywords. Picking a keyword or pressing the stop button
 * reloads the rows on a worker thread through DownloadXMLURL and ParseUserlistXML. Worker threads
 * report back by posting codes 0 to 3 to urlhandler, which makes the UI changes: 0 adds the
 * footer, 1 attaches the adapter, 2 redraws after a picture download, and 3 ends a failed step.
 * The filedownloading flag blocks a new load until message 1, 2 or 3 clears it, and ListAdapter's
 * count decides how many entries of WAMessageList appear.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ListActivity that also listens to scrolling on its own list. onScroll records the last visible
 * index, which the footer button compares with the adapter count. onScrollStateChanged records
 * whether the list is moving, so that picture refreshes can wait until the list is idle.
 */
public class LinesListScrollView extends ListActivity implements OnScrollListener {
	
	/**
	 * Last state passed to onScrollStateChanged. It starts at 0, which equals SCROLL_STATE_IDLE,
	 * so the footer button and picture refreshes already work before the first scroll.
	 */
	int scrollState;
	/**
	 * Footer inflated in onCreate that holds footerButton and footerProgressBarLayout. Message 0
	 * adds it to the list, and each reload removes it first.
	 */
	View view;
	/**
	 * Set from getListView only when message 0 arrives, so it stays null until the first load's
	 * worker thread has started.
	 */
	ListView list;
	/**
	 * False for the first load in onCreate. The stop button and the keyword dialog set it to true
	 * before they reload.
	 */
	boolean fromServer;
	private String State;
	private String Country;
	private String email;
	private String ParaNext;
	private String latestID;
	private TextView Info33;
	public static final int ITEM0 = Menu.FIRST;
	public static final int ITEM1 = Menu.FIRST + 1;
	LinearLayout footerProgressBarLayout;
	Button footerButton;
	/**
	 * Decides whether ListAdapter shows the time row. The stop button sets it to true and a
	 * keyword pick sets it to false; the change shows on the next redraw.
	 */
	boolean showstop;
	/**
	 * Set true when a reload starts with empty search text, and false for any other text.
	 */
	boolean saveData;
	
	/**
	 * Copy of the most recent visibleItemCount passed to onScroll.
	 */
	int visibleItemCount;
    
	// 访问用的基本常量
	public static final String SETTING_INFO = "setting_infos";
	/**
	 * Keys read from the SETTING_INFO preferences in onCreate; a missing key gives an empty
	 * string.
	 */
	public static final String NAME = "email";
	public static final String CountryName = "country";
	public static final String StateName = "state";

	/**
	 * Rows drawn by ListAdapter. ParseUserlistXML rebuilds it on a worker thread while the adapter
	 * is detached, and getView reads it by position.
	 */
	private List<MessageList> WAMessageList;
	/**
	 * Folder under external storage where returnDiskBitMap, returnBitMap and DownloadPicture cache
	 * pictures.
	 */
	private String weareandroid_path;
	
	/**
	 * True while a load is running. Both reload paths skip their work while it is set, and
	 * messages 1, 2 and 3 clear it.
	 */
	private boolean filedownloading;
	
	/**
	 * Holds at most 50 keywords; keywordscount says how many entries are filled. A source with
	 * more than 50 entries would overrun the array.
	 */
	private String[] keywords;
	private int keywordscount;
	private Button btnkeywords;
	private ImageView btnmap;
	private ImageView btnstop;
	
	/**
	 * One flag per list position (0 to 499), set once returnDiskBitMap starts a download for that
	 * position. A position of 500 or more would overrun it.
	 */
	private boolean[] filedownload;
	/**
	 * Cache name shared by returnDiskBitMap and returnBitMap; each call overwrites it.
	 */
	private String imgfilename;
	/** 最后一个可见条目的索引* */
	int lastItem;

	/** 列表显示项数的上限* */
	int count = 500;
	/**
	 * Shown by DownloadXMLURL and dismissed by messages 1, 2 and 3, which expect it to be
	 * non-null.
	 */
	private ProgressDialog dialog = null;
	/**
	 * Number of entries ParseUserlistXML put into WAMessageList. It is the upper bound for
	 * listAdapter.count.
	 */
	private int totalUserCount = 0;
    private View.OnClickListener btnsearchListener = null;
    private View.OnClickListener btnkeywordsListener = null;

	/**
	 * Single adapter kept across reloads; only its count changes between loads.
	 */
	ListAdapter listAdapter = new ListAdapter();
	
	UserListHandler handler = new UserListHandler();
	
	/**
	 * Created together with the activity on the main thread, so handleMessage runs there and may
	 * change views that the worker threads must not touch.
	 */
	private Handler urlhandler = new Handler(){
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        
	        // Posted first by the DownloadXMLURL worker, so the footer is in place before case 1
	        // sets the adapter.
	        case 0:
                Log.d("StationList", "case 0");
    			list = getListView();
       			list.addFooterView(view);
                break;

	        // Posted after ParseUserlistXML has filled WAMessageList and totalUserCount.
	        case 1:
	            dialog.dismiss();
	            Log.d("StationList", "Fill data OK");
	            // The first page shows at most 33 rows: 20 rows give a count of 20 and hide the
	            // footer, 80 rows give 33.
	            if (totalUserCount<=33){
	            	listAdapter.count=totalUserCount;
	            	footerButton.setVisibility(View.GONE);
	            	footerProgressBarLayout.setVisibility(View.GONE);
	            	Log.d("StationList","db5-6");
	            }else{
	            	listAdapter.count=33;
	            	Log.d("StationList","db5-7");
	            }
	            // Shows the more button again when rows remain past the first page, undoing the
	            // GONE that a reload set.
	            if (totalUserCount>33)
	            {
	            	footerButton.setVisibility(View.VISIBLE);
	            }
	            	
	            // Reattaches the adapter that DownloadXMLURL detached, and registers this activity
	            // for scroll callbacks.
	            list.setAdapter(listAdapter);
				list.setOnScrollListener(LinesListScrollView.this);
				// A load that found no rows leaves the list empty and shows a hint to refresh.
				if (totalUserCount==0) {
		            String  pleaserefresh  = (String) getText(R.string.pleaserefresh);
					Toast.makeText(LinesListScrollView.this, pleaserefresh, Toast.LENGTH_LONG).show();
				}
						
				
				// Lets the stop button and the keyword dialog start the next load.
				filedownloading=false;
				break;
	        // Posted by DownloadPicture after a picture is saved. While the list is moving, the
	        // redraw is left to onScrollStateChanged when the list turns idle.
	        case 2:
	        	dialog.dismiss();
	            Log.d("StationList","Download"); 
	            // 当图片完成读取之后，再次更新UI以呈现图片
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
				    listAdapter.notifyDataSetChanged();
				}
				filedownloading = false;
				
	            break;
	        // Posted on any download, parse or save failure. It only ends the step, with no
	        // redraw.
	        case 3:
	        	filedownloading=false;
	        	dialog.dismiss();
	            Log.d("StationList","Download error"); 
	            break;
	        }  
	        super.handleMessage(msg);
	    }    
	};	

	/**
	 * Wires up the views and listeners, reads the saved email, country and state, loads the
	 * keywords from the database, and starts the first load for keywords[0]. The launching intent
	 * must carry extras, because getExtras() is read directly.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lines_listview);
		LayoutInflater inflater = LayoutInflater.from(this);
		
		btnkeywords = (Button) findViewById(R.id.btnkeywords);
		btnmap = (ImageView) findViewById(R.id.btnmap);
		btnstop = (ImageView) findViewById(R.id.btnstop);
		
		keywords = new String[50];
		filedownloading = false;
		fromServer = false;
		saveData = false;
		latestID = "0";
		showstop = false;

		// Inflated with no parent. Message 0 later attaches it as the list footer.
		view = inflater.inflate(R.layout.lines_listview_footer_more, null);
		footerButton = (Button) view.findViewById(R.id.button);
		footerProgressBarLayout = (LinearLayout) view.findViewById(R.id.linearlayout);		 
   		// The progress bar shows only while a more-click is waiting for its delayed update.
   		footerProgressBarLayout.setVisibility(View.GONE);
   		
		filedownload = new boolean[500];
		for (int ii = 0; ii < 500; ii++) {
			filedownload[ii] = false;
		}		
		
		// 访问数据的存储环境
		SharedPreferences settings = this.getSharedPreferences(SETTING_INFO, MODE_PRIVATE);

		// 取得相应的值，如果没有该值，说明还未写入，用空字符串来代替
		email = settings.getString(NAME, "");
		Country = settings.getString(CountryName, "");
		State = settings.getString(StateName, "");
		
		Intent thisIntent = this.getIntent();
		ParaNext = thisIntent.getExtras().getString("ParaNext");

   		// Cached pictures go to a dalviNor folder at the root of external storage.
   		weareandroid_path = Environment.getExternalStorageDirectory()
		+ "/dalviNor/";
   		
		WAMessageList = new ArrayList<MessageList>();
		
		// Must run before keywords[0] is used below. If the database has no rows, keywords[0]
		// stays null.
		KeywordsList(); 

		setTitle(keywords[0]);
		btnkeywords.setText(keywords[0]);
		// First load: fromServer is still false, so the worker fills rows from the database for
		// this keyword.
		DownloadXMLURL("2", keywords[0] ,Country);
		
		// Empty search text leaves count as it is; any other text first clears the rows by
		// setting count to 0. Both paths reload and set showstop, which reveals the time rows.
		btnstop.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                showstop = true;
                String Searchwords = btnkeywords.getText().toString();
            	// While a load is running, the click only sets showstop, which applies at the next
            	// redraw.
            	if (!filedownloading)
        		{
                filedownloading = true;
        		if (Searchwords.equals(""))
        		{
        			saveData = true;
        			list.removeFooterView(view);
        			footerButton.setVisibility(View.GONE);
        		}else
        		{
        		saveData = false;	
				list.removeFooterView(view);
				listAdapter.count = 0;
				listAdapter.notifyDataSetChanged();
				footerButton.setVisibility(View.GONE);
        		}
				// Marks this as a reload made by the user and restarts the load, using the
				// button's text as criteria.
				fromServer = true;
        		DownloadXMLURL("2", Searchwords ,Country);
        		}

            }
        });
		
		// Opens WebviewActivity with no extras.
		btnmap.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
            	Intent intent = new Intent(LinesListScrollView.this, WebviewActivity.class);
        		LinesListScrollView.this.startActivity(intent);
            }
		});		
		
		// Offers the keywordscount loaded keywords in a pick list. When no keywords are loaded,
		// the click does nothing.
		btnkeywordsListener=new OnClickListener() {
            public void onClick(View v) {
            	if (keywordscount > 0) {
            		int sti;
            		CharSequence[] keywordsdata = new CharSequence[keywordscount];
            		for (sti = 0; sti < keywordscount; sti++) {
						keywordsdata[sti] = keywords[sti].subSequence(0,
								keywords[sti].length());
            		}
					AlertDialog.Builder builderkeywords = new AlertDialog.Builder(
							LinesListScrollView.this);
					builderkeywords.setTitle("Please select");
					builderkeywords.setItems(keywordsdata,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {
									// The button text and title change even while a load is
									// running, but the reload below starts only when
									// filedownloading is false.
									btnkeywords.setText(keywords[item]);
									dialog.dismiss();    
					                showstop = false;
									String Searchwords = keywords[item];
		            				setTitle(keywords[item]);
		    						if (!filedownloading)
		    						{
		    						filedownloading = true;
		    						// An empty keyword keeps the rows on screen. Any other keyword
		    						// first hides them with count 0, so old rows do not show
		    						// during the load.
		    						if (Searchwords.equals(""))
		    		        		{
		    			        		saveData = true;
		    							list.removeFooterView(view);
		    							footerButton.setVisibility(View.GONE);
		    		        		}
		    		        		else
		    		        		{
		    			        		saveData = false;
		    							list.removeFooterView(view);
		    							listAdapter.count = 0;
		    							listAdapter.notifyDataSetChanged();   
		    							footerButton.setVisibility(View.GONE);
		    		        		}
		    						fromServer = true;
		    						DownloadXMLURL("2", Searchwords,Country);
		    						}

								}
							});
					builderkeywords.setNegativeButton("Cancel", null);
					AlertDialog keywordsalert = builderkeywords.create();
					keywordsalert.show();
           		
            	}}
            };
            btnkeywords.setOnClickListener(btnkeywordsListener);
		
		
   		// Adds 33 rows after a one-second delay, but only when the footer is the last visible item
   		// and the list is idle. With 80 rows, clicks take count from 33 to 66, then to 99, which
   		// the cap cuts to 80.
   		footerButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// 显示进度条正在加载内容，同时去除more按钮
				Log.d("StationList",String.valueOf(totalUserCount));
				Log.d("StationList",String.valueOf(listAdapter.count));
				Log.d("StationList",String.valueOf(lastItem));
				// The footer sits at index count, after rows 0 to count-1, so this holds only when
				// the footer is the last visible item.
				if (lastItem == listAdapter.count) {
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE){
						footerButton.setVisibility(View.GONE);
						footerProgressBarLayout.setVisibility(View.VISIBLE);
	
						// count is the 500-row limit of the activity, not the adapter's count.
						if (listAdapter.count <= count) {
							// This Handler is created on the main thread, so the delayed runnable
							// may change the adapter and the views directly.
							new Handler().postDelayed(new Runnable() {
								public void run() {
					        		Log.d("StationList","点击增加20-Click More");
									listAdapter.count += 33;
									// Keeps count within WAMessageList's size, because getView
									// reads entries by position.
									if (listAdapter.count>totalUserCount){
										listAdapter.count=totalUserCount;
									}
									listAdapter.notifyDataSetChanged();
									footerButton.setVisibility(View.VISIBLE);
									footerProgressBarLayout.setVisibility(View.GONE);
								}
							}, 1000);
						}						
					}
				}
			}  			
   		});

   		
	}
	
	/**
	 * 点击列表项时弹出操作选项
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Three actions for the tapped row: open its wall, show its place on a map, or write a
		// message about it.
		CharSequence[] options = {getText(R.string.staionsel01),
							getText(R.string.staionsel02),
							getText(R.string.staionsel03) };
		 
		AlertDialog.Builder builderoptions = new AlertDialog.Builder(this);
		// The list has no header, so position indexes WAMessageList directly.
		builderoptions.setTitle(WAMessageList.get(position).gettitle());
		builderoptions.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
				
				if (item==0)
				{
				Intent intent = new Intent(LinesListScrollView.this, WallListScrollView.class);
				Bundle parabundle = new Bundle();
				parabundle.putString("ParaNext","1");
				// Joins the page title and the row title with "**". A title A and a row titled B
				// give "A**B".
				String ParaWords = getTitle().toString() + "**" + WAMessageList.get(position).gettitle();
				parabundle.putString("ParaWords",ParaWords);				
				intent.putExtras(parabundle);
				LinesListScrollView.this.startActivity(intent);					
				}
				
				if (item==1)
				{
					// Passes the row's where value as the map query and addresses the intent to
					// the Google Maps app's activity.
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
							Uri.parse("http://maps.google.com/maps?hl=en&q="+WAMessageList.get(position).getwhere()));
					i.addFlags(0);
					i.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
					LinesListScrollView.this.startActivity(i);
					
				}
				
				if (item==2)
				{
					Bundle parabundle = new Bundle();
				    String ParaWords = getTitle().toString() + "**"+WAMessageList.get(position).gettitle();
				    parabundle.putString("ParaWords",ParaWords);
	
					// Opens WritePositionMessage with the same ParaWords that the first option
					// builds, but without ParaNext.
					Intent intent = new Intent(LinesListScrollView.this, WritePositionMessage.class);
					intent.putExtras(parabundle);
					LinesListScrollView.this.startActivity(intent);
					
				}				
				
				}
			});
		builderoptions.setNegativeButton("Cancel", null);
		AlertDialog optionsalert = builderoptions.create();
		optionsalert.show();    
	}
	
	/**
	 * Records the last visible index, footer included, for the more-button check. A first visible
	 * item of 10 with 8 items visible gives lastItem 17.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		 this.visibleItemCount = visibleItemCount;
	        //获得最后一个可见条目的索引
	        Log.d("StationList","firstVisibleItem-"+String.valueOf(firstVisibleItem));	    
	        Log.d("StationList","visibleItemCount-"+String.valueOf(visibleItemCount));
	        lastItem = firstVisibleItem + visibleItemCount - 1;
	        System.out.println(listAdapter.count);
	        
	        if (listAdapter.count >= count) {
	        	list.removeFooterView(view);
			}	        
	}

	/**
	 * Stores the state for the more-button check and for message 2. When the list becomes idle, it
	 * redraws so that pictures saved during the scroll appear.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;	
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
		    listAdapter.notifyDataSetChanged();
		}
 	
	}

	
    /**
     * Returns the cached picture for url, or null while the file is missing, and starts at most
     * one background download per position. The name is the last path segment with its last four
     * characters swapped for ".jpg", so ".../message/abc.png" gives "abc.jpg". A segment shorter
     * than four characters throws, and position must be below 500.
     */
    public Bitmap returnDiskBitMap(String url, int position) {   
    	Bitmap bitmap = null; 
    	
    	String imageUrl = url;  
    	
    	/** 第一步,首先将传递的值,从最后一个字符开始,取到/为止*/
    	String[] imgfile = imageUrl.split("/");
    	imgfilename = imgfile[imgfile.length - 1];
    	
    	/** 第二步,从后取得-4个字符，获得无后缀的图片文件名*/
    	imgfilename = String.copyValueOf(imgfilename.toCharArray(), 0, imgfilename.length() - 4);
    	
    	/** 第三步,传递文件名称*/
    	imgfilename=imgfilename + ".jpg";
    	 
    	/** 第四步,替换特殊字符*/
    	imgfilename = imgfilename.replace("/", "");
    	imgfilename = imgfilename.replace("..", ".");
    
    	File myCaptureFile = new File(weareandroid_path + imgfilename);
    
    	if (!myCaptureFile.exists()) {
    		/** 如果图片不存在,则去下载
    		 * 下载前检查该图片是否已经开始下载*/
    		if (filedownload[position] == false) {
	    		/**图片下载前,先第一步,首先将传递的值,从最后一个字符开始,取到/为止*/
	        	imgfile = imageUrl.split("/");
	        	// These steps repeat the derivation, but the last two assignments start from
	        	// imgfilename again, so the name passed to DownloadPicture equals imgfilename.
	        	String timgfilename = imgfile[imgfile.length - 1];
	        	
	        	/**图片下载前, 第二步,从后取得-4个字符，获得无后缀的图片文件名*/
	        	timgfilename = String.copyValueOf(timgfilename.toCharArray(), 0, timgfilename.length() - 4);
	        	
	        	/**图片下载前, 第三步,传递文件名称*/
	        	timgfilename=imgfilename + ".jpg";
	        	 
	        	/**图片下载前, 第四步,使用已处理好的文件名*/
	        	timgfilename = imgfilename.replace("/", "");
	        	timgfilename = imgfilename.replace("..", ".");
	
	        	DownloadPicture(imageUrl, position, timgfilename);
	        	// The flag stays set whatever the download's outcome, so this position never
	        	// starts a second download.
	        	filedownload[position] = true;
    		}
    	} else {     		
    		 BitmapFactory.Options options = new BitmapFactory.Options();
    		 bitmap = BitmapFactory.decodeFile(weareandroid_path + imgfilename, options);
            // A file that cannot be decoded is deleted and null is returned.
            if (bitmap == null) {
				// 如果打开失败,则删除文件
                myCaptureFile.delete();
            	 Log.d("StationList","打开文件失败!");
            }
    		 		
    	}

   		return bitmap;  
   }
    
	/**
	 * Fetches url on a new thread, decodes it, and saves it under weareandroid_path as
	 * diskfilename, a quality-100 JPEG. It then posts 2 on success or 3 on any failure. It returns
	 * true as soon as the thread starts, not when the save ends.
	 */
	private boolean DownloadPicture(final String url, final int iposition, final String diskfilename) {
		Thread thread = new Thread() {

			public void run() {
				Log.d("StationList", "启动线程:" + String.valueOf(iposition) + ":"+ url);
				URL myFileUrl = null;
				Bitmap bitmap = null;

				File myCaptureFile = new File(weareandroid_path
						+ diskfilename);

				Log.d("StationList", "启动线程下载为" + diskfilename);

				// Logs when the saved name is not part of url. This happens for any source not
				// ending in ".jpg", because the derived name always ends in ".jpg".
				if (url.contains(diskfilename)==false) {
					Log.d("StationList", "Bullshit XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
				}

				try {
					myFileUrl = new URL(url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Log.d("StationList", "URL error");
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
					Log.d("StationList", "getInputStream error");
					sendMsg(3);
					return;
				}

				try {
					FileOutputStream output = new FileOutputStream(
							myCaptureFile);
					// compress returns false when it cannot write the JPEG, and that case is
					// reported as message 3.
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)) {
						Log.d("StationList", "线程保存文件成功!" + weareandroid_path
								+ diskfilename);
						Log.d("StationList", "线程保存文件成功!" + url);
						sendMsg(2);
					} else {
						Log.d("StationList", "保存文件失败!" + weareandroid_path
								+ diskfilename);
						Log.d("StationList", "FileOutputStream error");
						sendMsg(3);
					}
					try {
						output.close();
					} catch (IOException e) {
						Log
								.d("StationList", "保存文件失败!"
										+ weareandroid_path + diskfilename);
						e.printStackTrace();
						Log.d("StationList", "FileOutputStream error");
						sendMsg(3);
					}
				} catch (FileNotFoundException e) {
					Log.d("StationList", "保存文件失败!" + weareandroid_path
							+ diskfilename);
					e.printStackTrace();
					Log.d("StationList", "FileOutputStream error");
					sendMsg(3);
				}

			}
		};

		thread.start();
		return true;
	}
	
	/**
	 * Uses the same name derivation and cache folder as returnDiskBitMap. When the file is
	 * missing, it downloads on the calling thread, saves the bitmap, and returns the fetched
	 * bitmap. Failures are only logged, and no messages are posted.
	 */
	public Bitmap returnBitMap(String url, int position) {  
		
       	URL myFileUrl = null;  
        Bitmap bitmap = null;  
        String imageUrl = url;  
        
        /** 第一步,首先将传递的值,从最后一个字符开始,取到/为止*/
        String[] imgfile = imageUrl.split("/");
        imgfilename = imgfile[imgfile.length - 1];
        
        /** 第二步,从后取得-4个字符，获得无后缀的图片文件名*/
        imgfilename = String.copyValueOf(imgfilename.toCharArray(), 0, imgfilename.length() - 4);
        
        /** 第三步,传递文件名称*/
        imgfilename=imgfilename + ".jpg";
        
        /** 第四步,替换特殊字符*/
        imgfilename = imgfilename.replace("/", "");
        imgfilename = imgfilename.replace("..", ".");
       
        File myCaptureFile = new File(weareandroid_path + imgfilename);
      
        if (!myCaptureFile.exists()) {
        
		        try {  
			        myFileUrl = new URL(url);
			    } 
		        catch (MalformedURLException e) {  
			        e.printStackTrace();
			    }  
		    
		       try {  
			        HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();  
			        conn.setDoInput(true);  
			        conn.connect();  
			        InputStream is = conn.getInputStream();  
			        bitmap = BitmapFactory.decodeStream(is);  
			        is.close();  
			
			    } 
		      
		       catch (IOException e) {  
			        e.printStackTrace();
			    }  
		      
		       try {
					FileOutputStream output = new FileOutputStream(
							myCaptureFile);
					if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)) {
						Log.d("StationList", "其他保存文件成功!" + weareandroid_path
								+ imgfilename);
					} else {
						Log.d("StationList", "保存文件失败!" + weareandroid_path + imgfilename);
					}
					try {
						output.close();
					} catch (IOException e) {
						Log
								.d("StationList", "保存文件失败!"
										+ weareandroid_path + imgfilename);
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					Log.d("StationList", "保存文件失败!" + weareandroid_path + imgfilename);
					e.printStackTrace();
				}        
        
        } else {
        
        	Log.d("StationList", "准备打开文件成功2-" + weareandroid_path + imgfilename);
        	 BitmapFactory.Options options = new BitmapFactory.Options();
    		 // A file that exists but cannot be decoded gives null, and the file is kept.
    		 bitmap = BitmapFactory.decodeFile(weareandroid_path + imgfilename, options);
             if (bitmap != null) {
            	 Log.d("StationList","打开文件成功2!");
             }
        
        }
		return bitmap;
		
    }    	
	
	/**
	 * Lets worker threads hand a result code to urlhandler, which handles it on the main thread.
	 */
	private void sendMsg(int flag) {  
	    Message msg = new Message();
	    msg.what = flag;  
	    urlhandler.sendMessage(msg);
	    
	}		

	/**
	 * Calls the getmessagekeywords SOAP method with type, Country and a fixed datastr, parses the
	 * reply into keywords, and returns whether any were found. The call blocks. After a call
	 * failure it posts 3 and still goes on to read bodyIn.
	 */
	private boolean DownloadKeywords(String type) {

		final String NameSpace="http://microsoft.com/webservices/";
		final String webURL ="http://www.service-host.example/Service.asmx";
		final String MethodName = "getmessagekeywords";
		final String SOAP_ACTION = NameSpace + MethodName;
		SoapObject request = new SoapObject(NameSpace, MethodName);
		request.addProperty("type", type);	
		request.addProperty("country", Country);
		request.addProperty("datastr", "dalviNor");
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

		// Turns on ksoap2's .NET mode so the ASMX service reads the parameters.
		envelope.dotNet = true;
		envelope.bodyOut = request;
		AndroidHttpTransport hts = new AndroidHttpTransport(webURL);
		Log.d("StationList", "AndroidHttpTransport");

		try {
			hts.call(SOAP_ACTION, envelope);
			Log.d("StationList", "envelope");
		} catch (IOException e) {
			sendMsg(3);
			e.printStackTrace();

		} catch (XmlPullParserException e) {
			sendMsg(3);
			e.printStackTrace();

		}
		SoapObject so = (SoapObject) envelope.bodyIn;
		Log.d("StationList", "bodyIn");
		String result = so.toString();

		ParseKeywordsXML(result);

		Log.d("StationList", result);

		if (keywordscount > 0) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Splits the reply text at each "KeyWords=anyType" marker and takes one keyword from each
	 * piece after the first. The keyword is the text after "words=", ending two characters before
	 * "count=".
	 */
	public void ParseKeywordsXML(String inStream) {

		String[] XMLElement = { "words", "count" };
		String[] UserData;

		Log.d("StationList", inStream);

		UserData = inStream.split("KeyWords=anyType");
		// The text before the first marker holds no keyword, so n markers give n keywords.
		keywordscount = UserData.length-1;
		for (int i = 1; i < UserData.length; i++) {

			// Only j = 0 runs, because the loop stops before the last name. It reads words and
			// uses the next name, count, as the end marker.
			for (int j = 0; j < XMLElement.length - 1; j++) {

				int k1 = UserData[i].indexOf(XMLElement[j] + "=");
				int k2 = UserData[i]
						.indexOf(XMLElement[j + 1] + "=");
				// For a piece "{words=Red; count=5; }", the start is just past "words=" and the
				// end drops the "; " before "count=", giving "Red".
				keywords[i - 1] = UserData[i]
						.substring(k1+XMLElement[j].length()+1, k2-2);

			}
		}


	}
	
	/**
	 * Reloads keywords from column 1 of every row returned by DbTool.SelectLine(""), counting them
	 * in keywordscount. More than 50 rows would overrun the array.
	 */
	public void KeywordsList() {
		
		keywordscount=0;
		
		DbTool db = new DbTool(this);
		
		Cursor wordsCursor = db.SelectLine("");

		if (wordsCursor.moveToFirst()) {
			do {		 
				keywords[keywordscount] = wordsCursor.getString(1);
				keywordscount++;
		    } while (wordsCursor.moveToNext());
		}

	    wordsCursor.close();
	    db.close(); 
		
	}	    
	
	/**
	 * Shows a cancelable wait dialog, fills WAMessageList for criteria on a new thread, and then
	 * posts 1 so the handler can show the result. It returns true at once. type and country are
	 * used only in the request built in the fromServer branch.
	 */
	private boolean DownloadXMLURL(final String type, final String criteria ,final String country) {

		String wait;

		wait = (String) getText(R.string.wait);
    	dialog = ProgressDialog.show(this, null, wait, true, true);
		// The worker refills WAMessageList, so the list lets go of the adapter until message 1.
		if (list != null) list.setAdapter(null);

		Thread thread = new Thread() {
   			public void run() {	

				Log.d("StationList","DownloadXMLURL-1");
				
				final String NameSpace="http://microsoft.com/webservices/";
				final String MethodName = "getmessagelist";
				String result;
				
				result = "";
				
				// Posted before the rows are read, so the footer exists when message 1 arrives.
				sendMsg(0);
				
				// Both branches pass the empty result to ParseUserlistXML, which reads the
				// database. The request built here carries type, criteria and country.
				if (fromServer){
					SoapObject request = new SoapObject(NameSpace, MethodName);
					request.addProperty("type", type);
					request.addProperty("mid", "0");
					request.addProperty("email", "");
					request.addProperty("criteria", criteria);
					request.addProperty("country", country);
					request.addProperty("datastr", "dalviNor");
	
					Log.d("StationList","latestID="+latestID);				
					ParseUserlistXML(result,criteria);
					Log.d("StationList","result");

				}else{
					ParseUserlistXML(result,criteria);
				}

				// Posted once WAMessageList and totalUserCount are complete, even when no rows
				// matched.
				sendMsg(1); 
			}
		};
		thread.start();


		return true;
	}	
	
	/**
	 * Runs on the DownloadXMLURL worker thread. It rebuilds WAMessageList from the local database
	 * rows that match criteria, and ignores inStream.
	 */
	public  void ParseUserlistXML(String inStream, String criteria) {

		totalUserCount = 0;
    	WAMessageList.clear();

		totalUserCount = 0;
		Log.d("StationList","db5-1");
		DbTool db = new DbTool(this);
		Cursor wordsCursor = db.SelectStation(criteria);
	    if (wordsCursor.moveToFirst()) {
	    	Log.d("StationList","db5-2");
	    	 int ii =0;
	    	 do { 
	    		 Log.d("StationList","db5-3-"+ii);
 	       		 // Column 1 gives the logo name that ListAdapter matches by suffix, 3 the title, 4
 	       		 // the message text, 6 the time, and 11 the map query. The other fields are left
 	       		 // empty.
 	       		 MessageList messagelist =new MessageList();		        
	        	 messagelist.setmid("");
	        	 messagelist.settype("");
	        	 messagelist.setiemail("");
	        	 messagelist.setiname("");
	        	 messagelist.setuemail("");
	        	 messagelist.setilogo(wordsCursor.getString(1));
	        	 messagelist.setimage("");
	        	 messagelist.settitle(wordsCursor.getString(3));
	        	 messagelist.setmessage(wordsCursor.getString(4));	        	 	
	        	 messagelist.setwhen("");
	        	 messagelist.setwhere(wordsCursor.getString(11));
	        	 messagelist.seturl("");
	        	 messagelist.setmtime(wordsCursor.getString(6));

	        	 ii++;
	        	 // Ends equal to the number of rows, which message 1 uses to size the first page.
	        	 totalUserCount+=1;
	        	 
 		         WAMessageList.add(messagelist);
 		         
			} while (wordsCursor.moveToNext());
		}
	    wordsCursor.close();
	    db.close(); 
	    Log.d("StationList","db5-5");

}

	/**
	 * Builds the local path from imgurl according to type. Type 1 drops "/userlogo/", type 3 drops
	 * "/apps/", and type 2 drops "/message/", except that absolute URLs keep only the last segment
	 * under "/dalviNor/". Type 3 is saved as PNG and the others as JPEG. Nothing happens for an
	 * empty imgurl or a file that already exists.
	 */
	public void DownloadImageFile(String type, String imgurl) 
	{
		
		String imgfilename="";
		String imageurl;
		
			// A relative imgurl is fetched from the fixed service host. Type 2 replaces this with
			// the absolute URL below.
			imageurl = "http://www.service-host.example"+imgurl;
	         Log.d("StationList","DownloadImageFile-1");
	         if (!imgurl.equals("")){
	         	 Log.d("StationList","DownloadImageFile-2");
	        	 if (type.equals("1")) {
	                 imgfilename = imgurl.replace("/userlogo/", "/");
	             }
					 if (type.equals("2")) {
			         if (imgurl.contains("http")){
			        	 imgfilename = imgurl.replace("/message/", "/");
			        	 imageurl = imgurl;
			        	 for (int ii=1;ii<imgurl.length();ii++){
			        		 int jj = imgurl.indexOf("/",imgurl.length()-ii);
			        		 if (jj>0)
			        		 {
			        			 ii = imgurl.length();
			        			 imgfilename = "/dalviNor/"+imgurl.substring(jj+1);
			        			 Log.d("StationList","oooo-"+imgfilename);
			        		 }
			        	 }
			         }else{
			         imgfilename = imgurl.replace("/message/", "/");}
			     }
				 if (type.equals("3")) { 							
			         imgfilename = imgurl.replace("/apps/", "/");
			     }
	        	 	                 
	             Log.d("StationList", Environment.getExternalStorageDirectory()+imgfilename);
	             
		         // The path is relative to the external storage root, not to weareandroid_path.
		         File myCaptureFile = new File(Environment.getExternalStorageDirectory()+imgfilename);
		   	        
			     if (!myCaptureFile.exists()) {
			    	try { 
			    		  URL myFileUrl = new URL(imageurl); 
			    		  HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();   
			    		  conn.setDoInput(true);   
			    		  conn.connect();   
			    		  InputStream is = conn.getInputStream();   
			    		  Bitmap bitmap = BitmapFactory.decodeStream(is);   
			    		  FileOutputStream output = new FileOutputStream(myCaptureFile);
			    		  // Type 3 keeps PNG format; the others are written as quality-100 JPEG.
			    		  if (type.equals("3")) {
			    			  bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			    		  }else{
			    		      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);}
			    		  output.close();

			    	 } catch (MalformedURLException e) {
			    		 	sendMsg(3);
			                e.printStackTrace();
			                Log.d("StationList","DownloadImageFile-3");
			     	 } catch (IOException e) {   
			    		 	sendMsg(3);
			                e.printStackTrace();
			                Log.d("StationList","DownloadImageFile-4");
			          }
			     }
	         
        }        
	}
	
    /**
     * Shows the first count entries of WAMessageList. count starts at 33 and only the activity
     * changes it, keeping it no larger than WAMessageList's size, because getView reads entries by
     * position.
     */
    class ListAdapter extends BaseAdapter {
    	
    	int count=33;
    	
        public int getCount() {
            return count;
        }

        /**
         * Returns the position itself, not the entry.
         */
        public Object getItem(int position) {
        	return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row on every call, without reusing convertView, and fills the logo,
         * title, shortened message, time and name from the entry at position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            
            view = LayoutInflater.from(LinesListScrollView.this).inflate(R.layout.lines_listview_item, null);
            
            ImageView imguser = ((ImageView)view.findViewById(R.id.userimg));
            
            // The logo is picked by the suffix of ilogo. Each check is separate, and when none
            // matches, the image view keeps what the layout gives it.
            if (WAMessageList.get(position).getilogo().endsWith("bluelinem.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.bluelinem));
            }
            if (WAMessageList.get(position).getilogo().endsWith("bluelinemt.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.bluelinemt));
            }
            if (WAMessageList.get(position).getilogo().endsWith("bluelineb.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.bluelineb));
            }                                  
            if (WAMessageList.get(position).getilogo().endsWith("bluelinebt.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.bluelinebt));
            }                                  
            if (WAMessageList.get(position).getilogo().endsWith("bluelinee.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.bluelinee));
            }                                  
            if (WAMessageList.get(position).getilogo().endsWith("bluelineet.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.bluelineet));
            }                                  
            if (WAMessageList.get(position).getilogo().endsWith("redlinem.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.redlinem));
            }
            if (WAMessageList.get(position).getilogo().endsWith("redlinemt.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.redlinemt));
            }
            if (WAMessageList.get(position).getilogo().endsWith("redlinemtb.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.redlinemtb));
            }  
            if (WAMessageList.get(position).getilogo().endsWith("redlinemtp.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.redlinemtp));
            }   
            if (WAMessageList.get(position).getilogo().endsWith("redlineb.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.redlineb));
            }                                  
            if (WAMessageList.get(position).getilogo().endsWith("redlinebt.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.redlinebt));
            }                                  
            if (WAMessageList.get(position).getilogo().endsWith("redlinee.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.redlinee));
            }                                  
            if (WAMessageList.get(position).getilogo().endsWith("redlineet.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.redlineet));
            }
            if (WAMessageList.get(position).getilogo().endsWith("redlinemtps.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.redlinemtps));
            }
            
            if (WAMessageList.get(position).getilogo().endsWith("greenlinem.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.greenlinem));
            }            
            if (WAMessageList.get(position).getilogo().endsWith("greenlinemt.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.greenlinemt));
            }              
            if (WAMessageList.get(position).getilogo().endsWith("greenlinemtb.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.greenlinemtb));
            }              
            if (WAMessageList.get(position).getilogo().endsWith("greenlineb.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.greenlineb));
            }              
            if (WAMessageList.get(position).getilogo().endsWith("greenlinebt.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.greenlinebt));
            }              
            if (WAMessageList.get(position).getilogo().endsWith("greenlinee.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.greenlinee));
            }              
            if (WAMessageList.get(position).getilogo().endsWith("greenlineet.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.greenlineet));
            }                                     
            if (WAMessageList.get(position).getilogo().endsWith("greenlinemts.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.greenlinemts));
            }         

            if (WAMessageList.get(position).getilogo().endsWith("purplelinem.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.purplelinem));
            }     
            if (WAMessageList.get(position).getilogo().endsWith("purplelinemt.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.purplelinemt));
            }     
            if (WAMessageList.get(position).getilogo().endsWith("purplelineb.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.purplelineb));
            }  
            if (WAMessageList.get(position).getilogo().endsWith("purplelinebt.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.purplelinebt));
            }     
            if (WAMessageList.get(position).getilogo().endsWith("purplelinee.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.purplelinee));
            }     
            if (WAMessageList.get(position).getilogo().endsWith("purplelineet.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.purplelineet));
            }                                     
            if (WAMessageList.get(position).getilogo().endsWith("purplelinemtrs.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.purplelinemtrs));
            }  	             
            if (WAMessageList.get(position).getilogo().endsWith("purplelinemtr.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.purplelinemtr));
            }  
            if (WAMessageList.get(position).getilogo().endsWith("purplelinemtrbs.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.purplelinemtrbs));
            }  	             
            
            if (WAMessageList.get(position).getilogo().endsWith("goldlinem.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.goldlinem));
            }         
            if (WAMessageList.get(position).getilogo().endsWith("goldlinemt.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.goldlinemt));
            }     
            if (WAMessageList.get(position).getilogo().endsWith("goldlineb.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.goldlineb));
            }              
            if (WAMessageList.get(position).getilogo().endsWith("goldlinebt.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.goldlinebt));
            }              
            if (WAMessageList.get(position).getilogo().endsWith("goldlinee.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.goldlinee));
            }              
            if (WAMessageList.get(position).getilogo().endsWith("goldlineet.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.goldlineet));
            }   
            
            if (WAMessageList.get(position).getilogo().endsWith("orangelinebt.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.orangelinebt));
            }              
            if (WAMessageList.get(position).getilogo().endsWith("orangelinee.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.orangelinee));
            } 
            if (WAMessageList.get(position).getilogo().endsWith("orangelinem.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.orangelinem));
            } 
            
            if (WAMessageList.get(position).getilogo().endsWith("silverlineb.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.silverlineb));
            }              
            if (WAMessageList.get(position).getilogo().endsWith("silverlinee.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.silverlinee));
            } 
            if (WAMessageList.get(position).getilogo().endsWith("silverlinem.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.silverlinem));
            } 
            if (WAMessageList.get(position).getilogo().endsWith("silverlinemt1.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.silverlinemt1));
            }   
            if (WAMessageList.get(position).getilogo().endsWith("silverlinemt2.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.silverlinemt2));
            }   
            if (WAMessageList.get(position).getilogo().endsWith("silverlinemt3.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.silverlinemt3));
            }              
            if (WAMessageList.get(position).getilogo().endsWith("silverlinemt4.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.silverlinemt4));
            }   
            if (WAMessageList.get(position).getilogo().endsWith("silverlinemt5.png")) {
            	imguser.setImageDrawable(getResources().getDrawable(R.drawable.silverlinemt5));
            }                                                                                        

            TextView tv = (TextView) view.findViewById(R.id.tv);
            TextView Info3 = ((TextView)view.findViewById(R.id.info3));
            TextView Info1 = ((TextView)view.findViewById(R.id.info1));
            TextView Info2 = ((TextView)view.findViewById(R.id.info2));
            Info1.setText(WAMessageList.get(position).gettitle());
            
            // Messages longer than 90 characters are cut to 90 and followed by "...".
            if (WAMessageList.get(position).getmessage().length()>90){
                Info2.setText(WAMessageList.get(position).getmessage().substring(0, 90).toString()+"...");
            	// When the chinese string resource is "0", the cut moves to a space near the end
            	// of the 90 characters.
            	if (((String) getText(R.string.chinese)).equals("0"))
            	{            
            		// Tests the characters at indexes 89 down to 75, and a later hit overwrites an
            		// earlier one, so the earliest space wins. With spaces at 84 and 79, the text
            		// is cut to 80 characters.
            		for (int i=0;i<15;i++){
            			if (WAMessageList.get(position).getmessage().substring(0, 90-i).endsWith(" ")){
            				Info2.setText(WAMessageList.get(position).getmessage().substring(0, 90-i).toString()+"...");
            			}           	
            		}
            	}
            }else {
                Info2.setText(WAMessageList.get(position).getmessage());
            }      
            LinearLayout.LayoutParams info2linearParams =(LinearLayout.LayoutParams)Info2.getLayoutParams(); 
            //取控件当前的布局参数
            if (WAMessageList.get(position).getmessage().equals("")){
    	        info2linearParams.height=0;            	
            }else{
            	info2linearParams.height=android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            Info2.setLayoutParams(info2linearParams); //使设置好的布局参数应用到控件中            
            
            LinearLayout.LayoutParams info3linearParams =(LinearLayout.LayoutParams)Info3.getLayoutParams(); 
            //取控件当前的布局参数
            if (!showstop){
	            info3linearParams.height=0; }
            else{
               if (WAMessageList.get(position).getmtime().equals("")){
 	              info3linearParams.height=0;             	
            	}else{
            		info3linearParams.height=android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
            	}
            }
            Info3.setLayoutParams(info3linearParams); //使设置好的布局参数应用到控件中
            Info3.setText(WAMessageList.get(position).getmtime());	

            // Shows the entry's iname, which ParseUserlistXML fills with an empty string.
            tv.setText(WAMessageList.get(position).getiname());
            
            return view;
        }

    }

}
