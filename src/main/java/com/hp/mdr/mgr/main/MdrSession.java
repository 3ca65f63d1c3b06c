/*
 * Holds one audited session as a flat record of public fields, together with the integer code
 * constants its flag, status and result fields take. Most times are kept twice, as a long
 * timestamp and as a string, and the local and peer nodes each get a parallel set of fields.
 * toString writes every field in declaration order as a '|'-terminated line, and loadFromStr reads
 * such a line back field by field, so the two methods must list the same fields in the same order.
 * toGsonStr gives a JSON view instead, and identity for equals and hashCode rests on the audit key
 * alone.
 */
package com.hp.mdr.mgr.main;

import com.google.gson.Gson;
import com.hp.mdr.util.RunLog;

public class MdrSession {
    /**
     * Each constant group below supplies the values of one int field, and every such field starts
     * at its group's Init value, which is -1 for most groups.
     */
    public final static int _RFlagInit = -1;
    public final static int _RFlagCCA = 0;
    public final static int _RFlagCCR = 1;
    public final static int _RFlagOCS = 2;
    public final static int _RFlagOther = 9;
    
    public final static int _AuditModeInit = -1;
    public final static int _AuditModeSync = 1;
    public final static int _AuditModeFollow = 2;
    
    public final static int _QueueFlagNone = 0;
    public final static int _QueueFlagNeed = 1;

    public final static int _CreateFlagInit = -1;
    public final static int _CreateFlagLocal = 0;
    public final static int _CreateFlagPeer = 1;
    
    public final static int _DrStatusInit = -1;
    public final static int _DrStatusMaster = 0;
    public final static int _DrStatusSlave = 1;
    
    /**
     * Unlike most groups, Init here is 3, not -1, leaving 0, 1 and 2 for Both, Local and Peer, so
     * a check against -1 will not detect an unset _doubleInfoFlag.
     */
    public final static int _DoubleInfoFlagInit = 3;
    public final static int _DoubleInfoFlagBoth = 0;
    public final static int _DoubleInfoFlagLocal = 1;
    public final static int _DoubleInfoFlagPeer = 2;

    /**
     * Session status and audit result start at 0 rather than -1, so for these two fields 0 means
     * not yet set.
     */
    public final static int _SessionStatusInit = 0;
    public final static int _SessionStatusAdt = 1;
    public final static int _SessionStatusCmt = 2;
    public final static int _SessionStatusQueue = 3;
    public final static int _SessionStatusFailed = 4;

    public final static int _AuditResultInit=0;
    public final static int _AuditResultSuccess=1;
    public final static int _AuditResultFailed=2;
    public final static int _AuditResultTimeout=3;

    /**
     * For _cmtResult, -1 is unset and 0 is success, whereas for _auditResult 0 is unset and 1 is
     * success, so mixing the two groups up inverts the outcome.
     */
    public final static int _CmtResultInit = -1;
    public final static int _CmtResultSuccess = 0;
    public final static int _CmtResultFailed = 1;

    public final static int _DealStatusNone = 0;
    public final static int _DealStatusProcessing = 1;

    /**
     * Field order here matches the order used by toString and loadFromStr. Adding, removing or
     * moving a field needs the same change in both methods, or stored lines will load into the
     * wrong fields.
     */
    public String _hostName = ""; // 来源主机名
    public String _auditKey = ""; // 会话标识
    public String _srvContext = ""; // 环境信息
    public int _rFlag = _RFlagInit;
    public int _auditMode = _AuditModeInit;
    public String _syncVar = "";
    public int _queueFlag = _QueueFlagNone;
    public String _queueName = "";
    public String _sessionName = "";
    public int _createFlag = _CreateFlagInit;
    /**
     * Each *Ts field has a *Str partner, but nothing in this class derives one from the other, so
     * callers must set both.
     */
    public long _createTimeTs = 0;
    public String _createTimeStr = "";
    public String _localNode = ""; // 本地节点代号
    public int _localDrStatus = _DrStatusInit;
    public String _localSessionId = "";
    public String _localAuditVal = "";
    public long _localAdtTimeTs = 0;
    public String _localAdtTimeStr = "";
    public long _localCmtTimeTs = 0;
    public String _localCmtTimeStr = "";
    public long _localCcrEvtTimeTs = 0;
    public String _localCcrEvtTimeStr = "";
    public long _localCcrRcvTimeTs = 0;
    public String _localCcrRcvTimeStr = "";
    public long _localAdtRcvTimeTs = 0;
    public String _localAdtRcvTimeStr = "";
    public long _localCmtRcvTimeTs = 0;
    public String _localCmtRcvTimeStr = "";
    public String _localSequenceId = "";
    public String _peerNode = "";
    public int _peerDrStatus = _DrStatusInit;
    public String _peerSessionId = "";
    public String _peerAuditVal = "";
    public long _peerAdtTimeTs = 0;
    public String _peerAdtTimeStr = "";
    public long _peerCmtTimeTs = 0;
    public String _peerCmtTimeStr = "";
    public long _peerCcrEvtTimeTs = 0;
    public String _peerCcrEvtTimeStr = "";
    public long _peerCcrRcvTimeTs = 0;
    public String _peerCcrRcvTimeStr = "";
    public long _peerAdtRcvTimeTs = 0;
    public String _peerAdtRcvTimeStr = "";
    public long _peerCmtRcvTimeTs = 0;
    public String _peerCmtRcvTimeStr = "";
    public long _peerArriveTimeTs = 0;
    public String _peerArriveTimeStr = "";
    public int _doubleInfoFlag = _DoubleInfoFlagInit;
    public int _sessionStatus = _SessionStatusInit;
    public int _auditResult = _AuditResultInit;
    public int _cmtResult = _CmtResultInit;
    public int _auditTimes = 0;
    public long _endTimeTs = 0;
    public String _endTimeStr = "";
    public long _expTimeTs = 0;
    public String _expTimeStr = "";
    public int _maxResendTimes = 0;
    public int _resendInterval = 0;
    public int _dealStatus = _DealStatusNone;
    public long _startDealTimeTs = 0;
    public String _startDealTimeStr = "";
    public long _resendTimeTs = 0;
    public String _resendTimeStr = "";
    public int _manualResendTimes = 0;
    public int _autoResendTimes = 0;
    public long _sendTimeTs = 0;
    public String _sendTimeStr = "";
    public long _failTimeTs = 0;
    public String _failTimeStr = "";
    public long _manualDealTimeTs = 0;
    public String _manualDealTimeStr = "";
    public long _deleteTimeTs = 0;
    public String _deleteTimeStr = "";


    /**
     * Gson reflects over the instance fields and skips the static constants, so the JSON carries
     * every field under its underscored name. A new Gson is built on each call.
     */
    public String toGsonStr() {
        Gson gson=new Gson();
        return gson.toJson(this);
    }


    @Override
    public boolean equals(Object obj) {
        if (obj==null) return false;
        // The test is instanceof rather than an exact class match, so a subclass instance with the
        // same _auditKey also counts as equal.
        if (!(obj instanceof MdrSession)) return false;
        // _auditKey must not be null, or this throws NullPointerException. Every other field,
        // timestamps and statuses included, is ignored.
        return _auditKey.equals(((MdrSession)obj)._auditKey);
    }


    // equal sessions, by _auditKey, hash alike
    @Override
    public int hashCode() {
        // This throws NullPointerException if _auditKey is null. Changing _auditKey while the
        // session is in a HashSet or is a HashMap key leaves it filed under the old hash.
        return _auditKey.hashCode();
    }


    /**
     * Appends all 73 fields, each followed by '|', so the result always ends in '|'. Nothing is
     * escaped: a string field holding '|' adds a column and shifts every later field when the line
     * is loaded again. A null string field is written as the text null and reads back as that
     * text.
     */
    public String toString() {
        StringBuilder sb_ = new StringBuilder();
        sb_.append(_hostName);
        sb_.append("|");
        sb_.append(_auditKey);
        sb_.append("|");
        sb_.append(_srvContext);
        sb_.append("|");
        sb_.append(_rFlag);
        sb_.append("|");
        sb_.append(_auditMode);
        sb_.append("|");
        sb_.append(_syncVar);
        sb_.append("|");
        sb_.append(_queueFlag);
        sb_.append("|");
        sb_.append(_queueName);
        sb_.append("|");
        sb_.append(_sessionName);
        sb_.append("|");
        sb_.append(_createFlag);
        sb_.append("|");
        sb_.append(_createTimeTs);
        sb_.append("|");
        sb_.append(_createTimeStr);
        sb_.append("|");
        sb_.append(_localNode);
        sb_.append("|");
        sb_.append(_localDrStatus);
        sb_.append("|");
        sb_.append(_localSessionId);
        sb_.append("|");
        sb_.append(_localAuditVal);
        sb_.append("|");
        sb_.append(_localAdtTimeTs);
        sb_.append("|");
        sb_.append(_localAdtTimeStr);
        sb_.append("|");
        sb_.append(_localCmtTimeTs);
        sb_.append("|");
        sb_.append(_localCmtTimeStr);
        sb_.append("|");
        sb_.append(_localCcrEvtTimeTs);
        sb_.append("|");
        sb_.append(_localCcrEvtTimeStr);
        sb_.append("|");
        sb_.append(_localCcrRcvTimeTs);
        sb_.append("|");
        sb_.append(_localCcrRcvTimeStr);
        sb_.append("|");
        sb_.append(_localAdtRcvTimeTs);
        sb_.append("|");
        sb_.append(_localAdtRcvTimeStr);
        sb_.append("|");
        sb_.append(_localCmtRcvTimeTs);
        sb_.append("|");
        sb_.append(_localCmtRcvTimeStr);
        sb_.append("|");
        sb_.append(_localSequenceId);
        sb_.append("|");
        sb_.append(_peerNode);
        sb_.append("|");
        sb_.append(_peerDrStatus);
        sb_.append("|");
        sb_.append(_peerSessionId);
        sb_.append("|");
        sb_.append(_peerAuditVal);
        sb_.append("|");
        sb_.append(_peerAdtTimeTs);
        sb_.append("|");
        sb_.append(_peerAdtTimeStr);
        sb_.append("|");
        sb_.append(_peerCmtTimeTs);
        sb_.append("|");
        sb_.append(_peerCmtTimeStr);
        sb_.append("|");
        sb_.append(_peerCcrEvtTimeTs);
        sb_.append("|");
        sb_.append(_peerCcrEvtTimeStr);
        sb_.append("|");
        sb_.append(_peerCcrRcvTimeTs);
        sb_.append("|");
        sb_.append(_peerCcrRcvTimeStr);
        sb_.append("|");
        sb_.append(_peerAdtRcvTimeTs);
        sb_.append("|");
        sb_.append(_peerAdtRcvTimeStr);
        sb_.append("|");
        sb_.append(_peerCmtRcvTimeTs);
        sb_.append("|");
        sb_.append(_peerCmtRcvTimeStr);
        sb_.append("|");
        sb_.append(_peerArriveTimeTs);
        sb_.append("|");
        sb_.append(_peerArriveTimeStr);
        sb_.append("|");
        sb_.append(_doubleInfoFlag);
        sb_.append("|");
        sb_.append(_sessionStatus);
        sb_.append("|");
        sb_.append(_auditResult);
        sb_.append("|");
        sb_.append(_cmtResult);
        sb_.append("|");
        sb_.append(_auditTimes);
        sb_.append("|");
        sb_.append(_endTimeTs);
        sb_.append("|");
        sb_.append(_endTimeStr);
        sb_.append("|");
        sb_.append(_expTimeTs);
        sb_.append("|");
        sb_.append(_expTimeStr);
        sb_.append("|");
        sb_.append(_maxResendTimes);
        sb_.append("|");
        sb_.append(_resendInterval);
        sb_.append("|");
        sb_.append(_dealStatus);
        sb_.append("|");
        sb_.append(_startDealTimeTs);
        sb_.append("|");
        sb_.append(_startDealTimeStr);
        sb_.append("|");
        sb_.append(_resendTimeTs);
        sb_.append("|");
        sb_.append(_resendTimeStr);
        sb_.append("|");
        sb_.append(_manualResendTimes);
        sb_.append("|");
        sb_.append(_autoResendTimes);
        sb_.append("|");
        sb_.append(_sendTimeTs);
        sb_.append("|");
        sb_.append(_sendTimeStr);
        sb_.append("|");
        sb_.append(_failTimeTs);
        sb_.append("|");
        sb_.append(_failTimeStr);
        sb_.append("|");
        sb_.append(_manualDealTimeTs);
        sb_.append("|");
        sb_.append(_manualDealTimeStr);
        sb_.append("|");
        sb_.append(_deleteTimeTs);
        sb_.append("|");
        sb_.append(_deleteTimeStr);
        sb_.append("|");
        // substring(0) copies the whole builder into a String, the same result as sb_.toString().
        return sb_.substring(0);
    }


    // parses the '|'-separated form written by toString(), fields in the same order; false when
    // the string does not load whole, and then the fields read so far keep their new values
    public boolean loadFromStr(String str) {
        // A null or empty input loads nothing and leaves every field unchanged.
        if ((str==null)||(str.length()==0)) {
            RunLog.WRN0("str is empty");
            return false;
        }
        // The limit -1 keeps trailing empty strings. With it, a 73-field line gives 74 parts, the
        // last one empty and unused; without it, empty fields at the end would be dropped and
        // reading them would run past the array. For example, "a||b|" splits into a, empty, b,
        // empty.
        String[] a = str.split("\\|", -1);
        // i is incremented inside each index expression before the array access. So when a read or
        // parse fails, i already points one past the failing slot, which makes the logged i that
        // field's 1-based position.
        int i=0;
        try {
            // Parts beyond the 73rd are never read, so a line with extra trailing columns still
            // loads and returns true.
            _hostName = a[i++];
            _auditKey = a[i++];
            _srvContext = a[i++];
            // An integer or long column that is empty or not a number throws
            // NumberFormatException, which the general catch below handles.
            _rFlag = Integer.parseInt(a[i++]);
            _auditMode = Integer.parseInt(a[i++]);
            _syncVar = a[i++];
            _queueFlag = Integer.parseInt(a[i++]);
            _queueName = a[i++];
            _sessionName = a[i++];
            _createFlag = Integer.parseInt(a[i++]);
            _createTimeTs = Long.parseLong(a[i++]);
            _createTimeStr = a[i++];
            _localNode = a[i++];
            _localDrStatus = Integer.parseInt(a[i++]);
            _localSessionId = a[i++];
            _localAuditVal = a[i++];
            _localAdtTimeTs = Long.parseLong(a[i++]);
            _localAdtTimeStr = a[i++];
            _localCmtTimeTs = Long.parseLong(a[i++]);
            _localCmtTimeStr = a[i++];
            _localCcrEvtTimeTs = Long.parseLong(a[i++]);
            _localCcrEvtTimeStr = a[i++];
            _localCcrRcvTimeTs = Long.parseLong(a[i++]);
            _localCcrRcvTimeStr = a[i++];
            _localAdtRcvTimeTs = Long.parseLong(a[i++]);
            _localAdtRcvTimeStr = a[i++];
            _localCmtRcvTimeTs = Long.parseLong(a[i++]);
            _localCmtRcvTimeStr = a[i++];
            _localSequenceId = a[i++];
            _peerNode = a[i++];
            _peerDrStatus = Integer.parseInt(a[i++]);
            _peerSessionId = a[i++];
            _peerAuditVal = a[i++];
            _peerAdtTimeTs = Long.parseLong(a[i++]);
            _peerAdtTimeStr = a[i++];
            _peerCmtTimeTs = Long.parseLong(a[i++]);
            _peerCmtTimeStr = a[i++];
            _peerCcrEvtTimeTs = Long.parseLong(a[i++]);
            _peerCcrEvtTimeStr = a[i++];
            _peerCcrRcvTimeTs = Long.parseLong(a[i++]);
            _peerCcrRcvTimeStr = a[i++];
            _peerAdtRcvTimeTs = Long.parseLong(a[i++]);
            _peerAdtRcvTimeStr = a[i++];
            _peerCmtRcvTimeTs = Long.parseLong(a[i++]);
            _peerCmtRcvTimeStr = a[i++];
            _peerArriveTimeTs = Long.parseLong(a[i++]);
            _peerArriveTimeStr = a[i++];
            _doubleInfoFlag = Integer.parseInt(a[i++]);
            _sessionStatus = Integer.parseInt(a[i++]);
            _auditResult = Integer.parseInt(a[i++]);
            _cmtResult = Integer.parseInt(a[i++]);
            _auditTimes = Integer.parseInt(a[i++]);
            _endTimeTs = Long.parseLong(a[i++]);
            _endTimeStr = a[i++];
            _expTimeTs = Long.parseLong(a[i++]);
            _expTimeStr = a[i++];
            _maxResendTimes = Integer.parseInt(a[i++]);
            _resendInterval = Integer.parseInt(a[i++]);
            _dealStatus = Integer.parseInt(a[i++]);
            _startDealTimeTs = Long.parseLong(a[i++]);
            _startDealTimeStr = a[i++];
            _resendTimeTs = Long.parseLong(a[i++]);
            _resendTimeStr = a[i++];
            _manualResendTimes = Integer.parseInt(a[i++]);
            _autoResendTimes = Integer.parseInt(a[i++]);
            _sendTimeTs = Long.parseLong(a[i++]);
            _sendTimeStr = a[i++];
            _failTimeTs = Long.parseLong(a[i++]);
            _failTimeStr = a[i++];
            _manualDealTimeTs = Long.parseLong(a[i++]);
            _manualDealTimeStr = a[i++];
            _deleteTimeTs = Long.parseLong(a[i++]);
            _deleteTimeStr = a[i++];
        } catch (IndexOutOfBoundsException ioob) {
            RunLog.WRN(null, ioob, 0, "a.length=%d, i=%d, str=[%s], oob exception", a.length, i, str);
            return false;
        } catch (Exception ex) {
            RunLog.WRN(null, ex, 0, "a.length=%d, i=%d, str=[%s], exception", a.length, i, str);
            return false;
        }
        return true;
    }

}
