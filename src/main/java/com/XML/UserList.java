/*
 * Holds one user record as seven text fields. UserListHandler fills one instance per user and
 * collects it, and getUserList can then render the record as newline-separated text in a fixed
 * field order.
 */
package com.XML;

public class UserList {
    
	private String userid;
	
	private String username;
	
	private String userlogo;
	
	private String userage;

	private String usermobile;

	private String recentactions;
	
	private String userwords;
	
	public void setuserid(String userid) {
		this.userid = userid;
	}

	public String getuserid() {
		return userid;
	}
	
	public void setusername(String username) {
		this.username = username;
	}

	public String getusername() {
		return username;
	}
	
	public void setuserlogo(String userlogo) {
		this.userlogo = userlogo;
	}

	public String getuserlogo() {
		return userlogo;
	}
	
	public void setuserage(String userage) {
		this.userage = userage;
	}

	public String getuserage() {
		return userage;
	}
	
	public void setrecentactions(String recentactions) {
		this.recentactions = recentactions;
	}

	public String getrecentactions() {
		return recentactions;
	}
	
	public void setusermobile(String usermobile) {
		this.usermobile = usermobile;
	}

	public String getusermobile() {
		return usermobile;
	}
	 
	public void setuserwords(String userwords) {
		this.userwords = userwords;
	}

	public String getuserwords() {
		return userwords;
	}
	
	/**
	 * Appends userid, username, userlogo, userage, usermobile, recentactions and userwords, each
	 * followed by a newline, so the result always has seven lines. Unset fields appear as the text
	 * "null" because string concatenation converts null that way. For example, with only userid
	 * "7" set, the result starts "7\nnull\n".
	 */
	public String getUserList() {
		String str = "";
	
			str = str + this.userid + "\n";
			
			str = str + this.username + "\n";
			
			str = str + this.userlogo + "\n";
			
			str = str + this.userage + "\n";
			
			str = str + this.usermobile + "\n";
			
			str = str + this.recentactions + "\n";
			
			str = str + this.userwords + "\n";
				
		return str;
	}
	
}
