/*
 * Keeps the first instance ever created as the shared one that getInstance returns, and holds the
 * Application whose context other code asks for.
 */
package com.lordara.libs;

import android.app.Application;
import android.content.Context;

public class AppContainer {
	static AppContainer share;
	Application application;
	public AppContainer() {
		if (share == null) {
			share=this;
		}
	} 
	
	
	public static AppContainer getInstance(){
		if (share==null) {
			share=new AppContainer();
		}
		return share;
	}
	
	public  void initApplication(Application application){
		this.application=application;
	}
	
	public Context getApplicationContext(){
		// Throws NullPointerException until initApplication has been called on this instance.
		return application.getApplicationContext();
	}
	
	
	
	
	
	
	
	
}
