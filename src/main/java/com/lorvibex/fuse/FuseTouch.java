/*
 * Turns Android touch and touchpad input into engine events sent through Jni.OnEvent, with one
 * implementation per platform level. getInstance picks the implementation from the SDK version,
 * first sending the engine one event whose last argument differs by level, and returns a single
 * instance created on first use. Callers set scale factors that map view coordinates to engine
 * coordinates. They then pass MotionEvents to onTouchEvent and configuration changes to
 * getKeypadChange, which reports hard-keyboard or navigation visibility changes as 0, 1 or 2.
 */
package com.lorvibex.fuse;

import android.content.res.Configuration;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

abstract class FuseTouch
{
    static final boolean mDebug = false;
    static final int PEVENT_JOYSTICK = 41;
    static final int PJOYSTICK_STICK = 1;
       
    //Singleton
    public static FuseTouch getInstance() 
    {
    	FuseTouch touch;
    	// Build.VERSION.SDK is a string, so it is parsed. Below Eclair only the first pointer's
    	// position is read, Eclair up to Gingerbread reports pointer ids, and later levels also
    	// handle touchpad sticks.
    	int ver = Integer.valueOf(Build.VERSION.SDK);

    	if( ver < Build.VERSION_CODES.ECLAIR ) //2.0
        {
       	 	Jni.OnEvent(1, 1, 0, 0, 0);
       	 	// Reading Holder.sInstance runs that holder's class initialisation, so each instance
       	 	// is built once, on first use, and the holders of levels not chosen are never built.
       	 	touch = PreEclair.Holder.sInstance;
        }
        else if( ver < Build.VERSION_CODES.GINGERBREAD )         
        {
        	Jni.OnEvent(1, 1, 0, 0, 0x10000);
        	touch = EclairAndBeyond.Holder.sInstance;
        }
        else
        {
        	Jni.OnEvent(1, 1, 0, 0, 0x10000);
        	touch = Gingerbread.Holder.sInstance;
        }
    	
    	return touch;
    }

    public abstract void setScale(float xscale, float yscale);
    
    public abstract boolean onTouchEvent(MotionEvent event);
    public abstract int getKeypadChange(Configuration newConfig, Configuration oldConfig);
    
    private static class PreEclair extends FuseTouch
    {
    	 private float m_fScreenXScale = 1.0f;
         private float m_fScreenYScale = 1.0f;
		
         public void setScale(float xscale, float yscale)
         {
        	 m_fScreenXScale = xscale;
        	 m_fScreenYScale = yscale;
         }

        public boolean onTouchEvent(MotionEvent event)
 		{
 			int action = event.getAction();
 			
 			// Positions are multiplied by the factors from setScale and truncated to int.
 			int x = (int) (event.getX() * m_fScreenXScale);
 			int y = (int) (event.getY() * m_fScreenYScale);
 			
 			// The pointer-index bits are shifted up by 8: a second pointer going down (action
 			// 0x105) is sent as 5 | 0x10000 = 0x10005.
 			Jni.OnEvent(1, 1, x, y, 
 						(action & MotionEvent.ACTION_MASK) | ((action & MotionEvent.ACTION_POINTER_INDEX_MASK) << 8));
 			return true;
 		}

        /**
         * Returns 0 when hard-keyboard visibility is unchanged, 2 when the keyboard becomes
         * exposed and 1 for any other change.
         */
        public int getKeypadChange(Configuration newConfig, Configuration oldConfig)
        {        	
        	if (newConfig.hardKeyboardHidden != oldConfig.hardKeyboardHidden) {
 				// The hardware keyboard state has changed.
 				int change = 1;
                 if (newConfig.hardKeyboardHidden ==
                     Configuration.KEYBOARDHIDDEN_NO) {
                     // The hardware keyboard is exposed.
                	 change = 2;
                 }
                 return change;
 			}
        	return 0;
        }
        

    	private static class Holder 
	    {
	        private static final PreEclair sInstance = new PreEclair();
	    }
    }
    
    private static class EclairAndBeyond extends FuseTouch
    {
  	 	private float m_fScreenXScale = 1.0f;
        private float m_fScreenYScale = 1.0f;
		
        public void setScale(float xscale, float yscale)
        {
       	 m_fScreenXScale = xscale;
       	 m_fScreenYScale = yscale;
        }

        public  boolean onTouchEvent(MotionEvent event)
 		{
 			int i, n;
 			int action = event.getAction();
 				
 			// Actions below ACTION_POINTER_DOWN (down, up, move, cancel, outside) carry no pointer
 			// index. A move reports every pointer; the others report only index 0.
 			if (action < MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE)
 			{
 				n = 1;
 				if (action == MotionEvent.ACTION_MOVE) 
 					n = event.getPointerCount();
 				for (i = 0; i < n; i++)
 				{
 	 				int x, y;
 	 				action = event.getAction();
 	 				int pid = event.getPointerId(i);
 	 				int fid = event.findPointerIndex(pid);

             		x = (int) (event.getX(fid) * m_fScreenXScale);
             		y = (int) (event.getY(fid) * m_fScreenYScale);	           		

             		// Each pointer id is sent as id+1 in the upper 16 bits, so id 0 is still
             		// non-zero: id 2 lifting (ACTION_UP, 1) gives 1 | 0x30000 = 0x30001.
             		Jni.OnEvent(1, 1, x, y, (action & MotionEvent.ACTION_MASK) | ((pid+1)<<16));
 				}
 			}
 			else 
 			{
 				int x, y;
 				// The bits above the action byte hold the pointer's index; the engine gets its id.
 				int fid = (action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
 				int pid = event.getPointerId(fid);
 				
         		x = (int) (event.getX(fid) * m_fScreenXScale);
         		y = (int) (event.getY(fid) * m_fScreenYScale);	           		
         		
         		
 				Jni.OnEvent(1, 1, x, y, (action & MotionEvent.ACTION_MASK) | ((pid+1)<<16));
 			}
         	
 			return true;
 		}
        
        public int getKeypadChange(Configuration newConfig, Configuration oldConfig)
        {        	
        	if (newConfig.hardKeyboardHidden != oldConfig.hardKeyboardHidden) 
        	{
 				// The hardware keyboard state has changed.
 				int change = 1;
                 if (newConfig.hardKeyboardHidden ==
                     Configuration.KEYBOARDHIDDEN_NO) 
                 {
                     // The hardware keyboard is exposed.
                	 change = 2;
                 }
                 return change;
 			}
 			else if (newConfig.navigationHidden != oldConfig.navigationHidden) 
 			{
 				int change = 1;
	            if (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO) 
	            {
	                change = 2;
	            }
	            return change;
 			}
        	return 0;
        }
        

    	private static class Holder 
	    {
	        private static final EclairAndBeyond sInstance = new EclairAndBeyond();
	    }
    }  
    
    private static class Gingerbread extends FuseTouch
    {    
        static final boolean mDebug = false;
        
        private float m_fScreenXScale = 1.0f;
        private float m_fScreenYScale = 1.0f;
        
        public void setScale(float xscale, float yscale)
        {
       	 m_fScreenXScale = xscale;
       	 m_fScreenYScale = yscale;
        }

        public  boolean onTouchEvent(MotionEvent event)
 		{
 			int i;
 			int action = event.getAction();

 			// Touchpad input drives two virtual sticks instead of touch points, using raw
 			// coordinates without the scale factors.
 			if(InputDevice.SOURCE_TOUCHPAD == event.getSource())
 			{
 				//Scale Joystick
 				int ow, oh;
 	    		// The touchpad area is fixed at 966 by 360. The left half centres on x 193 (966/5)
 	    		// and the right half on 773; y centres on 180, with up positive.
 	    		ow = 966;
 	    		oh = 360;
 	    		int stickX = (int) event.getX();
 	    		int stickY = (int) event.getY();

 	    		int sx = ow/5;
 	    		int stick = 0;
 	    		
 	    		if(stickX>(ow/2))
 	    		{
 	    			stick = 1;
 	    			sx = ow-(ow/5);
 	    		}

 	    		stickX = stickX-sx;
 	    		stickY = 180-stickY;
 	    		
 	    		// Offsets become 16.16 fixed point, 0x10000 per 128 pixels across and per 120
 	    		// pixels down, then are clamped to plus or minus 0x10000. Example: x 700 and y 100
 	    		// select the right stick and give (700-773)*65536/128 = -37376 and 80*65536/120 =
 	    		// 43690.
 	    		stickX=stickX*0x10000/128;
 	    		stickY=stickY*0x10000/120;
 	    		
 	    		if(stickX>0x10000)
 	    		{
 	    			stickX = 0x10000;
 	    		}
 	    		
 	    		if(stickX<-0x10000)
 	    		{
 	    			stickX = -0x10000;
 	    		}
 	    		
 	    		if(stickY>0x10000)
 	    		{
 	    			stickY = 0x10000;
 	    		}
 	    		
 	    		if(stickY<-0x10000)
 	    		{
 	    			stickY = -0x10000;
 	    		}
 	    			     			
 	      		// Lifting the finger recentres the stick.
 	      		if(action == MotionEvent.ACTION_UP)
 	    		{
 	      			stickX = 0;
 	      			stickY = 0;
 	    		}
 	     		
 				// Stick events use type 3 and send the stick index last, 0 for left and 1 for
 				// right.
 				Jni.OnEvent(1, 3, stickX, stickY, stick);
 			}
 			else //Touch input
 			{
 				int pointCount = event.getPointerCount();
 				// A move with several pointers reports each one by id. Any other action, including
 				// a single-pointer move, reports only the pointer at the action's index, which is
 				// 0 for actions that carry no index.
 				if(action == MotionEvent.ACTION_MOVE && pointCount > 1)
 				{
	 				for (i = 0; i < pointCount; i++) 
	 				{
					  int id = event.getPointerId(i); // The pointer id is not guaranteed to be 0, 1, 2, etc. Let's find its index...	 	 				
					  int x, y;
					  int fid = event.findPointerIndex(id);
					  	            		
	            	  x = (int) (event.getX(fid) * m_fScreenXScale);
	            	  y = (int) (event.getY(fid) * m_fScreenYScale);
	            	  Jni.OnEvent(1, 1, x, y, (action & MotionEvent.ACTION_MASK) | ((id+1)<<16));								 		
	 				
	 				}
 				}
	 			else 
	 			{
					int x, y;
					int fid = (action >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
					int id = event.getPointerId(fid);

					x = (int) (event.getX(fid) * m_fScreenXScale);
					y = (int) (event.getY(fid) * m_fScreenYScale);	           		
	           		
					Jni.OnEvent(1, 1, x, y, (action & MotionEvent.ACTION_MASK) | ((id+1)<<16));
	 			}
 			}
 			return true;
 		}
        
        public int getKeypadChange(Configuration newConfig, Configuration oldConfig)
        {        	
 			if (newConfig.hardKeyboardHidden != oldConfig.hardKeyboardHidden) 
 			{
 				// The hardware keyboard state has changed.
 				int change = 1;
                 if (newConfig.hardKeyboardHidden ==
                     Configuration.KEYBOARDHIDDEN_NO) 
                 {
                     // The hardware keyboard is exposed.
                	 change = 2;
                 }
                 return change;
 			}
 			else if (newConfig.navigationHidden != oldConfig.navigationHidden) 
 			{
 				int change = 1;
	            if (newConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO) 
	            {
	                change = 2;
	            }
	            return change;
 			}
        	
        	return 0;
        }      

    	private static class Holder 
	    {
	        private static final Gingerbread sInstance = new Gingerbread();
	        
	    }
    }
}
