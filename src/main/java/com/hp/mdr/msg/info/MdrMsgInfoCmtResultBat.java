/*
 * Plain payload for one commit result: audit key, node, session, commit and receive times as a
 * number plus a string, and a result code.
 */
package com.hp.mdr.msg.info;

public class MdrMsgInfoCmtResultBat extends MdrMsgInfo{
    
    public String _auditKey;
    public String _node;
    public String _sessionId;
    public long _cmtTimeTs;
    public String _cmtTimeStr;
    public int _result;
    public long _cmtRcvTimeTs;
    
    public String _cmtRcvTimeStr;
}
