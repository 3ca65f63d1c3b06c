/*
 * Runs the node's H2 cache inside the test JVM instead of through a node program. The static
 * MdrNodeCfg fields are pointed at a temp folder and a free port before the MdrEDB singleton is
 * set up, once for the class. Reflection reaches private state: the web server field, to check it
 * and stop it, and the cache thread's _dbDustmanTs and _exec, to run one round on the test thread.
 * Rows stay in the tables between tests, so each test uses its own IDs.
 */
package com.hp.mdr.api.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.ArrayBlockingQueue;

import org.h2.tools.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node's H2 cache in this JVM, on a temporary folder, with its web console on a free port.
 */
public class MdrEDBTest {
    private static Object _Private(Object obj, String field) throws Exception {
        // getDeclaredField looks only at the object's own class; a field inherited from a
        // superclass throws NoSuchFieldException.
        Field f = obj.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(obj);
    }

    private static int _Count(String sql) throws Exception {
        // Expects a single-row aggregate such as COUNT(*). The result of next() is not checked, so
        // a query with no rows makes getInt throw.
        try (Connection conn_ = MdrEDB.GetInstance()._cp.getConnection(); ResultSet rs_ = conn_.createStatement().executeQuery(sql)) {
            rs_.next();
            return rs_.getInt(1);
        }
    }

    private static void _Exec(String sql) throws Exception {
        try (Connection conn_ = MdrEDB.GetInstance()._cp.getConnection()) {
            conn_.createStatement().execute(sql);
        }
    }

    private static MdrAuditInfo _Info(long id, long snd_time) {
        MdrAuditInfo info_ = new MdrAuditInfo();
        info_.dbId = id;
        info_.auditKey = "k" + id;
        info_.sndTime = snd_time;
        return info_;
    }

    @BeforeClass
    public static void initEDB() throws Exception {
        MdrNodeCfg._H2Dir = Files.createTempDirectory("h2").toString();
        MdrNodeCfg._H2Pfx = "nodmq";
        MdrNodeCfg._H2Password = "";
        // Binding port 0 asks the OS for a free port; the socket is closed so that H2's web
        // console can bind that port in init.
        try (ServerSocket ss_ = new ServerSocket(0)) {
            MdrNodeCfg._H2WebPort = ss_.getLocalPort();
        }
        assertTrue(MdrEDB.GetInstance().init());
    }

    @AfterClass
    public static void shutdownEDB() throws Exception {
        ((Server) _Private(MdrEDB.GetInstance(), "_webSv")).stop();
        MdrEDB.GetInstance().shutdown();
    }

    @Test
    public void webConsoleTakesLocalConnectionsOnly() throws Exception {
        Server web_ = (Server) _Private(MdrEDB.GetInstance(), "_webSv");
        assertTrue(web_.isRunning(false));
        // getAllowOthers false means the console accepts connections from this host only.
        assertFalse(web_.getService().getAllowOthers());
    }

    @Test
    public void failedHistoryInsertKeepsTheCachedRecord() throws Exception {
        // ID 11 goes into CMT_CACHE. Renaming the history table makes the move's insert fail, and
        // the finally block renames it back even when the assert fails. The oldest record is then
        // still 11, so the failed move did not delete it.
        assertTrue(MdrEDBAgt.MergeCmtCache(_Info(11L, 0L)));
        _Exec("ALTER TABLE CMT_CACHE_HIS RENAME TO CMT_CACHE_HIS_OFF");
        try {
            assertFalse(MdrEDBAgt.MoveCmtCacheHis(_Info(11L, System.currentTimeMillis())));
        } finally {
            _Exec("ALTER TABLE CMT_CACHE_HIS_OFF RENAME TO CMT_CACHE_HIS");
        }
        MdrAuditInfo oldest_ = new MdrAuditInfo();
        MdrEDBAgt.GetCmtCacheOldest(oldest_);
        assertEquals(11L, oldest_.dbId);

        // the same record moves once the history takes it
        assertTrue(MdrEDBAgt.MoveCmtCacheHis(oldest_));
        assertEquals(0, _Count("SELECT COUNT(*) FROM CMT_CACHE WHERE ID = 11"));
        assertEquals(1, _Count("SELECT COUNT(*) FROM CMT_CACHE_HIS WHERE ID = 11"));
    }

    @Test
    public void idlePurgeKeepsHistoryYoungerThanAMonthOfKeepHours() throws Exception {
        long now_ = System.currentTimeMillis();
        MdrNodeCfg._H2KeepHours = 1000;
        // With keep hours at 1000, ID 21 is 1 hour old and ID 22 is 1001 hours old, one hour past
        // the limit. The L suffix matters: 1001 * 3600000 = 3,603,600,000, which is more than
        // int's 2,147,483,647.
        assertTrue(MdrEDBAgt.AddCmtCacheHis(_Info(21L, now_ - 3600000L)));
        assertTrue(MdrEDBAgt.AddCmtCacheHis(_Info(22L, now_ - 1001L * 3600000L)));

        // one idle round of the cache thread, with the purge due
        MdrCmtCacheRunnable._TriggerQueue = new ArrayBlockingQueue<Long>(10);
        // _TriggerQueue is static, so setting it on the line above replaces it for the whole JVM.
        MdrCmtCacheRunnable runnable_ = new MdrCmtCacheRunnable();
        Field due_ = MdrCmtCacheRunnable.class.getDeclaredField("_dbDustmanTs");
        due_.setAccessible(true);
        due_.setLong(runnable_, 0L);
        Method exec_ = MdrCmtCacheRunnable.class.getDeclaredMethod("_exec", MdrAuditInfo.class);
        exec_.setAccessible(true);
        // _exec runs on this thread, so the purge has finished before the counts below. The empty
        // MdrAuditInfo is what the idle round gets.
        exec_.invoke(runnable_, new MdrAuditInfo());

        assertEquals(1, _Count("SELECT COUNT(*) FROM CMT_CACHE_HIS WHERE ID = 21"));
        assertEquals(0, _Count("SELECT COUNT(*) FROM CMT_CACHE_HIS WHERE ID = 22"));
    }
}
