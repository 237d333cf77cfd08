/*
 * Holds process-wide state that activities share through getApplication(): an email, a register
 * flag and a resume flag, each with a plain getter and setter.
 */
package com.dalvinor;

import android.app.Application;

   public class AppParameter extends Application
   {
	 	private String email;
	 	/**
	 	 * When AppSearch finishes an upload and this is false, it also finishes the stored
	 	 * WeAndroids instance.
	 	 */
	 	private boolean register;
	 	private boolean needresume;
	 	
	 	
	 	public String getEmail(){
	 		return email;
	 	}
	 
	 	public void setEmail(String email){
	 		this.email = email;
	 	}
	 	
	 	public boolean getRegister(){
	 		return this.register;
	 	}
	 	 
	 	public void setRegister(boolean register){
	 		this.register = register;
	 	}
	 	
	 	public boolean getResume(){
	 		return this.needresume;
	 	}
	 	 
	 	public void setResume(boolean resume){
	 		this.needresume = resume;
	 	}
	 
	   @Override
	   public void onCreate() 
	   {
	        super.onCreate();
	       
	   }
	 
	   @Override
	   public void onTerminate() 
	   {
	       super.onTerminate();
	   }
   }
