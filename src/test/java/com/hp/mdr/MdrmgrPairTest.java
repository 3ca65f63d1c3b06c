package com.hp.mdr;

import static org.junit.Assert.assertTrue;

import com.hp.mdr.MdrHome.Proc;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * mdrmgr BJ and SH on the sample settings (SYNC), with the programs that talk to them.
 */
public class MdrmgrPairTest {
    private static MdrHome _Home;

    @BeforeClass
    public static void startPair() throws Exception {
        _Home = new MdrHome();
        _Home.startPair();
    }

    @AfterClass
    public static void stopPair() {
        _Home.stopAll();
    }

    @Test
    public void pairLogsInToEachOther() throws Exception {
        // each side accepted the other's LOGIN and got the other's LOGIN_ACK
        for (String side_ : new String[] {"BJ", "SH"}) {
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
            bj_.stop();
            sh_.stop();
        }
    }
}
