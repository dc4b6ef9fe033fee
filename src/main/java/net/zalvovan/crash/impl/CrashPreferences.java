/*
 * Wraps a private SharedPreferences file that stores a user name. initialize must run with a
 * non-null context before getUserName returns anything but an empty string. Its first successful
 * call also removes three other keys from the file, and later calls do nothing.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;

@Deprecated
public class CrashPreferences
{
	private static class PreferencesHolder {
        /**
         * Created lazily on the first getInstance call, not when the holder class loads.
         */
        private static CrashPreferences instance;
    }

	private SharedPreferences preferences;
    
    public static CrashPreferences getInstance(){
    	if(PreferencesHolder.instance == null)
    		PreferencesHolder.instance = new CrashPreferences();
        return PreferencesHolder.instance;
    }

	@Deprecated
    public void initialize(Context context){
    	if(context == null)
    		return;
    	
    	if(preferences == null){
    		preferences = context.getSharedPreferences("ZalvovanS.CrashReport", Context.MODE_PRIVATE);
    		
    		SharedPreferences.Editor defaultPrefEditor = preferences.edit();
    		defaultPrefEditor.remove("CrashReport.LastCrashPopup");
        	defaultPrefEditor.remove("CrashReport.Logging");
        	defaultPrefEditor.remove("CrashReport.Immediately");
        	defaultPrefEditor.commit();
    	}
    }
 
	@Deprecated
    public String getUserName(){
    	if(preferences == null)
    		return "";
    	
    	return preferences.getString("CrashReport.UserName", "");
    }
}
