/*
 * Mutable holder for one user profile as text fields: each public setter stores its argument
 * unchanged and the matching getter returns it, with no validation or conversion. Values such as
 * age, birthday and uploadtime are kept as Strings, so callers must parse them before any
 * arithmetic or ordering.
 */
package com.XML;

public class WAUserList {

	/**
	 * ID is stored as a String, so two IDs compare by their text: "07" and "7" are different
	 * values under equals.
	 */
	private String ID;

	private String appnumber;

	private String likenumber;
  
	private String email;
	
	private String firstname;

	private String lastname;

	private String image;
	
	private String country;
	
	private String state;
	
	private String city;
	
	private String age;
	
	private String sex;
	
	/**
	 * cellphone is plain text with no format check; any string, including an empty one, is
	 * accepted.
	 */
	private String cellphone;
	
	private String something;
	
	/**
	 * uploadtime is kept as text, so sorting by it is lexical unless the caller converts it.
	 */
	private String uploadtime;

	private String birthday;
	
	private String classtxt;
	  
	private String password;
	  
	public void setclasstxt(String classtxt) {
		this.classtxt = classtxt;
	}
 
	public String getclasstxt() {
		return classtxt;
	}
	
	 
	public void setbirthday(String birthday) {
		this.birthday = birthday;
	}
 
	public String getbirthday() {
		return birthday;
	}
	
	/**
	 * The ID accessors are setID and getID, while the other fields use lower-case names after set
	 * and get.
	 */
	public void setID(String ID) {
		this.ID = ID;
	}
 
	public String getID() {
		return ID;
	}
	
	public void setappnumber(String appnumber) {
		this.appnumber = appnumber;
	}
 
	public String getappnumber() {
		return appnumber;
	}
	
	public void setlikenumber(String likenumber) {
		this.likenumber = likenumber;
	}
 
	public String getlikenumber() {
		return likenumber;
	}
	
	public void setemail(String email) {
		this.email = email;
	}
 
	public String getemail() {
		return email;
	}
	
	public void setfirstname(String firstname) {
		this.firstname = firstname;
	}
 
	public String getfirstname() {
		return firstname;
	}
	
	public void setlastname(String lastname) {
		this.lastname = lastname;
	}
 
	public String getlastname() {
		return lastname;
	}
	
	public void setimage(String image) {
		this.image = image;
	}
 
	public String getimage() {
		return image;
	}
	
	public void setcountry(String country) {
		this.country = country;
	}
 
	public String getcountry() {
		return country;
	}
	
	public void setstate(String state) {
		this.state = state;
	}
 
	public String getstate() {
		return state;
	}
	
	public void setcity(String city) {
		this.city = city;
	}
 
	public String getcity() {
		return city;
	}
	
	public void setage(String age) {
		this.age = age;
	}
 
	public String getage() {
		return age;
	}
	
	public void setsex(String sex) {
		this.sex = sex;
	}
 
	public String getsex() {
		return sex;
	}
	
	public void setcellphone(String cellphone) {
		this.cellphone = cellphone;
	}
 
	public String getcellphone() {
		return cellphone;
	}
	
	public void setsomething(String something) {
		this.something = something;
	}
 
	public String getsomething() {
		return something;
	}
	
	public void setuploadtime(String uploadtime) {
		this.uploadtime = uploadtime;
	}
 
	public String getuploadtime() {
		return uploadtime;
	}
	
}
