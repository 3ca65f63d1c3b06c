package com.hp.mdr.mgr.net;

import com.hp.mdr.mgr.cfg.MdrNodeCfgInfo;
import com.hp.mdr.mgr.cfg.MdrmgrSrvCfg;
import com.hp.mdr.mgr.main.MdrSession;
import com.hp.mdr.mgr.main.MdrSessionMgr;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import org.apache.mina.core.session.IoSession;

/********************************************************************************************************
 * 
 * execute QuerySend msg
 * 
 */
public class MdrMsgExecutorQuerySend extends MdrMsgExecutor {

	public MdrMsgExecutorQuerySend(IoSession session, MdrMsg rqst) {
		super(session, rqst);
	}

	/**
	 * Builds a send batch for the node: the head of each named queue whose MS is not yet being
	 * dealt, topped up from the resend map up to _queryCnt. Errors reply "<code>|" with no
	 * records.
	 */
	@Override
	public boolean execute(MdrMsg rsps) {
		// Default reply, so an early return when no session manager exists gives status 0 and no
		// records.
		rsps._rawBody = "0|";
		MdrMsgInfoLogin login_info_ = (MdrMsgInfoLogin) _session.getAttribute(MdrMsgHandler._AttrLogin);
		if (!login_info_._nodeType.equals(MdrMsgInfoLogin._NodeTypeApi)) {
			RunLog.WRN(null, null, 1003001,
					"none api clients should not send QUERY_SEND msg, %s", tag());
			rsps._rawBody = "1003001|";
			return true;
		}
		// parse rqst msg body
		String[] fields_ = _rqst._rawBody.split("\\^");
		if (fields_.length < 1) {
			RunLog.WRN(null, null, 1003002, "_rawBody can not be empty, bad fmt, %s", tag());
			rsps._rawBody = "1003002|";
			return true;
		}
		String node_ = fields_[0];
		// query cfg for peerNodeName
		MdrNodeCfgInfo cfg_ = MdrmgrSrvCfg._NodeMap.get(node_);
		if (cfg_ == null) {
			RunLog.WRN(null, null, 1003003, "no cfg for node [%s], %s", node_, tag());
			rsps._rawBody = "1003003|";
			return true;
		}

		MdrSessionMgr smgr_ = MdrSessionMgr.GetSessionMgr(node_, false);
		if (smgr_ == null) {
			// empty, simply return all zero
			RunLog.DBG0("MdrSessionMgr for node [%s] not exists, regard as nothing to be send, %s", node_, tag());
			return true;
		}

		// peek a batch
		long now_ = System.currentTimeMillis();
		// check _namedQMap one by one
		List<MdrSession> send_list_ = new ArrayList<MdrSession>();
		// At most one MS per queue is taken. The head is peeked and stays queued, so later queries
		// skip it while its status is not _DealStatusNone.
		for (String q : smgr_._namedQMap.keySet()) {
			Queue<String> queue_ = smgr_._namedQMap.get(q);
			if (queue_ == null)
				continue;
			// gets skey at the beginning of this queue
			String key_ = queue_.peek();
			if (key_ == null)
				continue;
			// exists a skey which correspond to a runnable MS
			MdrSession ms_ = smgr_._sessionMap.get(key_);
			if (ms_ == null) {
				// abnormal state, dequeue the stale key
				RunLog.WRN0("queue [%s] hdr MS [%s] not exists in _sessionMap anymore, " + "dequeue and discard it, %s",
						q, key_, tag());
				queue_.poll();
				continue;
			}
			// the MS is ready, mark it as dealing and send it
			if (ms_._dealStatus == MdrSession._DealStatusNone) {
				// Send time and start-deal time share one timestamp.
				ms_._dealStatus = MdrSession._DealStatusProcessing;
				ms_._sendTimeTs = now_;
				ms_._sendTimeStr = PubMethod.Long2Str(now_, PubMethod.TimeStrFmt.Fmt18);
				ms_._startDealTimeTs = now_;
				ms_._startDealTimeStr = PubMethod.Long2Str(now_, PubMethod.TimeStrFmt.Fmt18);
				send_list_.add(ms_);
			}
		}
		if (!send_list_.isEmpty()) {
			RunLog.DBG0("%d MS peeked in _namedQMap under node [%s], %s", send_list_.size(), node_, tag());
		}
		// quota left to meet queryCnt
		if (send_list_.size() < cfg_._queryCnt) {
			int batch_left_ = cfg_._queryCnt - send_list_.size();
			List<MdrSession> resend_list_ = smgr_.getResend(batch_left_);
			if (resend_list_ != null) {
				for (MdrSession m : resend_list_) {
					// add into final list
					send_list_.add(m);
					// remove from _resendMap
					smgr_._resendMap.remove(m._auditKey);
				}
				RunLog.DBG0("%d MS got in _resendMap under node [%s], %s", resend_list_.size(), node_, tag());
			}
		}
		// encode into _rawBody
		rsps._rawBody = _encodeRsps(send_list_);

		return true;
	}

	// leading status (0) included in the encoded list
	private String _encodeRsps(List<MdrSession> send_list) {
		StringBuilder sb_ = new StringBuilder();
		sb_.append("0|");
		int cnt_ = 0;
		for (MdrSession m : send_list) {
			if (cnt_++ > 0)
				sb_.append("!");
			sb_.append(String.format("%s^%s^%d^%d", m._auditKey, m._peerSessionId,
					m._autoResendTimes + m._manualResendTimes, m._queueFlag));
		}
		return sb_.substring(0);
	}

}
