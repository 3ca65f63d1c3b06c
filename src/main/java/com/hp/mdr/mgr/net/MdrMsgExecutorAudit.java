/*
 * Handles an AUDIT request from an API client in a two-site setup and answers with a "code|kind"
 * string in the response body. execute checks that the session's login is of API type, parses the
 * caret-separated request with parseRqst, and looks up the node config; the node's DR status then
 * picks the path. On the master side the request is queued for the peer and, in sync mode, the
 * thread blocks until a matching ADT_RET_BAT result appears or the timeout ends. On the slave side
 * _mergeMdrSession records the local half in a shared MdrSession; the thread then waits for the
 * peer's half, compares the audit values, queues failures for resend and, in sync mode, reports
 * back to the peer and may wait for its commit result. All waits meet through global notify and
 * response maps keyed by the audit key.
 */
package com.hp.mdr.mgr.net;

import com.hp.mdr.mgr.cfg.MdrNodeCfgInfo;
import com.hp.mdr.mgr.cfg.MdrmgrConst;
import com.hp.mdr.mgr.cfg.MdrmgrSrvCfg;
import com.hp.mdr.mgr.main.MdrSession;
import com.hp.mdr.mgr.main.MdrSessionMgr;
import com.hp.mdr.mgr.main.MdrmgrGlobal;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoAdtRetBat;
import com.hp.mdr.msg.info.MdrMsgInfoAudit;
import com.hp.mdr.msg.info.MdrMsgInfoCmtResultBat;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.PubMethod.TimeStrFmt;
import com.hp.mdr.util.RunLog;

import java.util.Queue;
import java.util.regex.Matcher;

import org.apache.mina.core.session.IoSession;

/**
 * Holds no state beyond the session and request passed to the base. execute may block the calling
 * thread for up to _auditTimeout per wait: once on the master path and up to twice on the slave
 * path.
 */
public class MdrMsgExecutorAudit extends MdrMsgExecutor {

	public MdrMsgExecutorAudit(IoSession session, MdrMsg rqst) {
		
		super(session, rqst);
		return;
	}
	
	@Override
	public boolean execute(MdrMsg rsps) {

		// Default body, so any path that leaves it unset replies "-1|2". The part after the bar is
		// 1 on success, 3 on the timeout codes and 2 on other failures.
		rsps._rawBody = "-1|2";
		
		// Reads the login info stored on the network session under _AttrLogin; only sessions whose
		// node type is the API type may audit.
		MdrMsgInfoLogin login_info_ = (MdrMsgInfoLogin) _session.getAttribute(MdrMsgHandler._AttrLogin);
		if(!login_info_._nodeType.equals(MdrMsgInfoLogin._NodeTypeApi)) {
			RunLog.WRN(null, null, 1001001, "none api clients should not send AUDIT msg, %s", tag());
			rsps._rawBody = "1001001|2";
			return true;
		}
		
		MdrMsgInfoAudit rqst_audit_info_ = new MdrMsgInfoAudit();
		if(!parseRqst(rqst_audit_info_)) {
			RunLog.WRN(null, null, 1001002, "call parseRqst failed, bad fmt [%s], %s", 
					_rqst._rawBody, tag());
			
			rsps._rawBody = "1001002|2";
			return true;
		}
		
		// An unknown node gives code 1001003, the same code that the bad-DR-status branch at the
		// end uses.
		MdrNodeCfgInfo mdr_node_cfg_ = MdrmgrSrvCfg.GetNodeCfgInfo(rqst_audit_info_._node);
		if(mdr_node_cfg_ == null) {
			RunLog.WRN(null, null, 1001003, "no cfg for node [%s], %s", 
					rqst_audit_info_._node, tag());
			
			rsps._rawBody = "1001003|2";
			return true;
		}
		
		// The status string selects one of three branches: master, slave, or anything else, which
		// is rejected as bad config.
		String dr_status_str_ = mdr_node_cfg_.getDrStatusStr(rqst_audit_info_._node);
		
		/**
		 * if local is master, put rqst on queue, and blocking wait
		 * there is possible that on client side, the msg already timeout,  local should ignore this situation
		 * on client side, client thread will detect it
		 */
		
		if(dr_status_str_.equals(MdrmgrConst._StrDrStatusMaster)) {
			
			RunLog.DBG0("MASTER side just put [%s] _ToPeerAuditQueue, %s", 
					rqst_audit_info_._auditKey, tag());
			// The request goes into the peer-bound queue before any waiting, in both audit modes.
			MdrmgrGlobal._ToPeerAuditQueue.add(rqst_audit_info_);
			
			// Follow mode replies success at once, without learning the peer's verdict.
			if(mdr_node_cfg_._auditMode.equals(MdrmgrConst._StrAuditModeFollow)) {
				rsps._rawBody = "0|1";
			
			} else { /* mdr_node_cfg_._auditMode.equals("SYNC") */
				
				// new Long makes a distinct object, so the monitor and the map entry belong to
				// this request alone; an autoboxed Long could be a cached instance shared with
				// other code. A zero _auditTimeout makes wait block until notified.
				Long now_obj_ = new Long(System.currentTimeMillis());
				MdrmgrGlobal._AdtRetBatNotifyMap.put(rqst_audit_info_._auditKey, now_obj_);
				
				try {
					synchronized(now_obj_) {
						now_obj_.wait(mdr_node_cfg_._auditTimeout);
					}
					
					// Whether the wait ended by notify or by timeout, the outcome depends only on
					// whether _AdtRetBatRspsMap holds a result; no result means timeout (code
					// 1001004, kind 3).
					MdrMsgInfoAdtRetBat adt_ret_ = MdrmgrGlobal._AdtRetBatRspsMap.get(rqst_audit_info_._auditKey);
					
					long wait_done_ts_ = System.currentTimeMillis();
					// Unboxes the start time; for example, a start of 1000 and a wake-up at 1350
					// gives an elapse of 350 ms.
					long elapse_ = wait_done_ts_ - now_obj_;
					
					if(adt_ret_ == null) {
						RunLog.WRN(null, null, 1001004, "wait [%s] on %d timeout, elapse %d millis, %s", 
								rqst_audit_info_._auditKey, now_obj_, elapse_, tag());
						rsps._rawBody = "1001004|3";
						
					} else {
						
						RunLog.DBG0("%s, elapse %d millis on %d, %s", 
								adt_ret_.toGsonStr(), elapse_, now_obj_, tag());
						
						// Any nonzero _result from the peer counts as a failed audit.
						if(adt_ret_._result != 0) {
							RunLog.WRN(null, null, 1001005, "_auditKey [%s] audit failed, %s", 
									rqst_audit_info_._auditKey, tag());
							rsps._rawBody = "1001005|2";
							
						} else {
							RunLog.INF0("_auditKey [%s] audit ok, %s", rqst_audit_info_._auditKey, tag());
							rsps._rawBody = "0|1";							
						}
					}
					
				} catch (Exception e) {
					RunLog.WRN(null, e, 1001006, "wait [%s,%d] exception, %s", 
							rqst_audit_info_._auditKey, now_obj_, tag());
					rsps._rawBody = "1001006|2";
									
				} finally {
					
					// Both entries are removed on every exit (result, timeout or exception), so
					// neither map keeps this key after the reply.
					MdrmgrGlobal._AdtRetBatNotifyMap.remove(rqst_audit_info_._auditKey);
					MdrmgrGlobal._AdtRetBatRspsMap.remove(rqst_audit_info_._auditKey);
				}
			}
			
		} else if(dr_status_str_.equals(MdrmgrConst._StrDrStatusSlave)) {
			
			//step 1: 先在SLAVE端本地, 合并 自己的本地结果 & 对端结果
			
			MdrSessionMgr smgr_ = MdrSessionMgr.GetSessionMgr(mdr_node_cfg_._name, true);
			// Gets or creates the shared session for this audit key and writes the local half into
			// it; the peer half may already be there.
			MdrSession ms_ = _mergeMdrSession(mdr_node_cfg_, rqst_audit_info_);
			
			//step 2: 如果(ms_._doubleInfoFlag != 0), 即另一侧的 MdrMgr 的 rqst 尚未到达本侧, 需要阻塞等待
			//(本侧无所谓快慢, 快的wait, 慢的直接用fast notify()
			
			Long now_obj_ = null;
			
			//synca start protect ms_._doubleInfoFlag
			synchronized(ms_) {
				
				// The flag is read under the session lock, so the decision to register a waiter is
				// made against a consistent flag value.
				if(ms_._doubleInfoFlag != MdrSession._DoubleInfoFlagBoth) {
					
					now_obj_ = new Long(System.currentTimeMillis());
					
					RunLog.DBG0("[%s]._doubleFlag=%d, try wait peer mdrmgr's ADT_BAT on %d, %s", 
							ms_._auditKey, ms_._doubleInfoFlag, now_obj_, tag());
					
					MdrmgrGlobal._AdtBatNotifyMap.put(ms_._auditKey, now_obj_);
				}
			}
			//synca end
			
			if(ms_._doubleInfoFlag != MdrSession._DoubleInfoFlagBoth && now_obj_ != null) {
				
				try {
					synchronized(now_obj_) {
						now_obj_.wait(mdr_node_cfg_._auditTimeout);
					}
					
					MdrMsgInfoAudit adt_bat_ = MdrmgrGlobal._AdtBatRspsMap.get(ms_._auditKey);
					long wait_done_ts_ = System.currentTimeMillis();
					long elapse_ = wait_done_ts_ - now_obj_;
					
					// On timeout the session is marked _AuditResultTimeout and the reply carries
					// kind 3; step 3 below is then skipped because the flag is not both.
					if(adt_bat_ == null) {
						
						//on slave side, adtbat not arrive but timeout
						//which should we return to client? 1) retcode? 2) anyway _auditVal
						
						RunLog.WRN(null, null, 1001010, "wait ADT_BAT [%s] on %d timeout, elapse %d millis, %s", 
								ms_._auditKey, now_obj_, elapse_, tag());
						rsps._rawBody = "1001010|3";
						ms_._auditResult = MdrSession._AuditResultTimeout;
					
					} else
						RunLog.DBG0("wait ADT_BAT [%s] on %d elapse %d millis, %s", 
							ms_._auditKey, now_obj_, elapse_, tag());
					
				} catch (Exception e) {
					RunLog.WRN(null, e, 1001011, "wait ADT_BAT [%s,%d] exception, %s", 
							ms_._auditKey, now_obj_, tag());
					rsps._rawBody = "1001011|2";
								
				} finally {
					
					MdrmgrGlobal._AdtBatNotifyMap.remove(ms_._auditKey);
					MdrmgrGlobal._AdtBatRspsMap.remove(ms_._auditKey);
				}
			}
			
			// ADT_RET is built for every slave outcome; step 4 fills in its _result, and it is
			// sent only in sync mode.
			MdrMsgInfoAdtRetBat adt_ret_ = new MdrMsgInfoAdtRetBat();
			adt_ret_._auditKey = ms_._auditKey;
			adt_ret_._node = ms_._hostName;
			adt_ret_._sessionId = ms_._localSessionId;
			adt_ret_._adtTimeTs = System.currentTimeMillis();
			adt_ret_._adtTimeStr = PubMethod.Long2Str(adt_ret_._adtTimeTs, TimeStrFmt.Fmt18);
			
			//step 3: 判断本侧与对侧的结果
			
			if(ms_._doubleInfoFlag == MdrSession._DoubleInfoFlagBoth) {
				RunLog.DBG0("[%s] both side arrived, %s", 
						ms_._auditKey, tag());
				// Counts the comparisons made on this session, so a repeated audit for the same
				// key increments it again.
				ms_._auditTimes ++;
				
				// Plain string equality, so any difference, including case, fails the audit with
				// 1001012.
				if(!ms_._localAuditVal.equals(ms_._peerAuditVal)) {
					RunLog.WRN(null, null, 1001012, "[%s] _auditVal local:peer [%s:%s] failed, %s", 
							ms_._auditKey, ms_._localAuditVal, ms_._peerAuditVal, tag());
					ms_._auditResult = MdrSession._AuditResultFailed;
					rsps._rawBody = "1001012|2";
					
				} else {
					RunLog.INF0("[%s] _auditVal=[%s] both equals, %s", 
							ms_._auditKey, ms_._localAuditVal, tag());
					ms_._auditResult = MdrSession._AuditResultSuccess;
					rsps._rawBody = "0|1";
				}
			}
			else
				RunLog.DBG0("[%s]._doubleInfoFlag=%d, %s", ms_._auditKey, ms_._doubleInfoFlag, tag());
			 
			//step 4: 根据本侧的判断结果设置 ADT_RET 的结果, 失败时入重发队列
			
			if(rsps._rawBody.equals("0|1")) {
				// Success is decided only from the reply body, so every body other than "0|1"
				// (from comparison, timeout or exception) yields _result 1.
				adt_ret_._result = 0;
			
			} else {
				
				adt_ret_._result = 1;
				// The queue name is looked up by the request's service context; a blank or missing
				// name means no dedicated queue.
				String qnm_ = mdr_node_cfg_._cap2QueMap.get(ms_._srvContext);
				
				//如果确认没有自定义队列名（未配置或未找到）
				if(PubMethod.IsBlank(qnm_)) {
					
					ms_._queueFlag = MdrSession._QueueFlagNone;
					ms_._queueName = "";
					
					// Without a named queue, only follow mode schedules a resend through
					// _resendMap; in sync mode the failure is recorded on the session only.
					if(mdr_node_cfg_._auditMode.equals(MdrmgrConst._StrAuditModeFollow)) {
						
						ms_._resendTimeTs = System.currentTimeMillis();
						ms_._resendTimeStr = PubMethod.Long2Str(ms_._resendTimeTs, TimeStrFmt.Fmt18);
						RunLog.DBG0("enqueue [%s] to dft _resendMap, %s", 
								ms_._auditKey, tag());
						smgr_._resendMap.put(ms_._auditKey, ms_._auditKey);
					}
					
				} else {
					
					ms_._queueFlag = MdrSession._QueueFlagNeed;
					ms_._queueName = qnm_;
					
					Queue<String> q = smgr_.getQueueByNm(qnm_, true);
					
					// The contains check keeps each audit key at most once in a named queue when
					// the same key fails repeatedly.
					if(q.contains(ms_._auditKey)) {
						RunLog.DBG0("[%s] already exists in queue [%s], no need enqueue twice, %s", 
								ms_._auditKey, qnm_, tag());
						
					} else if(q.offer(ms_._auditKey) == false) {
						RunLog.WRN0("enqueue [%s] into [%s] failed, %s", 
								ms_._auditKey, qnm_, tag());						
						
					} else {
						
						RunLog.INF0("[%s] enqueued into [%s], %s", 
								ms_._auditKey, qnm_, tag());
					}
				}
				
				// resendLogic runs after the queue fields are set, so it receives the session with
				// _queueFlag and _queueName already updated.
				smgr_.resendLogic(ms_, this);
			}
			
			//add audit result to send queue, ignore result
			//MdrMgr will handle the sequence, only sync mode needs send
			
			if(mdr_node_cfg_._auditMode.equals(MdrmgrConst._StrAuditModeSync)) {
				
				RunLog.DBG0("_ToPeerAdtRetBatQueue.add %s, %s", adt_ret_.toGsonStr(), tag());
				// Sent regardless of the local verdict; the peer receives either _result 0 or 1.
				MdrmgrGlobal._ToPeerAdtRetBatQueue.add(adt_ret_);
			}
			
			//sync mode and resendTimes==0 wait cmt and cmtBat at CCR stage
			//resend cmt operation should on page, return to client immediately
			
			// if record is from resend, no need to wait peer mdrmgr's cmtResultBat
			
			if(rsps._rawBody.equals("0|1") 
					&& mdr_node_cfg_._auditMode.equals(MdrmgrConst._StrAuditModeSync)) {
				
				// Only a first-time audit (no automatic or manual resends so far) waits for the
				// peer's CMTRESULT_BAT; resent records reply at once with the audit verdict.
				if(ms_._autoResendTimes <= 0 && ms_._manualResendTimes <= 0) {
				
					// Another fresh Long, stored in the same variable, because the earlier ADT_BAT
					// wait object is finished with.
					now_obj_ = new Long(System.currentTimeMillis());
					MdrmgrGlobal._CmtResultBatNotifyMap.put(ms_._auditKey, now_obj_);
					
					RunLog.DBG0("[%s], try wait peer mdrmgr's CMTRESULT_BAT on %d, %s", 
							ms_._auditKey, now_obj_, tag());
					
					try {
						synchronized(now_obj_) {
							now_obj_.wait(mdr_node_cfg_._auditTimeout);
						}
						
						MdrMsgInfoCmtResultBat cmt_bat_ = MdrmgrGlobal._CmtResultBatRspsMap.get(ms_._auditKey);
						long wait_done_ts_ = System.currentTimeMillis();
						long elapse_ = wait_done_ts_ - now_obj_;
						
						// A missing commit result turns an already successful audit into 1001013
						// with kind 3, and a peer result other than success turns it into 1001014.
						if(cmt_bat_ == null) {
							RunLog.WRN(null, null, 1001013, "wait CMTRESULT_BAT [%s] on %d timeout, elapse %d millis, %s", 
									ms_._auditKey, now_obj_, elapse_, tag());
							rsps._rawBody = "1001013|3";
						
						} else {
							RunLog.DBG0("wait CMTRESULT_BAT [%s] on %d elapse %d millis, %s, %s", 
								ms_._auditKey, now_obj_, elapse_, cmt_bat_.toGsonStr(), tag());
							
							if (cmt_bat_._result != MdrSession._CmtResultSuccess) {
								RunLog.WRN(null, null, 1001014, "peer CmtResult of [%s]=%d not %d, %s", 
										ms_._auditKey, cmt_bat_._result, MdrSession._CmtResultSuccess, tag());
								rsps._rawBody = "1001014|2";
							}
						}
						
					} catch (Exception e) {
						RunLog.WRN(null, e, 1001015, "wait CMTRESULT_BAT [%s,%d] exception, %s", 
								ms_._auditKey, now_obj_, tag());
						rsps._rawBody = "1001015|2";
										
					} finally {
						
						MdrmgrGlobal._CmtResultBatNotifyMap.remove(ms_._auditKey);
						MdrmgrGlobal._CmtResultBatRspsMap.remove(ms_._auditKey);
					}
				}
				else
					RunLog.DBG0("[%s], _autoResendTimes=%d, _manualResendTimes=%d, "
							+ "no need wait peer mdrmgr's CMTRESULT_BAT, %s", 
							ms_._auditKey, ms_._autoResendTimes, ms_._manualResendTimes, tag());
			}
			
		} else {
			// Reached for any status that is neither the master nor the slave string.
			RunLog.WRN(null, null, 1001003, "bad cfg for node [%s], %s", 
					rqst_audit_info_._node, tag());
			
			rsps._rawBody = "1001003|2";
		}
		
		// execute returns true on every path; the outcome travels only in rsps._rawBody.
		return true;
	}
	public boolean parseRqst(MdrMsgInfoAudit result) {
		
		// The limit of -1 keeps trailing empty fields, so "a^b^" yields three fields and an empty
		// field 7 still counts toward the 11 required.
		String[] fields = _rqst._rawBody.split("\\^", -1);
		if(fields.length < 11) {
			RunLog.WRN0("rqst insufficient fields, %d < 11, [%s], %s", 
					fields.length, _rqst._rawBody, tag());
			return false;
		}
		
		// Check kind for the current field; the first switch resets it on each pass before the
		// second switch uses it.
		char check_type_ = 'N'; //N: N_op, S: S_op, T: T_op (18), t: t_op (14)
		
		for(int i = 0; i < 11; ++ i) {
			
			switch(i) {
			
			case 0: case 1: case 2: case 3: case 4: case 5:
				check_type_ = 'S';
				break;
				
			case 6: case 9:
				check_type_ = 'T';
				break;
				
			// Field 7 is optional: when empty it is not checked, otherwise it must match the same
			// pattern as fields 6 and 9.
			case 7:
				if(fields[i].length() > 0)
					check_type_ = 'T';
				else
					check_type_ = 'N';
				break;
				
			case 8:
				check_type_ = 't';
				break;
				
			case 10:
				check_type_ = 'N';
				break;
			}
			
			switch(check_type_) {
			
			case 'S':
				if(fields[i].length() == 0) {
					RunLog.WRN0("field %d can not be empty, [%s], %s", 
							i, fields[i], tag());
					return false;
				}
				break;
				
			case 'T':
				
				// find() looks for a match anywhere in the field, so the field passes if the
				// pattern occurs within it.
				Matcher m = PubMethod._ExpTMFMT18.matcher(fields[i]);
				if(!m.find()) {
					
					RunLog.WRN0("field %d not match [%s], [%s], %s", 
							i, PubMethod._ExpTMFMT18.pattern(), fields[i], tag());
					return false;
				}
				break;
				
			case 't':
				
				m = PubMethod._ExpTMFMT14.matcher(fields[i]);
				if(!m.find()) {
					
					RunLog.WRN0("field %d not match [%s], [%s], %s", 
							i, PubMethod._ExpTMFMT14.pattern(), fields[i], tag());
					return false;
				}
				break;
				
			case 'N':
				break;
			}
		}
		
		result._auditKey = fields[0];
		result._node = fields[1];
		result._srvContext = fields[2];
		result._sessionId = fields[3];
		try {
			// Field 4 passed only the non-empty check above, so a non-numeric value is caught here
			// and rejects the whole request.
			result._rFlag = Integer.parseInt(fields[4]);
		} catch(NumberFormatException e) {
			RunLog.WRN0("field %d not an integer, [%s], %s", 4, fields[4], tag());
			return false;
		}
		result._auditVal = fields[5];
		result._auditTimeStr = fields[6];
		result._auditTimeTs = PubMethod.Str2Long(result._auditTimeStr, TimeStrFmt.Fmt18);
		// With an empty field 7, _cmtTimeStr and _cmtTimeTs keep the values the new object had.
		if(fields[7].length() > 0) {
			result._cmtTimeStr = fields[7];
			result._cmtTimeTs = PubMethod.Str2Long(result._cmtTimeStr, TimeStrFmt.Fmt18);
		}
		
		result._ccrEvtTimeStr = fields[8];
		result._ccrEvtTimeTs = PubMethod.Str2Long(result._ccrEvtTimeStr, TimeStrFmt.Fmt14);
		result._ccrRcvTimeStr = fields[9];
		result._ccrRcvTimeTs = PubMethod.Str2Long(result._ccrRcvTimeStr, TimeStrFmt.Fmt18);
		result._syncVar = fields[10];
		// The receive time defaults to now and is replaced only by a valid field 11; fields after
		// index 11 are ignored.
		result._adtRcvTimeTs = System.currentTimeMillis();
		result._adtRcvTimeStr = PubMethod.Long2Str(result._adtRcvTimeTs, TimeStrFmt.Fmt18);
		
		/**
		 * 可选的第 12 个字段, 若格式正确则作为 ADT 接收时间
		 */
		if(fields.length >= 12) {
			
			Matcher m = PubMethod._ExpTMFMT18.matcher(fields[11]);
			// A malformed field 11 is logged and ignored instead of rejecting the request.
			if(!m.find()) 
				RunLog.WRN0("field %d not match [%s], [%s], ignore, %s", 
						11, PubMethod._ExpTMFMT18.pattern(), fields[11], tag());
			else {
				result._adtRcvTimeStr = fields[11];
				result._adtRcvTimeTs = PubMethod.Str2Long(result._adtRcvTimeStr, TimeStrFmt.Fmt18);
			}
		}
		return true;
	}
	
	//local: create with local ccr info
	private MdrSession _mergeMdrSession(MdrNodeCfgInfo cfg, MdrMsgInfoAudit rqst_audit_info) {
		
		boolean create_here_ = false;
		MdrSessionMgr smgr_ = MdrSessionMgr.GetSessionMgr(cfg._name, true);
		
		MdrSession empty_ms_ = new MdrSession();
		// putIfAbsent lets concurrent requests for the same key agree on one session; the empty
		// instance that loses is discarded, and the get below returns the one stored.
		if(smgr_._sessionMap.putIfAbsent(rqst_audit_info._auditKey, empty_ms_) 
				== null) {
			RunLog.DBG0("create MdrSession [%s] locally, %s", 
					rqst_audit_info._auditKey, tag());
			create_here_ = true;
		}
		
		MdrSession ms_ = smgr_._sessionMap.get(rqst_audit_info._auditKey);
		
		//protect local & a thread for audit
		synchronized(ms_) {
			
			// An empty _auditKey marks a session whose identity fields are not filled in yet, so
			// these fields are written only once per session.
			if(ms_._auditKey.isEmpty()) {				
				
				//[------------------empty---------------------]
				ms_._hostName = cfg._name;
				ms_._auditKey = rqst_audit_info._auditKey;
				
				ms_._createFlag = MdrSession._CreateFlagLocal;
				ms_._srvContext = rqst_audit_info._srvContext;
				ms_._rFlag = rqst_audit_info._rFlag;
				
				if(cfg._auditMode.equals(MdrmgrConst._StrAuditModeFollow))
					ms_._auditMode = MdrSession._AuditModeFollow;
				else
					ms_._auditMode = MdrSession._AuditModeSync;
				
				ms_._syncVar = rqst_audit_info._syncVar;
																
				ms_._createTimeTs = System.currentTimeMillis();
				ms_._createTimeStr = PubMethod.Long2Str(ms_._createTimeTs, TimeStrFmt.Fmt18);
				// Expiry is the creation time plus cfg._expTime; for example, a session created at
				// 1000 with an _expTime of 60000 expires at 61000.
				ms_._expTimeTs = ms_._createTimeTs + cfg._expTime;
				ms_._expTimeStr = PubMethod.Long2Str(ms_._expTimeTs, TimeStrFmt.Fmt18);
				
				// A service context with no configured entry gets 0 resend times and a resend
				// interval of 0.
				Integer resend_times_ = cfg._cap2ResendTimesMap.get(ms_._srvContext);
				ms_._maxResendTimes = resend_times_ == null ? 0 : resend_times_;
				Integer resend_interval_ = cfg._cap2ResendIntervalMap.get(ms_._srvContext);
				ms_._resendInterval = resend_interval_ == null ? 0 : resend_interval_;
					
			}
			
			// The local fields are overwritten on every call, so a repeated audit for the same key
			// replaces the earlier local values.
			ms_._localNode = cfg._localNodeNm;
			ms_._localDrStatus = MdrSession._DrStatusSlave; //local is slave
			ms_._localSessionId = rqst_audit_info._sessionId;
			ms_._localAuditVal = rqst_audit_info._auditVal;
			
			ms_._localAdtTimeTs = rqst_audit_info._auditTimeTs;
			ms_._localAdtTimeStr = PubMethod.Long2Str(ms_._localAdtTimeTs, TimeStrFmt.Fmt18);
			ms_._localCcrEvtTimeTs = rqst_audit_info._ccrEvtTimeTs;
			// _ccrEvtTimeTs was parsed from a Fmt14 string but is stored here as a Fmt18 string.
			ms_._localCcrEvtTimeStr = PubMethod.Long2Str(ms_._localCcrEvtTimeTs, TimeStrFmt.Fmt18);
			ms_._localCcrRcvTimeTs = rqst_audit_info._ccrRcvTimeTs;
			ms_._localCcrRcvTimeStr = PubMethod.Long2Str(ms_._localCcrRcvTimeTs, TimeStrFmt.Fmt18);
			
			ms_._localAdtRcvTimeTs = rqst_audit_info._adtRcvTimeTs;
			ms_._localAdtRcvTimeStr = PubMethod.Long2Str(ms_._localAdtRcvTimeTs, TimeStrFmt.Fmt18);
			
			ms_._localSequenceId = _rqst._seqId; 
			// The bitwise AND keeps only the bits that are also set in _DoubleInfoFlagLocal and
			// clears any others, all while holding the session lock.
			ms_._doubleInfoFlag &= MdrSession._DoubleInfoFlagLocal; //keep only bit 0
			
		} //synca end
		
		// Returned after the lock is released; the slave path locks ms_ again when it decides
		// whether to wait.
		return ms_;
	}
}
