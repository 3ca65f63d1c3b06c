/*
 * Handles a batch of commit results sent by a peer manager. _parseRqst splits the request body
 * into MdrMsgInfoCmtResultBat records. execute then applies each record to the matching MdrSession
 * and wakes any waiter registered under its audit key. Records are routed through
 * MdrmgrSrvCfg._NodeMap, the node's MdrSessionMgr, and the shared MdrmgrGlobal notify and response
 * maps. The response body carries a single status code: either "0" or the first error code raised.
 */
package com.hp.mdr.mgr.net;

import com.hp.mdr.mgr.cfg.MdrNodeCfgInfo;
import com.hp.mdr.mgr.cfg.MdrmgrConst;
import com.hp.mdr.mgr.cfg.MdrmgrSrvCfg;
import com.hp.mdr.mgr.main.MdrSession;
import com.hp.mdr.mgr.main.MdrSessionMgr;
import com.hp.mdr.mgr.main.MdrmgrGlobal;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoCmtResultBat;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.mina.core.session.IoSession;

/********************************************************************************************************
 * 
 * execute CmtResultBat msg
 * 
 */
public class MdrMsgExecutorCmtResultBat extends MdrMsgExecutor {

	/**
	 * Records parsed from the current request; _parseRqst rebuilds this list on each call and
	 * execute walks it afterwards.
	 */
	private List<MdrMsgInfoCmtResultBat> _cmtResultBatInfoList;

	public MdrMsgExecutorCmtResultBat(IoSession session, MdrMsg rqst) {
		super(session, rqst);
		_cmtResultBatInfoList = new LinkedList<MdrMsgInfoCmtResultBat>();
	}

	@Override
	public boolean execute(MdrMsg rsps) {
		boolean rc_ = true;
		// Starts as success. Later error codes replace it only while it is still "0", so the first
		// failure wins. Example: a parse failure sets "1008002", and a later record with an
		// unknown node leaves it at "1008002".
		rsps._rawBody = "0";
		MdrMsgInfoLogin login_info_ = (MdrMsgInfoLogin) _session.getAttribute(MdrMsgHandler._AttrLogin);
		if (!login_info_._nodeType.equals(MdrMsgInfoLogin._NodeTypeMdrmgr)) {
			RunLog.WRN(null, null, 1008001,
					"none mdrmgr clients should not send CMTRESULT_BAT msg, %s", tag());
			rsps._rawBody = "1008001";
			return true;
		}
		// parse rqst msg body
		if (!_parseRqst()) {
			RunLog.WRN(null, null, 1008002, "call _parseRqst with error [%s], %s",
					_rqst._rawBody, tag());
			// A parse failure does not stop the batch; the records that did parse are still
			// applied below.
			rsps._rawBody = "1008002";
		}
		// for each CmtResultBat item
		for (MdrMsgInfoCmtResultBat cmt_ : _cmtResultBatInfoList) {
			MdrNodeCfgInfo cfg_ = MdrmgrSrvCfg._NodeMap.get(cmt_._node);
			if (cfg_ == null) {
				RunLog.WRN(null, null, 1008003,
						"%s _node=[%s] has no cfg, %s", cmt_.toGsonStr(), cmt_._node, tag());
				if (rsps._rawBody.equals("0")) {
					rsps._rawBody = "1008003";
				}
				continue;
			}
			if (cfg_._localNodeDrStatus.equals(MdrmgrConst._StrDrStatusMaster)) {
				RunLog.WRN(null, null, 1008004,
						"MASTER should not rcv 008_CMTRESULT_BAT, %s, %s", cmt_.toGsonStr(), tag());
				if (rsps._rawBody.equals("0")) {
					rsps._rawBody = "1008004";
				}
				continue;
			}
			if (cfg_._auditMode.equals(MdrmgrConst._StrAuditModeFollow)) {
				RunLog.WRN(null, null, 1008005,
						"FOLLOW mode should not rcv 008_CMTRESULT_BAT, %s, %s", cmt_.toGsonStr(), tag());
				if (rsps._rawBody.equals("0")) {
					rsps._rawBody = "1008005";
				}
				continue;
			}
			// The session manager is looked up by the configured name, not by the node field of
			// the record.
			MdrSessionMgr smgr_ = MdrSessionMgr.GetSessionMgr(cfg_._name, false);
			MdrSession ms_ = null;
			if (smgr_ == null) {
				RunLog.WRN0("absurd! no MdrSessionMgr for [%s], %s", cfg_._name, tag());
			} else {
				ms_ = smgr_._sessionMap.get(cmt_._auditKey);
			}
			// only just log no MS or return error
			if (ms_ == null) {
				RunLog.WRN0("absurd! MS [%s] not found, %s", cmt_._auditKey, tag());
			} else {
				// The session update and the waiter notification below are independent: a missing
				// session is only logged, and the waiter is still notified.
				ms_._peerCmtTimeTs = cmt_._cmtTimeTs;
				ms_._peerCmtTimeStr = PubMethod.Long2Str(ms_._peerCmtTimeTs, PubMethod.TimeStrFmt.Fmt18);
				ms_._peerCmtRcvTimeTs = cmt_._cmtRcvTimeTs;
				ms_._peerCmtRcvTimeStr = PubMethod.Long2Str(ms_._peerCmtRcvTimeTs, PubMethod.TimeStrFmt.Fmt18);
				ms_._cmtResult = cmt_._result;
			}
			// notify api
			Long notify_obj_ = MdrmgrGlobal._CmtResultBatNotifyMap.get(cmt_._auditKey);
			if (notify_obj_ == null) {
				// just ignore
				RunLog.WRN0(
						"notify obj [%s] not exists in _CmtResultBatNotifyMap, perhaps waiter already timeout or malformed api state, %s",
						cmt_._auditKey, tag());
				continue;
			}
			RunLog.DBG0("notify obj [%s,%d] located in _CmtResultBatNotifyMap, %s", cmt_._auditKey, notify_obj_, tag());
			// The record is published before notifyAll, so a woken waiter finds its result in
			// _CmtResultBatRspsMap. putIfAbsent keeps the first record if the same audit key
			// appears twice in the batch.
			MdrmgrGlobal._CmtResultBatRspsMap.putIfAbsent(cmt_._auditKey, cmt_);
			try {
				// notifyAll requires holding the monitor of the exact Long object taken from the
				// notify map, which is why that object is the lock.
				synchronized (notify_obj_) {
					notify_obj_.notifyAll();
				}
				RunLog.DBG0("[%s,%d] notified, %s", cmt_._auditKey, notify_obj_, tag());
			} catch (Exception e) {
				// just ignore
				RunLog.WRN(null, e, 0, "notify [%s,%d] exception, just ignore, %s", cmt_._auditKey, notify_obj_, tag());
			}
		}

		// Always true here; failures are reported only through rsps._rawBody.
		return rc_;
	}

	private boolean _parseRqst() {
		boolean rc_ = true;
		// clear list
		_cmtResultBatInfoList.clear();
		// Records are separated by "!" and fields by "^". String.split drops trailing empty
		// strings, so "r1!" gives one record. An empty body gives one empty record, which then
		// fails the field-count check.
		String[] records_ = _rqst._rawBody.split("!");
		// wihin each record
		for (int i = 0; i < records_.length; ++i) {
			String[] fields_ = records_[i].split("\\^");
			// A record needs at least six fields, in this order: audit key, node, session id,
			// commit time, result, commit receive time. Any extra fields are ignored.
			if (fields_.length < 6) {
				// insuficient fields
				RunLog.WRN0("insuficient fields %d < 6, record %d [%s] skipped, %s", fields_.length, i, records_[i],
						tag());
				rc_ = false;
				continue;
			}
			// check not empty fields
			boolean ok_ = true;
			// Any empty field among the first six rejects the whole record.
			for (int k = 0; k < 6; ++k) {
				if (fields_[k] == null || fields_[k].isEmpty()) {
					RunLog.WRN0("field %d of [%s] in record %d is empty, %s", k, records_[i], i, tag());
					ok_ = false;
					rc_ = false;
					break;
				}
			}
			if (!ok_)
				continue;
			MdrMsgInfoCmtResultBat cmt_result_bat_info_ = new MdrMsgInfoCmtResultBat();
			cmt_result_bat_info_._auditKey = fields_[0];
			cmt_result_bat_info_._node = fields_[1];
			cmt_result_bat_info_._sessionId = fields_[2];
			cmt_result_bat_info_._cmtTimeStr = fields_[3];
			Matcher m = PubMethod._ExpTMFMT18.matcher(cmt_result_bat_info_._cmtTimeStr);
			// find accepts a match anywhere in the string, so the time text only has to contain
			// the pattern.
			if (!m.find()) {
				RunLog.WRN0("_cmtTimeStr not match [%s] in record %d [%s], %s", PubMethod._ExpTMFMT18.pattern(), i,
						records_[i], tag());
				rc_ = false;
				continue;
			}
			cmt_result_bat_info_._cmtTimeTs = PubMethod.Str2Long(cmt_result_bat_info_._cmtTimeStr,
					PubMethod.TimeStrFmt.Fmt18);
			try {
				// A non-integer result skips the record. Values outside the int range also throw
				// NumberFormatException and are skipped the same way.
				cmt_result_bat_info_._result = Integer.parseInt(fields_[4]);
			} catch (NumberFormatException e) {
				RunLog.WRN0("_result [%s] not an integer in record %d [%s], %s", fields_[4], i, records_[i], tag());
				rc_ = false;
				continue;
			}
			cmt_result_bat_info_._cmtRcvTimeStr = fields_[5];
			m = PubMethod._ExpTMFMT18.matcher(cmt_result_bat_info_._cmtRcvTimeStr);
			if (!m.find()) {
				RunLog.WRN0("_cmtRcvTimeStr not match [%s] in record %d [%s], %s", PubMethod._ExpTMFMT18.pattern(), i,
						records_[i], tag());
				rc_ = false;
				continue;
			}
			cmt_result_bat_info_._cmtRcvTimeTs = PubMethod.Str2Long(cmt_result_bat_info_._cmtRcvTimeStr,
					PubMethod.TimeStrFmt.Fmt18);
			// store
			_cmtResultBatInfoList.add(cmt_result_bat_info_);
		}
		// rc_ is false if any record was skipped, even when the others were stored.
		RunLog.DBG0("%d of %d records parsed, %s", _cmtResultBatInfoList.size(), records_.length, tag());
		return rc_;
	}

}
