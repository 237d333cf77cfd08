/*
 * Shows a paged list of user profiles fetched from a SOAP web service, caches each profile photo
 * as a JPEG on external storage, and opens a detail screen when a row is tapped. onCreate reads
 * the saved email, country and state and the "ParaNext" extra, then calls DownloadXMLURL. That
 * method starts a worker thread which calls the service, parses the reply's text into WAUserLists,
 * fetches search keywords, and posts codes 0 and 1 to urlhandler, which attaches the footer and
 * the adapter on the UI thread. The adapter shows listAdapter.count rows, starting at 20 and
 * growing by 20 per footer click up to totalUserCount. Rows request their photos through
 * returnDiskBitMap, whose background downloads post code 2 so the list redraws once scrolling
 * stops.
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
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The activity is its own scroll listener, registered in message 1; the callbacks keep lastItem
 * and scrollState current for the footer button and for image redraws.
 */
public class InvitationUserListScrollView extends ListActivity implements OnScrollListener{
		/**
		 * Keys into the private preferences file; the value under NAME is the user's email, which
		 * is sent as the search criteria when no text is typed.
		 */
		public static final String SETTING_INFO = "setting_infos";
		public static final String NAME = "email";
		public static final String CountryName = "country";
		public static final String StateName = "state";
		private ImageButton btnsearch;
		private ImageButton btnkeywords;
		private EditText searchkeywords;
		/**
		 * Keyword suggestions from the service. Only the first keywordscount entries are
		 * meaningful, and ParseKeywordsXML swaps in a larger array when a reply holds more than
		 * fit.
		 */
		private String[] keywords;
		private int keywordscount;
		private OnClickListener btnsearchListener = null;
		private OnClickListener btnkeywordsListener = null;
		  
		/**
		 * fromServer picks the data source in DownloadXMLURL and ParseUserlistXML: the web service
		 * when true, the local DbTool table otherwise. saveData is true when a search runs with an
		 * empty box.
		 */
		boolean fromServer;
		boolean saveData;
	    private List<UserList> mUserList;
	    private List<WAUserList> WAUserLists;
	    View footerView;
	    Button footerButton;
	    LinearLayout footerProgressBarLayout;
	    ListView list;

		/**
		 * One flag per list position, set once a photo download has started for that row. getView
		 * runs again on every refresh, so without these flags each redraw would start another
		 * download; returnDiskBitMap grows the array past 500 on demand.
		 */
		private boolean[]  filedownload;
		private boolean  filedownloading;

	    /**
	     * Latest values from the scroll callbacks; the footer button and message 2 act only while
	     * scrollState is idle.
	     */
	    int visibleItemCount;
	    int scrollState;
	    
	    private String email=null;
	    private String Country=null;
	    private String State=null;
	    private String ParaNext=null;
		/**
		 * Cache file name last worked out by returnDiskBitMap or returnBitMap; it is one shared
		 * field, overwritten on every call.
		 */
		private String imgfilename;
		/**
		 * Cache directory on external storage where downloaded photos are saved as JPEG.
		 */
		private String weareandroid_path;
		
		/**
		 * Paging cap: the footer button grows the adapter only while listAdapter.count is at most
		 * 500, and onScroll checks the same limit.
		 */
		int count = 500;
		/**
		 * Number of records added by the last parse; the adapter's row count is clamped to it, so
		 * getView never reads past the end of WAUserLists.
		 */
		private int totalUserCount=0;

	    ProgressBar pbwaiting;

	    /**
	     * Its count field, not the size of WAUserLists, decides how many rows the list shows.
	     */
	    ListAdapter listAdapter = new ListAdapter();
	    UserListHandler handler = new UserListHandler();
	    /**
	     * Position of the last visible item, footer included, as computed in onScroll.
	     */
	    int lastItem;
	    
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.invitation_listview);

	        LayoutInflater inflater = LayoutInflater.from(this);
	        pbwaiting=(ProgressBar) findViewById(R.id.pbar);
	        btnsearch=(ImageButton)findViewById(R.id.search);    
	        searchkeywords=(EditText)findViewById(R.id.searchkeywords);
	        btnkeywords=(ImageButton)findViewById(R.id.btnkeywords);
        	// Placeholder storage until the keyword download fills it.
        	keywords=new String[50];
	        fromServer=true;
	        saveData=false;
	        
	        //footer view  
	        footerView = inflater.inflate(R.layout.invitation_listview_footer_more, null);    
	        footerButton=(Button)footerView.findViewById(R.id.button);
	        footerProgressBarLayout = (LinearLayout) footerView.findViewById(R.id.linearlayout);
	        // The footer's progress part stays hidden until a "more" click starts loading.
	        footerProgressBarLayout.setVisibility(View.GONE);
	        // Every flag starts false, so each row may start one download.
	        filedownload=new boolean[500];
	        for(int ii=0;ii<500;ii++)
	        {
	        	filedownload[ii]=false;
	        }
	        filedownloading=false;
	        //read setting
	        SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE); 
			// Missing keys give "", so on a first run empty email, country and state values are
			// sent to the service.
			email= settings.getString(NAME, ""); 
			Country= settings.getString(CountryName, ""); 
			State= settings.getString(StateName, ""); 
	        
	        Intent thisIntent = this.getIntent();
	        // getExtras() is used without a null check, so the starting Intent must carry a
	        // "ParaNext" extra; it is sent to the service as the list type.
	        ParaNext= thisIntent.getExtras().getString("ParaNext");

			// The trailing slash lets cache file names be appended directly.
			weareandroid_path=Environment.getExternalStorageDirectory()+"/dalviNor/";
	        mUserList = new ArrayList<UserList>();
	        WAUserLists = new ArrayList<WAUserList>();
	        // First load: State goes as the district, ParaNext as the type, and the user's own
	        // email as the criteria.
	        DownloadXMLURL(State,ParaNext,email);
	        btnsearchListener = new OnClickListener() {
	            public void onClick(View v) {  
					// A press while the progress bar shows a load is ignored, so two workers
					// never fill WAUserLists at once.
					if(pbwaiting.getVisibility()==View.VISIBLE)
						return;
					// With an empty box the user's email becomes the criteria, the same as in the
					// first load, and saveData records that case.
					if(searchkeywords.getText().toString().equals(""))
					{
						String Getting=(String) getText(R.string.getandroids);
						Toast.makeText(InvitationUserListScrollView.this,
				        		Getting, Toast.LENGTH_LONG).show();	
						saveData=true;
					}else{
						saveData=false;
					}
					Log.d("WeAndroids","search-1");
	    		    // Resets before the new load. The records are cleared, the footer is removed
	    		    // (message 0 adds it back), and count is set to 0 so the adapter reads nothing
	    		    // from the emptied list.
	    		    WAUserLists.clear();
	    		    Log.d("WeAndroids","search-2");
	    		    list.removeFooterView(footerView);
	    		    Log.d("WeAndroids","search-3");
	    		    listAdapter.count = 0;
					Log.d("WeAndroids","search-4");
	                listAdapter.notifyDataSetChanged();
					Log.d("WeAndroids","search-5");
					footerButton.setVisibility(View.GONE);
					Log.d("WeAndroids","search-6");
					fromServer =true;
					
					// The typed text is the search; an empty box lists everyone but me.
					DownloadXMLURL(State,ParaNext,saveData ? email : searchkeywords.getText().toString()); 
	            }  
	        };

	        btnsearch.setOnClickListener(btnsearchListener);  
	        btnkeywordsListener = new OnClickListener() {
	            public void onClick(View v) {  
	    			// With no keywords loaded the button does nothing, which also keeps the
	    			// do-while below from reading index 0 of an empty set.
	    			if(keywordscount>0)
	    			{
	    				int sti=0;
	    				CharSequence[] keywordsdata = new CharSequence[keywordscount];
	    				do{
	    					// Copies each keyword into the dialog's item array at the same index,
	    					// which the item listener below relies on when it reads
	    					// keywords[item].
	    					keywordsdata[sti]=keywords[sti].subSequence(0,keywords[sti].length());
	    					sti++;
	    		        }while(sti<keywordscount);        
	    		        final AlertDialog.Builder builderkeywords = new AlertDialog.Builder(InvitationUserListScrollView.this);
	    		        builderkeywords.setTitle("Please select");
	    		        builderkeywords.setItems(keywordsdata, new DialogInterface.OnClickListener() {
	    		            public void onClick(DialogInterface dialog, int item) {
	    		            	// This only fills the search box; the user still presses search to
	    		            	// load results.
	    		            	searchkeywords.setText(keywords[item]);
	    		                dialog.dismiss();
	    		            }
	    		        });
	    		        builderkeywords.setNegativeButton("Cancel",null);
	    		        AlertDialog keywordsalert = builderkeywords.create();
	    		        keywordsalert.show();
	    			}
	                 
	            }  
	        };  

	        btnkeywords.setOnClickListener(btnkeywordsListener); 
	        footerButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d("WeAndroids",String.valueOf(totalUserCount));
					Log.d("WeAndroids",String.valueOf(listAdapter.count));
					Log.d("WeAndroids",String.valueOf(lastItem));
					
					// Acts only when the footer is the last visible item. With 20 rows at
					// positions 0..19 the footer sits at 20, and onScroll sets lastItem = first +
					// visible − 1 = 20 when the footer is shown last.
					if (lastItem == listAdapter.count) {
						if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
							footerButton.setVisibility(View.GONE);
							footerProgressBarLayout.setVisibility(View.VISIBLE);
									
							if(listAdapter.count <= count){
								// The 500 ms delay keeps the progress bar on screen before the new
								// rows appear. The Handler is created on the UI thread, so run()
								// may touch views.
								new Handler().postDelayed(new Runnable() {
			                    @Override  
			                    public void run() { 
			                    	Log.d("WeAndroids", "\u70b9\u51fb\u589e\u52a020-Click More");
			                	 
			                	 	// Example: with totalUserCount 57, successive clicks give 20 →
			                	 	// 40 → 60, and 60 is clamped to 57.
			                	 	listAdapter.count += 20;
			                    
									if(listAdapter.count>totalUserCount)
									{
										listAdapter.count =totalUserCount;
									}
									listAdapter.notifyDataSetChanged();
			                	 	// Restores the footer button for the next page.
			                	 	footerButton.setVisibility(View.VISIBLE);
									footerProgressBarLayout.setVisibility(View.GONE);            
			               }    
				   			}, 500);
								}
						
							}
						}
					}
					
	        	});

	    }
	    @Override
	    protected void onListItemClick(ListView l, View v, int position, long id) {
	    	// Rows whose ID is "0" do not open, nor does the footer at listAdapter.count. position
	    	// indexes WAUserLists directly because the list has no header view.
	    	if(position < listAdapter.count && !WAUserLists.get(position).getID().equals("0")){
	    		// Every shown field of the tapped record goes to UserInfoMain as a string extra.
	    		// Name, age/sex and location are joined, e.g. city "A", state "B", country "C"
	    		// become "A,B,C".
	    		Intent intent = new Intent(this, UserInfoMain.class);
				Bundle parabundle = new Bundle();   
				parabundle.putString("useremail", WAUserLists.get(position).getemail());
				parabundle.putString("username", WAUserLists.get(position).getfirstname() +" "+WAUserLists.get(position).getlastname());
				parabundle.putString("useragesex", WAUserLists.get(position).getage()+","+WAUserLists.get(position).getsex());
				parabundle.putString("userlocaltion", WAUserLists.get(position).getcity()+","+WAUserLists.get(position).getstate()+","+WAUserLists.get(position).getcountry());
				parabundle.putString("city", WAUserLists.get(position).getcity());
				parabundle.putString("usercellphone", WAUserLists.get(position).getcellphone());
				parabundle.putString("usersomething", WAUserLists.get(position).getsomething());
				parabundle.putString("userimage", WAUserLists.get(position).getimage());
				parabundle.putString("likenumber", WAUserLists.get(position).getlikenumber());
				parabundle.putString("appnumber", WAUserLists.get(position).getappnumber());

				intent.putExtras(parabundle);
				startActivity(intent);
				
	    	}
	   }

	    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    	this.visibleItemCount = visibleItemCount;
	    	
	    	Log.d("WeAndroids","firstVisibleItem-"+String.valueOf(firstVisibleItem));
			Log.d("WeAndroids","visibleItemCount-"+String.valueOf(visibleItemCount));
	    	// Example: first visible 15 with 6 visible gives lastItem 20, which is the footer
	    	// position when 20 rows are shown.
	    	lastItem = firstVisibleItem + visibleItemCount - 1;
	    	System.out.println(listAdapter.count);
	    	
	    	if(listAdapter.count >= count){
	    		list.removeFooterView(view);
	    	}
	    }

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			this.scrollState = scrollState;
			// Redraws on idle so rows whose photos finished downloading during a fling now load
			// them from the cache. Message 2 leaves this redraw to this method when the list is
			// not idle.
			if(this.scrollState == SCROLL_STATE_IDLE ) {
				
				listAdapter.notifyDataSetChanged();
			}
	    }

	    /**
	     * Shows the first count records of WAUserLists; getItem and getItemId just return the
	     * position.
	     */
	    class ListAdapter extends BaseAdapter {
	         /**
	          * Message 1 sets this to totalUserCount when that is 20 or less, otherwise to 20; a
	          * new search sets it to 0.
	          */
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
	        	// A fresh row is inflated on each call, so every refresh runs returnDiskBitMap
	        	// again for every visible row.
	        	View view = LayoutInflater.from(InvitationUserListScrollView.this)
	                    .inflate(R.layout.invitation_listview_item, null);
	        	
	            ImageView imguser = (ImageView)view.findViewById(R.id.userimg);
	    		// The service gives an image path, and the host is prefixed to form the photo URL.
	    		String imageUrl = "http://www.service-host.example"+WAUserLists.get(position).getimage();
	    	 	Bitmap picmap= returnDiskBitMap(imageUrl,position) ;
	    		// picmap is null while a download is pending or when the cached file cannot be
	    		// decoded; the layout's default image then stays.
	    		if(picmap!=null)
	    		{
	    			imguser.setImageBitmap(picmap);
	    		}
	            TextView tv = (TextView) view.findViewById(R.id.tv);
	            TextView Info3 = (TextView) view.findViewById(R.id.info3);
	            TextView Info1 = (TextView) view.findViewById(R.id.info1);
	            TextView Info2 = (TextView) view.findViewById(R.id.info2);  	           	            
	            
	            Info1.setText(WAUserLists.get(position).getcountry()+" "+WAUserLists.get(position).getstate());
	            Info2.setText(WAUserLists.get(position).getage()+" "+WAUserLists.get(position).getcellphone());
	            Info3.setText(WAUserLists.get(position).getsomething());
	            tv.setText(WAUserLists.get(position).getfirstname()+" "+WAUserLists.get(position).getlastname());

	            return view;
	        }
	        
	    }
	    
	    /**
	     * Returns the cached photo or null and never waits on the network; a missing file only
	     * starts a background download.
	     */
	    public Bitmap returnDiskBitMap(String url,int position){   
	    	 
	    	Bitmap bitmap = null;
	        String imageUrl = url;  
	         
	        // Example: ".../photos/u12.png" has the last segment "u12.png"; dropping its last four
	        // characters gives "u12", then ".jpg" is added to give "u12.jpg". A last segment
	        // shorter than four characters makes copyValueOf throw.
	        String[] imgfile = imageUrl.split("/");
	        imgfilename= imgfile[imgfile.length -1];
	        imgfilename=String.copyValueOf(imgfilename.toCharArray(), 0, imgfilename.length()-4);
	        imgfilename = imgfilename +".jpg";
	        imgfilename = imgfilename.replace("/", "");
			imgfilename= imgfilename.replace("..", "."); 
	               
	      File myCaptureFile;
	        myCaptureFile = new File(weareandroid_path+imgfilename);
	        if(!myCaptureFile.exists()){                
	            		// start a background download once per list position
	            		if(position >= filedownload.length){
	            			// A position past the end copies the flags into an array just long
	            			// enough for it, so earlier flags are kept.
	            			boolean[] grown = new boolean[position + 1];
	            			System.arraycopy(filedownload, 0, grown, 0, filedownload.length);
	            			filedownload = grown;
	            		}
	            		// The flag is set right after the thread starts, whether or not the
	            		// download later succeeds, so that position does not request the photo
	            		// again while this activity lives.
	            		if(!filedownload[position]){
	            		filedownloading = true;
	                       
	                   String timgfilename= imgfile[imgfile.length -1];
	                   timgfilename=String.copyValueOf(timgfilename.toCharArray(), 0, timgfilename.length()-4);
	                   // The name passed to the worker ends up as the same cache name checked
	                   // above, so the worker writes the file this method looks for.
	                   timgfilename = imgfilename;
	                   timgfilename = timgfilename.replace("/", "");
	                   timgfilename = timgfilename.replace("..", "."); 
	        		
	            		 // The download runs in the background. This call returns null, and
	            		 // message 2 later causes a redraw that finds the file.
	            		 DownloadPicture(imageUrl,position,timgfilename);
	            		 filedownload[position]=true;}
	        }else{
	        	BitmapFactory.Options options=new BitmapFactory.Options();
	        	bitmap = BitmapFactory.decodeFile(weareandroid_path+imgfilename, options);
	        	if(bitmap==null)
	        	{
	        		// An undecodable file is deleted so a later call sees no file; a new download
	        		// starts only if this position's flag is still false.
	        		myCaptureFile.delete();
	        		Log.d("WeAndroids","\u6253\u5f00\u6587\u4ef6\u5931\u8d25!");
	        	}
	        }    
	          
	         return bitmap;
	    }
	    /**
	     * Fetches url on a new thread and writes it as a quality-100 JPEG to the cache. It returns
	     * true at once and reports only through sendMsg: 2 when the file is saved, 3 on any
	     * failure.
	     */
	    private boolean DownloadPicture(String url,int iposition,String imgfilename){
	    	 
	    	new Thread() {
	        	
	            @Override  
	            public void run() {                       
	        	      Bitmap bitmap = null;
	        	 Log.d("WeAndroids","\u542f\u52a8\u7ebf\u7a0b:"+String.valueOf(iposition)+":"+url);   
	            File myCaptureFile;
	        	
	           myCaptureFile = new File(weareandroid_path+imgfilename);
	           Log.d("WeAndroids","\u542f\u52a8\u7ebf\u7a0b\u4e0b\u8f7d\u4e3a"+imgfilename);   
	           if (!url.contains(imgfilename)) {
	        	   Log.d("WeAndroids","Bullshit XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");  
	           }
	        	     URL myFileUrl;
					try {
						myFileUrl = new URL(url);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						Log.d("WeAndroids","URL error");
						sendMsg(3);
						return;  
						
					} 
	                         try {  
	                                 HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();  
	                                 conn.setDoInput(true);
	                                 conn.connect();  
	                                 InputStream is = conn.getInputStream();
	                                 // decodeStream returns null instead of throwing when the data
	                                 // is not an image, which the null check below handles.
	                                 bitmap = BitmapFactory.decodeStream(is);
	        						is.close();
	                          
	                         } catch (IOException e) {  
	                        	 e.printStackTrace();
	                        	 Log.d("WeAndroids","getInputStream error");
	                        	 sendMsg(3);
	                        	 return;
	                         } 
	        					// An undecodable reply leaves no cache file, so the row keeps its default image.
	        					if(bitmap==null)
	        					{
	        						sendMsg(3);
	        						return;
	        					}
	        					FileOutputStream output;
	        					try {
	        					    output = new FileOutputStream(myCaptureFile);
	        					    // When compress fails, the file already opened for writing
	        					    // stays on disk; returnDiskBitMap then fails to decode it and
	        					    // deletes it.
	        					    if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output))
	        					    {
	        					    	Log.d("WeAndroids","\u7ebf\u7a0b\u4fdd\u5b58\u6587\u4ef6\u6210\u529f!"+weareandroid_path+imgfilename);
	        					    	Log.d("WeAndroids","\u7ebf\u7a0b\u4fdd\u5b58\u6587\u4ef6\u6210\u529f!"+url);
	        					    	
	        					    	sendMsg(2);
	        					    }	
	        					    else
	        					    {
	        					    	Log.d("WeAndroids","\u4fdd\u5b58\u6587\u4ef6\u5931\u8d25!"+weareandroid_path+imgfilename);
	        					    	Log.d("WeAndroids","FileOutputStream error");
	        					    	sendMsg(3);
	        					    	
	        					    }
	        					            	
	        					    try {
	        							output.close();
	        						} catch (IOException e) {
	        							Log.d("WeAndroids","\u4fdd\u5b58\u6587\u4ef6\u5931\u8d25!"+weareandroid_path+imgfilename);
	        							e.printStackTrace();
	        							Log.d("WeAndroids","FileOutputStream error");
	        							sendMsg(3);
	        						}        					    
	        					
	        					}catch(FileNotFoundException e) {
	        						Log.d("WeAndroids","\u4fdd\u5b58\u6587\u4ef6\u5931\u8d25!"+weareandroid_path+imgfilename);
	        						e.printStackTrace();
	        							Log.d("WeAndroids","FileOutputStream error");
	        							sendMsg(3);
	        						}	
	                       }
	                
	        	 		    }.start();  
	
	     return true;
	}
	    /**
	     * Uses the same cache naming as returnDiskBitMap but downloads on the calling thread, so
	     * it must not run on the UI thread. With no cached file it returns the bitmap decoded from
	     * the network and saves a copy; otherwise it decodes the cached file.
	     */
	    public Bitmap returnBitMap(String url,int position){       
	        String imageUrl = url;  
	        URL myFileUrl = null; 
	        Bitmap bitmap = null;
	        
	        String[] imgfile = imageUrl.split("/");
	         imgfilename= imgfile[imgfile.length -1];
	         imgfilename=String.copyValueOf(imgfilename.toCharArray(), 0, imgfilename.length()-4);
	         imgfilename = imgfilename +".jpg";
	         imgfilename= imgfilename.replace("/", "");
	        imgfilename= imgfilename.replace("..", "."); 
	               
	      File myCaptureFile = new File(weareandroid_path+imgfilename);
	      if(!myCaptureFile.exists()){
	                     
	                try {               
	                        myFileUrl = new URL(url);  
	                    
	                } catch (MalformedURLException e) {  
	                      
	                    e.printStackTrace();  
	                }  
	                try {  
	                        HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();  
	                        conn.setDoInput(true);
	                       conn.connect();  
	                       InputStream is = conn.getInputStream();
	                       bitmap = BitmapFactory.decodeStream(is);
							is.close();
	                 
	                } catch (IOException e) {  
	               
	                        e.printStackTrace();  
	                } 
	        // If decoding fails, nothing is saved and the caller gets null.
	        if(bitmap==null)
	        	return bitmap;
	        boolean saved;
	        FileOutputStream output;
			try {
			    output = new FileOutputStream(myCaptureFile);
			    saved=bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);	
			
	        	// The save result is only logged; the downloaded bitmap is returned either way.
	        	if(saved)
	        		Log.d("WeAndroids","\u5176\u4ed6\u4fdd\u5b58\u6587\u4ef6\u6210\u529f!"+weareandroid_path+imgfilename);
	        	else
	        		Log.d("WeAndroids","\u4fdd\u5b58\u6587\u4ef6\u5931\u8d25!"+weareandroid_path+imgfilename);
	                
	        	try {
					output.close();
				} catch (IOException e) {
					Log.d("WeAndroids","\u4fdd\u5b58\u6587\u4ef6\u5931\u8d25!"+weareandroid_path+imgfilename);
					e.printStackTrace();
				}        					    
			
			}catch(FileNotFoundException e) {
				Log.d("WeAndroids","\u4fdd\u5b58\u6587\u4ef6\u5931\u8d25!"+weareandroid_path+imgfilename);
				e.printStackTrace();
			}		
          
	      }else{
	          Log.d("WeAndroids","\u51c6\u5907\u6253\u5f00\u6587\u4ef6\u6210\u529f2-"+weareandroid_path+imgfilename);
	                          BitmapFactory.Options options=new BitmapFactory.Options();
	                     bitmap = BitmapFactory.decodeFile(weareandroid_path+imgfilename, options);
	                     if(bitmap!=null)
	                    	 Log.d("WeAndroids","\u6253\u5f00\u6587\u4ef6\u6210\u529f2!");
	        }    
	          
	         return bitmap;
	    }
	    /**
	     * Workers call this to hand a code to urlhandler, which processes it on the UI thread.
	     */
	    private void sendMsg(int flag) {
		    Message msg = new Message();
		    msg.what = flag;
		    urlhandler.sendMessage(msg);
		   }
	    
	    /**
	     * This handler is created while the activity is constructed on the UI thread, so
	     * handleMessage runs there and may touch views. Codes: 0 attaches the footer, 1 means the
	     * list is parsed, 2 means an image was saved, and 3 logs a failure and hides the progress bar.
	     */
	    private Handler urlhandler = new Handler(){
	        public void handleMessage(Message msg) {  
	             switch (msg.what) {    
	             case 0:    
	            	 Log.d("WeAndroids","case 0");
	                 // list is first assigned here, so it stays null until the first load's
	                 // message 0 arrives. Both messages go through one queue in order, so the
	                 // footer is added before message 1 sets the adapter. A new search removes the
	                 // footer first, so it is not added twice.
	                 list = getListView();    
	                 list.addFooterView(footerView);
	                 break;    
	             case 1:  
	             {                 
	            	 Log.d("WeAndroids","Fill data OK");
	            	 // Example: 12 users give 12 rows and no footer button; 57 users give 20 rows
	            	 // with the button shown.
	            	 if (totalUserCount <= 20) {
	            	 	listAdapter.count = totalUserCount;
	            	 	footerButton.setVisibility(View.GONE);
	            	 	footerProgressBarLayout.setVisibility(View.GONE);				
	            	 } else {
	            	 	listAdapter.count = 20;
	            	 }
	            	 if(totalUserCount>20)    
	            		 footerButton.setVisibility(View.VISIBLE);    
	            	 // The list is loaded whatever its size, so the progress bar goes.
	            	 pbwaiting.setVisibility(View.GONE); 
	            	// Reattaches the adapter that DownloadXMLURL detached. The scroll listener is
	            	// registered here, so onScroll runs only once data is present.
	            	list.setAdapter(listAdapter);    
	                list.setOnScrollListener(InvitationUserListScrollView.this);    

			        if(totalUserCount==0)
	                 {
		                 String Pleaserefresh=(String) getText(R.string.pleaserefresh);
		                 Toast.makeText(InvitationUserListScrollView.this,Pleaserefresh, Toast.LENGTH_LONG).show();
	                 }
	             }
	                 break;

				case 2:

					// A photo was saved; the list redraws now only when idle, and otherwise
					// onScrollStateChanged redraws when scrolling stops.
					filedownloading=false;
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						listAdapter.notifyDataSetChanged();
					}	
					break;	
				case 3:
					// List, keyword and photo failures all land here. A failed list call sends no
					// message 1, so the adapter stays detached until another search.
					Log.d("WeAndroids","Download error");
					pbwaiting.setVisibility(View.GONE);

					break;
	             }    
	             super.handleMessage(msg);    
	        }
	   };
	    	   	
	     /**
	      * Runs on the list worker thread and uses the shared Country and State. It returns true
	      * when at least one keyword was parsed. On failure it posts 3 and returns false, leaving
	      * keywords as they were.
	      */
	     private boolean DownloadKeywords(String type) {
		String NameSpace = "http://microsoft.com/webservices/";
        String webURL = "http://www.service-host.example/Service.asmx";
        String  MethodName = "getkeywords";
        String SOAP_ACTION = NameSpace + MethodName;
        SoapObject request = new SoapObject( NameSpace, MethodName);
        request.addProperty("type", type);
        request.addProperty("country", Country);
        request.addProperty("state", State);
        request.addProperty("datastr", "iNBA");
        
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope( SoapEnvelope.VER11 ); 
            // With dotNet set, ksoap2 encodes the request the way ASP.NET web services expect.
            envelope.dotNet = true;
            envelope.bodyOut = request;       
            AndroidHttpTransport hts = new AndroidHttpTransport( webURL);
            Log.d("WeAndroids","AndroidHttpTransport");
            try {
                hts.call( SOAP_ACTION, envelope );
                Log.d("WeAndroids","envelope");  

            } catch ( IOException e ) { 
            	sendMsg(3);  
                e.printStackTrace(); 
                return false;
            } catch ( XmlPullParserException e ) {
            	sendMsg(3); 
                e.printStackTrace(); 
                return false;
            }
            
            // A SOAP fault reply is a failed call like the ones caught above.
            if (envelope.bodyIn instanceof SoapFault) {
            	sendMsg(3);
            	return false;
            }
            SoapObject so = (SoapObject) envelope.bodyIn; 
            Log.d("WeAndroids","bodyIn");
            
            // The reply is parsed from the text form of SoapObject.toString() rather than through
            // property access.
            String result = so.toString(); 
            
            ParseKeywordsXML(result);
            
            Log.d("WeAndroids",result);
            	
            return (keywordscount>0) ? true : false;  
	}
	    
	    /**
	     * The text is split on "KeyWords=anyType"; piece 0 is the text before the first record, so
	     * keywordscount is the number of pieces minus one. Each keyword runs from after "words="
	     * to two characters before "count=", dropping the "; " separator. Example: "{words=java;
	     * count=3; }" gives "java". The inner loop runs once, since j stops at length − 1.
	     */
	    public void ParseKeywordsXML(String inStream) {
	    	 
			String[] XMLElement = {"words","count"};    
			
			Log.d("WeAndroids",inStream);
			
			String[] UserData = inStream.split("KeyWords=anyType");	
			
			keywordscount=UserData.length-1;
			// The array is replaced only when it must grow, so a shorter reply keeps stale entries
			// past keywordscount, which readers ignore.
			if(keywordscount>keywords.length)
			{
				keywords=new String[keywordscount];
			}
			
			for(int i=1;i < UserData.length; i++)
			{			
				for (int j = 0;j < XMLElement.length-1;j++) {
					
				int k1 =UserData[i].indexOf( XMLElement[j]+"=");
				int k2 =UserData[i].indexOf( XMLElement[j+1]+"=");
				keywords[i-1]=UserData[i].substring(k1 + XMLElement[j].length() + 1, k2 - 2);
				}
			}
			}

	    /**
	     * district, type and criteria are captured by the worker. The method returns true at once,
	     * and results arrive only as messages 0, 1 and 3.
	     */
	    private boolean DownloadXMLURL(String district,String type,String criteria) {
		pbwaiting.setVisibility(View.VISIBLE);
		// The worker refills WAUserLists, so the list lets go of the adapter until message 1.
		if (list != null) list.setAdapter(null);
		new Thread() {
            @Override
            public void run() {   
        	Log.d("WeAndroids","DownloadXMLURL-1"); 
        	// Message 0 is sent first so the footer is attached before message 1 sets the adapter.
        	sendMsg(0);
        	String result="";

            if(fromServer==true)
            {
            		String NameSpace = "http://microsoft.com/webservices/";
                    String webURL = "http://www.service-host.example/Service.asmx";
                    String  MethodName = "getUserlist";
                    String SOAP_ACTION = NameSpace + MethodName;
                    SoapObject request = new SoapObject( NameSpace, MethodName);
                    request.addProperty("district", district);
                    request.addProperty("type", type);
                    request.addProperty("criteria", criteria);
                    request.addProperty("country", Country);
                    request.addProperty("state", State);
                    request.addProperty("datastr", "iNBA");
                               
                    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope( SoapEnvelope.VER11 ); 
                    envelope.dotNet = true;
                    envelope.bodyOut = request;       
                    AndroidHttpTransport hts = new AndroidHttpTransport( webURL);
                    Log.d("WeAndroids","AndroidHttpTransport");
                    try {
                        hts.call( SOAP_ACTION, envelope );
                        Log.d("WeAndroids","envelope");  

                    } catch ( IOException e ) { 
                    	sendMsg(3);  
                
                        e.printStackTrace(); 
                        return;
                    } catch ( XmlPullParserException e ) {
                    	 sendMsg(3); 
                    
                        e.printStackTrace(); 
                        return;
                    }
                    
                    // A SOAP fault reply is a failed call like the ones caught above.
                    if (envelope.bodyIn instanceof SoapFault) {
                    	sendMsg(3);
                    	return;
                    }
                    SoapObject so = (SoapObject) envelope.bodyIn; 
                    Log.d("WeAndroids","bodyIn");
                    
                    result = so.toString(); 
                    
                    // Parsing and the keyword fetch both finish on this thread before message 1,
                    // so the keywords are loaded by the time the list appears.
                    ParseUserlistXML(result,type);
                    Log.d("WeAndroids","result");    
                    
                    DownloadKeywords(type);
            }else
            {
            	// The local path ignores result, which is still "", and ParseUserlistXML reads the
            	// DbTool table for type instead.
            	ParseUserlistXML(result,type);
            }
            	
                sendMsg(1);   
		    
            }
        }.start();  
		
				return true;
	    }
			

	     /**
	      * The fields must be listed in the reply's order, because each value ends where the next
	      * field's name begins; "uploadtime" only marks where "birthday" ends, and "password" (j =
	      * 2) is skipped. The method appends to WAUserLists without clearing it; the search
	      * listener clears it before a load.
	      */
	     public void ParseUserlistXML(String inStream,String type) {
	    	 
				String[] XMLElement = {"ID","email","password","firstname","lastname","logo","country","state","city","age","sex","cellphone","something","likenumber","appnumber","birthday","uploadtime"};    
	    		    	
				totalUserCount=0;
				if(fromServer==true)
	            {
				Log.d("WeAndroids",inStream);
				
				// each record's value runs from "<field>=" up to the next field's name
				String[] UserData = inStream.split("UserList=anyType");	
		    		    	
				WAUserList wauserlist;
				
				for(int i=1;i < UserData.length; i++)
				{			
					wauserlist = new WAUserList();
					
					for (int j = 0;j < XMLElement.length-1;j++) {
						
					int k1 =UserData[i].indexOf( XMLElement[j]+"=");
					int k2 =UserData[i].indexOf( XMLElement[j+1]+"=");
					
					Log.d("WeAndroids","UserData-k1-"+String.valueOf(j)+" "+String.valueOf(k1));
					Log.d("WeAndroids","UserData-k2-"+String.valueOf(k2));
					if (j == 0) {
						// Empty values appear as "anyType{}" in the text and are turned into "".
						wauserlist.setID(UserData[i].substring(k1 + XMLElement[j].length() + 1, k2 - 2).replace("anyType{}",""));
					}
					if (j == 1)
						wauserlist.setemail(UserData[i].substring(k1	+ XMLElement[j].length() + 1, k2 - 2).replace(	"anyType{}", ""));
					if (j == 3)
						wauserlist.setfirstname(UserData[i].substring(k1 + XMLElement[j].length() + 1, k2 - 2).replace("anyType{}", ""));
					if (j == 4)
						wauserlist.setlastname(UserData[i].substring(k1	+ XMLElement[j].length() + 1, k2 - 2).replace( "anyType{}", ""));
					if(j==5){
						wauserlist.setimage(UserData[i].substring(k1 + XMLElement[j].length() + 1, k2- 2).replace("anyType{}",""));
					}
					if (j == 6){
						wauserlist.setcountry(UserData[i].substring(k1 + XMLElement[j].length() + 1, k2 - 2).replace("anyType{}",""));
					}
					if (j == 7){
						wauserlist.setstate(UserData[i].substring(k1 + XMLElement[j].length() + 1, k2 - 2).replace("anyType{}",""));
					}
					
					if (j == 8){
						wauserlist.setcity(UserData[i].substring(k1 + XMLElement[j].length() + 1, k2 - 2).replace("anyType{}",""));
					}
					if (j == 9){
						wauserlist.setage(UserData[i].substring(	k1 + XMLElement[j].length() + 1, k2 - 2).replace("anyType{}",""));
					}	
					
					if (j == 10){
						
						// Sex is compared before any "anyType{}" removal: "0" gives Female, and
						// anything else, an empty value included, gives Male.
						if(UserData[i].substring(k1 + XMLElement[j].length() + 1, k2 - 2).equals("0"))
						   wauserlist.setsex("Female");
						else
							wauserlist.setsex("Male");
					}
					if (j == 11){
						
						wauserlist.setcellphone(UserData[i].substring(k1 + XMLElement[j].length() + 1, k2 - 2).replace("anyType{}",""));
					}
					if (j == 12){
						
						wauserlist.setsomething(UserData[i].substring(k1 + XMLElement[j].length() + 1, k2 - 2).replace("anyType{}",""));
					}
					if (j == 13){
						wauserlist.setlikenumber(UserData[i].substring(k1 + XMLElement[j].length() + 1, k2 - 2).replace("anyType{}",""));
					}
					if (j == 14){
						wauserlist.setappnumber(UserData[i].substring(k1 + XMLElement[j].length() + 1, k2 - 2).replace("anyType{}",""));
					}	
					if (j == 15){
						wauserlist.setbirthday(UserData[i].substring(k1 + XMLElement[j].length() + 1, k2 - 2).replace("anyType{}",""));
					}	
				}
					Log.d("WeAndroids","wauserlist1");
					// Each record is appended and counted, so totalUserCount matches the records
					// added by this call.
					WAUserLists.add(wauserlist);
					totalUserCount++;
					Log.d("WeAndroids","wauserlist2");
				}
	            }
				
				if(!fromServer){
					
					totalUserCount=0;

					Log.d("WeAndroids","db5-1");
		    		// Columns are read by fixed index; indices 2 and 16 are skipped, and 13 holds
		    		// the upload time.
		    		DbTool db5=new DbTool(this);
		    		Cursor wordsCursor=db5.SelectUserInfo(type);
		    		if(wordsCursor.moveToFirst()){
		    			Log.d("WeAndroids","db5-2");
		    			do{
		    				WAUserList wauserlist =new WAUserList();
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
			    			
			    			totalUserCount++;
		    				WAUserLists.add(wauserlist); 
		    			}while(wordsCursor.moveToNext()); 
		    		}
		    		// The cursor and database are closed even when the query returned no rows.
		    		wordsCursor.close();	
		    		db5.close();   					
				}
		    }
		  
}
