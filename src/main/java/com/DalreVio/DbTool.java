/*
 * Opens one local SQLite database through SQLiteOpenHelper and gives one method for each query,
 * delete or insert on a fixed set of tables. Query methods return the Cursor from
 * SQLiteDatabase.query, and the caller owns and closes it. Batch inserts take an array of records,
 * split each one on "=WA=", match the pieces by position to a fixed column list and run every
 * insert inside one transaction, so one bad record rolls back the whole batch. Single-record
 * inserts use ContentValues and return the new row id. Log rows are keyed by today's date,
 * formatted as yyyyMMdd.
 */
package com.DalreVio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper for the "dalvinor" database at schema version 1. onCreate and onUpgrade create nothing, so
 * every table used below must already exist in the database file.
 */
public class DbTool extends SQLiteOpenHelper {
     /**
      * This name is the database file the helper opens in the app's database directory, and every
      * table named below is looked up inside it.
      */
     private static final String DATABASE_NAME = "dalvinor";
     /**
      * Because onUpgrade is empty, raising this number would only run that empty method and store
      * the new version. No schema would change.
      */
     private static final int DATABASE_VERSION = 1;
     /**
      * These table names are joined straight into SQL strings, so each must stay a plain
      * identifier that matches a table already in the file.
      */
     private static final String TABLE_CountryLan="countrylan";
     private static final String TABLE_CountryState="countrystate";
     private static final String MyAndroids_Table="MyAndroids";
     private static final String UserInfo_Table="userinfo";
     private static final String AppInfo_Table="appinfo";
     private static final String Log_Table="userlog";
     private static final String MessageInfo_Table="messageinfo";
     private static final String AllMessageInfo_Table="allmessageinfo";
     private static final String Class_Table="classification";
     private static final String SubClass_Table="subclassification";
     private static final String My_Court_Table="mycourt";
     private static final String Line_Table="swlines";
     private static final String Station_Table="swstations";

     /**
      * 取得一个DBOpenHelper的构造函数，该方法是构造函数，该构造函数调用了父类SQLiteOpenHelper的构造函数
      * @param context 定义DBOpenHelper的上下文
      */
     public DbTool(Context context) {
          // The null factory selects the default Cursor implementation. The file is not opened
          // here but on the first getReadableDatabase or getWritableDatabase call.
          super(context, DATABASE_NAME, null, DATABASE_VERSION);
     }
     /**
      * 该方法在SQLiteOpenHelper中是抽象方法，因此在这里需要实现
      * @param db 更新数据库中表的时候需要用到的SQLiteDatabase实例
      */
     public void onCreate(SQLiteDatabase db) {
     }

     @Override
     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
     }

     /*更新已拍照数量*/
     public void addtakephotonumber(){
          SQLiteDatabase db=this.getWritableDatabase();
          // With no WHERE clause every row in takephotonumber is incremented. If the table is
          // empty, nothing changes and no error is raised.
          String sqlstr="update takephotonumber set tpnumber=tpnumber+1";
          db.execSQL(sqlstr);

     }

     /*已拍照数量*/
     public  Cursor takephotonumber(){
          SQLiteDatabase db=this.getReadableDatabase();
          // The table name is a literal here, not one of the constants above. All columns and rows
          // are returned unordered.
          Cursor cursor=db.query("takephotonumber", null, null, null, null, null, null);
          return cursor;

     }

     /*删除Message表*/
     public void deletemessage(String type){
          SQLiteDatabase db=this.getWritableDatabase();
          String sqlstr="delete from "+MessageInfo_Table+" where type=?";
          // String.valueOf on a null String gives the text "null", so a null type deletes rows
          // whose type is the word null, not rows where type IS NULL.
          db.execSQL(sqlstr, new Object[]{String.valueOf(type)});

     }

     /*删除所有Message表*/
     public void deletallemessage(String type){
          SQLiteDatabase db=this.getWritableDatabase();
          String sqlstr="delete from "+AllMessageInfo_Table+" where type=?";
          db.execSQL(sqlstr, new Object[]{String.valueOf(type)});

     }

     /*批量添加信息到全体Message*/
     public void insertallmessagebybatch(String[] records,int messagecount){
          SQLiteDatabase db=this.getWritableDatabase();

          // Each record must split into at least these 15 pieces, and extra pieces are ignored.
          // String.split drops trailing empty pieces, so a record ending in empty fields such as
          // "a=WA=b=WA=" yields only two pieces. That throws ArrayIndexOutOfBoundsException, and
          // endTransaction then rolls back the batch.
          String[] TableElement={"mid","type","iemail","iname","uemail","ilogo","image","title","message","mwhen","mwhere","url","mtime","remark1","remark2"};

          db.beginTransaction();

          try {
               // messagecount must not exceed records.length. With zero, only an empty transaction is
               // committed.
               for (int j=0;j<messagecount;j++){
                    String SqlStr="insert into "+AllMessageInfo_Table+"(";
                    String[] DataElement=records[j].split("=WA=");
                    for (int i=0;i<TableElement.length;i++){
                         SqlStr=SqlStr+TableElement[i]+",";
                    }

                    // Dropping the last comma closes the column list, giving "insert into
                    // allmessageinfo(mid,type,...,remark2) values('".
                    SqlStr=SqlStr.substring(0, SqlStr.length()-1)+") values('";

                    for (int i=0;i<TableElement.length;i++){
                         // Doubling single quotes keeps each value inside its quoted literal, so
                         // O'Neil is written as 'O''Neil'. Every value is therefore sent as a text
                         // literal.
                         SqlStr=SqlStr+DataElement[i].replace("'", "''")+"','";
                    }

                    // Dropping the last two characters trims the unused ",'" and leaves the
                    // closing quote. For values a and b, "values('a','b','" becomes
                    // "values('a','b'" and then gets ");".
                    SqlStr=SqlStr.substring(0, SqlStr.length()-2)+");";
                    db.execSQL(SqlStr);
               }
               // This is reached only if every insert succeeded, and it makes endTransaction
               // commit instead of roll back.
               db.setTransactionSuccessful();
          } finally {
               db.endTransaction();
          }
     }

     /*删除球员信息*/
     public void deletplayers(){
          SQLiteDatabase db=this.getWritableDatabase();
          // This deletes every row of subclassification. SelectDistricts and SelectPlayers read
          // the same table, so the rows they return are removed as well.
          String sqlstr="delete from "+SubClass_Table;
          db.execSQL(sqlstr);
     }

     /*删除我的场馆*/
     public  void   DeleteMycourt(String name){
          SQLiteDatabase db=this.getWritableDatabase();
          String sqlstr="delete from "+My_Court_Table+" where name=?";
          db.execSQL(sqlstr, new Object[]{String.valueOf(name)});
     }

     /*添加我的场馆*/
     public void  AddMycourt(String name,String address,String telephone){
          SQLiteDatabase db=this.getWritableDatabase();
          // This positional insert needs mycourt to have exactly five columns. The last two are
          // filled with empty strings.
          String sqlstr="insert into "+My_Court_Table+" values(?,?,?,'','')";
          db.execSQL(sqlstr, new Object[]{String.valueOf(name), String.valueOf(address), String.valueOf(telephone)});
     }

     /*查询我的场馆*/
     public  Cursor  SelectMycourt(){
          SQLiteDatabase db=this.getReadableDatabase();
          Cursor cursor=db.query(My_Court_Table, null, null, null, null, null, null);
          return cursor;

     }

     /*批量添加信息Player*/
     public void insertplayerbybatch(String[] records,int playercount){
          SQLiteDatabase db=this.getWritableDatabase();
          db.beginTransaction();

          try {
               for (int j=0;j<playercount;j++){
                    String[] DataElement=records[j].split("=WA=");
                    // Only the fourth piece, index 3, is stored, so each record needs at least
                    // four pieces. The other five columns get fixed values: empty strings and a 0
                    // in the second column.
                    String  SqlStr="insert into "+SubClass_Table+" values ('',0,?,'','','')";
                    db.execSQL(SqlStr, new Object[]{DataElement[3]});
               }
               db.setTransactionSuccessful();
          } finally {
               db.endTransaction();
          }
     }

     /*查询指定城市的地区*/
     public Cursor SelectDistricts(String city) {
          SQLiteDatabase db=this.getReadableDatabase();
          String SQLStr="classname=?";
          // This filters subclassification on its classname column. A null city matches the text
          // "null".
          Cursor cursor=db.query(SubClass_Table, null, SQLStr, new String[]{String.valueOf(city)}, null, null, null);
          // Only the table name is logged, not the city or the number of rows.
          Log.d("WeAndroids", SubClass_Table);
          return cursor;
     }

     /*查询当前所有球员*/
     public Cursor SelectPlayers() {
          SQLiteDatabase db=this.getReadableDatabase();
          Cursor cursor=db.query(SubClass_Table, null, null, null, null, null, null);
          Log.d("WeAndroids", SubClass_Table);
          return cursor;
     }

     /*批量添加信息到Message*/
     public void insertmessagebybatch(String[] records,int messagecount){
          SQLiteDatabase db=this.getWritableDatabase();

          // This has the same 15-column layout and the same record rules as
          // insertallmessagebybatch, but it writes to messageinfo.
          String[] TableElement={"mid","type","iemail","iname","uemail","ilogo","image","title","message","mwhen","mwhere","url","mtime","remark1","remark2"};

          db.beginTransaction();

          try {
               for (int j=0;j<messagecount;j++){
                    String SqlStr="insert into "+MessageInfo_Table+"(";
                    String[] DataElement=records[j].split("=WA=");
                    for (int i=0;i<TableElement.length;i++){
                         SqlStr=SqlStr+TableElement[i]+",";
                    }

                    SqlStr=SqlStr.substring(0, SqlStr.length()-1)+") values('";

                    for (int i=0;i<TableElement.length;i++){
                         SqlStr=SqlStr+DataElement[i].replace("'", "''")+"','";
                    }

                    SqlStr=SqlStr.substring(0, SqlStr.length()-2)+");";
                    db.execSQL(SqlStr);
               }
               db.setTransactionSuccessful();
          } finally {
               db.endTransaction();
          }
     }


    /*检索用户操作日志*/

     public Cursor SelectLog(String logaction) {
          SQLiteDatabase db=this.getReadableDatabase();
          // The pattern gives eight digits, year then month then day, in the device's default time
          // zone. Only rows logged today match, so the same action logged yesterday is not found.
          SimpleDateFormat     formatter     =   new     SimpleDateFormat    ("yyyyMMdd");
          Date curDate =  new Date(System.currentTimeMillis());
          String timestr=formatter.format(curDate);
          String  sqlwhere="logdate=? and logaction=?";
          Cursor cursor=db.query(Log_Table, null,sqlwhere , new String[]{timestr, String.valueOf(logaction)}, null, null, null);
          return cursor;
     }

    /*插入用户操作日志*/

     public void InsertLog(String logaction,String matchnumber) {
          SQLiteDatabase db=this.getReadableDatabase();
          SimpleDateFormat     formatter     =   new     SimpleDateFormat    ("yyyyMMdd");
          Date curDate =  new Date(System.currentTimeMillis());
          String timestr=formatter.format(curDate);
          // userlog must have exactly three columns, filled in order: date, action and
          // matchnumber.
          String  sqlstr="insert into "+Log_Table+" values(?,?,?)";
          db.execSQL(sqlstr, new Object[]{timestr, String.valueOf(logaction), String.valueOf(matchnumber)});
     }

     /*查询所有的比赛项目Class表*/
     public Cursor SelectClass(String classno) {
          SQLiteDatabase db=this.getReadableDatabase();
          String sqlwhere;
          String[] args;
          // An empty classno selects every row through the always-true "1=1" with no arguments. A
          // null classno throws NullPointerException here. Both branches sort by description.
          if (classno.equals("")) {
               sqlwhere="1=1";
               args=null;
          }else{
               sqlwhere="description=?";
               args=new String[]{classno};
          }
          Cursor cursor=db.query(Class_Table, null,sqlwhere, args, null, null, "description");
          return cursor;
     }

     /*查询所有的Line表*/
     public Cursor SelectLine(String lineno) {
          SQLiteDatabase db=this.getReadableDatabase();
          String sqlwhere;
          String[] args;
          // This follows the same empty-means-all rule as SelectClass, but results are sorted by
          // id.
          if (lineno.equals("")) {
               sqlwhere="1=1";
               args=null;
          }else{
               sqlwhere="lineno=?";
               args=new String[]{lineno};
          }
          Cursor cursor=db.query(Line_Table, null,sqlwhere, args, null, null, "id");
          return cursor;
     }

     /*查询指定线路的站点*/
     public Cursor SelectStation(String lineno) {
          SQLiteDatabase db=this.getReadableDatabase();
          String sqlwhere="lineno=?";
          // The stations of one line come back ordered by stationno.
          Cursor cursor=db.query(Station_Table, null,sqlwhere, new String[]{String.valueOf(lineno)}, null, null, "stationno");
          return cursor;
     }


     /*查询MessageInfo表*/
     public Cursor SelectMessageInfo(String type) {
          SQLiteDatabase db=this.getReadableDatabase();
          String sqlwhere="type=?";
          // The newest messages come first because the rows are sorted descending on mtime.
          Cursor cursor=db.query(MessageInfo_Table, null,sqlwhere, new String[]{String.valueOf(type)}, null, null, "mtime desc");
          return cursor;
     }

     /*查询AllMessageInfo表*/
     public Cursor SelectAllMessageInfo(String type) {
          SQLiteDatabase db=this.getReadableDatabase();
          String sqlwhere="type=?";
          Cursor cursor=db.query(AllMessageInfo_Table, null,sqlwhere, new String[]{String.valueOf(type)}, null, null, "mtime desc");
          return cursor;
     }

     /*删除UserInfo表*/
     public void deleteuser(String type){
          SQLiteDatabase db=this.getWritableDatabase();
          // The argument is matched against the fromtype column, not a column named type.
          String sqlstr="delete from "+UserInfo_Table+" where fromtype=?";
          db.execSQL(sqlstr, new Object[]{String.valueOf(type)});
     }
     /*删除appinfo表*/
     public void deleteapp(String type){
          SQLiteDatabase db=this.getWritableDatabase();
          String sqlstr="delete from "+AppInfo_Table+" where fromtype=?";
          db.execSQL(sqlstr, new Object[]{String.valueOf(type)});
     }

     /*批量添加信息到appinfo*/
     public void insertappbybatch(String[] records,int appcount){
          SQLiteDatabase db=this.getWritableDatabase();

          // appinfo records need at least these ten pieces. The same split, quoting and rollback
          // rules apply as in the message batches.
          String[] TableElement={"ID","email","appname","packagename","image","message","sharedtime","fromtype","remark1","remark2"};

          db.beginTransaction();

          try {
               for (int j=0;j<appcount;j++){
                    String SqlStr="insert into "+AppInfo_Table+"(";
                    String[] DataElement=records[j].split("=WA=");
                    for (int i=0;i<TableElement.length;i++){
                         SqlStr=SqlStr+TableElement[i]+",";
                    }

                    SqlStr=SqlStr.substring(0, SqlStr.length()-1)+") values('";

                    for (int i=0;i<TableElement.length;i++){
                         SqlStr=SqlStr+DataElement[i].replace("'", "''")+"','";
                    }

                    SqlStr=SqlStr.substring(0, SqlStr.length()-2)+");";
                    db.execSQL(SqlStr);
               }
               db.setTransactionSuccessful();
          } finally {
               db.endTransaction();
          }
     }

     /*查询appinfo表*/
     public Cursor SelectAppInfo(String type) {
          SQLiteDatabase db=this.getReadableDatabase();

          String  sqlwhere="fromtype=?";
          Cursor cursor=db.query(AppInfo_Table, null, sqlwhere, new String[]{String.valueOf(type)}, null, null, null);
          return cursor;
     }

     /*批量添加信息到UserInfo*/
     public void insertuserbybatch(String[] records,int usercount){
          SQLiteDatabase db=this.getWritableDatabase();

          // userinfo records need 19 pieces. Every value, the password included, is stored as the
          // text that was sent.
          String[] TableElement={"ID","email","password","firstname","lastname","image","country","state","city","age","sex","cellphone",
                                 "something","uploadtime","likenumber","appnumber","fromtype","remark1","remark2"};

          db.beginTransaction();

          try {
               for (int j=0;j<usercount;j++){
                    String SqlStr="insert into "+UserInfo_Table+"(";
                    String[] DataElement=records[j].split("=WA=");
                    for (int i=0;i<TableElement.length;i++){
                         SqlStr=SqlStr+TableElement[i]+",";
                    }

                    SqlStr=SqlStr.substring(0, SqlStr.length()-1)+") values('";

                    for (int i=0;i<TableElement.length;i++){
                         SqlStr=SqlStr+DataElement[i].replace("'", "''")+"','";
                    }

                    SqlStr=SqlStr.substring(0, SqlStr.length()-2)+");";
                    db.execSQL(SqlStr);
               }
               db.setTransactionSuccessful();
          } finally {
               db.endTransaction();
          }
     }

     /*把数据添加到MyAndroids表*/
     public long insertMyAndroids(String record) {
          SQLiteDatabase db=this.getWritableDatabase();
          ContentValues cv=new ContentValues();
          // All nine pieces must be present or the loop throws before insert runs, and extra
          // pieces are ignored.
          String[] TableElement={"email","firstlastname","sexage","location","mobile","words","likenum","appnumber","userimg"};
          Log.d("WeAndroids", "Begin");
          String[] DataElement=record.split("=WA=");
          for (int i=0;i<TableElement.length;i++){
               // ContentValues binds values, so the text is stored as written: O'Neil stays O'Neil.
               cv.put(TableElement[i], DataElement[i]);
               Log.d("WeAndroids", TableElement[i]+" "+DataElement[i]);
          }
          // SQLiteDatabase.insert returns the new row id, or -1 when the row could not be
          // inserted, for example on a constraint conflict.
          long row=db.insert(MyAndroids_Table, null, cv);
          return row;
     }

    /* 删除表中image为空的记录*/
     public void ClearData(String tablename){
          SQLiteDatabase db=this.getWritableDatabase();
          // tablename is concatenated into the SQL unchecked and must name a table with an image
          // column. Only rows whose image is the empty string are removed, not rows where it is
          // NULL.
          String sqlstr="delete from "+tablename+" where image=''";
          db.execSQL(sqlstr);
     }

     /**
      * Deletes every MyAndroids row with this email. A null email matches the text "null".
      */
     public void deleteMyAndroids(String email){
          SQLiteDatabase db=this.getWritableDatabase();
          String sqlstr="delete from "+MyAndroids_Table+" where email=?";
          db.execSQL(sqlstr, new Object[]{String.valueOf(email)});
     }

     /*查询MyAndroids表*/
     public Cursor selectMyAndroids() {
          SQLiteDatabase db=this.getReadableDatabase();
          Cursor cursor=db.query(MyAndroids_Table, null, null, null, null, null, null);
          return cursor;
     }

     /*查询Androids表*/
     public Cursor selectAndroids(String email) {
          SQLiteDatabase db=this.getReadableDatabase();
          String SQLStr="email=?";
          // This reads the same MyAndroids table as selectMyAndroids, limited to rows with the
          // given email.
          Cursor cursor=db.query(MyAndroids_Table, null, SQLStr, new String[]{String.valueOf(email)}, null, null, null);
          return cursor;
     }
     /*插入userinfo表*/
     public long insertuser(String record) {
          SQLiteDatabase db=this.getWritableDatabase();
          ContentValues cv=new ContentValues();
          String[] TableElement={"ID","email","password","firstname","lastname","image","country","state","city","age","sex","cellphone",
                  "something","uploadtime","likenumber","appnumber","fromtype","remark1","remark2"};
          Log.d("WeAndroids", "Begin");
          String[] DataElement=record.split("=WA=");
          for (int i=0;i<TableElement.length;i++){
               cv.put(TableElement[i], DataElement[i]);
               // The password column is logged as "***" and every other field is logged as sent.
               // The insert result follows the same -1 rule as insertMyAndroids.
               Log.d("WeAndroids", TableElement[i]+" "+(TableElement[i].equals("password")?"***":DataElement[i]));
          }
          long row=db.insert(UserInfo_Table, null, cv);
          return row;
     }



     /*type=1查询全部countrylan表，否则按国家查询countrystate表*/
     public Cursor SelectCountryCity(String type,String Criteria) {
          Cursor cursor;
          SQLiteDatabase db=this.getReadableDatabase();
          // Only the exact string "1" selects the whole countrylan table. Any other value queries
          // countrystate by country, and a null type throws NullPointerException.
          if (type.equals("1")) {
               cursor=db.query(TABLE_CountryLan, null, null, null, null, null, null);
          }else{
               String  sqlwhere="country=?";
               cursor=db.query(TABLE_CountryState, null, sqlwhere, new String[]{String.valueOf(Criteria)}, null, null, null);
          }

          return cursor;
     }

     /*查询UserInfo表*/
     public Cursor SelectUserInfo(String type) {
          SQLiteDatabase db=this.getReadableDatabase();

          String  sqlwhere="fromtype=?";
          Cursor cursor=db.query(UserInfo_Table, null, sqlwhere, new String[]{String.valueOf(type)}, null, null, null);
          return cursor;
     }

     /*查询countrylan表，lan为空时查询全部，否则查询指定语言*/
     public Cursor SelectCountry(String lan) {
          SQLiteDatabase db=this.getReadableDatabase();
          String sqlwhere="language=?";
          // The arguments are built before the empty check, but a null lan still throws at
          // lan.equals. An empty lan drops the filter and returns every language, sorted by
          // country.
          String[] args=new String[]{String.valueOf(lan)};
          if (lan.equals("")) {
               sqlwhere=null;
               args=null;
          }
          Cursor cursor=db.query(TABLE_CountryLan, null, sqlwhere, args, null, null, "country");
          return cursor;
     }

     /*查询state表*/
     public Cursor SelectState(String country) {
          SQLiteDatabase db=this.getReadableDatabase();
          String sqlwhere="country=?";
          String[] args=new String[]{String.valueOf(country)};
          // An empty country returns every state row unordered, and a null country throws
          // NullPointerException at equals.
          if (country.equals("")) {
               sqlwhere=null;
               args=null;
          }
          Cursor cursor=db.query(TABLE_CountryState, null, sqlwhere, args, null, null, null);
          return cursor;
     }

}
