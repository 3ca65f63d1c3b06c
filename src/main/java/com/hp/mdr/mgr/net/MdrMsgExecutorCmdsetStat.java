package com.hp.mdr.mgr.net;

import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.util.RunLog;

import org.apache.mina.core.session.IoSession;

/**
 * Logs the request body only and always replies with the body unchanged.
 */
public class MdrMsgExecutorCmdsetStat extends MdrMsgExecutor 
{
	public MdrMsgExecutorCmdsetStat(IoSession to_peer, MdrMsg mdr_msg)
	{
		super(to_peer, mdr_msg);
	}

	@Override
	public boolean execute(MdrMsg mdr_msg)
	{
		RunLog.INF0("parm=[%s], not implemented, %s", 
			_rqst._rawBody, tag());
		
		return true;
	}

	
}
