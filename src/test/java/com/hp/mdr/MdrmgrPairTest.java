/*
 * Integration tests on one BJ/SH mdrmgr pair, started once for the class and shared by every test.
 * Cached sessions, log lines and saved files therefore carry over from test to test. Tests that
 * seed sessions each use their own audit key, and tests that count log lines compare against the
 * count taken before they act. Clients reach the managers in three ways: as node-API programs in
 * child JVMs, as raw MINA sessions through TestMdrClient, or through the cmdset program on SH. In
 * this code, port 33330 is BJ's and 55550 is SH's.
 */
package com.hp.mdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.mdr.MdrHome.Proc;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoAudit;
import com.hp.mdr.msg.info.MdrMsgInfoCmtResultBat;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.test.TestMdrClient;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * mdrmgr BJ and SH on the sample settings (SYNC), with the programs that talk to them.
 */
public class MdrmgrPairTest {
    private static final String _ShLog = "SH/var/log/mdrmgr.log";
    /**
     * Printed by cmdset for each session command (-s, -D, -r, -R). Its count in cmdset's output
     * grows by one per reply, which is how the tests tell the replies apart.
     */
    private static final String _SessionAck = "182,182_CMTSET_SESSION_ACK";
    private static MdrHome _Home;
    /**
     * Index 1 is replaced when the shutdown test restarts SH. stopAll still stops the new process,
     * because start registered it too.
     */
    private static Proc[] _Pair;

    @BeforeClass
    public static void startPair() throws Exception {
        _Home = new MdrHome();
        _Pair = _Home.startPair();
    }

    /**
     * A raw API client as TestMdrClient logs it in, once mdrmgr has accepted it.
     */
    private static IoSession _Login(int port, String node, String type) throws Exception {
        IoSession session_ = TestMdrClient.Login("127.0.0.1", port, node, type);
        // Polls the LOGIN attribute up to 50 times, 100 ms apart (about 5 s), then asserts. A
        // denied or slow login fails here, not later in the test.
        for (int i = 0; i < 50 && !((MdrMsgInfoLogin) session_.getAttribute("LOGIN"))._isLogin; ++i) {
            Thread.sleep(100);
        }
        assertTrue(((MdrMsgInfoLogin) session_.getAttribute("LOGIN"))._isLogin);
        return session_;
    }

    /**
     * Every message the session receives from here on, before MdrMsgHandler gets it.
     */
    private static BlockingQueue<MdrMsg> _Replies(IoSession session) {
        final BlockingQueue<MdrMsg> replies_ = new LinkedBlockingQueue<MdrMsg>();
        // addLast puts the filter after the existing ones, so it receives MdrMsg objects.
        // next.messageReceived passes each message on, so the session's normal handling still
        // runs.
        session.getFilterChain().addLast("replies", new IoFilterAdapter() {
            @Override
            public void messageReceived(NextFilter next, IoSession s, Object msg) throws Exception {
                replies_.add((MdrMsg) msg);
                next.messageReceived(s, msg);
            }
        });
        return replies_;
    }

    private static String _Await(BlockingQueue<MdrMsg> replies, int cmd_id) throws Exception {
        // Each poll waits up to 20 s for the next message. Messages with another id are dropped
        // from the queue for good. If nothing arrives in 20 s the result is null, and the caller's
        // assertion fails.
        for (MdrMsg m; (m = replies.poll(20, TimeUnit.SECONDS)) != null; ) {
            if (m._cmdId == cmd_id) {
                return m._rawBody;
            }
        }
        return null;
    }

    private static MdrMsgInfoAudit _Audit(String key, String node) {
        MdrMsgInfoAudit info_ = new MdrMsgInfoAudit();
        info_._auditKey = key;
        info_._node = node;
        info_._srvContext = "CRM-CUST.CB";
        info_._sessionId = "sessionId";
        info_._rFlag = 0;
        info_._auditVal = "auditVal";
        // The time strings follow PubMethod's Fmt14 and Fmt18 shapes. Only key and node vary
        // between calls.
        info_._ccrEvtTimeStr = "20120820123456";
        info_._ccrRcvTimeStr = "20120820123456.789";
        info_._syncVar = "syncVar";
        return info_;
    }

    private static MdrMsgInfoCmtResultBat _Cmt(String key, String node) {
        MdrMsgInfoCmtResultBat cmt_ = new MdrMsgInfoCmtResultBat();
        cmt_._auditKey = key;
        cmt_._node = node;
        cmt_._sessionId = "sessionId";
        return cmt_;
    }

    /**
     * A MASTER audit of key, so SH caches a session for it under node HSS.
     */
    private static void _Seed(String key) throws Exception {
        IoSession bj_ = _Login(33330, "HSSBJ", MdrMsgInfoLogin._NodeTypeApi);
        // An audit sent through BJ as HSSBJ ends up cached on SH, where it is logged as enqueued.
        // The client is closed only after that, and the cached session outlives it.
        TestMdrClient.Test001Audit(bj_, _Audit(key, "HSSBJ"));
        assertTrue(_Home.waitFile(_ShLog, "enqueue [" + key + "] to dft _resendMap", 1, 10000));
        bj_.close(true);
    }

    private static Proc _Cmdset() throws Exception {
        Proc cmdset_ = _Home.start("SH", "com.hp.mdr.mgr.main.MdrmgrCmdsetMain", "-l", "0");
        // Connects cmdset to SH's port and waits for its own "login ack ok" before returning a
        // usable Proc.
        cmdset_.send("-c 127.0.0.1:55550");
        assertTrue(cmdset_.waitOut("login ack ok", 1, 10000));
        return cmdset_;
    }

    private static String _Dump(Proc cmdset) throws Exception {
        // cmdset's output keeps growing, so the wait asks for one more ack than the number already
        // printed. mdrmgr.debug is read only after that ack arrives.
        int acks_ = MdrHome.Count(cmdset.out(), "188,188_CMDSET_DEBUG_ACK");
        cmdset.send("-d 0");
        assertTrue(cmdset.waitOut("188,188_CMDSET_DEBUG_ACK", acks_ + 1, 10000));
        return new String(Files.readAllBytes(_Home.file("SH/var/log/mdrmgr.debug").toPath()));
    }

    @AfterClass
    public static void stopPair() {
        _Home.stopAll();
    }

    @Test
    public void pairLogsInToEachOther() throws Exception {
        // each side accepted the other's LOGIN and got the other's LOGIN_ACK
        for (String side_ : new String[] {"BJ", "SH"}) {
            // At least one, not exactly one: the -C and -S tests make the sides log in again.
            assertTrue(_Home.count(side_ + "/var/log/mdrmgr.log", "login ok, [_nodeNm=[MDRMGR],_nodeType=[mdrmgr]") >= 1);
            assertTrue(_Home.count(side_ + "/var/log/mdrmgr.log", "login ack ok") >= 1);
        }
    }

    @Test
    public void nodeApiSyncAuditAndCommit() throws Exception {
        Proc bj_ = _Home.start("BJ", "com.hp.mdr.test.TestMdrNodeApi", "HSSBJ");
        Proc sh_ = _Home.start("SH", "com.hp.mdr.test.TestMdrNodeApi", "HSSSH");
        try {
            String bj_log_ = "BJ/var/log/mdrapi_node.log", sh_log_ = "SH/var/log/mdrapi_node.log";
            assertTrue(_Home.waitFile(bj_log_, "login ok", 1, 20000));
            assertTrue(_Home.waitFile(sh_log_, "login ok", 1, 20000));

            // the MASTER audit is answered once the SLAVE has audited too
            bj_.send("");
            // Both programs get Enter before any wait. Under SYNC, BJ's answer depends on SH
            // auditing, so waiting first would stall.
            sh_.send("");
            assertTrue(bj_.waitOut("Press enter CMTRESULT", 1, 20000));
            assertTrue(_Home.waitFile(bj_log_, "mdr_Audit MASTER/SYNC return MDR_SUCCESS 0,1", 1, 5000));

            // the SLAVE audit is answered once the MASTER has committed
            bj_.send("");
            assertTrue(sh_.waitOut("Press enter CMTRESULT", 1, 20000));
            assertTrue(_Home.waitFile(bj_log_, "mdr_CmtResult MASTER/SYNC return MDR_SUCCESS 0,0", 1, 5000));
            assertTrue(_Home.waitFile(sh_log_, "mdr_Audit SLAVE return MDR_SUCCESS 0,1", 1, 5000));

            sh_.send("");
            assertTrue(sh_.waitOut("Press enter exit", 1, 20000));
            assertTrue(_Home.waitFile(sh_log_, "mdr_CmtResult SLAVE return MDR_SUCCESS 0", 1, 5000));
        } finally {
            // Stopped in finally, so a failed assert does not leave node programs logged in for
            // later tests.
            bj_.stop();
            sh_.stop();
        }
    }

    @Test
    public void rawClientAuditAndCommitCrossThePair() throws Exception {
        IoSession bj_ = _Login(33330, "HSSBJ", MdrMsgInfoLogin._NodeTypeApi), sh_ = _Login(55550, "HSSSH", MdrMsgInfoLogin._NodeTypeApi);
        // The queues are attached after login, so they hold only replies to the audits and commits
        // below.
        BlockingQueue<MdrMsg> bj_replies_ = _Replies(bj_), sh_replies_ = _Replies(sh_);
        // SH audits first, then BJ. BJ's audit is acknowledged right away, but SH's ack is checked
        // only after BJ has committed.
        TestMdrClient.Test001Audit(sh_, _Audit("rawKey", "HSSSH"));
        TestMdrClient.Test001Audit(bj_, _Audit("rawKey", "HSSBJ"));
        assertEquals("0|1", _Await(bj_replies_, MdrMsg._MSGID_101_AUDIT_ACK));
        TestMdrClient.Test002CmtResult(bj_, _Cmt("rawKey", "HSSBJ"));
        assertEquals("0", _Await(bj_replies_, MdrMsg._MSGID_102_CMTRESULT_ACK));
        assertEquals("0|1", _Await(sh_replies_, MdrMsg._MSGID_101_AUDIT_ACK));
        // SH keeps the MASTER's commit result as the session's
        Proc cmdset_ = _Cmdset();
        try {
            // (?s) lets .* cross lines, while [^\n]* keeps the key, the empty session name and the
            // zero result on a single dump line, that is, one session record.
            assertTrue(_Dump(cmdset_).matches("(?s).*\"_auditKey\":\"rawKey\"[^\n]*\"_sessionName\":\"\"[^\n]*\"_cmtResult\":0,.*"));
        } finally {
            cmdset_.stop();
        }
        TestMdrClient.Test002CmtResult(sh_, _Cmt("rawKey", "HSSSH"));
        assertEquals("0", _Await(sh_replies_, MdrMsg._MSGID_102_CMTRESULT_ACK));

        // Checked with "> 0" because the shared logs also hold peer acks from earlier tests.
        assertTrue(_Home.count("BJ/var/log/mdrmgr.log", "105_ADT_BAT_ACK") > 0);
        assertTrue(_Home.count(_ShLog, "107_ADT_RET_BAT_ACK") > 0);
        assertTrue(_Home.count("BJ/var/log/mdrmgr.log", "108_CMTRESULT_BAT_ACK") > 0);
        bj_.close(true);
        sh_.close(true);
    }

    @Test
    public void peerRecordWithNonNumericResultIsAnsweredAsBadFormat() throws Exception {
        // Logs in to SH the way the peer manager does (node MDRMGR, type mdrmgr), so peer messages
        // can be written directly.
        IoSession peer_ = _Login(55550, "MDRMGR", MdrMsgInfoLogin._NodeTypeMdrmgr);
        BlockingQueue<MdrMsg> replies_ = _Replies(peer_);
        MdrMsg ret_ = new MdrMsg(MdrMsg._MSGID_007_ADT_RET_BAT, true);
        // The fifth '^' field is the letter x, not a number; the ack body is compared as a whole
        // string.
        ret_._rawBody = "badKey^HSSBJ^sessionId^20120820123456.789^x";
        peer_.write(ret_);
        assertEquals("1007002", _Await(replies_, MdrMsg._MSGID_107_ADT_RET_BAT_ACK));
        peer_.close(true);
    }

    @Test
    public void clientLoginDeniedIsClosed() throws Exception {
        // Plain Login, not _Login, because _Login would assert success. NOSUCH must lead SH to
        // close the session within 10 s.
        IoSession session_ = TestMdrClient.Login("127.0.0.1", 55550, "NOSUCH", MdrMsgInfoLogin._NodeTypeApi);
        assertTrue(session_.getCloseFuture().awaitUninterruptibly(10000));
        assertFalse(((MdrMsgInfoLogin) session_.getAttribute("LOGIN"))._isLogin);
    }

    @Test
    public void cmdsetDumpsDebugFiles() throws Exception {
        Proc cmdset_ = _Cmdset();
        try {
            // "-d 0" writes mdrmgr.debug. "-d 1" writes a file whose 17-digit suffix has the width
            // of the Fmt17 layout.
            assertTrue(_Dump(cmdset_).contains("elems in _MgrMap"));
            cmdset_.send("-d 1");
            assertTrue(cmdset_.waitOut("188,188_CMDSET_DEBUG_ACK", 2, 10000));
            assertTrue(_Home.file("SH/var/log").list((d, n) -> n.matches("mdrmgr_[0-9]{17}\\.debug")).length > 0);

            // a port that is no number is refused, and cmdset takes the next command
            cmdset_.send("-c 127.0.0.1:5555o");
            // 5555o ends in the letter o. cmdset keeps running, so the next -c logs in again and
            // the ack count reaches 2.
            assertTrue(cmdset_.waitOut("@@@ bad arg [127.0.0.1:5555o], fmt should be 'ip:port' @@@", 1, 10000));
            cmdset_.send("-c 127.0.0.1:55550");
            assertTrue(cmdset_.waitOut("login ack ok", 2, 10000));
        } finally {
            cmdset_.stop();
        }
    }

    @Test
    public void cmdsetSavesDeletesAndRestoresASession() throws Exception {
        _Seed("cmdKey");
        Proc cmdset_ = _Cmdset();
        try {
            cmdset_.send("-s HSS!cmdKey");
            assertTrue(cmdset_.waitOut(_SessionAck, 1, 10000));
            // Exactly one file is expected, since only this test runs -s.
            File[] saved_ = _Home.file("SH/data/mdrmgr").listFiles((d, n) -> n.matches("session_[0-9]{17}\\.json"));
            assertEquals(1, saved_.length);
            assertTrue(new String(Files.readAllBytes(saved_[0].toPath())).contains("\"_auditKey\":\"cmdKey\""));

            cmdset_.send("-D HSS!cmdKey");
            assertTrue(cmdset_.waitOut(_SessionAck, 2, 10000));
            assertFalse(_Dump(cmdset_).contains("\"_auditKey\":\"cmdKey\""));

            // a bad argument only prints the usage line
            cmdset_.send("-D nobang");
            assertTrue(cmdset_.waitOut("@@@ [nobang] bad arg fmt, should be NODE!SESSIONKEY @@@", 1, 10000));

            // -r reads session.json, so the saved copy is put under that name before the third
            // session command.
            Files.copy(saved_[0].toPath(), _Home.file("SH/data/mdrmgr/session.json").toPath());
            cmdset_.send("-r");
            assertTrue(cmdset_.waitOut(_SessionAck, 3, 10000));
            assertTrue(_Dump(cmdset_).contains("\"_auditKey\":\"cmdKey\""));
            // Three requests went out (-s, -D, -r); "-D nobang" sent none.
            assertEquals(3, MdrHome.Count(cmdset_.out(), "82,082_CMDSET_SESSION"));
        } finally {
            cmdset_.stop();
        }
    }

    @Test
    public void cmdsetResendGivesTheSessionToTheNextQuery() throws Exception {
        _Seed("resendKey");
        IoSession sh_ = _Login(55550, "HSSSH", MdrMsgInfoLogin._NodeTypeApi);
        BlockingQueue<MdrMsg> replies_ = _Replies(sh_);
        MdrMsg query_ = new MdrMsg(MdrMsg._MSGID_003_QUERY_SEND, true);
        // A query for node HSS. The first reply carries the seeded session and the second does
        // not; after -R the session comes back with its third field at 1 instead of 0.
        query_._rawBody = "HSS";
        sh_.write(query_);
        assertTrue(_Await(replies_, MdrMsg._MSGID_103_QUERY_SEND_ACK).contains("resendKey^sessionId^0^0"));
        sh_.write(query_);
        assertFalse(_Await(replies_, MdrMsg._MSGID_103_QUERY_SEND_ACK).contains("resendKey"));

        Proc cmdset_ = _Cmdset();
        try {
            cmdset_.send("-R HSS!resendKey");
            assertTrue(cmdset_.waitOut(_SessionAck, 1, 10000));
        } finally {
            cmdset_.stop();
        }
        sh_.write(query_);
        assertTrue(_Await(replies_, MdrMsg._MSGID_103_QUERY_SEND_ACK).contains("resendKey^sessionId^1^0"));
        sh_.close(true);
    }

    @Test
    public void cmdsetCutsThePeerLinkWhichLogsInAgain() throws Exception {
        // The shared log already holds earlier acks, so the relogin has to raise the count by one
        // within 30 s.
        int logins_ = _Home.count(_ShLog, "login ack ok");
        Proc cmdset_ = _Cmdset();
        try {
            cmdset_.send("-C");
            assertTrue(_Home.waitFile(_ShLog, "to peer connection will be closed", 1, 10000));
            assertTrue(_Home.waitFile(_ShLog, "login ack ok", logins_ + 1, 30000));
        } finally {
            cmdset_.stop();
        }
    }

    @Test
    public void cmdsetTogglesTheServiceCfg() throws Exception {
        File live_ = _Home.file("SH/etc/mdr_service_cfg.xml"), new_ = _Home.file("new_cfg.xml");
        // The edited copy lives outside SH/etc. It differs from the live file only if the sample
        // contains query_cnt="10".
        Files.write(new_.toPath(), new String(Files.readAllBytes(live_.toPath())).replace("query_cnt=\"10\"", "query_cnt=\"20\"").getBytes());
        Proc cmdset_ = _Cmdset();
        try {
            cmdset_.send("-T " + new_.getPath());
            assertTrue(cmdset_.waitOut("toggle done", 1, 10000));
        } finally {
            cmdset_.stop();
        }
        // The toggle keeps the old file with a 17-digit suffix and installs the new one, and SH
        // then logs that it noticed the change.
        assertEquals(1, _Home.file("SH/etc").list((d, n) -> n.matches("mdr_service_cfg\\.xml\\.[0-9]{17}")).length);
        assertTrue(new String(Files.readAllBytes(live_.toPath())).contains("query_cnt=\"20\""));
        assertTrue(_Home.waitFile(_ShLog, "srv cfg file changed", 1, 15000));
    }

    @Test
    public void cmdsetShutdownSavesGutsForTheNextStart() throws Exception {
        _Seed("gutKey");
        int sh_logins_ = _Home.count(_ShLog, "login ack ok"), bj_logins_ = _Home.count("BJ/var/log/mdrmgr.log", "login ack ok");
        Proc cmdset_ = _Cmdset();
        cmdset_.send("-S 1");
        // The return value is ignored; the isAlive assertion decides. cmdset is stopped first so
        // it does not linger after SH is gone.
        _Pair[1]._process.waitFor(10, TimeUnit.SECONDS);
        cmdset_.stop();
        assertFalse(_Pair[1]._process.isAlive());
        assertTrue(new String(Files.readAllBytes(_Home.file("SH/data/mdrmgr/guts_all.dump").toPath())).contains("gutKey"));

        // Replaced so later tests and stopPair refer to the running SH. After restart, both sides
        // must log in again, and SH must remove guts_all.dump once it has loaded it.
        _Pair[1] = _Home.start("SH", "com.hp.mdr.mgr.main.MdrmgrMain");
        assertTrue(_Home.waitFile(_ShLog, "login ack ok", sh_logins_ + 1, 30000));
        assertTrue(_Home.waitFile("BJ/var/log/mdrmgr.log", "login ack ok", bj_logins_ + 1, 30000));
        assertFalse(_Home.file("SH/data/mdrmgr/guts_all.dump").exists());
        cmdset_ = _Cmdset();
        try {
            assertTrue(_Dump(cmdset_).contains("\"_auditKey\":\"gutKey\""));
        } finally {
            cmdset_.stop();
        }
    }
}
