/*
 * Plain payload for one audit result: key, node, session, audit time as a number and a string, and
 * a result code.
 */
package com.hp.mdr.msg.info;

public class MdrMsgInfoAdtRetBat extends MdrMsgInfo{
        public String _auditKey;
        public String _node;
        public String _sessionId;
        public long _adtTimeTs;
        public String _adtTimeStr;
        public int _result;
}
