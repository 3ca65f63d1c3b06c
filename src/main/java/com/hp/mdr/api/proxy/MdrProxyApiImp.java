/*
 * Implements the two proxy operations using configuration held in MdrProxyCfg and the manager
 * session held by MdrProxyConnectorRunnable. _CheckQue answers locally from a node's
 * capability-to-queue map. _QuerySend writes a query request to the Apache MINA session, then
 * blocks for up to 10 seconds until MdrProxyClHandler stores the reply in _QueryRspsMap and
 * notifies the Long registered in _QueryNotifyMap under the request's sequence id. Both find the
 * node config through _GetNodeCfg, which accepts a node group name or a local or peer DR node
 * name.
 */
package com.hp.mdr.api.proxy;

import com.hp.mdr.mgr.cfg.MdrNodeCfgInfo;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.List;

import org.apache.mina.core.session.IoSession;

public class MdrProxyApiImp {
	protected static int _CheckQue(MdrProxyQueInfo que_info) {
		// Outputs are reset first, so every early return leaves host empty and qFlag false.
		que_info.host = "";
		que_info.qFlag = false;

		if(PubMethod.IsEmpty(que_info.node)) {
			RunLog.WRN0("MdrProxyQueInfo.node is empty");
			return MdrProxyApi.MDR_INVALID;
		}
		if(PubMethod.IsEmpty(que_info.srvContext)) {
			RunLog.WRN0("MdrProxyQueInfo.srvContext is empty");
			return MdrProxyApi.MDR_INVALID;
		}
		
		MdrNodeCfgInfo cfg_ = _GetNodeCfg(que_info.node);
		if(cfg_==null) {
			RunLog.WRN0("MdrProxyCfg.node=[%s] has no correspond cfg", que_info.node);
			return MdrProxyApi.MDR_FAILURE;
		}
		
		que_info.host = cfg_._name;
		// A srvContext listed in any queue's capbility_list yields that queue's name. Only whether
		// a name exists matters here; the name itself is not returned to the caller.
		String queue_nm_ = cfg_._cap2QueMap.get(que_info.srvContext);
		if(queue_nm_==null) {
			que_info.qFlag = false;
			RunLog.INF0("node [%s] srvContext [%s] no need queue", que_info.node, que_info.srvContext);
		}
		else {
			que_info.qFlag = true;
			RunLog.INF0("node [%s] srvContext [%s] set qFlag=true", que_info.node, que_info.srvContext);
		}

		return MdrProxyApi.MDR_SUCCESS;
	}
	
	protected static int _QuerySend(String node, List<MdrProxySendInfo> result) {
		MdrNodeCfgInfo cfg_ = _GetNodeCfg(node);
		// A node with no config counts as nothing to send, not as an error, unlike _CheckQue,
		// which returns MDR_FAILURE in this case.
		if(cfg_==null) {
			RunLog.INF0("MdrProxyCfg.node=[%s] has no correspond cfg, regard as ok", node);
			return MdrProxyApi.MDR_SUCCESS;
		}

		IoSession session_ = MdrProxyConnectorRunnable._Session;
		// The session is used only when it is connected and carries _AttrLogin, which
		// MdrProxyClHandler sets on a login ack with code 0. Otherwise the caller gets success
		// with an empty list.
		if(session_==null || !session_.isConnected() || session_.getAttribute(MdrProxyClHandler._AttrLogin)==null) {
			RunLog.INF0("mdrmgr unavaiable, can not query, just return MDR_SUCCESS %d", MdrProxyApi.MDR_SUCCESS);
			return MdrProxyApi.MDR_SUCCESS;
		}

		MdrMsg rqst_ = new MdrMsg(MdrMsg._MSGID_003_QUERY_SEND, true); // 查询请求
		rqst_._rawBody = cfg_._name;

		// The Long holds the send time and is also the monitor the handler notifies. It is
		// registered before the write, so a reply arriving right away can find its waiter.
		Long now_obj_ = new Long(System.currentTimeMillis());
		MdrProxyCfg._QueryNotifyMap.put(rqst_._seqId, now_obj_);
		session_.write(rqst_);
		
		try {
			synchronized (now_obj_) {
				// The wait ends on notify or after 10000 ms. Either way the response map decides
				// the outcome, so a timeout shows up as a missing response, not through the wait
				// itself.
				now_obj_.wait(10000);
			}
			do {
				MdrMsg rsp_ = MdrProxyCfg._QueryRspsMap.get(rqst_._seqId);
				long answer_ts_ = System.currentTimeMillis();
				long elapse_ = (answer_ts_ - now_obj_);
				if(rsp_ == null) { // timeout
					RunLog.WRN(rqst_._seqId, null, 0, "query timeout, elapse_=%d, just return MDR_SUCCESS %d, %s", elapse_, MdrProxyApi.MDR_SUCCESS, _tag(session_, rqst_));
					return MdrProxyApi.MDR_SUCCESS;
				}
				else {
					RunLog.DBG0("get from _QueryRspsMap ok, %s, elapse_=%d, %s", rsp_.toString(), elapse_, _tag(session_, rqst_));
					if (PubMethod.IsBlank(rsp_._rawBody)) {
						RunLog.WRN0("blank ack body (bad protocol), return MDR_FAILURE %d, %s", MdrProxyApi.MDR_FAILURE, _tag(session_, rqst_));
						return MdrProxyApi.MDR_FAILURE;
					}
					// 拆结果
					String[] answer_ = rsp_._rawBody.split("\\|");
					// The ack body has the form code|entries, e.g. 0|k1^s1^2^1!k2^s2^0^0. Code 0
					// means success, entries are separated by '!' and fields by '^'. A non-numeric
					// code throws and ends in MDR_FAILURE through the catch.
					if(Integer.parseInt(answer_[0]) != 0) {
						RunLog.WRN0("result code not 0, but %s, mdrmgr fault, return MDR_FAILURE %d, %s", answer_[0], MdrProxyApi.MDR_FAILURE, _tag(session_, rqst_));
						return MdrProxyApi.MDR_FAILURE;
					}
					if(answer_.length < 2 || PubMethod.IsBlank(answer_[1])) {
						RunLog.DBG0("blank ack guts, just return MDR_SUCCESS %d, %s", MdrProxyApi.MDR_SUCCESS, _tag(session_, rqst_));
						return MdrProxyApi.MDR_SUCCESS;
					}
					
					// 查询到待发送消息
					String[] array_ = answer_[1].split("!");
					for(String elem_ : array_) {
						if(PubMethod.IsBlank(elem_))
							continue;
						String[] fields_ = elem_.split("\\^");
						if(fields_.length < 4) {
							RunLog.WRN0("[%s] insuficient fields %d<4, skip it, %s", elem_, fields_.length, _tag(session_, rqst_));
							continue;
						}

						boolean fmt_ok_ = true;
						for(int fieldIdx=0; fieldIdx<4; ++fieldIdx) {
							if(PubMethod.IsBlank(fields_[fieldIdx])) {
								RunLog.WRN0("[%s] has blank field, i=%d, %s", elem_, fieldIdx, _tag(session_, rqst_));
								fmt_ok_ = false;
								break;
							}
						}
						if(!fmt_ok_)
							continue;

						// Only the first four fields are read: auditKey, sessionId, resend count,
						// queue flag. For example, k1^s1^2^1 gives auditKey k1, sessionId s1,
						// resend 2 and qFlag true, and a trailing fifth field is ignored.
						MdrProxySendInfo send_info_ = new MdrProxySendInfo();
						send_info_.auditKey = fields_[0];
						send_info_.sessionId = fields_[1];
						// A non-numeric resend or flag field throws out of the loop, so the call
						// returns MDR_FAILURE while entries already added stay in result.
						send_info_.resend = Integer.parseInt(fields_[2]);
						send_info_.qFlag = Integer.parseInt(fields_[3]) != 0;

						result.add(send_info_);
					}
				}
			} while (false);
			
			return MdrProxyApi.MDR_SUCCESS;
		}
		catch(Exception e) {
			int rc_ = MdrProxyApi.MDR_FAILURE;
			RunLog.WRN(null, e, 0, "wait [%s,%d] exception", rqst_._seqId, now_obj_);
			return rc_;
		}
		finally {
			// Both entries for this sequence id are removed on every exit. A reply arriving later
			// finds no waiter, and the handler drops it.
			MdrProxyCfg._QueryNotifyMap.remove(rqst_._seqId);
			MdrProxyCfg._QueryRspsMap.remove(rqst_._seqId);
		}
	}
	
	private static MdrNodeCfgInfo _GetNodeCfg(String node) {
		// Exact match on the group name first. Otherwise a linear scan returns the first group, in
		// TreeMap key order, whose local or peer DR node name equals node, or null if none does.
		MdrNodeCfgInfo cfg_ = MdrProxyCfg._NodeMap.get(node);
		if( cfg_ != null) {
			return cfg_;
		}

		// 再按本地/对端容灾节点名查找
		for(String k : MdrProxyCfg._NodeMap.keySet()) {
			cfg_ = MdrProxyCfg._NodeMap.get(k);
			if(cfg_._localNodeNm.equals(node) || cfg_._peerNodeNm.equals(node)) {
				break;
			}
			cfg_ = null;
		}

		return cfg_;
	}
	
	private static String _tag(IoSession session, MdrMsg rqst) {
		// Produces a tag such as (sessionId,messageName,seqId) for log lines.
		return String.format("(%d,%s,%s)", session.getId(), MdrMsg.GetMsgNmById(rqst._cmdId), rqst._seqId);
	}
}
