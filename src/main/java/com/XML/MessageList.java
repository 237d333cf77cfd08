/*
 * Carries one message entry as fifteen independent text fields: every setter stores its argument
 * as given and every getter hands it back, with no checks or conversion. Fields start as null, so
 * a reader gets null for anything never set.
 */
package com.XML;

public class MessageList {
     
	private String uname;
	
	/**
	 * mtime is plain text, so ordering entries by it compares strings, not times, unless the
	 * caller parses it first.
	 */
	private String mtime;
	
	private String url;
	
	private String type;
	
	private String uemail;
	
	private String iemail;
	
	/**
	 * replynumber is stored as a String, so callers must parse it before counting or comparing it
	 * as a number; a non-numeric or empty value is stored unchanged.
	 */
	private String replynumber;
	
	/**
	 * The accessors for this field are setwhere and getwhere; where and when are ordinary
	 * identifiers in Java, not reserved words.
	 */
	private String where;
	
	private String when;
	
	private String message;
	
	private String title;

	private String image;
	
	private String mid;
	
	private String iname;
	
	private String ilogo;

	public void setuname(String uname) {
		this.uname = uname;
	}

	public String getuname() {
		return uname;
	}
	
	public void setmtime(String mtime) {
		this.mtime = mtime;
	}

	public String getmtime() {
		return mtime;
	}
	
	public void seturl(String url) {
		this.url = url;
	}

	public String geturl() {
		return url;
	}
	
	public void settype(String type) {
		this.type = type;
	}

	public String gettype() {
		return type;
	}
	
	public void setuemail(String uemail) {
		this.uemail = uemail;
	}

	public String getuemail() {
		return uemail;
	}
	
	public void setiemail(String iemail) {
		this.iemail = iemail;
	}

	public String getiemail() {
		return iemail;
	}
	
	public void setreplynumber(String replynumber) {
		this.replynumber = replynumber;
	}

	public String getreplynumber() {
		return replynumber;
	}
	
	public void setwhere(String where) {
		this.where = where;
	}

	public String getwhere() {
		return where;
	}
	
	public void setwhen(String when) {
		this.when = when;
	}

	public String getwhen() {
		return when;
	}
	
	public void setmessage(String message) {
		this.message = message;
	}

	public String getmessage() {
		return message;
	}
	
	public void settitle(String title) {
		this.title = title;
	}

	public String gettitle() {
		return title;
	}
	
	public void setimage(String image) {
		this.image = image;
	}

	public String getimage() {
		return image;
	}
	
	public void setmid(String mid) {
		this.mid = mid;
	}

	public String getmid() {
		return mid;
	}
	
	public void setiname(String iname) {
		this.iname = iname;
	}

	public String getiname() {
		return iname;
	}
	
	public void setilogo(String ilogo) {
		this.ilogo = ilogo;
	}

	public String getilogo() {
		return ilogo;
	}
	
}
