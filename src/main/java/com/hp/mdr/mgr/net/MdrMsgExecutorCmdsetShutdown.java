/*
 * Carries out a cmdset shutdown request chosen by the whole request body. "0" exits the process at
 * once, and "1" calls MdrSessionMgr.SaveGuts(false) and then exits. "9" closes the outgoing peer
 * connection held in MdrmgrConnectorRunnable._Session without stopping the process, and any other
 * body is answered 1080002.
 */
package com.hp.mdr.mgr.net;

import com.hp.mdr.mgr.main.MdrSessionMgr;
import com.hp.mdr.mgr.main.MdrmgrConnectorRunnable;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.RunLog;

import org.apache.mina.core.session.IoSession;

public class MdrMsgExecutorCmdsetShutdown extends MdrMsgExecutor
{
	public MdrMsgExecutorCmdsetShutdown(IoSession session, MdrMsg rqst)
	{
		super(session, rqst);
	}
	
	@Override
	public boolean execute(MdrMsg rsps)
	{
		rsps._rawBody = "0";
		MdrMsgInfoLogin login_info_ = (MdrMsgInfoLogin)_session.getAttribute(MdrMsgHandler._AttrLogin);
		if(!login_info_._nodeType.equals(MdrMsgInfoLogin._NodeTypeCmdset))
		{
			RunLog.WRN(null, null, 1080001,
				"none cmdset clients should not send SHUTDOWN msg, %s",
				tag());
			
			rsps._rawBody = "1080001";
			return true;
		}

		if(_rqst._rawBody.equals("0"))
		{
			RunLog.WRN0("shutdown immediately, %s", tag());
			// System.exit does not return, so the "0" reply set above is never sent on this path
			// or on the "1" path.
			System.exit(0);
		}
		else if(_rqst._rawBody.equals("1"))
		{
			MdrSessionMgr.SaveGuts(false);
			RunLog.WRN0("shutdown immediately after save guts, %s", tag());
			System.exit(0);
		}
		else if(_rqst._rawBody.equals("9"))
		{
			IoSession to_peer_ = MdrmgrConnectorRunnable._Session;
			if(to_peer_ == null)
			{
				RunLog.INF0("to peer connection already null, %s", tag());
			}
			else if(! to_peer_.isConnected())
			{
				RunLog.INF0("to peer connection already dis-connected, %s", tag());
			}
			else
			{
				RunLog.INF0("to peer connection will be closed, %s", tag());
				to_peer_.close(true);
			}
		}
		else
		{
			RunLog.WRN(null, null, 1080002, "shutdown param=[%s], %s", 
				_rqst._rawBody, tag());
			
			rsps._rawBody = "1080002";
		}
		
		return true;
	}

}
