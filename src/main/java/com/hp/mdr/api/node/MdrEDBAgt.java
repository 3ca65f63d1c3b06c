/*
 * Static helpers over an embedded database pool, reached through MdrEDB.GetInstance()._cp, for a
 * queue of case requests and for a cache of audit records with its history table. Pending CASE_REQ
 * rows are read lowest id first by type and then flagged done. Audit records are written into
 * CMT_CACHE by id, read back oldest first, and then moved or copied into CMT_CACHE_HIS, whose rows
 * are purged by send time. Each call takes its own pooled connection, and each writing method
 * commits its own work. Exceptions are caught and logged inside each method, and the connection,
 * statement and result set are handed to MdrEDB.CloseHandle in finally.
 */
package com.hp.mdr.api.node;

import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MdrEDBAgt {
    /**
     * Picks the full row with the lowest CASE_ID whose CASE_FLAG is 0 for one CASE_TYPE; the
     * column order must match the getter order in QueryCaseReq.
     */
    private static final String _Q_CASE_REQ_BY_TYPE = "SELECT CASE_ID, AUDIT_KEY, NODE, "
	    + "SRV_CONTEXT, SESSION_ID, R_FLAG, AUDIT_VAL, " + "CCR_EVT_TIME, CCR_RCV_TIME, SYNC_VAR "
	    + "FROM CASE_REQ WHERE CASE_ID = (" + "SELECT MIN(CASE_ID) FROM CASE_REQ " + "WHERE CASE_TYPE = ? "
	    + "AND CASE_FLAG = 0)";
    /**
     * Setting CASE_FLAG to 1 takes the case out of the pending set chosen by the query above.
     */
    private static final String _U_CASE_REQ_BY_ID = "UPDATE CASE_REQ " + "SET CASE_FLAG = 1 " + "WHERE CASE_ID = ?";
    /**
     * Insert-or-update keyed on ID with 16 placeholders, bound in this exact order by
     * MergeCmtCache; each time is stored as the raw long and as its Fmt18 text.
     */
    private static final String _M_CMT_CACHE = "MERGE INTO CMT_CACHE (ID, " + "NODE, "
	    + "SRV_CONTEXT, AUDIT_KEY, AUDIT_VAL, SESSION_ID, " + "R_FLAG, CCR_EVT_TIME, CCR_RCV_TIME, SYNC_VAR, "
	    + "RESULT, ADT_TIME, ADT_TIME_STR, CMT_TIME, CMT_TIME_STR, MSG_SEQ_ID) " + "KEY (ID) "
	    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?," + "?, ?, ?, ?, ?, ?)";
    /**
     * Only IDs greater than 0 can be picked, so a row with ID 0 or below is never returned; the
     * column order matches the getters in GetCmtCacheOldest.
     */
    private static final String _Q_CMT_CACHE_OLDEST = "SELECT ID, " + "NODE, SRV_CONTEXT, AUDIT_KEY, AUDIT_VAL, SESSION_ID, "
	    + "R_FLAG, CCR_EVT_TIME, CCR_RCV_TIME, SYNC_VAR, "
	    + "RESULT, ADT_TIME, CMT_TIME, MSG_SEQ_ID " + "FROM CMT_CACHE "
	    + "WHERE ID = (SELECT MIN(ID) FROM CMT_CACHE WHERE ID > 0)";
    private static final String _D_CMT_CACHE_BY_ID = "DELETE FROM CMT_CACHE WHERE ID= ?";
    private static final String _Q_SEQ_CMT_CACHE = "SELECT SEQ_CMT_CACHE.NEXTVAL";
    /**
     * 18 placeholders, bound in the same order by MoveCmtCacheHis and AddCmtCacheHis; the last two
     * hold the send time.
     */
    private static final String _I_CMT_CACHE_HIS = "INSERT INTO CMT_CACHE_HIS (ID, " + "NODE, SRV_CONTEXT, AUDIT_KEY, AUDIT_VAL, SESSION_ID, R_FLAG, "
	    + "CCR_EVT_TIME, CCR_RCV_TIME, SYNC_VAR, " + "RESULT, ADT_TIME, ADT_TIME_STR, CMT_TIME, CMT_TIME_STR, MSG_SEQ_ID, SND_TIME, SND_TIME_STR) "
	    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?," + " ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * The bound cutoff is compared directly with the stored SND_TIME value.
     */
    private static final String _D_CMT_CACHE_HIS_EXPIRE = "DELETE FROM CMT_CACHE_HIS WHERE SND_TIME < ?";

    /**
     * Loads the oldest pending case of case_type into result and returns its CASE_ID. With no
     * pending case the MIN subquery yields NULL and no row matches, so result is left unchanged
     * and -1 is returned. An exception also returns -1, possibly after result was partly filled.
     * Reading does not change CASE_FLAG, so the same row comes back until UpdCaseReqDone(id) flags
     * it.
     */
    public static long QueryCaseReq(String case_type, MdrAuditInfo result) {
	int cnts_ = 0;
	Connection conn_ = null;
	PreparedStatement stmt_ = null;
	ResultSet rset_ = null;
	long id_ = -1L;
	try {
	    conn_ = MdrEDB.GetInstance()._cp.getConnection();
	    stmt_ = conn_.prepareStatement(_Q_CASE_REQ_BY_TYPE);
	    stmt_.setString(1, case_type);
	    rset_ = stmt_.executeQuery();
	    while (rset_.next()) {
		cnts_++;
		// Columns are read through a running 1-based index, so any change to the SELECT list needs
		// the same change here.
		int i = 0;
		id_ = rset_.getLong(++i);
		result.auditKey = rset_.getString(++i);
		result.node = rset_.getString(++i);
		result.srvContext = rset_.getString(++i);
		result.sessionId = rset_.getString(++i);
		result.rflag = rset_.getInt(++i);
		result.auditVal = rset_.getString(++i);
		result.ccrEvtTime = rset_.getString(++i);
		result.ccrRcvTime = rset_.getString(++i);
		result.syncVar = rset_.getString(++i);
	    }
	    if (cnts_ > 0)
		RunLog.DBG0("query CASE_REQ for [%s] cnts_=%d", case_type, cnts_);
	} catch (Exception e) {
	    RunLog.WRN(null, e, 0, "query CASE_REQ exception");
	    // Reset because id_ may already hold a value read before the failure.
	    id_ = -1L;
	} finally {
	    MdrEDB.CloseHandle(conn_, stmt_, rset_);
	}
	return id_;
    }

    /**
     * Returns false only if the update or commit throws; an id that matches no row updates zero
     * rows and still returns true.
     */
    public static boolean UpdCaseReqDone(long id) {
	boolean rc_ = true;
	Connection conn_ = null;
	PreparedStatement stmt_ = null;
	try {
	    conn_ = MdrEDB.GetInstance()._cp.getConnection();
	    stmt_ = conn_.prepareStatement(_U_CASE_REQ_BY_ID);
	    stmt_.setLong(1, id);
	    stmt_.executeUpdate();
	    conn_.commit();
	} catch (Exception e) {
	    RunLog.WRN(null, e, 0, "upd CASE_REQ [%d] exception", id);
	    rc_ = false;
	} finally {
	    MdrEDB.CloseHandle(conn_, stmt_, null);
	}
	return rc_;
    }

    /**
     * Writes audit_info into CMT_CACHE under its dbId and replaces any row with the same ID. Null
     * strings are stored as empty strings, while msgSeqId is bound as it is. On failure it logs
     * with the EDB access alarm code and returns false.
     */
    public static boolean MergeCmtCache(MdrAuditInfo audit_info) {
	boolean rc_ = true;
	Connection conn_ = null;
	PreparedStatement stmt_ = null;
	try {
	    conn_ = MdrEDB.GetInstance()._cp.getConnection();
	    stmt_ = conn_.prepareStatement(_M_CMT_CACHE);
	    int i = 0;
	    stmt_.setLong(++i, audit_info.dbId);
	    stmt_.setString(++i, audit_info.node == null ? "" : audit_info.node);
	    stmt_.setString(++i, audit_info.srvContext == null ? "" : audit_info.srvContext);
	    stmt_.setString(++i, audit_info.auditKey == null ? "" : audit_info.auditKey);
	    stmt_.setString(++i, audit_info.auditVal == null ? "" : audit_info.auditVal);
	    stmt_.setString(++i, audit_info.sessionId == null ? "" : audit_info.sessionId);
	    stmt_.setInt(++i, audit_info.rflag);
	    stmt_.setString(++i, audit_info.ccrEvtTime == null ? "" : audit_info.ccrEvtTime);
	    stmt_.setString(++i, audit_info.ccrRcvTime == null ? "" : audit_info.ccrRcvTime);
	    stmt_.setString(++i, audit_info.syncVar == null ? "" : audit_info.syncVar);
	    stmt_.setInt(++i, audit_info.result);
	    stmt_.setLong(++i, audit_info.adtTime);
	    stmt_.setString(++i, PubMethod.Long2Str(audit_info.adtTime, PubMethod.TimeStrFmt.Fmt18));
	    stmt_.setLong(++i, audit_info.cmtTime);
	    stmt_.setString(++i, PubMethod.Long2Str(audit_info.cmtTime, PubMethod.TimeStrFmt.Fmt18));
	    stmt_.setString(++i, audit_info.msgSeqId);
	    stmt_.executeUpdate();
	    conn_.commit();
	} catch (Exception e) {
	    RunLog.WRN(e.getMessage(), e, MdrNodeCfg._BNM_965022_EDB_ACCESS_ERR, "merge CMT_CACHE %d exception", audit_info.dbId);
	    rc_ = false;
	} finally {
	    MdrEDB.CloseHandle(conn_, stmt_, null);
	}
	return rc_;
    }

    /**
     * Failure count for GetCmtCacheOldest. It is static, so all callers share it. It is not reset
     * on success and goes back to 0 each time the alarm is raised.
     */
    private static int _ErrCntGetCmtCacheOldest = 0;

    /**
     * Resets result, then fills it from the CMT_CACHE row with the smallest positive ID. If the
     * cache is empty, result keeps its reset state; on an error, dbId is set to -1. The method
     * returns true whenever it returns, so callers must check result.dbId.
     */
    public static boolean GetCmtCacheOldest(MdrAuditInfo result) {
	boolean rc_ = true;
	Connection conn_ = null;
	PreparedStatement stmt_ = null;
	ResultSet rset_ = null;
	int row_cnt_ = 0;
	try {
	    result.reset();
	    conn_ = MdrEDB.GetInstance()._cp.getConnection();
	    stmt_ = conn_.prepareStatement(_Q_CMT_CACHE_OLDEST);
	    rset_ = stmt_.executeQuery();
	    while (rset_.next()) {
		int i = 0;
		row_cnt_++;
		result.dbId = rset_.getLong(++i);
		result.node = rset_.getString(++i);
		result.srvContext = rset_.getString(++i);
		result.auditKey = rset_.getString(++i);
		result.auditVal = rset_.getString(++i);
		result.sessionId = rset_.getString(++i);
		result.rflag = rset_.getInt(++i);
		result.ccrEvtTime = rset_.getString(++i);
		result.ccrRcvTime = rset_.getString(++i);
		result.syncVar = rset_.getString(++i);
		result.result = rset_.getInt(++i);
		result.adtTime = rset_.getLong(++i);
		result.cmtTime = rset_.getLong(++i);
		result.msgSeqId = rset_.getString(++i);
	    }
	    if (row_cnt_ > 0)
		RunLog.DBG0("query CMT_CACHE for oldest rec, %d result, id=%d", row_cnt_, result.dbId);
	}
	catch (Exception e) {
	    // only every 11th failure is reported with the alarm code
	    _ErrCntGetCmtCacheOldest++;
	    // Trace: failures 1 to 10 each log a plain warning. The 11th makes the count 11, which is
	    // above 10, so the count goes back to 0 and the warning carries the alarm code; then the
	    // cycle repeats.
	    if(_ErrCntGetCmtCacheOldest > 10) {    
		_ErrCntGetCmtCacheOldest = 0;
	    	RunLog.WRN(e.getMessage(), e, MdrNodeCfg._BNM_965022_EDB_ACCESS_ERR, "query CMT_CACHE for oldest rec exception");
	    }
	    else
	    {    
		RunLog.WRN(null, e, 0, "query CMT_CACHE for oldest rec exception");
	    }
	    result.dbId = -1L;
	}
	 finally {
	    MdrEDB.CloseHandle(conn_, stmt_, rset_);
	}
	return rc_;
    }

    /**
     * Returns the next SEQ_CMT_CACHE value. If the query gives no row, so seq_ stays -1, or if it
     * throws, the current time in milliseconds is returned instead, so a value always comes back.
     */
    public static long GetSeqCmtCache() {
	long seq_ = -1L;
	Connection conn_ = null;
	PreparedStatement stmt_ = null;
	ResultSet rset_ = null;
	try {
	    conn_ = MdrEDB.GetInstance()._cp.getConnection();
	    stmt_ = conn_.prepareStatement(_Q_SEQ_CMT_CACHE);
	    rset_ = stmt_.executeQuery();
	    while (rset_.next()) {
		seq_ = rset_.getLong(1);
	    }
	    // A negative sequence value is handled the same way as no result.
	    if (seq_ < 0L) {
		RunLog.WRN0("query SEQ_CMT_CACHE not result");
		seq_ = System.currentTimeMillis();
	    }
	} catch (Exception e) {
	    RunLog.WRN(null, e, 0, "query SEQ_CMT_CACHE exception");
	    seq_ = System.currentTimeMillis();
	} finally {
	    MdrEDB.CloseHandle(conn_, stmt_, rset_);
	}
	RunLog.DBG0("SEQ_CMT_CACHE.NEXTVAL=%d", seq_);
	return seq_;
    }

    /**
     * Deletes the CMT_CACHE row and then inserts it into CMT_CACHE_HIS in one transaction. If the
     * insert fails, closing the connection rolls the delete back, so the row stays in CMT_CACHE
     * and false is returned.
     */
    public static boolean MoveCmtCacheHis(MdrAuditInfo audit_info) {
	boolean rc_ = true;
	Connection conn_ = null;
	PreparedStatement stmt_ = null;
	try {
	    conn_ = MdrEDB.GetInstance()._cp.getConnection();
	    // With auto-commit off, the delete and the insert stay uncommitted together until the
	    // commit below.
	    conn_.setAutoCommit(false);
	    stmt_ = conn_.prepareStatement(_D_CMT_CACHE_BY_ID);
	    stmt_.setLong(1, audit_info.dbId);
	    stmt_.executeUpdate();
	    RunLog.DBG0("CMT_CACHE delete by id %d", audit_info.dbId);
	    // Closed here because stmt_ is then reassigned, and the finally block closes only the
	    // second statement.
	    stmt_.close();
	    stmt_ = conn_.prepareStatement(_I_CMT_CACHE_HIS);
	    int i = 0;
	    stmt_.setLong(++i, audit_info.dbId);
	    stmt_.setString(++i, audit_info.node == null ? "" : audit_info.node);
	    stmt_.setString(++i, audit_info.srvContext == null ? "" : audit_info.srvContext);
	    stmt_.setString(++i, audit_info.auditKey == null ? "" : audit_info.auditKey);
	    stmt_.setString(++i, audit_info.auditVal == null ? "" : audit_info.auditVal);
	    stmt_.setString(++i, audit_info.sessionId == null ? "" : audit_info.sessionId);
	    stmt_.setInt(++i, audit_info.rflag);
	    stmt_.setString(++i, audit_info.ccrEvtTime == null ? "" : audit_info.ccrEvtTime);
	    stmt_.setString(++i, audit_info.ccrRcvTime == null ? "" : audit_info.ccrRcvTime);
	    stmt_.setString(++i, audit_info.syncVar == null ? "" : audit_info.syncVar);
	    stmt_.setInt(++i, audit_info.result);
	    stmt_.setLong(++i, audit_info.adtTime);
	    stmt_.setString(++i, PubMethod.Long2Str(audit_info.adtTime, PubMethod.TimeStrFmt.Fmt18));
	    stmt_.setLong(++i, audit_info.cmtTime);
	    stmt_.setString(++i, PubMethod.Long2Str(audit_info.cmtTime, PubMethod.TimeStrFmt.Fmt18));
	    stmt_.setString(++i, audit_info.msgSeqId == null ? "" : audit_info.msgSeqId);
	    stmt_.setLong(++i, audit_info.sndTime);
	    stmt_.setString(++i, PubMethod.Long2Str(audit_info.sndTime, PubMethod.TimeStrFmt.Fmt18));
	    stmt_.executeUpdate();
	    conn_.commit();
	    RunLog.DBG0("CMT_CACHE_HIS add id %d", audit_info.dbId);
	} catch (Exception e) {
	    RunLog.WRN(e.getMessage(), e, MdrNodeCfg._BNM_965022_EDB_ACCESS_ERR, "move %d to CMT_CACHE_HIS exception", audit_info.dbId);
	    rc_ = false;
	} finally {
	    MdrEDB.CloseHandle(conn_, stmt_, null);
	}
	return rc_;
    }

    /**
     * Inserts audit_info into CMT_CACHE_HIS and leaves CMT_CACHE unchanged. It binds the same 18
     * values in the same order as MoveCmtCacheHis, with null strings stored as empty strings.
     */
    public static boolean AddCmtCacheHis(MdrAuditInfo audit_info) {
	boolean rc_ = true;
	Connection conn_ = null;
	PreparedStatement stmt_ = null;
	try {
	    conn_ = MdrEDB.GetInstance()._cp.getConnection();
	    stmt_ = conn_.prepareStatement(_I_CMT_CACHE_HIS);
	    int i = 0;
	    stmt_.setLong(++i, audit_info.dbId);
	    stmt_.setString(++i, audit_info.node == null ? "" : audit_info.node);
	    stmt_.setString(++i, audit_info.srvContext == null ? "" : audit_info.srvContext);
	    stmt_.setString(++i, audit_info.auditKey == null ? "" : audit_info.auditKey);
	    stmt_.setString(++i, audit_info.auditVal == null ? "" : audit_info.auditVal);
	    stmt_.setString(++i, audit_info.sessionId == null ? "" : audit_info.sessionId);
	    stmt_.setInt(++i, audit_info.rflag);
	    stmt_.setString(++i, audit_info.ccrEvtTime == null ? "" : audit_info.ccrEvtTime);
	    stmt_.setString(++i, audit_info.ccrRcvTime == null ? "" : audit_info.ccrRcvTime);
	    stmt_.setString(++i, audit_info.syncVar == null ? "" : audit_info.syncVar);
	    stmt_.setInt(++i, audit_info.result);
	    stmt_.setLong(++i, audit_info.adtTime);
	    stmt_.setString(++i, PubMethod.Long2Str(audit_info.adtTime, PubMethod.TimeStrFmt.Fmt18));
	    stmt_.setLong(++i, audit_info.cmtTime);
	    stmt_.setString(++i, PubMethod.Long2Str(audit_info.cmtTime, PubMethod.TimeStrFmt.Fmt18));
	    stmt_.setString(++i, audit_info.msgSeqId == null ? "" : audit_info.msgSeqId);
	    stmt_.setLong(++i, audit_info.sndTime);
	    stmt_.setString(++i, PubMethod.Long2Str(audit_info.sndTime, PubMethod.TimeStrFmt.Fmt18));
	    stmt_.executeUpdate();
	    conn_.commit();
	    RunLog.DBG0("CMT_CACHE_HIS add id %d", audit_info.dbId);
	} catch (Exception e) {
	    RunLog.WRN(e.getMessage(), e, MdrNodeCfg._BNM_965022_EDB_ACCESS_ERR, "move %d to CMT_CACHE_HIS exception", audit_info.dbId);
	    rc_ = false;
	} finally {
	    MdrEDB.CloseHandle(conn_, stmt_, null);
	}
	return rc_;
    }


    /**
     * Deletes every history row whose SND_TIME is earlier than exp_millis. The cutoff is an
     * absolute value in the same units as sndTime, not an age: a row with SND_TIME 1000 is removed
     * for exp_millis 1001 but kept for 1000.
     */
    public static boolean DelCmtCacheHisExpire(long exp_millis) {
	boolean rc_ = true;
	Connection conn_ = null;
	PreparedStatement stmt_ = null;
	try {
	    int rows_ = -1;
	    conn_ = MdrEDB.GetInstance()._cp.getConnection();
	    stmt_ = conn_.prepareStatement(_D_CMT_CACHE_HIS_EXPIRE);
	    stmt_.setLong(1, exp_millis);
	    rows_ = stmt_.executeUpdate();
	    conn_.commit();
	    // A call that removes nothing logs nothing.
	    if (rows_ > 0)
		RunLog.DBG0("CMT_CACHE_HIS %d expire(%d,%s) records cleared", 
			rows_, exp_millis, 
			PubMethod.Long2Str(exp_millis, PubMethod.TimeStrFmt.Fmt23));
	} catch (Exception e) {
	    RunLog.WRN(e.getMessage(), e, MdrNodeCfg._BNM_965022_EDB_ACCESS_ERR, "del CMT_CACHE_HIS (%d,%s) exception", 
	  	    exp_millis, PubMethod.Long2Str(exp_millis, PubMethod.TimeStrFmt.Fmt23));
	    rc_ = false;
	} finally {
	    MdrEDB.CloseHandle(conn_, stmt_, null);
	}
	return rc_;
    }    
}
