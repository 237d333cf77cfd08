/*
 * Shows one message passed in through Intent extras and fetches its replies from a SOAP web
 * service. onCreate fills the text views, loads the logo and attached image from external storage,
 * and starts DownloadXMLURL. That method's worker thread parses the response text into MessageList
 * entries, downloads any missing images, and posts code 2 to urlhandler, which binds the list on
 * the main thread. A reply runs replymessage on another thread and then posts code 3, which
 * reloads the list when the service answered "OK". WAMessageList, MLCount, callresult and dialog
 * are written on worker threads and read in the handler.
 */
package com.dalvinor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.XML.MessageList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;
import org.xmlpull.v1.XmlPullParserException;

public class WAMessageInfo extends Activity{
		public static final String SETTING_INFO = "setting_infos";
		public static final String NAME = "email";
		private ImageView iimage;
		private ImageView ilogo;
		private TextView iname;
		private TextView ititle;
		private TextView imessage;
		private TextView itime;
		private TextView iurl;
		private EditText replymessagetxt;
		private Button btnreplymessage;
		private LinearLayout mlistlayout;
		private ListView listview = null;
		private ProgressDialog dialog = null;
		/**
		 * Number of entries added by the latest ParseMessageXML run; getData reads exactly this
		 * many from WAMessageList, and case 2 derives the list height from it.
		 */
		private int MLCount;
		private String mid;
		/**
		 * Set by replymessage: "" until a response arrives, so any failure leaves it "" and case 3
		 * shows the connection error.
		 */
		private String callresult;
		/**
		 * Starts as the logo path and is overwritten only when the "image" extra is non-empty; the
		 * image click handler passes whatever it holds to ShowPhoto.
		 */
		private String imagefile;
		private View.OnClickListener btnreplymessageListener = null;
		private SimpleAdapter adapter;
		private List<Map> list;
		private String loginemail;
		
		private TextView firstlastname;
		/**
		 * ParseMessageXML only appends to this list, so each reload first needs a new empty list,
		 * as onCreate and case 3 do.
		 */
		private List<MessageList> WAMessageList;
		
		/**
		 * Created with the Activity, so it runs on the main thread. Codes: 0 only logs, 1 closes
		 * the screen after a failed fetch, 2 binds the fetched list, 3 handles the result of a
		 * reply.
		 */
		private Handler urlhandler = new Handler() {
			@Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case 0:
	                	Log.d("MsgApp", "case 0");	    
	                	break;
	                case 1:									
	                    dialog.dismiss();	
	                    finish();
						break;
	                case 2: 				                		                	
	                	LayoutParams linearParams =(LayoutParams)mlistlayout.getLayoutParams(); 
	                	// The container is sized to 150 px per entry so all rows fit; for example,
	                	// 4 replies give a height of 600.
	                	linearParams.height = MLCount *150;
	                	mlistlayout.setLayoutParams(linearParams);
	                	
	                	adapter = new SimpleAdapter(WAMessageInfo.this,          
	                            getData(),//数据源        
	                            R.layout.usermessagelistview,//xml实现
	                            new String[] {"UserName","UserImg","Title","Time"},          
	                            new int[] {R.id.MUserName,R.id.MUserImg,R.id.Title,R.id.Time} 
	                        );
	                	listview.setAdapter(adapter);
	                	// SimpleAdapter has no default binding for a Bitmap, so this binder sets
	                	// it on the ImageView and returns true; returning false leaves text and
	                	// other values to the adapter's own binding.
	                	adapter.setViewBinder(new ViewBinder() {   
	                		public boolean setViewValue(View view, Object data,String textRepresentation) {
	                		boolean bRet = false;
	                		if ((view instanceof ImageView) && (data instanceof Bitmap))
	                		{
	                			ImageView iv = (ImageView)view;
	                			Bitmap bm = (Bitmap)data;
	                			iv.setImageBitmap(bm);

	                			bRet = true;
	                		}
	                		return bRet;
	                		}
	                		});  
	                	// Closes the dialog that DownloadXMLURL opened, once the list is bound.
	                	dialog.dismiss();
	                
	                	
	                	
	                	break;
	                case 3:
						// The thread posts code 3 whatever the outcome, so the branch depends only
						// on the text the service returned.
						if (callresult.equals("OK"))
						{
							replymessagetxt.setText("");
							WAMessageList = new ArrayList<MessageList>();
							DownloadXMLURL("",mid,"");			
						}
						else
						{                    		
	                    String connectionerror = (String)getText(R.string.connectionerror);
	                    Toast.makeText(WAMessageInfo.this, connectionerror, Toast.LENGTH_LONG).show();
						}
	                	break;
	                default:
	            		break;
	            }
	            super.handleMessage(msg);
	        }
		};
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    setContentView(R.layout.wamessageinfo);
		    
		    iname = (TextView) this.findViewById(R.id.iname);
		    ititle = (TextView) this.findViewById(R.id.ititle);
		    imessage = (TextView) this.findViewById(R.id.imessage);
		    itime = (TextView) this.findViewById(R.id.itime);
		    iurl = (TextView) this.findViewById(R.id.iurl);
		    replymessagetxt = (EditText) this.findViewById(R.id.replymessagetxt);
		    btnreplymessage = (Button) this.findViewById(R.id.btnreplymessage);
		    ilogo = (ImageView) this.findViewById(R.id.ilogo);
		    iimage = (ImageView) this.findViewById(R.id.iimage);
		    mlistlayout = (LinearLayout) this.findViewById(R.id.mlistlayout);		    
		    
		    // The stored login email, or "" when none has been saved; it is sent with each reply.
		    SharedPreferences sharedata = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
		    loginemail = sharedata.getString(NAME, "");
		    
		    // 获取传过来的参数
		    Intent thisIntent=getIntent();
		    Bundle parabunde=thisIntent.getExtras();		    
		    // The extras must hold mid, iname, title, message, url, time, ilogo and image; a
		    // missing key returns null and a later call on it throws.
		    mid = parabunde.getString("mid");		    	    
		    iname.setText(parabunde.getString("iname"));
		    ititle.setText(parabunde.getString("title"));
		    imessage.setText(parabunde.getString("message"));
		    iurl.setText(parabunde.getString("url"));
		    itime.setText(parabunde.getString("time"));
		    
		    // Removing "userlogo/" maps a server path such as "/userlogo/a.jpg" to "/a.jpg" under
		    // external storage, the same name DownloadImageFile saves a type "1" image under.
		    imagefile = Environment.getExternalStorageDirectory()+parabunde.getString("ilogo").replace("userlogo/", "");
		    Options options = new Options();	
		    Bitmap bitmap = BitmapFactory.decodeFile(imagefile, options);
		    ilogo.setImageBitmap(bitmap);
		    
		    listview = (ListView) this.findViewById(R.id.usermrlistview);
		    WAMessageList = new ArrayList<MessageList>();
		    
		    // An empty url collapses its view to 1 px instead of leaving a blank line.
		    if(parabunde.getString("url").equals(""))
		    {
		    	LayoutParams linearParams =(LayoutParams)iurl.getLayoutParams(); 
		    	linearParams.height = 1;
		    	iurl.setLayoutParams(linearParams);	
		    }
		    
		    if(!parabunde.getString("image").equals(""))
		    {   	  	
			    imagefile = Environment.getExternalStorageDirectory()+parabunde.getString("image").replace("message/", "");
			    // The test covers the whole joined path, storage directory included.
			    if (imagefile.contains("http"))
			    {
			    	// keep only the file name after the last '/'
			    	for (int ii = 1; ii < imagefile.length(); ii++) 
					{
						// indexOf searches from length-ii, so each pass starts one character
						// further left until it reaches the last '/'. For a path ending
						// "/p/a.jpg", pass 6 finds the '/' before "a.jpg", and the result is the
						// storage root plus "/dalviNor/a.jpg". Setting ii to the length then ends
						// the loop.
						int jj = imagefile.indexOf("/", imagefile.length()-ii);
						if (jj>0)
						{
							ii = imagefile.length(); 
							imagefile = Environment.getExternalStorageDirectory()+"/dalviNor/"+imagefile.substring(jj+1);
						}
					}
			    }
	
			    Options options1 = new Options();	
			    bitmap = BitmapFactory.decodeFile(imagefile, options1);
			    iimage.setImageBitmap(bitmap);
			    
		    }
		    else
		    {
		    	// With no attached image, the image view is collapsed to 1 px the same way as the
		    	// url view.
		    	LayoutParams linearParams =(LayoutParams)iimage.getLayoutParams(); 		    
		    	linearParams.height = 1;
		    	iimage.setLayoutParams(linearParams);	
		    }
		    
		    
		    // Shows the progress dialog and returns at once; the list appears only when code 2
		    // reaches the handler.
		    DownloadXMLURL("",mid,"");
		    
		    btnreplymessageListener = new View.OnClickListener() {
				public void onClick(View v) {
					
					// Empty text sends nothing.
					if (!replymessagetxt.getText().toString().equals(""))
					{
					
						final String message = replymessagetxt.getText().toString();
						// The SOAP call blocks, so it runs off the main thread; UI updates go back
						// through sendMsg.
						new Thread() {
							public void run() {
								replymessage(mid, message, loginemail);
								sendMsg(3);
							}
						}.start();
					}
				}
			};
			btnreplymessage.setOnClickListener(btnreplymessageListener);
			
			iimage.setOnClickListener(new ImageView.OnClickListener() {
	            
	            public void onClick(View v) {
	            	// Hands ShowPhoto the local image path and the message title.
	            	Bundle parabundlep = new Bundle();  
					parabundlep.putString("image", imagefile);
					parabundlep.putString("pictitle", ititle.getText().toString());
					
					Intent intent = new Intent(WAMessageInfo.this,ShowPhoto.class); 
					intent.putExtras(parabundlep);	 
					startActivity(intent);  	 
	            }
	        });
		    
		}
		
	    /**
	     * Sends the reply as a SOAP 1.1 call and leaves the outcome in callresult. It blocks until
	     * the call ends, so it must run on a worker thread. I/O and XML errors return with
	     * callresult still "". A SoapFault from getResponse also leaves "".
	     */
	    public void replymessage(String mid, String message,String email) 	    	   
	    { 
	   	     // 命名空间 
	   	     String NameSpace = "http://microsoft.com/webservices/"; 
	   	     String MethodName = "replymessage"; 
	   	     String webURL = "http://www.tennisapp.example/Service.asmx"; 
	   	     // Reset first so an "OK" from an earlier reply can't be read as this call's result.
	   	     callresult = ""; 
	   	     String SOAP_ACTION = NameSpace + MethodName; 
	   	     SoapObject request = new SoapObject(NameSpace ,  MethodName); 
	   	     request.addProperty("mid", mid);
	   	     request.addProperty("message", message);
	   	     request.addProperty("email", email);
	   	     request.addProperty("datastr", "dalviNor");
	   	     
	   	     SoapSerializationEnvelope  envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11); 
	
	   	     // ksoap2's setting for services built on .NET, which expect its style of parameter
	   	     // encoding.
	   	     envelope.dotNet = true; 
	   	     
	   	     envelope.bodyOut = request; 
	   	     AndroidHttpTransport hts = new AndroidHttpTransport (webURL);
	   	     
	   	     Log.d("MsgApp", "replymessage 1");
	   	     
	   	     try 
	   	     { 
	   	    	 Log.d("MsgApp", "replymessage 2");
	   	         hts.call(SOAP_ACTION, envelope); 
	   	               	     
	   	    } 
	   	     catch (IOException e) { 
	   	    	 Log.d("MsgApp", "replymessage 3");
	   	         e.printStackTrace(); 
	   	         return;
	   	     } 
	   	     catch (XmlPullParserException e) { 
	   	    	 Log.d("MsgApp", "replymessage 4");
	   	         e.printStackTrace(); 
	   	         return;
	   	     } 
	   	     try{ 
	   	    	 Log.d("MsgApp", "replymessage 5");
	   	         Object ro = envelope.getResponse(); 
	   	         callresult = ro.toString(); 
	   	     } 
	   	    catch(SoapFault e){ 
	   	    	 Log.d("MsgApp", "login6");
	   	        e.printStackTrace(); 
	   	    } 
	   	    
	    } 
	    
		/**
		 * Builds one map per parsed entry, using the keys the adapter in case 2 maps to view ids.
		 * It decodes each logo from external storage after dropping the "/message/" or
		 * "/userlogo/" segment, the same name DownloadImageFile wrote. A missing file decodes to
		 * null, which the binder passes on to the adapter. It runs on the main thread and replaces
		 * the list field that addItem appends to.
		 */
		private List getData() {
			list = new ArrayList<Map>();

			for (int i = 0; i < MLCount; i++) { 
				Map<String, Object> map = new HashMap<String, Object>();


				String imgfile = WAMessageList.get(i).getilogo().replace("/message/", "/");
				imgfile = imgfile.replace("/userlogo/", "/");
				
				Options options = new Options();	
				Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
		    			+imgfile, options);
				
				map.put("UserImg", bitmap);
					
				map.put("UserName", WAMessageList.get(i).getiname());
				map.put("Title", WAMessageList.get(i).gettitle());
				map.put("Time", WAMessageList.get(i).getmtime());
				list.add(map);
				
			}
			return list;
		}
		
		/**
		 * Queues the code on urlhandler so its body runs on the main thread even when the caller
		 * is a worker thread.
		 */
		private void sendMsg(int flag) {
    		Message msg = new Message();
    		msg.what = flag;
    		urlhandler.sendMessage(msg);
    	}
		
		/**
		 * Opens an indeterminate dialog that the user can't cancel, and replaces the dialog field;
		 * case 1 or 2 dismisses it. The worker thread requests getmessageresponselist for the
		 * given mid. An I/O or XML error, or a SoapFault body, posts 1 and closes the screen.
		 * Otherwise it parses the result, downloading images as it goes, and then posts 2. The
		 * true return only means the thread was started.
		 */
		private boolean DownloadXMLURL(String type,String mid,String email)
		{
			dialog = ProgressDialog.show(WAMessageInfo.this, null, "Please wait...", true, false);
				
	
			 new Thread() {
			  public void run() {
				  Log.d("MsgApp", "DownloadXMLURL-1");
				  					     				  
					 String NameSpace = "http://microsoft.com/webservices/"; 
				     String webURL = "http://www.tennisapp.example/Service.asmx"; 
				     String MethodName = "getmessageresponselist"; 
					 
					 sendMsg(0);
					 
						String SOAP_ACTION = NameSpace + MethodName; 
					     SoapObject request = new SoapObject(NameSpace ,  MethodName); 
					     request.addProperty("mid", mid);
					     request.addProperty("datastr", "dalviNor");
					     
					     SoapSerializationEnvelope  envelope = new SoapSerializationEnvelope (SoapEnvelope.VER11); 
	
					     envelope.dotNet = true; 
					     
					     envelope.bodyOut = request; 
					     AndroidHttpTransport hts = new AndroidHttpTransport (webURL);
					     
					     Log.d("MsgApp", "AndroidHttpTransport");
					     					     
					     try 
					     {
					         hts.call(SOAP_ACTION, envelope);
					     
					         Log.d("MsgApp", "envelope");
				    	} catch (IOException e) {
				    		sendMsg(1);		    	
					        e.printStackTrace();
					        return;
					    } catch (XmlPullParserException e) { 
				    		sendMsg(1);		    	
					        e.printStackTrace();
					        return;
					    } 
					    
				     // A fault answer would fail the cast below, so it is handled as a failed
				     // fetch.
				     if (envelope.bodyIn instanceof SoapFault) {
				    	 sendMsg(1);
				    	 return;
				     }
				     SoapObject so = (SoapObject)envelope.bodyIn; 
				     
				     Log.d("MsgApp", "bodyIn");
				     
				     // ParseMessageXML works on this text form of the ksoap2 object tree, with
				     // "name=value; " pairs and "anyType{...}" wrappers, not on the objects.
				     String result = so.toString();				     		     
				     
				     ParseMessageXML(result);
					 
					 Log.d("MsgApp", "result");
					 
					 sendMsg(2);
                    
					
			  }
			  }.start();
	
			  return true; 
		}
					
		
		/**
		 * Splitting on "MList=anyType" leaves the text before the first entry in piece 0, which is
		 * skipped. Each later piece is one entry. A field's value runs from after "name=" to two
		 * characters before the next name, which drops the "; " separator. For "ID=7; type=1; ",
		 * k1 is 0, the start is 3, k2 is 6 and the end is 4, giving "7". The names must appear in
		 * this order, and the last one, "now", only marks the end of replynumber. An absent name
		 * makes indexOf return -1 and substring throw.
		 */
		public void ParseMessageXML(String inStream) {		
			String[] XMLElement = {"ID","type","iemail","iname","ilogo","uemail","title","when","where","Message","image","url","mtime","replynumber","now"};
			MLCount = 0;
			
			Log.d("MsgApp", inStream);
			
			String[] UserData = inStream.split("MList=anyType");
			
			for(int i = 1; i < UserData.length; i++)
			{
				MessageList messagelist = new MessageList();
				
				for(int j = 0; j < XMLElement.length-1; j++)
				{
					int k1 = UserData[i].indexOf(XMLElement[j] + "=");
					int k2 = UserData[i].indexOf(XMLElement[j+1] + "=");
				
					if (j == 13) messagelist.setreplynumber(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
					if (j == 12) messagelist.setmtime(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
					// ksoap2 renders an empty element as "anyType{}", so optional fields map it to
					// "".
					if (j == 11) messagelist.seturl(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2).replace("anyType{}", ""));
					if (j == 10){
						// The image download blocks this worker thread until the file is saved or
						// skipped.
						messagelist.setimage(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2).replace("anyType{}", ""));
						//download image file
						DownloadImageFile("2",UserData[i].substring(k1+XMLElement[j].length()+1, k2-2).replace("anyType{}", ""));
					}
					if (j == 9) messagelist.setmessage(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2).replace("anyType{}", ""));
					if (j == 8) messagelist.setwhere(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2).replace("anyType{}", ""));
					if (j == 7) messagelist.setwhen(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2).replace("anyType{}", ""));
					if (j == 6) messagelist.settitle(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
					if (j == 5) messagelist.setuemail(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2).replace("anyType{}", ""));
					if (j == 4){
						messagelist.setilogo(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
						//download image file
						DownloadImageFile("1",UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
											
					}
					if (j == 3) messagelist.setiname(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
					if (j == 0) messagelist.setmid(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
					if (j == 1) messagelist.settype(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
					if (j == 2) messagelist.setiemail(UserData[i].substring(k1+XMLElement[j].length()+1, k2-2));
				}				
				
				// MLCount is counted up after each add, so it matches the entries added by this
				// run, given the list was emptied first.
				Log.d("MsgApp", "add " +String.valueOf(MLCount+1));
				WAMessageList.add(messagelist);
				
				MLCount++;
			}
			
		}
		
		/**
		 * Adds a row whose image is a drawable resource id, which SimpleAdapter binds itself
		 * because the binder returns false for a non-Bitmap. It needs list and adapter from a
		 * prior code 2, or it throws on null.
		 */
		public void addItem(String linkString) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("UserImg", R.drawable.radio_off);
			map.put("UserName", linkString);
			list.add(map);
			adapter.notifyDataSetChanged();
		}
		
		
		/**
		 * Saves a server image under external storage unless a file by that name already exists.
		 * Type "1" drops "/userlogo/" and type "2" drops "/message/", so "/userlogo/u1.jpg"
		 * becomes "<storage>/u1.jpg". Any other type leaves the name "", which resolves to the
		 * storage root and is skipped by isInsideFolder. An empty imgurl does nothing.
		 */
		public void DownloadImageFile(String type,String imgurl)
		{
					
			String imgfilename = "";
				
			
				String imageurl = "http://www.tennisapp.example" + imgurl;
				
				if (!imgurl.equals(""))
				{
					if (type.equals("1")) imgfilename = imgurl.replace("/userlogo/", "/");
					if (type.equals("2")) imgfilename = imgurl.replace("/message/", "/");
					
					Log.d("MsgApp", Environment.getExternalStorageDirectory()+imgfilename); 
						
					File myCaptureFile = new File(Environment.getExternalStorageDirectory()+imgfilename);
					
					// Names that resolve outside the external storage root, for example through
					// "..", are not written.
					if (!isInsideFolder(Environment.getExternalStorageDirectory(), myCaptureFile)) {
						Log.d("MsgApp", "Skipping " + imgfilename);
						return;
					}
					
					if (myCaptureFile.exists() == false) { // Create the file...
						Log.d("MsgApp", "Downloading " + Environment.getExternalStorageDirectory()+imgfilename);
						try {
							URL myFileUrl = new URL(imageurl);			 
							HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();	 
					                    conn.setDoInput(true);	 
					                    conn.connect();	 
					                    InputStream is = conn.getInputStream();	 
					                    // An undecodable response writes no file, so a later call
					                    // will try again.
					                    Bitmap bitmap = BitmapFactory.decodeStream(is);	 
					                    if (bitmap == null) return;
					            
					            FileOutputStream output = new FileOutputStream(myCaptureFile);
					        	
					        	// Whatever the source format, the file is written as JPEG at
					        	// quality 100.
					        	bitmap.compress(CompressFormat.JPEG, 100, output);
					        	
					        	output.close();
					        	
						} catch (MalformedURLException e) {
							e.printStackTrace();
							return;
						} catch (IOException e) {		    
							e.printStackTrace();
							return;
						}
					}
					
					Log.d("MsgApp", "Download Finish");
    
				}
		}
		
		/**
		 * Compares canonical paths after adding a trailing separator, so "/sdcard2/x" is not taken
		 * as inside "/sdcard", and base itself returns false. An IOException while resolving
		 * either path returns false.
		 */
		private static boolean isInsideFolder(File base, File file) {
			try {
				String basePath = base.getCanonicalPath();
				String filePath = file.getCanonicalPath();
				String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
				return filePath.startsWith(prefix);
			} catch (IOException e) {
				return false;
			}
		}
		
		/**
		 * Shows each list element's toString in a white, centered, 20-size TextView of 110 by 48
		 * px, reusing convertView when one is given.
		 */
		public class GridAdapter extends BaseAdapter {  
			  Context context;  
			  List list; 
			  

			  public GridAdapter(Context c, List datalist) {  
			    context = c;  
			    list = datalist;  
			  }

				public GridAdapter(TabHost.OnTabChangeListener onTabChangeListener,
						List<String> asList) {
					// leaves context and list unset
				}  
			  
			  /**
			   * getCount and getView need the list from the (Context, List) constructor.
			   */
			  public int getCount() {  
			    return list.size();  
			  }  
			  
			  /**
			   * Returns the position, not the element at it.
			   */
			  public Object getItem(int position) {  
			    return position;  
			  }  
			  
			  public long getItemId(int position) {  
			    return position;  
			  }  
			  
			  public View getView(int position, View convertView, ViewGroup parent) {  
			    TextView tv = null;  
			    if(convertView == null)  
			      tv = new TextView(context);  
			    else  
			      tv = (TextView)convertView;  
			    tv.setLayoutParams(new AbsListView.LayoutParams(110, 48));  
			    tv.setTextColor(Color.WHITE);
			    tv.setGravity(Gravity.CENTER);  
			    tv.setTextSize(20);  
			    tv.setText(list.get(position).toString()); 			   
			    return tv;  
			  }  
			}
		
		
}
