/*
 * Groups seven summary values as text in a mutable bean; each setter overwrites its field and each
 * getter returns it untouched, or null if it was never set.
 */
package com.XML;

public class Summary {
	private String global;
	
	private String country;

	private String state;

	private String activities;
	
	private String news;

	private String wall;
	
	/**
	 * Like every field here, apps is stored as a String, so arithmetic or numeric sorting needs
	 * the caller to parse it first.
	 */
	private String apps;
	
	public void setglobal(String global) {
		this.global = global;
	}

	public String getglobal() {
		return global;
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
	
	public void setactivities(String activities) {
		this.activities = activities;
	}

	public String getactivities() {
		return activities;
	}
	
	public void setnews(String news) {
		this.news = news;
	}

	public String getnews() {
		return news;
	}
	
	public void setwall(String wall) {
		this.wall = wall;
	}

	public String getwall() {
		return wall;
	}
	
	public void setapps(String apps) {
		this.apps = apps;
	}

	public String getapps() {
		return apps;
	}
	
}
