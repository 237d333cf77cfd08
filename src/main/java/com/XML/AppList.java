/*
 * Holds one record of seven text values as a plain mutable bean: each setter stores its argument
 * unchanged and each getter returns it, with no validation or trimming. Nothing is set on
 * construction, so every getter returns null until its setter has run.
 */
package com.XML;

public class AppList {

	private String ID;

	private String appname;

	private String packagename;
	
	private String email;

	private String message;
	
	/**
	 * sharedtime is kept as text, so ordering records by it compares strings unless the caller
	 * parses it first.
	 */
	private String sharedtime;

	private String image;

	public void setid(String ID){
		this.ID = ID;
	}
	
	public String getid() {
		return ID;
	}
	
	public void setappname(String appname) {
		this.appname = appname;
	}

	public String getappname() {
		return appname;
	}
	
	public void setpackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getpackagename() {
		return packagename;
	}
	
	public void setemail(String email) {
		this.email = email;
	}

	public String getemail() {
		return email;
	}
	
	public void setmessage(String message) {
		this.message = message;
	}

	public String getmessage() {
		return message;
	}
	
	public void setsharedtime(String sharedtime) {
		this.sharedtime = sharedtime;
	}

	public String getsharedtime() {
		return sharedtime;
	}
	
	public void setimage(String image) {
		this.image = image;
	}

	public String getimage() {
		return image;
	}
	
}
