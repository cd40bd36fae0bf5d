package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class Fuse extends Activity
{	
	static final boolean mDebug = false;
	static final String LOG_TAG = "Fuse";
	private MainTask mMainTask = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        System.gc();
        
        mMainTask = new MainTask(this, getPackageCodePath(), getResources().getConfiguration());
	    setContentView(mMainTask.GetView());	
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	if(mMainTask != null)
    	{			    	
    		mMainTask.onPause(true);
    	}    	
    }
    
    @Override
    protected void onResume()
    {
       super.onResume(); 
       if(mMainTask != null)
	   {
	        mMainTask.onResume();
	   }
       
       System.gc();
    }	
    
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	
    	// mMainTask is cleared after onLeave, so any lifecycle callback arriving later is skipped
    	// by the null checks.
    	if(mMainTask != null)
    		mMainTask.onLeave();
    	mMainTask = null;    	    
    	
    	// Ending the process here means static state, such as the Facebook session and the
    	// InputDialog fields, never carries over into a new activity instance.
    	System.exit(0);
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	if(mMainTask != null)
    		mMainTask.onConfigurationChanged(newConfig);    	
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Every activity result goes to FuseFaceBook's receiver, whatever its requestCode; nothing
    	// else handles results here.
    	Intent intent = new Intent("com.lorvibex.fuse.custom.message");
    	if(data != null)
    		intent.putExtras(data);
    	intent.putExtra("type", "activityResult");
    	intent.putExtra("requestCode", requestCode);
    	intent.putExtra("resultCode", resultCode);
    	sendBroadcast(intent);
    }
}
