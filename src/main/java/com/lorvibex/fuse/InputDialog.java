/*
 * Holds a text-input dialog's settings and result in static fields, so they outlive the object
 * that set them. The constructor stores the title, message, button labels and text, and creates
 * the shared result the first time. Show resets the result's status and starts
 * InputDialogActivity. The static getters read these values back, and onEvent sends the status and
 * text to the engine through Jni.OnEventMessage.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class InputDialog  
{
	public enum ResultCode
	{
		None,
		Ok,
		Cancel
	}
		
	static private ResultParams m_tResult;
	
	static public ResultParams getResultParams()
	{
		return m_tResult;
	}
	
	static public int GetStatus()
	{	
		// Before any dialog has been constructed, the status reads as 0 and the message as null.
		return m_tResult == null ? 0 : m_tResult.iStatus;
	}
	
	static public String GetMessage()
	{		 
		return m_tResult == null ? null : m_tResult.szResult;
	}
	
	class ResultParams
	{
		int iStatus;		
		String szResult;	
	}
	
	static private int m_iType = 0;
	static private String m_szTitle;
	static private String m_szMessage;
	static private String m_szBut1;
	static private String m_szBut2;
	static private String m_szText;

	static public String getTitle() 
	{
		return m_szTitle;
	}

	static public String getMsg() 
	{
		return m_szMessage;
	}
	
	static public int getType()
	{
		return m_iType;
	}
	
	static public String getBut1() 
	{
		return m_szBut1;
	}
	
	static public String getBut2() 
	{
		return m_szBut2;
	}
	
	
	static public String getText()
	{
		return m_szText;
	}

	static public void onEvent()
	{
		// Needs an earlier constructor call, because m_tResult is only created there.
		Jni.OnEventMessage(2, 2, m_tResult.iStatus, 0, m_tResult.szResult);
	}
	
	protected Context m_context;
	
	public InputDialog(Activity context, int type, String sztitle, String szmsg, String szbut, String szbut2, String sztext)
	{
		m_context = context;
		// All settings are static, so each new dialog overwrites the previous dialog's values.
		m_iType = type;
		m_szTitle = sztitle;
		m_szMessage = szmsg;
		m_szBut1 = szbut;
		m_szBut2 = szbut2;
		m_szText = sztext;
		
		if(m_tResult == null)
			m_tResult = new ResultParams();
		
		m_tResult.iStatus = 0;
	}
	
	public int Show()
	{			
		m_tResult.iStatus = 0;
		Intent intent = new Intent(m_context, InputDialogActivity.class);        
        m_context.startActivity(intent);
		return 1;		
	}
}
