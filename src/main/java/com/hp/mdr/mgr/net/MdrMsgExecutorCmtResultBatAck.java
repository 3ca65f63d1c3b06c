/*
 * Handles the peer's acknowledgement of a commit-result batch. A body other than "0" is only
 * logged, and execute returns false in every case, unlike the other executors, which return true
 * after filling rsps.
 */
package com.hp.mdr.mgr.net;

import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.util.RunLog;

import org.apache.mina.core.session.IoSession;

/********************************************************************************************************
 * 
 * execute CmtResultBatAck msg
 * 
 */
public class MdrMsgExecutorCmtResultBatAck extends MdrMsgExecutor {

	public MdrMsgExecutorCmtResultBatAck(IoSession session, MdrMsg rqst) {
		super(session, rqst);
	}

	@Override
	public boolean execute(MdrMsg rsps) {
		if (!_rqst._rawBody.equals("0")) {
			RunLog.WRN0("please be noticed ack not 0, but [%s], %s", _rqst._rawBody, tag());
		}
		return false;
	}

}
