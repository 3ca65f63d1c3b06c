/*
 * Wraps an embedded H2 database for the node as one eagerly created instance. init() builds a
 * connection pool from the configured directory and prefix, then creates the CASE_REQ, CMT_CACHE
 * and CMT_CACHE_HIS tables with their indexes and sequence, then starts the H2 TCP and web servers
 * when their ports are configured. The pool must exist before the schema is created, because every
 * schema step borrows a connection from it. CloseHandle is the shared helper for releasing JDBC
 * handles. shutdown() disposes only the pool and leaves both servers as they are.
 */
package com.hp.mdr.api.node;

import com.hp.mdr.util.RunLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.Server;

/**
 * h2db encapsulation
 */
class MdrEDB {

    /**
     * Package-visible pool. It is null until _initCp runs and is set back to null by shutdown().
     * The schema methods dereference it without a check, so they need a prior successful _initCp.
     */
    JdbcConnectionPool _cp = null; // dbcp

    /**
     * Keeps the running TCP server so that startTcpSv can stop it before starting another. It
     * stays null while the TCP port is disabled.
     */
    private Server _tcpSv = null;

    /**
     * Keeps the running web server so that startWebSv can stop it before starting another. It
     * stays null while the web port is disabled.
     */
    private Server _webSv = null;

    private static MdrEDB _Instance = null; // ensure singleton
    static {
        // Created during class initialization, so GetInstance never returns null and needs no
        // locking.
        _Instance = new MdrEDB();
    }

    // ============================================================
    // inner private dba contants
    // @formatter:off
    private static final String _C_TBL_CASE_REQ = "CREATE TABLE IF NOT EXISTS CASE_REQ ("
            + "CASE_ID LONG NOT NULL,"
            + " CASE_TYPE VARCHAR(3) NOT NULL,"
            + " AUDIT_KEY VARCHAR(1024) NOT NULL,"
            + " NODE VARCHAR(128) NOT NULL,"
            + " SRV_CONTEXT VARCHAR(1024) NOT NULL,"
            + " SESSION_ID VARCHAR(4096) NOT NULL,"
            + " R_FLAG INTEGER NOT NULL,"
            + " AUDIT_VAL VARCHAR(16384) NOT NULL,"
            + " CCR_EVT_TIME VARCHAR(32) NOT NULL,"
            + " CCR_RCV_TIME VARCHAR(32) NOT NULL,"
            + " SYNC_VAR VARCHAR(32768) NOT NULL,"
            + " CASE_FLAG INTEGER DEFAULT 0 NOT NULL"
            + ')';
    
    /**
     * A unique index, so inserting a second row with an existing CASE_ID fails. IF NOT EXISTS lets
     * init run again without error.
     */
    private static final String _C_UK1_CASE_REQ = "CREATE UNIQUE INDEX IF NOT EXISTS UK1_CASE_REQ"
            + " ON CASE_REQ(CASE_ID)";

    // the real cmt data cache
    private static final String _C_TBL_CMT_CACHE = "CREATE TABLE IF NOT EXISTS CMT_CACHE ("
            + "ID LONG NOT NULL, NODE VARCHAR(128) NOT NULL,"
            + " SRV_CONTEXT VARCHAR(1024) NOT NULL,"
            + " AUDIT_KEY VARCHAR(1024) NOT NULL,"
            + " AUDIT_VAL VARCHAR(16384) NOT NULL,"
            + " SESSION_ID VARCHAR(4096) NOT NULL,"
            + " R_FLAG INTEGER NOT NULL,"
            + " CCR_EVT_TIME VARCHAR(32) NOT NULL,"
            + " CCR_RCV_TIME VARCHAR(32) NOT NULL,"
            + " SYNC_VAR VARCHAR(32768),"
            + " RESULT INTEGER NOT NULL,"
            + " ADT_TIME LONG NOT NULL,"
            + " ADT_TIME_STR VARCHAR(32) NOT NULL,"
            + " CMT_TIME LONG NOT NULL,"
            + " CMT_TIME_STR VARCHAR(32) NOT NULL,"
            + " MSG_SEQ_ID VARCHAR(128)"
            + ')';
    
    /**
     * Unique on ID, so every CMT_CACHE row needs a distinct ID.
     */
    private static final String _C_UK1_CMT_CACHE = "CREATE UNIQUE INDEX IF NOT EXISTS UK1_CMT_CACHE"
            + " ON CMT_CACHE(ID)";
    
    /**
     * CACHE 1 makes H2 fetch one value at a time instead of preallocating a block.
     */
    private static final String _C_SEQ_CMT_CACHE = "CREATE SEQUENCE IF NOT EXISTS SEQ_CMT_CACHE"
            + " START WITH 1000000000000 CACHE 1"; // 13 digits

    // the cmt data history cache
    private static final String _C_TBL_CMT_CACHE_HIS = "CREATE TABLE IF NOT EXISTS CMT_CACHE_HIS ("
            + "ID LONG NOT NULL, NODE VARCHAR(128) NOT NULL,"
            + " SRV_CONTEXT VARCHAR(1024) NOT NULL,"
            + " AUDIT_KEY VARCHAR(1024) NOT NULL,"
            + " AUDIT_VAL VARCHAR(16384) NOT NULL,"
            + " SESSION_ID VARCHAR(4096) NOT NULL,"
            + " R_FLAG INTEGER NOT NULL,"
            + " CCR_EVT_TIME VARCHAR(32) NOT NULL,"
            + " CCR_RCV_TIME VARCHAR(32) NOT NULL,"
            + " SYNC_VAR VARCHAR(32768),"
            + " RESULT INTEGER NOT NULL,"
            + " ADT_TIME LONG NOT NULL,"
            + " ADT_TIME_STR VARCHAR(32),"
            + " CMT_TIME LONG NOT NULL,"
            + " CMT_TIME_STR VARCHAR(32),"
            + " MSG_SEQ_ID VARCHAR(128),"
            + " SND_TIME LONG NOT NULL, SND_TIME_STR VARCHAR(32) NOT NULL"
            +')';
    
    /**
     * Not unique, so many history rows may share the same SND_TIME.
     */
    private static final String _C_IX1_CMT_CACHE_HIS = "CREATE INDEX IF NOT EXISTS IX1_CMT_CACHE_HIS"
            + " ON CMT_CACHE_HIS(SND_TIME)";
    // @formatter:on

    // ============================================================
    // private constructor
    private MdrEDB() {
    }

    // ============================================================
    // get the singleton instance
    static MdrEDB GetInstance() {
        return _Instance;
    }

    // ============================================================
    // initialize the h2db: create dbcp
    boolean init() {
        // Each failing step sets rc_ to false. A server that fails to start does not stop the next
        // step, so the web server is still tried when the TCP server fails. An exception from the
        // pool or schema step skips both servers.
        boolean rc_ = true;

        // clear the h2 bind address before the servers start
        System.setProperty("h2.bindAddress", "");
        
        try {
            // Must come first: each _createTbl* method borrows its connection from _cp.
            _initCp(); // 1st, init conn-pool

            _initSchema(); // then init schema

            if (!startTcpSv()) {
                RunLog.WRN0("call startTcpSv() error");
                rc_ = false;
            }

            if (!startWebSv()) {
                RunLog.WRN0("call startWebSv() error");
                rc_ = false;
            }
        }
        catch (Exception e_) {
            RunLog.WRN(null, e_, 0, "init h2db exception");
            rc_ = false;
        }

        if (rc_) {
            // The final outcome is logged once, with the success or error code from MdrNodeCfg.
            RunLog.INF(null, MdrNodeCfg._BNM_965020_EDB_INIT_OK, "h2db init ok");
        }
        else {
            RunLog.WRN(null, null, MdrNodeCfg._BNM_965021_EDB_INIT_ERR, "h2db init error");
        }

        return rc_;
    }

    // ============================================================
    // close connection, prepared-statement, result-set one by one: static func
    static void CloseHandle(Connection conn, PreparedStatement pstmt, ResultSet rs) {
        // Closes in reverse order of acquisition: result set, statement, connection. Each close
        // has its own guard, so one failure does not stop the rest. Null handles are skipped, so
        // callers can pass null for anything never opened.
        if (rs != null)
            try {
                rs.close();
            }
            catch (Exception e_) {
                RunLog.WRN(null, e_, 0, "close ResultSet exception, just ignore");
            }

        if (pstmt != null)
            try {
                pstmt.close();
            }
            catch (Exception e_) {
                RunLog.WRN(null, e_, 0, "close PreparedStatement exception, just ignore");
            }

        if (conn != null)
            try {
                conn.close();
            }
            catch (Exception e_) {
                RunLog.WRN(null, e_, 0, "close Connection exception, just ignore");
            }
    }

    // ============================================================
    // inner private methods
    // ------------------------------------------------------------
    // create connection pool
    private void _initCp() throws Exception {
        // The warning is only logged; the field is then reassigned to the new pool below.
        if (_cp != null)
            RunLog.WRN0("Hey, _cp is not null, connection-pool will be re-initialized");

        // With, for example, _H2Dir "data" and _H2Pfx "mdr", the URL becomes jdbc:h2:data/mdr.
        String url_ =
                String.format("jdbc:h2:%s/%s", MdrNodeCfg._H2Dir, MdrNodeCfg._H2Pfx);

        _cp = JdbcConnectionPool.create(url_, "sa", MdrNodeCfg._H2Password);

        RunLog.INF0("connection-pool initialized, _cp.getMaxConnections=%d",
                _cp.getMaxConnections());
    }

    // ------------------------------------------------------------
    private void _initSchema() throws Exception {
        // Runs in a fixed order. An exception in any step stops the remaining steps and propagates
        // to init().
        _createTblCaseReq();

        _createTblCmtCache();

        _createTblCmtCacheHis();
    }

    // ------------------------------------------------------------
    private void _createTblCaseReq() throws Exception {
        Connection conn_ = null;
        PreparedStatement stmt_ = null;

        try {
            // Each DDL method borrows one connection, runs its statements on it, and returns it
            // through CloseHandle in finally.
            conn_ = _cp.getConnection();

            // tbl CASE_REQ
            stmt_ = conn_.prepareStatement(_C_TBL_CASE_REQ);
            // IF NOT EXISTS leaves an existing table untouched, so editing the column list in the
            // constant does not change a table that already exists.
            stmt_.executeUpdate();

            RunLog.DBG0("tbl CASE_REQ verified");
            
            // close stmt
            stmt_.close();

            // uk index for CASE_REQ
            stmt_ = conn_.prepareStatement(_C_UK1_CASE_REQ);
            stmt_.executeUpdate();

            RunLog.DBG0("uk UK1_CASE_REQ verified");
            
            // close stmt
            stmt_.close();
        }
        finally {
            // On success the statement was already closed above; closing a closed JDBC statement
            // has no effect. On an exception, this releases whichever statement is still open.
            MdrEDB.CloseHandle(conn_, stmt_, null);
        }
    }

    // ------------------------------------------------------------
    private void _createTblCmtCache() throws Exception {
        Connection conn_ = null;
        PreparedStatement stmt_ = null;

        try {
            conn_ = _cp.getConnection();

            // tbl CMT_CACHE
            stmt_ = conn_.prepareStatement(_C_TBL_CMT_CACHE);
            stmt_.executeUpdate();

            RunLog.DBG0("tbl CMT_CACHE verified");
            
            // close stmt
            stmt_.close();

            // uk index for CMT_CACHE
            stmt_ = conn_.prepareStatement(_C_UK1_CMT_CACHE);
            stmt_.executeUpdate();

            RunLog.DBG0("uk UK1_CMT_CACHE verified");
            
            // close stmt
            stmt_.close();

            // seq
            stmt_ = conn_.prepareStatement(_C_SEQ_CMT_CACHE);
            // The sequence gets its own statement on the same connection, after the table and
            // index.
            stmt_.executeUpdate();

            RunLog.DBG0("seq SEQ_CMT_CACHE verified");
            
            // close stmt
            stmt_.close();
        }
        finally {
            MdrEDB.CloseHandle(conn_, stmt_, null);
        }
    }

    // ------------------------------------------------------------
    private void _createTblCmtCacheHis() throws Exception {
        Connection conn_ = null;
        PreparedStatement stmt_ = null;

        try {
            conn_ = _cp.getConnection();

            // tbl CMT_CACHE_HIS
            stmt_ = conn_.prepareStatement(_C_TBL_CMT_CACHE_HIS);
            stmt_.executeUpdate();

            RunLog.DBG0("tbl CMT_CACHE_HIS verified");
            
            // close stmt
            stmt_.close();

            // index for CMT_CACHE_HIS
            stmt_ = conn_.prepareStatement(_C_IX1_CMT_CACHE_HIS);
            stmt_.executeUpdate();

            RunLog.DBG0("ix IX1_CMT_CACHE_HIS verified");
            
            // close stmt
            stmt_.close();
        }
        finally {
            // The same single release point as the other schema methods, whether or not the DDL
            // failed.
            MdrEDB.CloseHandle(conn_, stmt_, null);
        }
    }
    
    // ============================================================
    // shutdown this h2 engine
    void shutdown() {
        // just close _cp
        if(_cp != null) {
            try {
                // Only the pool is released. The TCP and web servers keep whatever state they had.
                _cp.dispose();
            }
            catch (Exception e_) {
                RunLog.WRN(null, e_, 0, "_cp.dispose exception, ignore");
            }
            // Clearing the field lets a later init() build a fresh pool without the
            // re-initialization warning.
            _cp = null;
        }
    }

    // ============================================================
    // start up tcpSv
    boolean startTcpSv() {
        try {
            // The previous server is stopped first so that the port is free before it is bound
            // again.
            if (_tcpSv != null) {
                RunLog.INF0("_tcpSv not null, stop it");
                _tcpSv.stop();
                _tcpSv = null;
            }
            
            // A port of zero or less disables the server and still counts as success, so init()
            // stays true.
            if (MdrNodeCfg._H2TcpPort <= 0) {
                RunLog.INF0("cfg._H2TcpPort=%d, _tcpSv no start", MdrNodeCfg._H2TcpPort);
                return true;
            }

            ArrayList<String> arg_list_ = new ArrayList<String>();
            arg_list_.add("-tcp");
            // -tcpAllowOthers accepts connections from other hosts, and -tcpDaemon runs the server
            // threads as daemon threads, so they do not keep the JVM alive.
            arg_list_.add("-tcpAllowOthers");
            arg_list_.add("-tcpDaemon");
            arg_list_.add("-tcpPort");
            arg_list_.add(Integer.toString(MdrNodeCfg._H2TcpPort));
            arg_list_.add("-baseDir");
            arg_list_.add(MdrNodeCfg._H2Dir);

            // create and start
            _tcpSv = Server.createTcpServer(arg_list_.toArray(new String[0]));

            RunLog.DBG0("_tcpSv created");

            // createTcpServer only configures the server; start() binds the port. If that fails,
            // the catch returns false with _tcpSv still set, and the next call stops it.
            _tcpSv.start();

            RunLog.INF0("_tcpSv (%s,%d) start", MdrNodeCfg._H2Dir,
                    MdrNodeCfg._H2TcpPort);

            return true;
        }
        catch (Exception e_) {
            RunLog.WRN(null, e_, 0, "start _tcpSv exception, return false;");
            return false;
        }
    }

    // ============================================================
    // start up webSv
    boolean startWebSv() {
        try {
        	// stop & null before restart
            if (_webSv != null) {
                RunLog.INF0("_webSv not null, stop it");
                _webSv.stop();
                _webSv = null;
            }
            
            // A port of zero or less means no web console and still returns true.
            if (MdrNodeCfg._H2WebPort <= 0) {
                RunLog.INF0("cfg._H2WebPort=%d, _webSv no start", MdrNodeCfg._H2WebPort);
                return true;
            }
            
            ArrayList<String> arg_list_ = new ArrayList<String>();
            // the web console takes local connections only
            arg_list_.add("-web");
            // -webDaemon runs the console threads as daemon threads. -baseDir below points the
            // console at the same directory as the pool URL.
            arg_list_.add("-webDaemon");
            arg_list_.add("-webPort");
            arg_list_.add(Integer.toString(MdrNodeCfg._H2WebPort));
            arg_list_.add("-baseDir");
            arg_list_.add(MdrNodeCfg._H2Dir);

            // create and start
            _webSv = Server.createWebServer(arg_list_.toArray(new String[0]));

            RunLog.DBG0("_webSv created");

            // The port is bound here. A failure leaves _webSv set, and the catch below returns
            // false.
            _webSv.start();

            RunLog.INF0("_webSv (%s,%d) start", MdrNodeCfg._H2Dir,
                    MdrNodeCfg._H2WebPort);

            return true;
        }
        catch (Exception e_) {
            RunLog.WRN(null, e_, 0, "start _webSv exception, return false");
            return false;
        }
    }

}
