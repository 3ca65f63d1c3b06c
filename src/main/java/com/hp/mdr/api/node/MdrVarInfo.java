/*
 * Carries one key, session id and sync variable as three public mutable strings, with a dump of
 * them for debug logs.
 */
package com.hp.mdr.api.node;

import com.hp.mdr.util.RunLog;

public class MdrVarInfo 
{
	public String key;
	public String sessionId;
	public String syncVar;
	
	public MdrVarInfo()
	{
		// The no-argument form starts all three fields at the empty string, while the
		// three-argument form stores its arguments as given.
		reset();
	}
	
	public MdrVarInfo(String key, String sessionId, String syncVar)
	{
		this.key = key;
		this.sessionId = sessionId;
		this.syncVar = syncVar;
	}
	
	public void reset()
	{
		key = "";
		sessionId = "";
		syncVar = "";
	}
	
	/**
	 * Writes the contents only at the DBG log level.
	 */
	public void trace()
	{
		if (RunLog.GetLogLevel() < RunLog.LEVEL_DBG)
		{
			return;
		}

		RunLog.DBG0(this.toString());
	}
	
	public String toString()
	{
		StringBuilder sb_ = new StringBuilder();
		String tmp_ = null;

		tmp_ = String.format("contents of %s:%n",this.getClass().getName());
		sb_.append(tmp_);
		
		tmp_ = String.format(" key=[%s],sessionId=[%s]%n",key, sessionId);
		sb_.append(tmp_);
		
		tmp_ = String.format(" syncVar=[%s]%n",syncVar);
		sb_.append(tmp_);
		
		return sb_.substring(0);
	}
}
