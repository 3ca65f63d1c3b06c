/*
 * Handles a commit result reported for an audited session, whose body
 * "AUDIT_KEY^NODE^SESSION_ID^CMT_TIME^RESULT" is parsed by _parseRqst. The node's configured DR
 * status picks the path. On the master, the result is renamed to the configured node name and
 * queued on MdrmgrGlobal._ToPeerCmtResultBatQueue. On the slave, it is applied to the session
 * cached under the audit key: a successful commit removes that session from the cache, and a
 * failed one marks it failed and passes it to the manager's resendLogic. Each outcome is a code in
 * rsps._rawBody, "0" on success.
 */
package com.hp.mdr.mgr.net;

import static com.hp.mdr.util.PubMethod.Long2Str;
import static com.hp.mdr.util.PubMethod.Str2Long;
import static com.hp.mdr.util.PubMethod.TimeStrFmt;
import static com.hp.mdr.util.PubMethod._ExpTMFMT18;

import com.hp.mdr.mgr.cfg.MdrNodeCfgInfo;
import com.hp.mdr.mgr.cfg.MdrmgrConst;
import com.hp.mdr.mgr.cfg.MdrmgrSrvCfg;
import com.hp.mdr.mgr.main.MdrSession;
import com.hp.mdr.mgr.main.MdrSessionMgr;
import com.hp.mdr.mgr.main.MdrmgrGlobal;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoCmtResultBat;
import com.hp.mdr.util.RunLog;

import java.util.Queue;
import java.util.regex.Matcher;

import org.apache.mina.core.session.IoSession;

public class MdrMsgExecutorCmtResult extends MdrMsgExecutor 
{
	public MdrMsgExecutorCmtResult(IoSession session, MdrMsg rqst)
	{
		super(session, rqst);
	}

	@Override
	public boolean execute(MdrMsg rsps)
	{	
		rsps._rawBody = "0";
		MdrMsgInfoCmtResultBat cmt_info_ = new MdrMsgInfoCmtResultBat();

		if(! this._parseRqst(cmt_info_))
		{
			RunLog.WRN(null, null, 1002001, 
				"call _parseRqst failed, bad fmt [%s], %s",
				_rqst._rawBody, tag());

			rsps._rawBody = "1002001";
			return true;
		}

		MdrNodeCfgInfo cfg_ = MdrmgrSrvCfg.GetNodeCfgInfo(cmt_info_._node);
		if(cfg_ == null)
		{
			RunLog.WRN(null, null, 1002002, 
				"no cfg for node [%s], %s", cmt_info_._node, tag());

			rsps._rawBody = "1002002";
			return true;
		}
		
		// A non-success result is only logged here; it still flows on and is handled by role
		// below.
		if(cmt_info_._result != MdrSession._CmtResultSuccess)
		{
			RunLog.INF0("[%s] pls be noticed CmtResult=%d, NOT success, %s",
				cmt_info_._auditKey, cmt_info_._result, tag());
		}
		
		// Statuses other than master and slave fall to the last branch and reuse code 1002002, the
		// same code as a missing configuration.
		String dr_status_str_ = cfg_.getDrStatusStr(cmt_info_._node);
		if(dr_status_str_.equals(MdrmgrConst._StrDrStatusMaster))
		{
			if(cfg_._auditMode.equals(MdrmgrConst._StrAuditModeFollow))
			{
				RunLog.WRN(null, null, 1002003, 
					"MASTER/FOLLOW should not handle CmtResult, %s", tag());
				
				rsps._rawBody = "1002003";
				return true;
			}

			cmt_info_._node = cfg_._name;
			// queued for batched forwarding to the peer
			RunLog.DBG0("%s add _ToPeerCmtResultBatQueue, %s",
				cmt_info_.toGsonStr(), tag());
			
			MdrmgrGlobal._ToPeerCmtResultBatQueue.add(cmt_info_);
		}
		else if(dr_status_str_.equals(MdrmgrConst._StrDrStatusSlave))
		{
			// The manager is looked up by the configured name rather than the name in the request,
			// with the flag set to true.
			MdrSessionMgr smgr_ = MdrSessionMgr.GetSessionMgr(cfg_._name, true);
			
			MdrSession ms_ = smgr_._sessionMap.get(cmt_info_._auditKey);
			if(ms_ == null)
			{
				RunLog.WRN(null, null, 1002004, "no MS [%s] cached, can not CmtResult, %s",
					cmt_info_._auditKey,
					tag());

				rsps._rawBody = "1002004";
				return true;
			}
			
			// Outside FOLLOW, a commit is accepted only after a successful audit, where
			// _auditResult is 1; a refused commit leaves the session as it was.
			if(!cfg_._auditMode.equals(MdrmgrConst._StrAuditModeFollow) && ms_._auditResult != MdrSession._AuditResultSuccess)
			{
				RunLog.WRN(null, null, 1002005,
					"[%s]._auditResult=%d, not success(%d), can not CmtResult, api should chk, %s",
					ms_._auditKey, ms_._auditResult, MdrSession._AuditResultSuccess, tag());

				rsps._rawBody = "1002005";
				return true;
			}
			
			// The commit fields are updated as one block under the session's monitor. The receive
			// time comes from the clock now, not from cmt_info_._cmtRcvTimeTs.
			synchronized(ms_)
			{
				ms_._localCmtTimeTs = cmt_info_._cmtTimeTs;
				ms_._localCmtTimeStr = Long2Str(
					ms_._localCmtTimeTs, TimeStrFmt.Fmt18);
				
				ms_._localCmtRcvTimeTs = System.currentTimeMillis();
				ms_._localCmtRcvTimeStr = Long2Str(
					ms_._localCmtRcvTimeTs, TimeStrFmt.Fmt18);
				
				ms_._sessionStatus = MdrSession._SessionStatusCmt;
				ms_._cmtResult = cmt_info_._result;
			}
			
			if(cfg_._auditMode.equals(MdrmgrConst._StrAuditModeFollow))
			{
				if(cmt_info_._result == MdrSession._CmtResultSuccess)
				{
					// In FOLLOW mode the end time is the commit receive time that was just set
					// above.
					ms_._endTimeTs = ms_._localCmtRcvTimeTs;
					ms_._endTimeStr = ms_._localCmtRcvTimeStr;
					smgr_._sessionMap.remove(ms_._auditKey);
					
					RunLog.INF0("[%s] CmtResult done, removed from cache, %s, %s",
						ms_._auditKey, ms_.toGsonStr(), tag());
					
					if(ms_._queueFlag == MdrSession._QueueFlagNeed)
					{
						Queue<String> named_queue_ = smgr_.getQueueByNm(
							ms_._queueName, false);
						if(named_queue_ == null)
						{
							RunLog.INF0("Hey! named queue [%s] for MS [%s] not found, %s",
								ms_._queueName, ms_._auditKey, tag());
						}
						else
						{
							// poll removes the queue head even when it is not this session's key;
							// a mismatch, including null from an empty queue, is only logged.
							String hdr_key_ = named_queue_.poll();
							if(ms_._auditKey.equals(hdr_key_))
							{
								RunLog.INF0("MS [%s] dequeued from [%s], %s", 
									ms_._auditKey, ms_._queueName, tag());
							}
							else
							{
								RunLog.WRN0("MS [%s] dequeued from [%s], not equals with [%s], just go on, %s",
									hdr_key_, ms_._queueName, ms_._auditKey, tag());
							}
						}
					}
				}
				else
				{
					RunLog.WRN0("pls be noticed [%s] CmtResult failed, %s",
						ms_._auditKey, tag());
					
					ms_._sessionStatus = MdrSession._SessionStatusFailed;
					smgr_.resendLogic(ms_, this);
				}
			}
			else
			{
				if(cmt_info_._result == MdrSession._CmtResultSuccess)
				{
					// Outside FOLLOW, a successful commit also clears any pending resend entry for
					// the key.
					smgr_._sessionMap.remove(ms_._auditKey);
					smgr_._resendMap.remove(ms_._auditKey);
					
					RunLog.INF0("[%s] CmtResult ok, removed from cache, %s, %s",
						ms_._auditKey, ms_.toGsonStr(), tag());
				}
				else
				{
					// Outside FOLLOW, a failure also records the fail time before resendLogic; the
					// FOLLOW failure path does not.
					ms_._sessionStatus = MdrSession._SessionStatusFailed;
					ms_._failTimeTs = System.currentTimeMillis();
					ms_._failTimeStr = Long2Str(ms_._failTimeTs, TimeStrFmt.Fmt18);
							
					RunLog.WRN0("pls be noticed [%s] CmtResult failed, %s, %s",
						ms_._auditKey, ms_.toGsonStr(), tag());
					
					smgr_.resendLogic(ms_, this);
				}
			}
		}
		else
		{
			RunLog.WRN(null, null, 1002002, 
				"bad cfg for node [%s], %s", cmt_info_._node, tag());

			rsps._rawBody = "1002002";
		}

		return true;
	}
	
	/*
	 * "AUDIT_KEY^NODE^SESSION_ID^CMT_TIME^RESULT"
	 */
	private boolean _parseRqst(MdrMsgInfoCmtResultBat result)
	{
		final int RqstFields = 5;
		// split without a limit drops trailing empty strings, so "a^b^c^d^" yields four fields and
		// fails. More than five fields pass, and the extra fields are ignored.
		final String[] fields = _rqst._rawBody.split("\\^");

		if(fields.length < RqstFields)
		{
			RunLog.WRN0("rqst insufficient fields, %d < %d, [%s], %s",
				fields.length, RqstFields, _rqst._rawBody, tag());
			return false;
		}
		
		// Only the first five fields are checked, so "a^^c^d^e" fails here on field 1.
		for(int i=0; i<RqstFields; i++)
		{
			if(fields[i].length() == 0)
			{
				RunLog.WRN0("field %d can not be empty, %s", i, tag());
				return false;
			}
		}
		
		result._auditKey = fields[0];
		result._node = fields[1];
		result._sessionId = fields[2];
		
		// find() accepts the field if the pattern matches anywhere in it; the field is then
		// converted with Str2Long using Fmt18.
		final Matcher m = _ExpTMFMT18.matcher(fields[3]);
		if(! m.find())
		{
			RunLog.WRN0("field 3 not match [%s], [%s], %s",
				_ExpTMFMT18.pattern(), fields[3], tag());
			return false;
		}
		
		result._cmtTimeStr = fields[3];
		result._cmtTimeTs = Str2Long(result._cmtTimeStr, TimeStrFmt.Fmt18);
		try
		{
			result._result = Integer.parseInt(fields[4]);
		}
		catch(NumberFormatException e)
		{
			RunLog.WRN0("field 4 not an integer, [%s], %s", fields[4], tag());
			return false;
		}
		
		result._cmtRcvTimeTs = System.currentTimeMillis();
		result._cmtRcvTimeStr = Long2Str(result._cmtRcvTimeTs, TimeStrFmt.Fmt18);

		
		return true;
	}
}
