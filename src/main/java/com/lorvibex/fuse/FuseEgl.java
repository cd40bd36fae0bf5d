/*
 * Sets up and manages an EGL display, config, context and window surface for the given
 * SurfaceHolder. EglCreate must run first: it picks a config from the caller's attributes or
 * built-in defaults, tries to create a context and surface across several configs, and falls back
 * to a 16-bit colour config if none works. Afterwards, ActivateEgl recreates or drops only the
 * window surface and keeps the context. swap presents frames and reports a lost context, and
 * endEgl releases surface, context and display in that order.
 */
package com.lorvibex.fuse;

import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class FuseEgl 
{
	static final boolean mDebug = false;
	static final String LOG_TAG = "FuseEgl";
	
	/**
	 * Attribute key placed in contextAttrib to request client version 2 from eglCreateContext.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	
	private EGL10 mEgl = null;
	private EGLDisplay mEglDisplay;
	private EGLSurface mEglSurface;
	private EGLConfig mEglConfig = null;
	private EGLContext mEglContext;
	
	private SurfaceHolder mSurfaceHolder;
	
	public FuseEgl(SurfaceHolder surfaceholder)
	{
		mSurfaceHolder = surfaceholder;
	}
	
	public void Activate(boolean activate)
	{
		ActivateEgl(activate);
	}
	
	public void end()
	{
		endEgl();
	}
	
	public boolean EglUpdateDisplay()
	{
		return swap();
	}

	private boolean swap() 
	{		
		// With no surface there is nothing to present, so this counts as success; false comes only
		// from EGL_CONTEXT_LOST after a swap.
		if(mEglSurface != null)
		{
			boolean success = true;			
			
			mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
			if(mEgl.eglGetError() == EGL11.EGL_CONTEXT_LOST)
			{
				Log.e(LOG_TAG, "Error Contextlost");		       
				success = false;
			}
			return success;
		}
		else
			return true;
	}
	
	public boolean EglCreate(int[] userconfig)
	{			
		int bestindex = -1;
		int evenbetterindex = -1;		
		// Passed to eglCreateContext only when the requested renderable type is ES2.
		int[] contextAttrib = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
		int[] version = new int[2];
		
		EGL10 egl = (EGL10) EGLContext.getEGL();
		mEgl = egl;
		EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);		
		mEglDisplay = dpy;
		mEglSurface = null;
		egl.eglInitialize(dpy, version);
		
		
		{
			int[] num_config = new int[1];
			// Defaults used when the caller gives none: at least 24 depth bits, no alpha, no
			// multisampling, 5 red bits and an ES1 context.
			int depth = 24;
			int alpha = 0;
			int samples = 0;		
			int rbits = 5;
			int wantedAPI = 1; //EGL_OPENGL_ES_BIT
			
			int[] value = new int[1];
			
			// With no config list, this call only counts the available configs, which sizes
			// configList.
			egl.eglChooseConfig(dpy, null, null, 1, num_config);
			int maxconfigs = num_config[0];
			EGLConfig[] configList = new EGLConfig[maxconfigs];		
			mEglConfig = null;
			
			if(userconfig != null)
			{
				// The user config must be terminated by EGL_NONE
				for(int i=0;;i++)
				{										
					// Attributes are read as key/value pairs. Alpha is tested on its own, so it
					// also reaches the chain below, where it matches nothing.
					if(userconfig[2*i] == EGL10.EGL_ALPHA_SIZE)
						alpha = userconfig[2*i+1];
					
					if(userconfig[2*i] == EGL10.EGL_RED_SIZE)
						rbits = userconfig[2*i+1];
					else if(userconfig[2*i] == EGL10.EGL_DEPTH_SIZE)
						depth = userconfig[2*i+1];
					else if(userconfig[2*i] == EGL10.EGL_RENDERABLE_TYPE)
					{
						int api = userconfig[2*i+1];
						if(api == 4) //EGL_OPENGL_ES2_BIT
							wantedAPI = 2;
					}
					//Strip EGL_MAX_PBUFFER_WIDTH
					else if(userconfig[2*i] == EGL10.EGL_MAX_PBUFFER_WIDTH)
					{
						userconfig[2*i] = EGL10.EGL_NONE;
						userconfig[2*i+1] = EGL10.EGL_NONE;
					}
					//Strip EGL_MAX_PBUFFER_HEIGHT
					else if(userconfig[2*i] == EGL10.EGL_MAX_PBUFFER_HEIGHT)
					{
						userconfig[2*i] = EGL10.EGL_NONE;
						userconfig[2*i+1] = EGL10.EGL_NONE;
					}
					else if(userconfig[2*i] == EGL10.EGL_NONE)
					{
						// On reaching the terminator, the edited list goes to eglChooseConfig and
						// its first match becomes the starting config.
						egl.eglChooseConfig(dpy, userconfig, configList, num_config[0], num_config);
						if (num_config[0] > 0) 
						{
		                    mEglConfig = configList[0];										                        
		                }
						break;
					}
				}			
			}
			
			// Without a match from the caller's list, every config is listed; otherwise the filter
			// below runs over the caller-matched configs.
			if(mEglConfig == null)			
				egl.eglChooseConfig(dpy, null, configList, num_config[0], num_config);
			
			// A config passes when its depth is at least the wanted depth, its alpha equals the
			// wanted alpha, it has no sample buffers and it is not non-conformant. bestindex ends
			// at the last passing config and evenbetterindex at the last one with the wanted red
			// bits; the scan stops early at such a config whose native-renderable flag is 0.
			for(int i=0;i<num_config[0];i++)
			{
				egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_DEPTH_SIZE, value);
				if(value[0] < depth)
					continue;
					   
				egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_ALPHA_SIZE, value);
				if(value[0] != alpha)
					continue;

				egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_SAMPLE_BUFFERS, value);
				if(value[0] > samples)
					continue;

				egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_CONFIG_CAVEAT, value);
				if (value[0] == EGL10.EGL_NON_CONFORMANT_CONFIG)		
					continue;

				bestindex = i;
				
				egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_RED_SIZE, value);
				if(value[0] == rbits)
				{
					evenbetterindex = i;
					egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_NATIVE_RENDERABLE, value);
					if(value[0] == 0)
						break;
				}
			}
			
			if(bestindex >= 0)
			{
				// A match on red size is preferred over a config that only passed the filter.
				if(evenbetterindex >= 0)
				{
					mEglConfig = configList[evenbetterindex];
				}
				else
				{
					mEglConfig = configList[bestindex];
				}
				
				//Test with choosen config
				for(int i=0;i<num_config[0];i++)
				{
					mEglContext = egl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, (wantedAPI == 2) ? contextAttrib : null);
					mEglSurface  = egl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurfaceHolder, null);
									
					if(egl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext))
						break;
					
					egl.eglDestroySurface(mEglDisplay, mEglSurface);
					egl.eglDestroyContext(mEglDisplay, mEglContext);
					mEglSurface = null;
					mEglContext = null;
					mEglConfig = configList[i];
				}				
			}
			
			// Reached when no config passed the filter or every attempt failed.
			if (mEglSurface == null )
			{
				//Lets fall back and try a safe config
				int[] attrs = 
				{
					EGL10.EGL_RED_SIZE,	5,
					EGL10.EGL_GREEN_SIZE, 6,
					EGL10.EGL_BLUE_SIZE, 5,
					EGL10.EGL_ALPHA_SIZE, 0,
					EGL10.EGL_DEPTH_SIZE, 16,
					EGL10.EGL_STENCIL_SIZE, 0,
					EGL10.EGL_NONE, EGL10.EGL_NONE					
				};
				
				egl.eglChooseConfig(dpy, attrs, configList, maxconfigs, num_config);
				// If not even these minimal attributes match a config, the process ends.
				if (num_config[0] == 0)
		        {			 			 
		            Log.e(LOG_TAG, "eglChooseConfig failed");
		            System.exit(1);
		        }			 
		 
				int i;
				for(i=0;i<num_config[0];i++)
				{
					egl.eglGetConfigAttrib(dpy, configList[i], EGL10.EGL_ALPHA_SIZE, value);
					if(value[0] == alpha)
						break;
				}

				// If no config has the wanted alpha, the first one is used.
				if(i == num_config[0])
					i = 0;
				
				mEglConfig = configList[i];
				
				for(i=0;i<num_config[0];i++)
				{
					mEglContext = egl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT, (wantedAPI == 2) ? contextAttrib : null);
					mEglSurface  = egl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurfaceHolder, null);
									
					if(egl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext))
						break;
					
					egl.eglDestroySurface(mEglDisplay, mEglSurface);
					egl.eglDestroyContext(mEglDisplay, mEglContext);
					mEglSurface = null;
					mEglContext = null;
					mEglConfig = configList[i];
				}
			}			
	        
	        egl.eglGetConfigAttrib(dpy, mEglConfig, EGL10.EGL_ALPHA_SIZE, value);	        
	        if(value[0] > 0) 
			{
			}
		}		
		
		// True only when a surface was created and made current.
		return mEglSurface != null;	
	}
	
	
	/**
	 * With activate true, unbinds and destroys any existing surface, then binds a new one built
	 * from the same config and context; if that fails, the process ends. With activate false, it
	 * only unbinds and destroys the surface. Does nothing until EglCreate has set mEgl.
	 */
	void ActivateEgl(boolean activate)
    {
    	if(mEgl != null)
    	{
	    	if(activate) //Renew surface and context
			{
	    		if(mEglSurface != null)
				{	    		
					// The surface is unbound before it is destroyed.
					mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					mEgl.eglDestroySurface(mEglDisplay, mEglSurface);					
				}			
				
			    mEglSurface  = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, mSurfaceHolder, null);
			    if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) 
			    {
			       	Log.e(LOG_TAG, "eglMakeCurrent failed: ctx=" + mEglContext + "surf=" + mEglSurface);
			       	System.exit(1);
			    }		       
			    System.gc();
			}
			else  //Just remove the surface
			{
				if(mEglSurface != null)
				{	    		
					mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
					mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
					mEglSurface = null;
				}
			}
    	}
    }
	
	/**
	 * Releases in dependency order: unbinds and destroys the surface, destroys the context, then
	 * terminates the display. Each handle is set to null, so a repeated call skips it.
	 */
	void endEgl()
	{
		if(mEgl != null)
		{
			if(mEglSurface != null)
			{	    		
				mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
				mEglSurface = null;
			}
			if(mEglContext != null)
			{
				mEgl.eglDestroyContext(mEglDisplay, mEglContext);
				mEglContext = null;
			}
			
			if(mEglDisplay != null) 
			{
				mEgl.eglTerminate(mEglDisplay);
				mEglDisplay = null;
			}
		}
	}
}
