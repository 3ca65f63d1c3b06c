/*
 * Serves one sync-variable record per request to an API client. It resolves the node's
 * configuration and MdrSessionMgr, takes the next audit key from the manager's _ocsQ, and replies
 * 0|auditKey^peerSessionId^syncVar from the matching MdrSession. A reply of "0|" with no record
 * means there was nothing to return, so the client can keep asking until it receives that.
 */
package com.hp.mdr.mgr.net;

import com.hp.mdr.mgr.cfg.MdrNodeCfgInfo;
import com.hp.mdr.mgr.cfg.MdrmgrSrvCfg;
import com.hp.mdr.mgr.main.MdrSession;
import com.hp.mdr.mgr.main.MdrSessionMgr;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.RunLog;

import org.apache.mina.core.session.IoSession;

/********************************************************************************************************
 * 
 * execute SyncVarList msg
 * 
 */
public class MdrMsgExecutorSyncVarList extends MdrMsgExecutor {

	public MdrMsgExecutorSyncVarList(IoSession session, MdrMsg rqst) {
		super(session, rqst);
	}

	@Override
	public boolean execute(MdrMsg rsps) {
		rsps._rawBody = "0|";
		MdrMsgInfoLogin login_info_ = (MdrMsgInfoLogin) _session.getAttribute(MdrMsgHandler._AttrLogin);
		if (!login_info_._nodeType.equals(MdrMsgInfoLogin._NodeTypeApi)) {
			RunLog.WRN(null, null, 1006001,
					"none api clients should not send SYNC_VAR_LIST msg, %s", tag());
			rsps._rawBody = "1006001|";
			return true;
		}
		// parse rqst msg body
		String[] fields_ = _rqst._rawBody.split("\\^");
		if (fields_.length < 1) {
			RunLog.WRN(null, null, 1006002, "_rawBody can not be empty, bad fmt, %s", tag());
			rsps._rawBody = "1006002|";
			return true;
		}
		String node_ = fields_[0];
		// query cfg for peerNodeName
		MdrNodeCfgInfo cfg_ = MdrmgrSrvCfg.GetNodeCfgInfo(node_);
		if (cfg_ == null) {
			RunLog.WRN(null, null, 1006003, "no cfg for node [%s], %s", node_, tag());
			rsps._rawBody = "1006003|";
			return true;
		}

		MdrSessionMgr smgr_ = MdrSessionMgr.GetSessionMgr(cfg_._name, false);
		if (smgr_ == null) {
			// empty, simply return all zero
			RunLog.DBG0("MdrSessionMgr for node [%s] not exists, regard as nothing to be send, %s", node_, tag());
			return true;
		}
		// poll removes the key, so each key is handed out at most once; a key whose session is
		// missing is dropped as well.
		String key_ = smgr_._ocsQ.poll();
		if (key_ == null) {
			// sync done, return zero state and zero length record list
			return true;
		}
		MdrSession ms_ = smgr_._sessionMap.get(key_);
		if (ms_ == null) {
			// abnormal state, return as empty
			RunLog.WRN0("_ocsQ hdr [%s] has no correspond MS, %s", key_, tag());
			return true;
		}
		RunLog.DBG0("[%s^%s^%s] returned, %s",
				ms_._auditKey, ms_._peerSessionId, ms_._syncVar, tag());
		rsps._rawBody = String.format("0|%s^%s^%s", 
				ms_._auditKey, ms_._peerSessionId, ms_._syncVar);
		return true;
	}

}
