package com.hp.mdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.mdr.MdrHome.Proc;

import org.junit.After;
import org.junit.Test;

/**
 * Node and proxy API jobs, each on a pair of its own.
 */
public class MdrApiTest {
    private MdrHome _home;

    /**
     * Every test builds its own _home, so this stops the pair and any programs that test started.
     */
    @After
    public void stopAll() {
        _home.stopAll();
    }

    @Test
    public void followCommitGoesThroughCacheToSlaveSyncVarList() throws Exception {
        // Edits are literal from/to pairs, so the spacing must match the sample files exactly.
        // Both the XML attribute form and the key = value form are switched.
        _home = new MdrHome("AuditMode=\"SYNC\"", "AuditMode=\"FOLLOW\"", "AUDIT_MODE     = SYNC", "AUDIT_MODE     = FOLLOW");
        _home.startPair();
        Proc bj_ = _home.start("BJ", "com.hp.mdr.test.TestMdrNodeApi", "HSSBJ");
        assertTrue(_home.waitFile("BJ/var/log/mdrapi_node.log", "login ok", 1, 20000));
        // An empty line is the Enter that the test program waits for before its next step.
        bj_.send("");
        assertTrue(bj_.waitOut("Press enter CMTRESULT", 1, 10000));
        bj_.send("");

        // the commit is sent from the H2 cache as 001_AUDIT, then moved to the history
        assertTrue(_home.waitFile("BJ/var/log/mdrapi_node.log", "CMT_CACHE_HIS add id", 1, 20000));
        // The probe starts only after BJ logged the move to history, so its SyncVarList sees a
        // committed session.
        Proc sh_ = _home.start("SH", "com.hp.mdr.api.node.SyncVarListProbe");
        assertTrue(sh_.waitOut("var auditKey^sessionId^syncVar", 1, 30000));
        // a node program logs to its own file even when it does not name it
        assertTrue(_home.waitFile("SH/var/log/mdrapi_node.log", "mdr_SyncVarList SLAVE return MDR_SUCCESS", 1, 5000));
    }

    @Test
    public void proxyFindsQueueAndSessionQueuedInMdrmgr() throws Exception {
        _home = new MdrHome();
        _home.startPair();
        // a MASTER audit reaches SH as 005_ADT_BAT and stays cached there for resend
        Proc bj_ = _home.start("BJ", "com.hp.mdr.test.TestMdrNodeApi", "HSSBJ");
        assertTrue(_home.waitFile("BJ/var/log/mdrapi_node.log", "login ok", 1, 20000));
        bj_.send("");
        assertTrue(_home.waitFile("SH/var/log/mdrmgr.log", "enqueue [auditKey] to dft _resendMap", 1, 10000));

        Proc proxy_ = _home.start("SH", "com.hp.mdr.test.TestMdrProxyApi");
        assertTrue(proxy_.waitOut("send_info_list_.size()=", 1, 20000));
        assertTrue(proxy_.out().contains("rc_=0, que_info_=[node=[HSSBJ],srvContext=[HSS-TestCap2],host=[HSS],qFlag=true]"));
        assertTrue(proxy_.out().contains("rc_=0, send_info_list_.size()=1"));
        assertTrue(proxy_.out().contains("auditKey=[auditKey],sessionId=[sessionId],resend=0,qFlag=false"));
    }

    @Test
    public void nodeTraceLevelWarnKeepsDebugOutOfTheLog() throws Exception {
        // The edit is applied to both sides' files, but only BJ's node program is started here.
        _home = new MdrHome("TRACE_LEVEL    = DEBUG", "TRACE_LEVEL    = WARN");
        _home.start("BJ", "com.hp.mdr.test.TestMdrNodeApi", "HSSBJ");
        // alarm lines pass any level; this one follows the H2 set-up's debug lines
        assertTrue(_home.waitFile("BJ/var/log/mdrapi_node.log", "h2db init ok", 1, 20000));
        // Counted only after "h2db init ok" appeared, so any debug lines from the set-up would
        // already be in the file.
        assertEquals(0, _home.count("BJ/var/log/mdrapi_node.log", "|DBG|"));
    }

    @Test
    public void nodeCfgWithNonNumericKeepHoursIsRefused() throws Exception {
        // The from-text is kept and a line is added after it. "72h" is the value that is not a
        // plain integer.
        _home = new MdrHome("H2_WEB_PORT    = 33332", "H2_WEB_PORT    = 33332\nH2_KEEP_HOURS  = 72h");
        _home.start("BJ", "com.hp.mdr.test.TestMdrNodeApi", "HSSBJ");
        // the refresh fails as a bad cfg, and the API reports it
        assertTrue(_home.waitFile("BJ/var/log/mdrapi_node.log", "init error, mdr_GetDRStatus return MDR_FAILURE", 1, 20000));
        assertEquals(1, _home.count("BJ/var/log/mdrapi_node.log", "H2_KEEP_HOURS invalid integer"));
    }
}
