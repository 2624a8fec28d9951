/*
 * Stores strings in the app's default SharedPreferences and keeps a comma-separated list under one
 * key. ReadArray splits that list, AddElementSP prepends to it, DeleteElementSP rewrites it
 * without one entry, and searchElementSP looks for a whole entry. Each call fetches the
 * preferences again, and writes go through commit, so a write is finished before the call returns.
 */
package com.dalrivia.rn_qrcode_reader.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreferencesHandler {
	 
	/**
	 * Reassigned on every call, so it only holds the preferences fetched last.
	 */
	private SharedPreferences prefs;
 
    public void putStringPreference(String preferencename, String preferencevalue, Context context)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
         
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(preferencename, preferencevalue);
 
        // commit writes synchronously; its success result is not checked.
        prefsEditor.commit();
    }
 
 
    public String getStringPreference(String preferencename, String defaultvalue, Context context)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
         
        String result = prefs.getString(preferencename, defaultvalue);
 
        return result;
    } 
    
    public List<String> ReadArray(String SPName, Context context) {
    	// An empty or missing value splits into a list holding one empty string, not an empty
    	// list.
    	String strAddresses = getStringPreference(SPName, "", context);
    	List<String> list =
            new ArrayList<String>(Arrays.asList(strAddresses.split(",")));
   
    	return list;
    	
    }
     
    /**
     * No duplicate check: adding an entry that is already stored stores it twice.
     */
    public void AddElementSP(String NewElement, String SPName, Context context) {
    	
    	String strAddresses = getStringPreference(SPName, "", context);
    	
    	if(strAddresses.equals("")) {
    		
    		putStringPreference(SPName, NewElement, context);
    		
    	} else {
    		
    		// The newest entry goes first: adding x to "a,b" stores "x,a,b".
    		putStringPreference(SPName, NewElement + "," + strAddresses, context);
    		
    	}   	
    	
    	
    }
     
    public void DeleteElementSP(String OldElement, String SPName, Context context) {
    	String strAddresses = getStringPreference(SPName, "", context);
    	if(!strAddresses.equals("")) {
	    	
	    	// Only the entry equal to the element is removed. Removing "a" from "c,a,b" stores "c,b",
	    	// and "ba" stays.
	    	List<String> list = ReadArray(SPName, context);
	    	// Removes only the first equal entry: deleting a from "a,b,a" stores "b,a".
	    	list.remove(OldElement);
	    	strAddresses = TextUtils.join(",", list);
	    	putStringPreference(SPName, strAddresses, context);
	    	
    	} 	
    	    	
    }
    
    public boolean searchElementSP (String Element, String SPName, Context context) {
    	boolean res = false;
    
    	String strAddresses = getStringPreference(SPName, "", context);
    	
    	if(!strAddresses.equals("")) {
    	
    		// Returns false when nothing is stored under SPName. Only a whole entry matches.
    		int index = ReadArray(SPName, context).indexOf(Element);
    		
    		if(index != -1)
    			res = true;
    		else
    			res = false; 
    		
    	}  
    	
		return res;
    	
    }
    
}
