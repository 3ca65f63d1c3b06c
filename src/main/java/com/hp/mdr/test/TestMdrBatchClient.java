/*
 * Logs in twice as an api node against local endpoints, then pushes batches of mock audits and
 * commit results through those sessions, pausing between phases. Ten audits go to the SH session,
 * then ten to BJ. Ten commit results follow on BJ, then on SH, each reusing the audit key and
 * session id of the same index, so every commit has a matching audit with the same key, session
 * and node sent earlier. A cmdset debug request closes the run.
 */
package com.hp.mdr.test;

import com.hp.mdr.msg.info.MdrMsgInfoAudit;
import com.hp.mdr.msg.info.MdrMsgInfoCmtResultBat;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;
import com.hp.mdr.util.RunLogWriterRunnable;

import org.apache.mina.core.session.IoSession;

public class TestMdrBatchClient {

    /**
     * Batch size for every phase; indexes 0 to 9 form the auditKey_N and sessionId_N values.
     */
    private static final int _Loops = 10;
    /**
     * Each session is set once in main from TestMdrClient.Login and reused by every later send on
     * that node.
     */
    private static IoSession _IoSessionBJ ;
    private static IoSession _IoSessionSH ;
    
    public static void main(String[] args) {
        // The log settings are assigned before any login, so the login calls already run with
        // them.
        RunLogWriterRunnable._LogBasename = "";
        RunLog._Module = "BATCH";

        _IoSessionBJ = 
            TestMdrClient.Login("127.0.0.1", 33330, "HSSBJ", MdrMsgInfoLogin._NodeTypeApi);
        _IoSessionSH = 
            TestMdrClient.Login("127.0.0.1", 55550, "HSSSH",MdrMsgInfoLogin._NodeTypeApi);

        // A 2000 ms pause separates the logins from the first batch, and each later sleep
        // separates one phase from the next.
        PubMethod.Sleep(2000);

        for (int i=0; i<_Loops; i++){
            MdrMsgInfoAudit audit_info_ = _MockAuditInfoSH(i);
            TestMdrClient.Test001Audit(_IoSessionSH, audit_info_);
        }

        for (int i=0; i<_Loops; i++){
            MdrMsgInfoAudit audit_info_ = _MockAuditInfoBJ(i);
            TestMdrClient.Test001Audit(_IoSessionBJ, audit_info_);
        }
        
        PubMethod.Sleep(2000);

        for (int i=0; i<_Loops; i++){
            MdrMsgInfoCmtResultBat cmt_info_ = _MockCmtResultBJ(i);
            TestMdrClient.Test002CmtResult(_IoSessionBJ, cmt_info_);
        }
        
        PubMethod.Sleep(2000);
        
        for (int i=0; i<_Loops; i++){
            MdrMsgInfoCmtResultBat cmt_info_ = _MockCmtResultSH(i);
            TestMdrClient.Test002CmtResult(_IoSessionSH, cmt_info_);
        }
        
        PubMethod.Sleep(2000);
        
        // Sent last, on the SH session only, with the flag false.
        TestMdrClient.Test088CmdsetDebug(_IoSessionSH, false);
    }

    /**
     * With now_ = T, the audit time is T-1000, the commit time is T, the CCR event is T-5000 and
     * the CCR receive is T-3000. The event string uses Fmt14 while the others use Fmt18.
     * _adtRcvTimeTs and _adtRcvTimeStr are left unset, so they stay 0 and null.
     */
    private static MdrMsgInfoAudit _MockAuditInfoBJ(int seq){
        long now_ = System.currentTimeMillis();
        MdrMsgInfoAudit audit_info_ = new MdrMsgInfoAudit();
        audit_info_._auditKey = "auditKey_" + seq;
        audit_info_._node = "HSSBJ";
        audit_info_._srvContext = "CRM-CUST.CB";
        audit_info_._sessionId = "sessionId_" + seq;
        audit_info_._rFlag = 0;
        audit_info_._auditVal = "auditVal_" + seq;
        audit_info_._auditTimeTs = now_ - 1000L;
        audit_info_._auditTimeStr = PubMethod.Long2Str(audit_info_._auditTimeTs, PubMethod.TimeStrFmt.Fmt18);
        audit_info_._cmtTimeTs = now_;
        audit_info_._cmtTimeStr = PubMethod.Long2Str(audit_info_._cmtTimeTs, PubMethod.TimeStrFmt.Fmt18);
        audit_info_._ccrEvtTimeTs = now_ - 5000L;
        audit_info_._ccrEvtTimeStr = PubMethod.Long2Str(audit_info_._ccrEvtTimeTs, PubMethod.TimeStrFmt.Fmt14);
        audit_info_._ccrRcvTimeTs = now_ - 3000L;
        audit_info_._ccrRcvTimeStr = PubMethod.Long2Str(audit_info_._ccrRcvTimeTs, PubMethod.TimeStrFmt.Fmt18);
        audit_info_._syncVar = "syncVar_" + seq;
        return audit_info_;
    }
    
    /**
     * Same as the BJ builder except _node, so both nodes send identical auditKey_N and sessionId_N
     * values.
     */
    private static MdrMsgInfoAudit _MockAuditInfoSH(int seq){
        long now_ = System.currentTimeMillis();
        MdrMsgInfoAudit audit_info_ = new MdrMsgInfoAudit();
        audit_info_._auditKey = "auditKey_" + seq;
        audit_info_._node = "HSSSH";
        audit_info_._srvContext = "CRM-CUST.CB";
        audit_info_._sessionId = "sessionId_" + seq;
        audit_info_._rFlag = 0;
        audit_info_._auditVal = "auditVal_" + seq;
        audit_info_._auditTimeTs = now_ - 1000L;
        audit_info_._auditTimeStr = PubMethod.Long2Str(audit_info_._auditTimeTs, PubMethod.TimeStrFmt.Fmt18);
        audit_info_._cmtTimeTs = now_;
        audit_info_._cmtTimeStr = PubMethod.Long2Str(audit_info_._cmtTimeTs, PubMethod.TimeStrFmt.Fmt18);
        audit_info_._ccrEvtTimeTs = now_ - 5000L;
        audit_info_._ccrEvtTimeStr = PubMethod.Long2Str(audit_info_._ccrEvtTimeTs, PubMethod.TimeStrFmt.Fmt14);
        audit_info_._ccrRcvTimeTs = now_ - 3000L;
        audit_info_._ccrRcvTimeStr = PubMethod.Long2Str(audit_info_._ccrRcvTimeTs, PubMethod.TimeStrFmt.Fmt18);
        audit_info_._syncVar = "syncVar_" + seq;
        return audit_info_;
    }


    /**
     * _cmtRcvTimeTs and _cmtRcvTimeStr are not set, and _result is fixed at 0. The commit time is
     * taken at call time, after the phase sleeps, so it is later than the matching audit's
     * _cmtTimeTs.
     */
    private static MdrMsgInfoCmtResultBat _MockCmtResultBJ(int seq){
        long now_ = System.currentTimeMillis();
        MdrMsgInfoCmtResultBat cmt_ = new MdrMsgInfoCmtResultBat();
        cmt_._auditKey = "auditKey_" + seq;
        cmt_._node = "HSSBJ";
        cmt_._sessionId = "sessionId_" + seq;
        cmt_._cmtTimeTs = now_;
        cmt_._cmtTimeStr = PubMethod.Long2Str(cmt_._cmtTimeTs, PubMethod.TimeStrFmt.Fmt18);
        cmt_._result = 0;
        
        return cmt_;
    }

    /**
     * Same as the BJ builder apart from _node.
     */
    private static MdrMsgInfoCmtResultBat _MockCmtResultSH(int seq){
        long now_ = System.currentTimeMillis();
        MdrMsgInfoCmtResultBat cmt_ = new MdrMsgInfoCmtResultBat();
        cmt_._auditKey = "auditKey_" + seq;
        cmt_._node = "HSSSH";
        cmt_._sessionId = "sessionId_" + seq;
        cmt_._cmtTimeTs = now_;
        cmt_._cmtTimeStr = PubMethod.Long2Str(cmt_._cmtTimeTs, PubMethod.TimeStrFmt.Fmt18);
        cmt_._result = 0;
        
        return cmt_;
    }
}
