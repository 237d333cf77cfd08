/*
 * Shows another member's profile screen inside a one-tab TabActivity, filling it from the intent
 * extras and a logo cached on external storage, then loads that member's message list from a SOAP
 * web service on a worker thread. Worker threads report back through urlhandler with codes 0, 1
 * and 2; code 2 builds the list adapter from WAMessageList, which ParseMessageXML fills after
 * DownloadImageFile has cached each picture under the external storage root. The like button sends
 * a like or unlike call on its own thread and, on an "OK" reply, mirrors the change into the local
 * DbTool store and the count label. A resume flag held in the application object, read in
 * onResume, decides whether the list is fetched again when the screen comes back.
 */
package com.dalvinor;

import android.app.ProgressDialog;
import android.app.TabActivity;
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
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.DalreVio.DbTool;
import com.XML.AppList;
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

/**
 * The counters, lists and callresult below are written by worker threads and read on the UI
 * thread, either through urlhandler or through runOnUiThread.
 */
public class UserInfoMain extends TabActivity{

    /**
     * Preference key under which onCreate reads the logged-in member's email; SETTING_INFO names
     * the private preference file that holds it.
     */
    public static final String NAME = "email";
    public static final String SETTING_INFO = "setting_infos";

    private	TextView     	firstlastname;
    private	TextView     	sexage;
    private	TextView     	location;
    private	TextView     	mobile;
    private	TextView     	words;
    private	TextView     	likenum;
    private	ImageView    	userimg;
    /**
     * Each counter holds the number of entries its parser last produced; getData and getappData
     * loop exactly this many times over WAMessageList and WAAppList, so a count must never exceed
     * its list's size.
     */
    private int		     	MLCount;
    private int		     	AppCount;
    /**
     * Set only by ParseLikeXML; handler code 2 switches the like button's label when this is above
     * zero.
     */
    private int		     	LikeCount;

    private SimpleAdapter adapter;
    private SimpleAdapter appadapter;

    private ListView listview = null;
    private ListView applistview = null;
    private List<Map> list;
    private List<Map> applist;
    private List<MessageList> WAMessageList;
    private List<AppList> WAAppList;
    private	Button      btnmessage;
    private	Button      btninvite;
    private	Button      btnlike;
    private	View.OnClickListener btnmessageListener = null;
    private	View.OnClickListener btninviteListener = null;
    private	View.OnClickListener btnlikeListener = null;
    private String		useremail;
    private String		loginemail;
    /**
     * The string "0" here makes the first download skip the app list call.
     */
    private String		appnumber;
    /**
     * Raw text of the last likepeople, getlikelist or getapplist reply; each of them resets it to
     * empty before calling, so a failed call leaves it empty and the like handler then treats it
     * as not "OK".
     */
    private String		callresult;
    private Map<String, Object> listTemp;
    /**
     * Local copy of the application-wide resume flag in AppParameter; DownloadXMLURL reads it to
     * decide whether the app list is fetched too.
     */
    private boolean		needresume;
    /**
     * userlogofile is the local cached path of the logo; userlogoimage keeps the server path as
     * received, which is what the local like record stores.
     */
    private String		userlogofile;
    private String		userlogoimage;

    /**
     * Shown by DownloadXMLURL and dismissed by handler codes 1 and 2.
     */
    private ProgressDialog dialog = null;

    //  0: 통신 시작, 1: 통신 실패 시 종료, 2: 목록 표시
    private Handler urlhandler = new Handler() {
        // The handler is created as a field on the UI thread, so it is bound to that thread's
        // looper and these cases may touch views even though the messages are sent from worker
        // threads.
        public void handleMessage(Message msg){
            switch(msg.what){
                case 0:
                    Log.d("WeAndroids", "case 0");
                    break;
                case 1:
                    // Code 1 comes from a failed SOAP call, a SOAP fault or a malformed image
                    // address; the screen closes instead of showing a partial list.
                    dialog.dismiss();
                    finish();
                    break;
                case 2:
                    // getData decodes the cached pictures from external storage on the UI thread;
                    // the five keys map position by position onto the five view ids.
                    adapter = new SimpleAdapter(UserInfoMain.this,getData(),R.layout.usermessagelistview
                            ,new String[] { "UserName", "UserImg", "Title", "Time", "ReplyNum"},
                            new int[] {R.id.MUserName, R.id.MUserImg, R.id.Title, R.id.Time, R.id.ReplyMessageNum });
                    listview.setAdapter(adapter);

                    //  Bitmap 값을 ImageView에 직접 넣기 위해 ViewBinder를 쓴다.
                    adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
                        public boolean setViewValue(View view, Object data, String textRepresentation) {
                            boolean result = false;
                            // Any other value returns false, so SimpleAdapter binds it in its
                            // usual way; text columns and a null picture from a missing file fall
                            // through to that path.
                            if (view instanceof ImageView && data instanceof Bitmap){
                                ImageView iv = (ImageView) view;
                                iv.setImageBitmap((Bitmap) data);
                                result = true;
                            }
                            return result;
                        }
                    });

                    // LikeCount is set only by ParseLikeXML; any value above zero switches the
                    // button to this literal label.
                    if(LikeCount > 0){
                        btnlike.setText("Dislike");
                    }

                    dialog.dismiss();
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.userinfomain);
        btnmessage 	= 	(Button)		findViewById(R.id.btnmessage);
        btninvite	=	(Button)		findViewById(R.id.btninvite);
        btnlike 	= 	(Button)		findViewById(R.id.btnlike);
        firstlastname=	(TextView)		findViewById(R.id.firstlastname);
        sexage		=	(TextView)		findViewById(R.id.sexage);
        location	=	(TextView)      findViewById(R.id.location);
        mobile		=	(TextView)      findViewById(R.id.mobile);
        words		=	(TextView)      findViewById(R.id.words);
        likenum		=	(TextView)      findViewById(R.id.likenum);
        // The label stays hidden but still serves as the store for the like count that the like
        // handler parses and rewrites.
        likenum.setVisibility(android.view.View.INVISIBLE);
        userimg		=	(ImageView)		findViewById(R.id.userimg);
        // Writing false into the application object means the first onResume after this does not
        // download the list a second time.
        needresume =false;

        AppParameter appp = (AppParameter)getApplication();
        appp.setResume(needresume);

        Intent thisIntent = getIntent();
        Bundle parabunde = thisIntent.getExtras();
        // The extras are read without checks; city and userimage are dereferenced directly below,
        // so both must be present.
        useremail = parabunde.getString("useremail");

        firstlastname.setText(parabunde.getString("username"));
        sexage.setText(parabunde.getString("useragesex"));
        location.setText(parabunde.getString("city"));
        mobile.setText(parabunde.getString("usersomething"));
        words.setText(parabunde.getString("usersomething"));
        likenum.setText(parabunde.getString("likenumber"));
        appnumber	= 	parabunde.getString("appnumber");

        //  도시 정보가 없으면 location 뷰의 높이를 0으로 숨긴다.
        if(parabunde.getString("city").equals("")){
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) location.getLayoutParams();
            linearParams.height = 0;
            location.setLayoutParams(linearParams);
        }

        SharedPreferences settings = getSharedPreferences(SETTING_INFO, MODE_PRIVATE);
        loginemail = settings.getString(NAME, "");

        userlogoimage = parabunde.getString("userimage");
        // For a userimage of "/userlogo/a.jpg" the replace gives "/a.jpg", so the file read is
        // a.jpg directly under the external storage root, the same name DownloadImageFile writes
        // for type "1".
        userlogofile = Environment.getExternalStorageDirectory()+parabunde.getString("userimage").replace("userlogo/", "");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // decodeFile gives null when the file is missing or unreadable, and the image view is then
        // cleared.
        Bitmap bitmap = BitmapFactory.decodeFile(userlogofile, options);
        userimg.setImageBitmap(bitmap);

        WAMessageList = new ArrayList();
        WAAppList = new ArrayList();

        TabHost tabhost = getTabHost();
        String MemberInfo = (String)getText(R.string.memberinfo);

        // Only one tab is added, and its content is the userinfo view already in the layout.
        tabhost.addTab(tabhost.newTabSpec("android01")
                .setIndicator(MemberInfo)
                .setContent(R.id.userinfo)
        );

        TabWidget tabwidget = tabhost.getTabWidget();
        for (int i =0; i < tabwidget.getChildCount(); i++)
        {
            TextView tv = (TextView) tabwidget.getChildAt(i).findViewById(android.R.id.title);
            // Each indicator is made 15 pixels shorter than its layout height, and the title text
            // is then sized to the new height so it stays centred.
            tabwidget.getChildAt(i).getLayoutParams().height = tabwidget.getChildAt(i).getLayoutParams().height - 15;
            tv.setHeight(tabwidget.getChildAt(i).getLayoutParams().height);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(16);
        }

        //  이미 좋아요 한 사용자면 버튼을 dislike로 표시
        DbTool dbTool = new DbTool(this);
        // Any row stored for this email means the member was liked earlier from this device; every
        // row sets the same label, so the count of rows does not matter.
        Cursor androidsCursor = dbTool.selectAndroids(useremail);
        if (androidsCursor.moveToFirst()) {
            do {
                String DislikeStr = (String)getText(R.string.dislike);
                btnlike.setText(DislikeStr);
            } while (androidsCursor.moveToNext());
        }
        androidsCursor.close();
        dbTool.close();

        // Returns at once; the list appears only when the worker thread posts code 2.
        DownloadXMLURL("","",useremail);

        btnmessageListener = (new View.OnClickListener() {
            public void onClick(View v) {
                // Each outgoing navigation clears the shared resume flag before starting the next
                // screen.
                needresume = false;
                AppParameter appp = (AppParameter)getApplication();
                appp.setResume(needresume);

                // WriteMessage receives the shown name and the profile's email under the keys
                // firstlastname and uemail.
                Bundle parabundle = new Bundle();
                parabundle.putString("firstlastname",firstlastname.getText().toString());
                parabundle.putString("uemail",useremail);

                Intent intent = new Intent(UserInfoMain.this, WriteMessage.class);
                intent.putExtras(parabundle);

                startActivity(intent);
            }
        });

        btnmessage.setOnClickListener(btnmessageListener);

        btninviteListener = (new View.OnClickListener() {
            public void onClick(View v) {
                needresume = false;
                AppParameter appp = (AppParameter)getApplication();
                appp.setResume(needresume);

                Bundle parabundle = new Bundle();
                parabundle.putString("firstlastname",firstlastname.getText().toString());
                parabundle.putString("uemail",useremail);

                // Same extras as the message button, sent to the invite screen instead.
                Intent intent = new Intent(UserInfoMain.this, WriteInviteMessage.class);
                intent.putExtras(parabundle);

                startActivity(intent);
            }
        });

        btninvite.setOnClickListener(btninviteListener);

        btnlikeListener=(new View.OnClickListener() {
            public void onClick(View v) {
                // The direction is taken from the button's current label: the like string means a
                // like is sent, any other label means an unlike.
                final String LikeStr = (String)getText(R.string.like);
                final boolean like = btnlike.getText().toString().equals(LikeStr);

                //  likepeople은 네트워크 호출이라 작업 스레드에서 부르고, 결과는 UI 스레드에서 처리한다. 그동안 버튼은 막아 둔다.
                btnlike.setEnabled(false);
                new Thread(){
                    public void run(){
                        // Sends "1" for a like and "-1" for an unlike; the call blocks this worker
                        // thread until the reply or an error sets callresult.
                        likepeople(like ? "1" : "-1", loginemail, useremail);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                btnlike.setEnabled(true);
                                // The starting number comes from the likenumber extra and is then
                                // kept up to date in the hidden label.
                                int lnum = Integer.valueOf(likenum.getText().toString());
                                if(like){
                                    // Only an "OK" reply changes the label, the count and the
                                    // local store; an empty or other reply leaves everything as it
                                    // was.
                                    if(callresult.equals("OK")){
                                        lnum = lnum+1;
                                        String DisLikestr = (String)getText(R.string.dislike);
                                        btnlike.setText(DisLikestr);
                                        String Likestr = (String)getText(R.string.likestr);
                                        Toast.makeText(UserInfoMain.this, Likestr, Toast.LENGTH_SHORT).show();
                                        DbTool dbTool = new DbTool(UserInfoMain.this);
                                        // The record joins the email, the shown fields, the app
                                        // number and the logo's server path with "=WA=", and also
                                        // ends with that separator.
                                        String sqlstr = useremail;
                                        sqlstr = sqlstr + "=WA=" + firstlastname.getText();
                                        sqlstr = sqlstr + "=WA=" + sexage.getText();
                                        sqlstr = sqlstr + "=WA=" + location.getText();
                                        sqlstr = sqlstr + "=WA=" + mobile.getText();
                                        sqlstr = sqlstr + "=WA=" + words.getText();
                                        // likenum still holds the count from before this click
                                        // here, because the new value is written only at the end
                                        // of this run.
                                        sqlstr = sqlstr + "=WA=" + likenum.getText();
                                        sqlstr = sqlstr + "=WA=" + appnumber;
                                        sqlstr = sqlstr + "=WA=" + userlogoimage + "=WA=";
                                        dbTool.insertMyAndroids(sqlstr);
                                        dbTool.close();
                                    }
                                }
                                else{
                                    // An unlike removes the local record by email, so the button
                                    // shows the like label on the next visit.
                                    if(callresult.equals("OK")){
                                        lnum = lnum-1;
                                        String Likestr = (String)getText(R.string.like);
                                        btnlike.setText(Likestr);
                                        String Dislikestr = (String)getText(R.string.dislikestr);
                                        Toast.makeText(UserInfoMain.this, Dislikestr, Toast.LENGTH_SHORT).show();
                                        DbTool dbTool = new DbTool(UserInfoMain.this);
                                        dbTool.deleteMyAndroids(useremail);
                                        dbTool.close();
                                    }
                                }
                                // When the reply was not "OK", lnum is unchanged and the same
                                // count is written back.
                                likenum.setText(String.valueOf(lnum));
                            }
                        });
                    }
                }.start();
            }
        });

        btnlike.setOnClickListener(btnlikeListener);

        listview = (ListView)findViewById(R.id.usermessagelistview);
        // position indexes WAMessageList directly; this matches the rows because getData builds
        // them in list order.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                needresume = false;
                AppParameter appp = (AppParameter)getApplication();
                appp.setResume(needresume);

                Bundle parabundle = new Bundle();
                parabundle.putString("firstlastname",firstlastname.getText().toString());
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
                // "0" is passed as frommy, marking that the message was opened from another
                // member's profile.
                parabundle.putString("frommy","0");

                Intent intent = new Intent(UserInfoMain.this, UserMessageInfo.class);
                intent.putExtras(parabundle);

                startActivity(intent);
            }
        });
    }

    /**
     * Reloads only when the application flag is true; onCreate and every navigation listener here
     * set it to false.
     */
    protected void onResume() {
        super.onResume();

        AppParameter appp = (AppParameter)getApplication();
        needresume = appp.getResume();
        if(needresume){
            // A fresh list keeps the reload from appending after the old entries; with needresume
            // true, DownloadXMLURL then skips the app list call.
            WAMessageList = new ArrayList();
            DownloadXMLURL("","",useremail);
            Log.d("WeAndroids", "resume");
        }
    }

    /**
     * Builds one row map per parsed message for the message list adapter, taking the logo from the
     * local file cache; a missing file gives a null picture.
     */
    private List getData() {
        list = new ArrayList();
        for(int i=0;i<MLCount;i++){
            Map<String, Object> map = new HashMap<String, Object>();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // For an ilogo of "/userlogo/b.jpg" this gives "/b.jpg", matching the name
            // DownloadImageFile saved for type "1".
            String imgfile = WAMessageList.get(i).getilogo().replace("/message/","/").replace("/userlogo/","/");
            Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+imgfile, options);
            map.put("UserImg", bitmap);
            map.put("UserName", WAMessageList.get(i).getiname());
            map.put("Title", WAMessageList.get(i).gettitle());
            map.put("Time", WAMessageList.get(i).getmtime());
            map.put("ReplyNum", WAMessageList.get(i).getreplynumber());
            list.add(map);
        }
        return list;
    }

    /**
     * Builds row maps for app entries under the UApp keys, reading each icon from the path
     * DownloadImageFile saved for type "3"; it runs over AppCount entries of WAAppList.
     */
    private List getappData() {
        applist = new ArrayList();
        for(int i=0;i<AppCount;i++){
            Map<String, Object> map = new HashMap<String, Object>();
            BitmapFactory.Options options = new BitmapFactory.Options();
            String imgfile = WAAppList.get(i).getimage().replace("/apps/","/");
            Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()+imgfile, options);
            map.put("UAppLogo", bitmap);
            map.put("UAppName", WAAppList.get(i).getappname());
            map.put("UAppTitle", WAAppList.get(i).getmessage());
            map.put("UAppTime", WAAppList.get(i).getsharedtime());
            applist.add(map);
        }
        return applist;
    }

    //  데이터 없이 시그널 값만 핸들러로 넘긴다.
    private void sendMsg(int flag){
        // Only what is set, so a receiver can tell cases apart by code alone.
        Message msg = new Message();
        msg.what = flag;
        urlhandler.sendMessage(msg);
    }

    /**
     * Shows a progress dialog and starts a worker thread that calls the getmessagelist service,
     * parses the reply, caches its pictures and then posts code 1 on failure or code 2 on success;
     * it returns true at once, whatever the outcome.
     */
    private boolean DownloadXMLURL(String type,String mid,String email)    {
        Log.d("WeAndroids", "needresume=" + String.valueOf(needresume));
        String wait = (String)getText(R.string.wait);
        // The dialog is indeterminate and can be cancelled by the user; cancelling does not stop
        // the worker thread.
        dialog = ProgressDialog.show(this, null ,wait, true, true);

        new Thread(){
            public void run(){
                String NameSpace	=	"http://microsoft.com/webservices/";
                String webURL = "http://www.appservice.example/Service.asmx";
                String MethodName = "getmessagelist";					//  call할 함수이름...
                // Code 0 only writes a log line in the handler.
                sendMsg(0);
                String SOAP_ACTION =	NameSpace + MethodName;

                SoapObject request = new SoapObject(NameSpace, MethodName);

                // Both callers pass empty type and mid values, with the criteria fixed at "0" and
                // a constant datastr property.
                request.addProperty("type", type);
                request.addProperty("mid", mid);
                request.addProperty("email", email);
                request.addProperty("criteria", "0");
                request.addProperty("datastr","dalviNor");
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                // ksoap2's dotNet setting makes the envelope use the property style that an
                // ASP.NET service expects.
                envelope.dotNet = true;								//Require for dotNet
                envelope.bodyOut = request;
                AndroidHttpTransport hts = new AndroidHttpTransport(webURL);

                Log.d("WeAndroids", "AndroidHttpTransport");

                try {
                    hts.call(SOAP_ACTION, envelope);
                    Log.d("WeAndroids", "envelope");
                } catch (IOException e) {
                    sendMsg(1);
                    e.printStackTrace();
                    return;
                } catch (XmlPullParserException e) {
                    sendMsg(1);
                    e.printStackTrace();
                    return;
                }

                //  SOAP fault 응답도 통신 실패와 같이 처리한다.
                if (envelope.bodyIn instanceof SoapFault) {
                    sendMsg(1);
                    return;
                }
                // After the fault check, the body is read as a SoapObject and turned into text,
                // which is what the string parsers below work on.
                SoapObject so = (SoapObject)envelope.bodyIn;

                Log.d("WeAndroids", "bodyIn");
                String result = so.toString();
                // Parsing runs on this worker thread and downloads each picture as it goes, so
                // every file is cached before code 2 makes getData read them.
                ParseMessageXML(result);

                Log.d("WeAndroids", "result");
                // The app list is fetched only on the first load and only when the profile reports
                // a non-zero app number; the call blocks before code 2 is sent.
                if (needresume == false) {
                    Log.d("WeAndroids", "no needresume");
                    if(appnumber.equals("0") == false){
                        getapplist(useremail);
                    }
                }
                sendMsg(2);
            }

        }.start();
        return true;
    }

    //  SoapObject 문자열에서 "키=" 위치와 다음 키 위치 사이의 값을 잘라 낸다.
    public void ParseMessageXML(String inStream)
    {
        // The value of key j ends where key j+1 begins, so this order must match the order of the
        // reply's fields; "now" is never stored and only marks the end of uname.
        String[] XMLElement = {"ID", "type", "iemail","iname", "ilogo", "uemail", "title", "when", "where",
                "Message", "image", "url","mtime","replynumber","uname","now"};

        MLCount=0;

        Log.d("WeAndroids", inStream);

        // The text before the first delimiter holds no entry, so the loop starts at 1; a reply
        // with three entries splits into four pieces and gives MLCount 3.
        String[] UserData = inStream.split("MList=anyType");

        for(int i=1;i<UserData.length;i++){ 			// 0번은 필요없다
            Log.d("WeAndroids", "i="+String.valueOf(i)+" "+UserData[i]);

            MessageList messagelist = new MessageList();

            for(int j=0;j<XMLElement.length-1;j++){
                // For a piece beginning "{ID=12; type=1; ...", "ID=" is found at 1, the value
                // starts at 1+2+1=4, "type=" is at 8, and the end is 8-2=6, which drops the "; "
                // separator, so the value read is "12".
                int keyStart = UserData[i].indexOf(XMLElement[j]+"=");
                int nextKeyStart = UserData[i].indexOf(XMLElement[j+1]+"=");
                // In ksoap2's text form an empty element shows as anyType{}, which the replace
                // turns into an empty string for the fields that may be empty.
                if(j == 14)	   messagelist.setuname(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2).replace("anyType{}",""));
                if(j == 13)	   messagelist.setreplynumber(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));
                if(j == 12)	   messagelist.setmtime(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));
                if(j == 11)	   messagelist.seturl(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2).replace("anyType{}", ""));
                if(j == 10)	{  messagelist.setimage(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2).replace("anyType{}",""));
                    // A message picture is cached under type "2", so its "/message/" prefix is
                    // stripped from the file name.
                    DownloadImageFile("2", UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2).replace("anyType{}",""));}
                if(j == 9)	   messagelist.setmessage(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2).replace("anyType{}", ""));
                if(j == 8)	   messagelist.setwhere(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2).replace("anyType{}", ""));
                if(j == 7)	   messagelist.setwhen(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2).replace("anyType{}", ""));
                if(j == 6)	   messagelist.settitle(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));
                if(j == 5)	   messagelist.setuemail(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2).replace("anyType{}","") );
                if(j == 4)	{  messagelist.setilogo(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));
                    // The sender's logo is cached under type "1", the same naming that getData and
                    // onCreate read back.
                    DownloadImageFile("1", UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));}
                if(j == 3)	   messagelist.setiname(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));
                if(j == 0)	   messagelist.setmid(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));
                if(j == 1)	   messagelist.settype(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));
                if(j == 2)	   messagelist.setiemail(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));
            }
            WAMessageList.add(messagelist);
            MLCount++;
        }
    }

    //  이미지 파일이 외부 저장소에 없으면 내려받아 저장한다. type 1: userlogo, 2: message, 3: apps(PNG)
    public void DownloadImageFile(String type,String imgurl){
        String imgfilename = "";
        String imageurl = "http://www.appservice.example"+imgurl;

        if(!imgurl.equals("")){

            // For "/message/c.jpg" with type "2", imgfilename becomes "/c.jpg"; any other type
            // leaves it empty, so the target is the storage root itself, which the containment
            // check rejects.
            if(type.equals("1"))   imgfilename = imgurl.replace("/userlogo/", "/");
            if(type.equals("2"))   imgfilename = imgurl.replace("/message/", "/");
            if(type.equals("3"))   imgfilename = imgurl.replace("/apps/", "/");

            Log.d("WeAndroids", Environment.getExternalStorageDirectory()+imgfilename);
            File myCaptureFile = new File(Environment.getExternalStorageDirectory()+imgfilename);
            // The canonical path must lie below the storage root, so a name containing ".." that
            // resolves outside it is never written.
            if(isInsideDirectory(Environment.getExternalStorageDirectory(), myCaptureFile) && !myCaptureFile.exists()){		//  파일이 없으면
                try {
                    URL myFileUrl = new URL(imageurl);
                    HttpURLConnection conn = (HttpURLConnection)myFileUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    if(bitmap == null)  return;     //  그림이 아니면 파일을 만들지 않는다.

                    FileOutputStream output = new FileOutputStream(myCaptureFile);

                    // App icons are re-encoded as PNG and all other pictures as JPEG at quality
                    // 100; the bitmap is re-encoded, so the saved bytes are not the downloaded
                    // ones.
                    if(type.equals("3"))  bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    else			 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);

                    output.close();
                } catch (MalformedURLException e) {
                    sendMsg(1);
                    e.printStackTrace();
                } catch (IOException e) {
                    //  그림 하나를 못 받아도 화면은 닫지 않는다. 그 줄은 기본 그림으로 남는다.
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Appending the separator keeps a sibling from matching, so with base "/sdcard" the path
     * "/sdcard2/x" fails; any canonicalisation error counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Blocking call to the likepeople service; it must run off the UI thread, and it leaves only
     * callresult behind, set to the reply text or left empty on any failure.
     */
    public void likepeople(String type, String iemail,String uemail)    {
        String NameSpace	=	"http://microsoft.com/webservices/";	//	NameSpace: Namespace address
        String webURL = "http://www.appservice.example/Service.asmx";
        String MethodName = "likepeople";								//  call할 함수이름...
        callresult = "";

        String SOAP_ACTION =	NameSpace + MethodName;
        SoapObject request = new SoapObject(NameSpace, MethodName);

        request.addProperty("type", type);
        request.addProperty("iemail", iemail);
        request.addProperty("uemail", uemail);
        request.addProperty("datastr","dalviNor");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;								//Require for dotNet
        envelope.bodyOut = request;
        AndroidHttpTransport hts = new AndroidHttpTransport(webURL);

        Log.d("WeAndroids", "replymessage like1");

        try {
            Log.d("WeAndroids", "replymessage like2");
            hts.call(SOAP_ACTION, envelope);
        } catch (IOException e) {
            Log.d("WeAndroids", "replymessage like3");
            e.printStackTrace();
            return;
        } catch (XmlPullParserException e) {
            Log.d("WeAndroids", "replymessage like4");
            e.printStackTrace();
            return;
        }

        try {
            Log.d("WeAndroids", "replymessage like5");
            // getResponse gives the first value of the reply body; a SoapFault reply raises an
            // exception here and callresult stays empty.
            Object ro = envelope.getResponse();
            callresult = ro.toString();
        } catch (SoapFault e) {
            Log.d("WeAndroids", "replymessage like6");
            e.printStackTrace();
        }
    }

    /**
     * Blocking call to the getlikelist service with both emails; on success the reply text goes to
     * callresult and ParseLikeXML sets LikeCount from it.
     */
    public void getlikelist(String iemail,String uemail)    {
        String NameSpace	=	"http://microsoft.com/webservices/";	//	NameSpace: Namespace address
        String webURL = "http://www.appservice.example/Service.asmx";
        String MethodName = "getlikelist";								//  call할 함수이름...
        callresult = "";

        String SOAP_ACTION =	NameSpace + MethodName;

        SoapObject request = new SoapObject(NameSpace, MethodName);

        request.addProperty("iemail", iemail);
        request.addProperty("uemail", uemail);
        request.addProperty("datastr","dalviNor");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;								//Require for dotNet
        envelope.bodyOut = request;
        AndroidHttpTransport hts = new AndroidHttpTransport(webURL);

        Log.d("WeAndroids", "replymessage likelist1");

        try {
            Log.d("WeAndroids", "replymessage likelist2");
            hts.call(SOAP_ACTION, envelope);
        } catch (IOException e) {
            Log.d("WeAndroids", "replymessage likelist3");
            e.printStackTrace();
            return;
        } catch (XmlPullParserException e) {
            Log.d("WeAndroids", "replymessage likelist4");
            e.printStackTrace();
            return;
        }

        try {
            Log.d("WeAndroids", "replymessage likelist5");
            Object ro = envelope.getResponse();
            callresult = ro.toString();
            ParseLikeXML(callresult);
        } catch (SoapFault e) {
            Log.d("WeAndroids", "replymessage likelist6");
            e.printStackTrace();
        }
    }

    //  LikeList 항목 수만 센다.
    public void ParseLikeXML(String inStream)
    {

        LikeCount=0;

        Log.d("WeAndroids", inStream);

        // Only the number of entries matters: a reply with two "LikeList=anyType" markers splits
        // into three pieces and gives LikeCount 2.
        String[] UserData = inStream.split("LikeList=anyType");

        for(int i=1;i<UserData.length;i++){ 			// 0번은 필요없다
            LikeCount++;
        }
    }

    /**
     * Blocking call to the getapplist service for one email with id "0"; on success ParseAppXML
     * appends the entries to WAAppList and downloads their icons.
     */
    public void getapplist(String email)    {
        String NameSpace	=	"http://microsoft.com/webservices/";	//	NameSpace: Namespace address
        String webURL = "http://www.appservice.example/Service.asmx";
        String MethodName = "getapplist";								//  call할 함수이름...
        callresult = "";

        String SOAP_ACTION =	NameSpace + MethodName;
        SoapObject request = new SoapObject(NameSpace, MethodName);

        request.addProperty("email", email);
        request.addProperty("id","0");
        request.addProperty("datastr","dalviNor");

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;								//Require for dotNet
        envelope.bodyOut = request;
        AndroidHttpTransport hts = new AndroidHttpTransport(webURL);

        Log.d("WeAndroids", "replymessage app1");

        try {
            Log.d("WeAndroids", "replymessage app2");
            hts.call(SOAP_ACTION, envelope);
        } catch (IOException e) {
            Log.d("WeAndroids", "replymessage app3");
            e.printStackTrace();
            return;
        } catch (XmlPullParserException e) {
            Log.d("WeAndroids", "replymessage app4");
            e.printStackTrace();
            return;
        }

        try {
            Log.d("WeAndroids", "replymessage app5");
            Object ro = envelope.getResponse();
            callresult = ro.toString();
            ParseAppXML(callresult);
        } catch (SoapFault e) {
            Log.d("WeAndroids", "replymessage app6");
            e.printStackTrace();
        }
    }

    public void ParseAppXML(String inStream)
    {
        // Same key-to-next-key slicing as ParseMessageXML; "temp" only marks the end of
        // sharedtime, and the ID value at j 0 is not stored.
        String[] XMLElement = {"ID", "email","appname","packagename","image","message","sharedtime","temp"};
        AppCount=0;
        Log.d("WeAndroids", inStream);
        // The reply is split on the "AppeList=anyType" marker, and entries are appended to
        // WAAppList without clearing it, with AppCount restarting from zero.
        String[] UserData = inStream.split("AppeList=anyType");
        for(int i=1;i<UserData.length;i++){ 			// 0번은 필요없다
            AppList applist = new AppList();
            for(int j=0;j<XMLElement.length-1;j++){
                int keyStart = UserData[i].indexOf(XMLElement[j]+"=");
                int nextKeyStart = UserData[i].indexOf(XMLElement[j+1]+"=");
                if(j == 6)	   applist.setsharedtime(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));
                if(j == 5)	   applist.setmessage(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2).replace("anyType{}", ""));
                if(j == 4)	{  applist.setimage(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));
                    // App icons use type "3", which strips "/apps/" and saves them as PNG,
                    // matching the path getappData reads.
                    DownloadImageFile("3", UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));}
                if(j == 3)	   applist.setpackagename(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));
                if(j == 1)	   applist.setemail(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));
                if(j == 2)	   applist.setappname(UserData[i].substring(keyStart+XMLElement[j].length()+1,nextKeyStart-2));
            }
            WAAppList.add(applist);
            AppCount++;
        }
    }

}
