/*
 * Stores three values set only through setters and read back together by getUserListConditions as
 * newline-terminated lines in the order condition, area, happentime; unset values print as "null".
 */
package com.XML;

public class UserListConditions {

	private String condition;
	
	private String area;
	
	private String happentime;
	
	public void setcondition(String condition) {
		this.condition = condition;
	}
	
	public void setarea(String area) {
		this.area = area;
	}
	
	public void sethappentime(String happentime) {
		this.happentime = happentime;
	}

	public String getUserListConditions() {
		String str = "";
	
			str = str + this.condition + "\n";
			
			str = str + this.area + "\n";
			
			str = str + this.happentime + "\n";
					
		return str;
	}
	
}
