/*
 * Answers a QUERY_DEL request from an API client. It checks the session's node type and reads the
 * node name from the first "^" field, then replies "0|", a success status with an empty record
 * list, without looking up that node.
 */
package com.hp.mdr.mgr.net;

import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.RunLog;

import org.apache.mina.core.session.IoSession;

/********************************************************************************************************
 * 
 * execute QueryDel msg - not implemented yet
 * 
 */
public class MdrMsgExecutorQueryDel extends MdrMsgExecutor {

	public MdrMsgExecutorQueryDel(IoSession session, MdrMsg rqst) {
		super(session, rqst);
	}

	@Override
	public boolean execute(MdrMsg rsps) {
		MdrMsgInfoLogin login_info_ = (MdrMsgInfoLogin) _session.getAttribute(MdrMsgHandler._AttrLogin);
		if (!login_info_._nodeType.equals(MdrMsgInfoLogin._NodeTypeApi)) {
			RunLog.WRN(null, null, 1004001,
					"none api clients should not send QUERY_DEL msg, %s", tag());
			rsps._rawBody = "1004001";
			return true;
		}
		// parse rqst msg body
		String[] fields_ = _rqst._rawBody.split("\\^");
		if (fields_.length < 1) {
			RunLog.WRN(null, null, 1004002, "_rawBody can not be empty, bad fmt, %s", tag());
			rsps._rawBody = "1004002";
			return true;
		}
		String node_ = fields_[0];
		RunLog.INF0("not implemented yet, node_=[%s], just return empty, %s", node_, tag());
		rsps._rawBody = "0|";
		return true;
	}
}
