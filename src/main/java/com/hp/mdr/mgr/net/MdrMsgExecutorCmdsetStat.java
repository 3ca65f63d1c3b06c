/*
 * Answers a cmdset stat request by only logging its body; rsps is left unchanged and execute
 * returns true.
 */
package com.hp.mdr.mgr.net;

import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.util.RunLog;

import org.apache.mina.core.session.IoSession;

public class MdrMsgExecutorCmdsetStat extends MdrMsgExecutor 
{
	public MdrMsgExecutorCmdsetStat(IoSession session, MdrMsg rqst)
	{
		super(session, rqst);
	}

	@Override
	public boolean execute(MdrMsg rsps)
	{
		RunLog.INF0("parm=[%s], not implemented, %s", 
			_rqst._rawBody, tag());
		
		return true;
	}

	
}
