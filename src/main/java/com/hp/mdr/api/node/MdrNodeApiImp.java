/*
 * Implements the node-side MDR operations in two groups: turning text settings in MdrNodeCfg into
 * numeric codes, and running request/reply exchanges with the manager side. Each blocking exchange
 * builds an MdrMsg with a sequence id, puts a new Long under that id in a notify map, and adds the
 * message to MdrMsgQueueRunnable._Queue. It then waits on that Long for a configured number of
 * seconds and reads the reply by the same id from the matching response map. Audit calls use the
 * _Adt maps, while commit-result and variable-sync calls share the _Cmt maps, and every exchange
 * removes both entries in finally. The follow-mode commit instead stores the record through
 * MdrEDBAgt and queues a trigger for MdrCmtCacheRunnable without waiting.
 */
package com.hp.mdr.api.node;

import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.util.RunLog;

import java.util.List;

/**
 * MDR Node 端对外接口的具体实现部分, 可用于 M/S/NoDR 三种模式
 */
class MdrNodeApiImp {
		
	/**
	 * 用于DR状态的原始值, 转化为适合使用的值
	 * 
	 * @return 转化后的DR状态值, 四种:
	 *         <ul>
	 *         <li><tt>-1</tt>: invalid_value, 原始值非法
	 *         <li><tt>0</tt>: MDR_DRM, master, 主
	 *         <li><tt>1</tt> MDR_DRS,, slave, 备
	 *         <li><tt>2</tt>: MDR_NODR,nodr, 无DR
	 *         </ul>
	 */
	protected static int _GetDRStatus() {
		// Matching is case-sensitive, so text such as "master" is logged and mapped to
		// MDR_INVALID; a null _DrStatus throws NullPointerException on the first equals call.
		String dr_status_ = MdrNodeCfg._DrStatus;
		if ( dr_status_.equals( "MASTER" ) ) {
			return MdrNodeApi.MDR_STATUS_MASTER;
		}
		if ( dr_status_.equals( "SLAVE" ) ) {
			return MdrNodeApi.MDR_STATUS_SLAVE;
		}
		if ( dr_status_.equals( "NODR" ) ) {
			return MdrNodeApi.MDR_STATUS_NODR;
		}

		RunLog.WRN( dr_status_, null, 0, "DR_STATUS invalid value" );
		return MdrNodeApi.MDR_INVALID;
	}

	/**
	 * 
	 * 		 当前的审计模式, 转化后的值
	 * @return 转化后的审计模式值, 三种
	 *         <ul>
	 *         <li><tt>-1</tt>: invalid_value,非法
	 *         <li><tt>1</tt>: MDR_AUDIT_SYNC, sync, 同步, 同步审计 + 同步提交 + 同步完成
	 *         <li><tt>2</tt> MDR_AUDIT_FOLLOW,, follow, 跟随, Master异步审计写INMSG, Slave异步提交
	 *         </ul>
	 */
	protected static int _GetAuditMode() {
		String audit_mode_ = MdrNodeCfg._AuditMode;
		// Putting the literal first lets a null _AuditMode fall through to the warning and
		// MDR_INVALID instead of throwing.
		if ( "SYNC".equals( audit_mode_ ) ) {
			return MdrNodeApi.MDR_AUDIT_MODE_SYNC;
		}
		if ( "FOLLOW".equals( audit_mode_ ) ) {
			return MdrNodeApi.MDR_AUDIT_MODE_FOLLOW;
		}
		
		RunLog.WRN( audit_mode_, null, 0, "AUDIT_MODE invalid value" );
		return MdrNodeApi.MDR_INVALID;
	}

	/**
	 * 当前的双机模式值, 转化后的值
	 * 
	 * @return 返回数字:
	 *         <ul>
	 *         <li><tt>-1</tt> invalid_value,
	 *         <li><tt>0</tt>: MDR_DUPLEX, 双机模式, node双机情况
	 *         <li><tt>1</tt>: MDR_SINGLE, 单机模式, node单机情况
	 *         </ul>
	 */
	protected static int _GetNodeType() {
		// Same case-sensitive mapping as the DR status; a null _NodeType throws
		// NullPointerException rather than returning MDR_INVALID.
		String node_type_ = MdrNodeCfg._NodeType;

		if ( node_type_.equals( "DUPLEX" ) ) {
			return MdrNodeApi.MDR_NODE_DUPLEX;
		}
		if ( node_type_.equals( "SINGLE" ) ) {
			return MdrNodeApi.MDR_NODE_SINGLE;
		}
		RunLog.WRN( node_type_, null, 0, "NODE_TYPE invalid value" );
		return MdrNodeApi.MDR_INVALID;
	}

	/**
	 * 当前SvrRole的双机模式值, 转化后的值
	 * 
	 * @return 返回:
	 *         <ul>
	 *         <li><tt>-1</tt> invalid_value,
	 *         <li><tt>0</tt>: MDR_DUPLEX, 双机模式, node双机情况
	 *         <li><tt>1</tt>: MDR_SINGLE, 单机模式, node单机情况
	 *         </ul>
	 */
	protected static int _GetNodeTypeSR() {
		// Identical to _GetNodeType except that it reads _SrNodeType and names that setting in the
		// warning.
		String sr_node_type_ = MdrNodeCfg._SrNodeType;

		if ( sr_node_type_.equals( "DUPLEX" ) ) {
			return MdrNodeApi.MDR_NODE_DUPLEX;
		}
		if ( sr_node_type_.equals( "SINGLE" ) ) {
			return MdrNodeApi.MDR_NODE_SINGLE;
		}
		RunLog.WRN( sr_node_type_, null, 0, "SR_NODE_TYPE invalid value" );
		return MdrNodeApi.MDR_INVALID;
	}

	/**
	 * Sends one audit request as master and blocks until a reply arrives or _AuditTimeout seconds
	 * pass. It returns MDR_SUCCESS only for result code 0 together with audit result
	 * MDR_AUDIT_SUC. Every other path returns MDR_FAILURE and leaves the outcome in
	 * audit_info.result: MDR_AUDIT_EXP on timeout, MDR_AUDIT_FAILURE otherwise.
	 */
	protected static int _AuditMaster( MdrAuditInfo audit_info ) {
		MdrMsg msg_ = new MdrMsg( MdrMsg._MSGID_001_AUDIT, true );
		RunLog.INF( msg_._seqId, 0, "alloc msgSeqId for [%s,%s]",
				audit_info.srvContext, audit_info.auditKey );
		msg_._rawBody = audit_info.genRawMsgAudit();

		long now_ = System.currentTimeMillis();
		Long now_obj_ = new Long( now_ );
		// The monitor is registered before the message is queued, so its Long is already in
		// _AdtNotifyMap before any reply to this id can exist. A new Long per call gives each
		// waiter its own monitor.
		MdrNodeCfg._AdtNotifyMap.put( msg_._seqId, now_obj_ );
		MdrMsgQueueRunnable._Queue.add( msg_ );

		// Marks the outcome as undecided while waiting; every later path overwrites it.
		audit_info.result = MdrNodeApi.MDR_INVALID;

		try {
			synchronized ( now_obj_ ) {
				// The timeout is given in seconds and converted to milliseconds; a reply that came
				// before this point is not waited for. wait() can also return early through a
				// spurious wakeup. Either way, whether a response exists is decided only by the map
				// lookup below, never by the wakeup itself.
				if ( !MdrNodeCfg._AdtRspMap.containsKey( msg_._seqId ) )
					now_obj_.wait( MdrNodeCfg._AuditTimeout * 1000 );
			}
			audit_info.sndTime = System.currentTimeMillis();
			// now_obj_ is auto-unboxed; for example, a wait from 1000 to 4000 ms logs
			// elapse_=3000.
			long elapse_ = audit_info.sndTime - now_obj_;

			MdrMsg rsp_ = MdrNodeCfg._AdtRspMap.get( msg_._seqId );
			if ( rsp_ == null ) {
				RunLog.WRN( msg_._seqId, null, 0, "timeout, elapse_=%d",
						elapse_ );
				audit_info.result = MdrNodeApi.MDR_AUDIT_EXP;
				return MdrNodeApi.MDR_FAILURE;
			}

			RunLog.DBG0( "get from _AdtRspMap ok, elapse_=%d, %s", elapse_, rsp_
					.toString() );

			// The body must be exactly two digit runs joined by one pipe, such as "0|5". Bodies
			// like "0|" or "0|5|1" are rejected. A digit run too long for int makes parseInt
			// throw, and the catch turns that into MDR_AUDIT_FAILURE.
			if ( !rsp_._rawBody.matches( "^[0-9]+\\|[0-9]+$" ) ) {
				RunLog.WRN0( "[%s] invalid ack body format", rsp_._rawBody );
				audit_info.result = MdrNodeApi.MDR_AUDIT_FAILURE;
				return MdrNodeApi.MDR_FAILURE;
			}

			String array_[] = rsp_._rawBody.split( "\\|" );
			int result_code_ = Integer.parseInt( array_[0] );
			int audit_result_ = Integer.parseInt( array_[1] );

			// The raw audit result is replaced right below, so a nonzero result code with a
			// success audit result still ends as MDR_AUDIT_FAILURE.
			audit_info.result = audit_result_;

			if ( result_code_ == 0
					&& audit_result_ == MdrNodeApi.MDR_AUDIT_SUC ) {
				audit_info.result = MdrNodeApi.MDR_AUDIT_SUC;
				return MdrNodeApi.MDR_SUCCESS;
			}

			audit_info.result = MdrNodeApi.MDR_AUDIT_FAILURE;
		} catch ( Exception e ) {
			RunLog.WRN( null, e, 0, "wait [%s,%d] exception", msg_._seqId,
					now_ );
			audit_info.result = MdrNodeApi.MDR_AUDIT_FAILURE;
			return MdrNodeApi.MDR_FAILURE;
		} finally {
			// Both entries are removed on every exit, whether success, timeout, malformed body or
			// exception, so the maps keep no state from this call.
			MdrNodeCfg._AdtNotifyMap.remove( msg_._seqId );
			MdrNodeCfg._AdtRspMap.remove( msg_._seqId );
		}

		// Reached only after a well-formed reply that is not a success.
		return MdrNodeApi.MDR_FAILURE;
	}

	/**
	 * 完成之前的审计动作
	 * @param audit_info
	 * @return
	 */
	protected static int _AuditSlave( MdrAuditInfo audit_info ) {
		// Same wait-and-parse flow as _AuditMaster, except that the id may come from audit_info
		// and a successful audit is also recorded through MdrEDBAgt.
		MdrMsg msg_ = new MdrMsg();
		msg_._cmdId = MdrMsg._MSGID_001_AUDIT;
		// A null or empty msgSeqId gets a fresh id that is written back into audit_info, while a
		// set one is reused, so the request and audit_info always carry the same id.
		if ( audit_info.msgSeqId == null || audit_info.msgSeqId.length() == 0 ) {
			msg_._seqId = MdrMsg.GenSeqId();
			audit_info.msgSeqId = msg_._seqId;
			RunLog.INF( msg_._seqId, 0, "alloc msgSeqId for [%s,%s]",
					audit_info.srvContext, audit_info.auditKey );
		} else {
			msg_._seqId = audit_info.msgSeqId;
			RunLog.INF( msg_._seqId, 0, "reuse msgSeqId for [%s,%s]",
					audit_info.srvContext, audit_info.auditKey );
		}

		msg_._rawBody = audit_info.genRawMsgAudit();

		long now_ = System.currentTimeMillis();
		Long now_obj_ = new Long( now_ );

		MdrNodeCfg._AdtNotifyMap.put( msg_._seqId, now_obj_ );
		MdrMsgQueueRunnable._Queue.add( msg_ );

		audit_info.result = MdrNodeApi.MDR_INVALID;

		try {
			synchronized ( now_obj_ ) {
				if ( !MdrNodeCfg._AdtRspMap.containsKey( msg_._seqId ) )
					now_obj_.wait( MdrNodeCfg._AuditTimeout * 1000 );
			}
			audit_info.sndTime = System.currentTimeMillis();
			long elapse_ = audit_info.sndTime - now_obj_;

			MdrMsg rsp_ = MdrNodeCfg._AdtRspMap.get( msg_._seqId );
			if ( rsp_ == null ) {
				RunLog.WRN( msg_._seqId, null, 0, "timeout, elapse_=%d",
						elapse_ );
				audit_info.result = MdrNodeApi.MDR_AUDIT_EXP;
				return MdrNodeApi.MDR_FAILURE;
			}

			RunLog.DBG0( "get from _AdtRspMap ok, elapse_=%d, %s", elapse_, rsp_
					.toString() );

			if ( !rsp_._rawBody.matches( "^[0-9]+\\|[0-9]+$" ) ) {
				RunLog.WRN0( "[%s] invalid ack body format", rsp_._rawBody );
				audit_info.result = MdrNodeApi.MDR_AUDIT_FAILURE;
				return MdrNodeApi.MDR_FAILURE;
			}

			String array_[] = rsp_._rawBody.split( "\\|" );
			int result_code_ = Integer.parseInt( array_[0] );
			int audit_result_ = Integer.parseInt( array_[1] );

			audit_info.result = audit_result_;

			// 审计成功时记入INMSG_HIS
			if ( result_code_ == 0
					&& audit_result_ == MdrNodeApi.MDR_AUDIT_SUC ) {
				audit_info.result = MdrNodeApi.MDR_AUDIT_SUC;
				// Only this success path records history through AddCmtCacheHis, with a fixed dbId
				// literal rather than one taken from GetSeqCmtCache as in _CmtResultMasterFollow.
				audit_info.dbId = 965030L;
				MdrEDBAgt.AddCmtCacheHis( audit_info );
				return MdrNodeApi.MDR_SUCCESS;
			}
			
			audit_info.result = MdrNodeApi.MDR_AUDIT_FAILURE;
		} catch ( Exception e ) {
			RunLog.WRN( null, e, 0, "wait [%s,%d] exception", msg_._seqId,
					now_ );
			audit_info.result = MdrNodeApi.MDR_AUDIT_FAILURE;
			return MdrNodeApi.MDR_FAILURE;
		} finally {
			MdrNodeCfg._AdtNotifyMap.remove( msg_._seqId );
			MdrNodeCfg._AdtRspMap.remove( msg_._seqId );
		}

		return MdrNodeApi.MDR_FAILURE;
	}

	/**
	 * 同步完成 + Master组合使用: set commit result, SYNC同步提交, 需要阻塞等待返回结果
	 * 
	 * @param audit_info
	 * @return 
	 * <ul>
	 * <li>0
	 * <li>1
	 * </ul>
	 */
	protected static int _CmtResultMasterSync( MdrAuditInfo audit_info ) {
		// A result other than MDR_CMT_SUC is only logged at info level; unlike
		// _CmtResultMasterFollow, the commit result is still sent.
		if (audit_info.result != MdrNodeApi.MDR_CMT_SUC){
			RunLog.INF(String.format("%s,%s", audit_info.srvContext, audit_info.auditKey), 0, 
					"pls be noticed audit_info.result=%d, not MDR_SUCCESS %d, %s", 
					audit_info.result,
					MdrNodeApi.MDR_CMT_SUC,
					audit_info.toString());
		}
		
		MdrMsg msg_ = new MdrMsg( MdrMsg._MSGID_002_CMTRESULT, true );
		RunLog.INF( msg_._seqId, 0, "alloc msgSeqId for [%s,%s]",
				audit_info.srvContext, audit_info.auditKey );
		// The body is built before result is reset to MDR_INVALID below, so it is generated from
		// the caller's values.
		msg_._rawBody = audit_info.genRawMsgCmtResult();

		long now_ = System.currentTimeMillis();
		Long now_obj_ = new Long( now_ );

		// Uses the _Cmt pair of maps and _CommitTimeout rather than the audit ones.
		MdrNodeCfg._CmtNotifyMap.put( msg_._seqId, now_obj_ );
		MdrMsgQueueRunnable._Queue.add( msg_ );
		
		audit_info.result = MdrNodeApi.MDR_INVALID;

		try {
			synchronized ( now_obj_ ) {
				if ( !MdrNodeCfg._CmtRspMap.containsKey( msg_._seqId ) )
					now_obj_.wait( MdrNodeCfg._CommitTimeout * 1000 );
			}
			audit_info.sndTime = System.currentTimeMillis();
			long elapse_ = audit_info.sndTime - now_obj_;

			MdrMsg rsp_ = MdrNodeCfg._CmtRspMap.get( msg_._seqId );
			if ( rsp_ == null ) {
				RunLog.WRN( msg_._seqId, null, 0, "timeout, elapse_=%d",
						elapse_ );
				audit_info.result = MdrNodeApi.MDR_AUDIT_EXP;
				return MdrNodeApi.MDR_FAILURE;
			}

			RunLog.DBG0( "get from _CmtRspMap ok, elapse_=%d, %s", elapse_, rsp_
					.toString() );

			// The commit reply is a single digit run, for example "0" for success; "0|1" or an
			// empty body is rejected as malformed.
			if ( !rsp_._rawBody.matches( "^[0-9]+$" ) ) {
				RunLog.WRN0( "[%s] invalid ack body fmt", rsp_._rawBody );
				audit_info.result = MdrNodeApi.MDR_AUDIT_FAILURE;
				return MdrNodeApi.MDR_FAILURE;
			}

			int result_code_ = Integer.parseInt( rsp_._rawBody );
			audit_info.result = result_code_;
			
			// Any nonzero code, for example "3", becomes MDR_CMT_FAILURE; the raw code assigned
			// just above is not kept.
			if ( result_code_ == 0) {
				audit_info.result = MdrNodeApi.MDR_CMT_SUC;
				return MdrNodeApi.MDR_SUCCESS;
			}
			
			audit_info.result = MdrNodeApi.MDR_CMT_FAILURE;
			return MdrNodeApi.MDR_FAILURE;
		} catch ( Exception e ) {
			RunLog.WRN( null, e, 0, "wait [%s,%d] exception", msg_._seqId,
					now_ );
			audit_info.result = MdrNodeApi.MDR_CMT_FAILURE;
			return MdrNodeApi.MDR_FAILURE;
		} finally {
			MdrNodeCfg._CmtNotifyMap.remove( msg_._seqId );
			MdrNodeCfg._CmtRspMap.remove( msg_._seqId );
		}
	}

	/**
	 * 异步完成 + Master组合使用, 即FOLLOW异步提交, set commit result, 异步提交
	 * 
	 * @param audit_info
	 */
	protected static void _CmtResultMasterFollow( MdrAuditInfo audit_info ) {
		// Anything but MDR_CMT_SUC is logged under the discard code and dropped, so only
		// successful commits reach the cache for asynchronous sending.
		if (audit_info.result != MdrNodeApi.MDR_CMT_SUC){
			RunLog.WRN(String.format("%s,%s", audit_info.srvContext, audit_info.auditKey), null, 
					MdrNodeCfg._BNM_965036_API_CMT_DISCARD,
					"audit_info.result=%d, not MDR_SUCCESS %d, discard it, %s", 
					audit_info.result,
					MdrNodeApi.MDR_CMT_SUC,
					audit_info.toString());
			return ;
		}
		
		// A new sequence id replaces whatever the caller set. The dbId from GetSeqCmtCache is both
		// stored in the record and queued as the trigger below.
		audit_info.msgSeqId = MdrMsg.GenSeqId();
		long db_id_ = MdrEDBAgt.GetSeqCmtCache();
		audit_info.dbId = db_id_;
		// If the merge fails, the record is only logged and no trigger is queued; the method
		// returns nothing, so callers cannot see this outcome.
		if (!MdrEDBAgt.MergeCmtCache(audit_info)){
			RunLog.WRN0("audit_info lost, %s", audit_info.toString());
			return;
		}
		
		// 触发 io 线程发送异步提交, 触发队列中最多积压3个
        if (MdrCmtCacheRunnable._TriggerQueue.size()<3) {
        	// When the trigger is skipped, the merged record still stays in the cache; only the
        	// extra wake-up for it is not queued.
        	MdrCmtCacheRunnable._TriggerQueue.add( db_id_ );
        }
	}
	
	/**
	 * 回复Audit的阻塞应答, CMD_COMMIT_RESULT
	 * <ul>
	 * <li>0
	 * <li>1
	 * </ul>
	 * @param audit_info
	 */
	protected static int _CmtResultSlave(MdrAuditInfo audit_info ) {
		// Like _AuditSlave, it reuses or allocates audit_info.msgSeqId. Unlike the master
		// variants, it never writes audit_info.result and reports only through its return value.
		MdrMsg msg_ = new MdrMsg();
		msg_._cmdId = MdrMsg._MSGID_002_CMTRESULT;
		if ( audit_info.msgSeqId == null || audit_info.msgSeqId.length() == 0 ) {
			msg_._seqId = MdrMsg.GenSeqId();
			audit_info.msgSeqId = msg_._seqId;
			RunLog.INF( msg_._seqId, 0, "alloc msgSeqId for [%s,%s]",
					audit_info.srvContext, audit_info.auditKey );
		} else {
			msg_._seqId = audit_info.msgSeqId;
			RunLog.INF( msg_._seqId, 0, "reuse msgSeqId for [%s,%s]",
					audit_info.srvContext, audit_info.auditKey );
		}
		
		msg_._rawBody = audit_info.genRawMsgCmtResult();

		long now_ = System.currentTimeMillis();
		Long now_obj_ = new Long( now_ );
		MdrNodeCfg._CmtNotifyMap.put( msg_._seqId, now_obj_ );// 阻塞等待返回
		MdrMsgQueueRunnable._Queue.add( msg_ );

		try {
			synchronized ( now_obj_ ) {
				if ( !MdrNodeCfg._CmtRspMap.containsKey( msg_._seqId ) )
					now_obj_.wait( MdrNodeCfg._CommitTimeout * 1000 );
			}
			audit_info.sndTime = System.currentTimeMillis();
			long elapse_ = audit_info.sndTime - now_obj_;

			MdrMsg rsp_ = MdrNodeCfg._CmtRspMap.get( msg_._seqId );
			if ( rsp_ == null ) {
				RunLog.WRN( msg_._seqId, null, 0, "timeout, elapse_=%d",
						elapse_ );
				return MdrNodeApi.MDR_FAILURE;
			}

			RunLog.DBG0( "get from _CmtRspMap ok, elapse_=%d, %s", elapse_, rsp_.toString() );

			if ( !rsp_._rawBody.matches( "^[0-9]+$" ) ) {
				RunLog.WRN( rsp_._rawBody, null, 0, "invalid ack body format" );
				return MdrNodeApi.MDR_FAILURE;
			}
			
			int result_code_ = Integer.parseInt( rsp_._rawBody );
			// A nonzero code returns failure without recording history. Only code 0 reaches
			// AddCmtCacheHis with its fixed dbId and then returns MDR_SUCCESS after cleanup.
			if ( result_code_ != 0) {
				return MdrNodeApi.MDR_FAILURE;
			}
			audit_info.dbId = 965040L;
			MdrEDBAgt.AddCmtCacheHis(audit_info);
		} catch ( Exception e ) {
			RunLog.WRN( null, e, 0, "wait [%s,%d] exception", msg_._seqId, now_ );
			return MdrNodeApi.MDR_FAILURE;
		} finally {
			MdrNodeCfg._CmtNotifyMap.remove( msg_._seqId );
			MdrNodeCfg._CmtRspMap.remove( msg_._seqId );
		}
		return MdrNodeApi.MDR_SUCCESS;
	}

	/**
	 * 从Master批量获取 VarInfo,
	 * 参数err_info无需预先初始化, 函数内会擦除旧数据
	 * @param result 获取到的 VarInfo 追加到此列表
	 * @return 
	 * <ul> 
	 * <li><tt>0</tt> MDR_SUCCESS 成功
	 * <li><tt>1</tt> MDR_ERROR 错误
	 * </ul>
	 */
	protected static int _SyncVarListSlave(List< MdrVarInfo > result,StringBuilder err_info ) {
		// err_info is cleared first, so on failure it holds only this call's message. result is
		// never cleared, and new entries are appended to it.
		err_info.delete( 0, err_info.length() );
		
		MdrMsg msg_ = new MdrMsg();
		msg_._cmdId = MdrMsg._MSGID_006_SYNC_VAR_LIST;
		msg_._seqId = MdrMsg.GenSeqId();
		// The request body is just the node name.
		msg_._rawBody = MdrNodeCfg._NodeName;

		long now_ = System.currentTimeMillis();
		Long now_obj_ = new Long( now_ );
		// Shares the commit maps and _CommitTimeout with the commit-result calls.
		MdrNodeCfg._CmtNotifyMap.put( msg_._seqId, now_obj_ );
		MdrMsgQueueRunnable._Queue.add( msg_ );

		try {
			synchronized ( now_obj_ ) {
				if ( !MdrNodeCfg._CmtRspMap.containsKey( msg_._seqId ) )
					now_obj_.wait( MdrNodeCfg._CommitTimeout * 1000 );
			}
			long elapse_ = System.currentTimeMillis() - now_obj_;

			MdrMsg rsp_ = MdrNodeCfg._CmtRspMap.get( msg_._seqId );
			if (rsp_ == null ) {				
				err_info.append(String.format("timeout, elapse_=%d", elapse_));
				RunLog.WRN( msg_._seqId, null, 0, err_info.substring( 0 ));
				return MdrNodeApi.MDR_FAILURE;
			}

			RunLog.DBG0( "get from _CmtRspMap ok, elapse_=%d, %s", elapse_, rsp_.toString() );
			// The body is a return code followed by pipe-separated vars, each with three
			// caret-separated fields; for example, "0|a^b^c|d^e^f" yields two MdrVarInfo.
			// String.split drops trailing empty strings, so an empty body gives [""] and goes to
			// the return-code branch, while a body of only pipes gives length 0.
			String array_[] = rsp_._rawBody.split("\\|");
			
			if ( array_.length == 0 ) {
				err_info.append( "empty ack msg body" );
				RunLog.WRN( msg_._seqId, null, 0, err_info.substring( 0 ) );				
				return MdrNodeApi.MDR_FAILURE;
			}

			if ( array_[0].equals( "0" ) ) {
				for( int i = 1; i < array_.length; i++ ) {
					String vars_[] = array_[i].split("\\^");
					// A bad entry stops parsing, but entries already added to result stay there.
					// In "0|a^b^c|x^y" the first var is kept and the second fails, and "a^b^" also
					// fails because its trailing empty field is dropped.
					if ( vars_.length != 3 ) {
						err_info.append(
								String.format("bad sync var %d:[%s] (field num not 3)", i, array_[i]));
						RunLog.WRN( msg_._seqId, null, 0, err_info.substring( 0 ) );						
						return MdrNodeApi.MDR_FAILURE;
					}
					
					MdrVarInfo var_info_ = new MdrVarInfo( vars_[0], vars_[1], vars_[2] );
					result.add( var_info_ );
				}
				
			}else{
				// Any code other than the exact text "0", including "00", counts as failure.
				err_info.append(String.format("mdrmgr return_code is [%s] (not 0)", array_[0]));
				RunLog.WRN( msg_._seqId, null, 0, err_info.substring( 0 ) );				
				return MdrNodeApi.MDR_FAILURE;			
			}

		} catch ( Exception e ) {
			// getMessage() may return null, which StringBuilder.append writes as the text "null".
			err_info.append( e.getMessage() );
			RunLog.WRN( null, e, 0, "wait [%s,%d] exception", msg_._seqId, now_ );
			return MdrNodeApi.MDR_FAILURE;
		} finally {
			MdrNodeCfg._CmtNotifyMap.remove( msg_._seqId );
			MdrNodeCfg._CmtRspMap.remove( msg_._seqId );			
		}
		
		return MdrNodeApi.MDR_SUCCESS;
	}
}
