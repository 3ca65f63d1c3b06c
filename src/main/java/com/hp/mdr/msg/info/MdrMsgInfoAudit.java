/*
 * Plain payload for one audit record: key, node, service context, session, flag and value. It also
 * carries several times, each held as a number with a matching string; Gson serialization comes
 * from the base class.
 */
package com.hp.mdr.msg.info;

public class MdrMsgInfoAudit extends MdrMsgInfo {

    public String _auditKey;
    public String _node;
    public String _srvContext;

    public String _sessionId;

    public int _rFlag;

    public String _auditVal;
    public long _auditTimeTs;

    public String _auditTimeStr;

    public long _cmtTimeTs;

    public String _cmtTimeStr;

    public long _ccrEvtTimeTs;

    public String _ccrEvtTimeStr;
    public long _ccrRcvTimeTs;

    public String _ccrRcvTimeStr;

    public String _syncVar;
    public long _adtRcvTimeTs;

    public String _adtRcvTimeStr;
}
