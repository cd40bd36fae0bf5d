/*
 * Wraps an Activity to open URLs in an outside viewer and to read device and SIM details as plain
 * strings for the caller. Each getter works on its own. The telephony getters look up the service
 * on every call and fall back to the literal text "null" when the service is absent.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

public class FuseSystem {
	static final String LOG_TAG 		= "Fuse";
	static final boolean mDebug = false;

	Activity		mContext;
	
	/**
	 * The activity is kept for the object's whole life and is used both to start intents and to
	 * look up system services.
	 */
	public FuseSystem (Activity context) {
		mContext = context;
	}

	public void LaunchUrl(String URL){
		// ACTION_VIEW lets the system choose whichever installed app handles the URI scheme;
		// startActivity throws if no app can handle it.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		mContext.startActivity(i);
	}
	 
	public String GetIMEI() 
	{
	    TelephonyManager tman = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
	    
		// The four telephony getters return the four-character string "null", not a Java null,
		// when the service is missing; the platform call itself may still return null.
		String szimeinr = "null";	    
	    if ( tman != null ) {szimeinr = tman.getDeviceId();} 
	    return szimeinr;
	}

	public String GetPhoneNr() 
	{
	    TelephonyManager tman = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
	    
		String szphonenr = "null";	    
	    if ( tman != null ) {szphonenr = tman.getLine1Number();} 
	    return szphonenr;
	}

	public String GetCountryCode() 
	{
	    TelephonyManager tman = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
	    
		String countryISO = "null";	    
	    if ( tman != null ) {countryISO = tman.getSimCountryIso();} 
	    return countryISO;
	}

	public String GetOperatorName() 
	{
	    TelephonyManager tman = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
	    
		String operatorname = "null";	    
	    if ( tman != null ) {operatorname = tman.getSimOperatorName();} 
	    return operatorname;
	}

	public String GetPlatformVersion() 
	{
		// SDK is the API level as a string, e.g. "8".
		return Build.VERSION.SDK;
	}

	public String GetModelName() 
	{
		return Build.MODEL;
	}
}
