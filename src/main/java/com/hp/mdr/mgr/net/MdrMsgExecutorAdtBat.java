/*
 * Handles an ADT_BAT request from a peer manager node, which carries a batch of audit records
 * separated by "!". execute first checks the login attribute on the session, then _parseRqst turns
 * each record into an audit info by reusing the 001_AUDIT parser through _auditExecutor. Each
 * parsed record whose node has configuration is merged into the per-node session map by
 * _mergeMdrSession and placed on the OCS queue, a named queue or the default resend map.
 * Afterwards any thread waiting on that audit key in MdrmgrGlobal._AdtBatNotifyMap gets the record
 * and is woken. The reply body holds "0" or the first error code met.
 */
package com.hp.mdr.mgr.net;

import com.hp.mdr.mgr.cfg.MdrNodeCfgInfo;
import com.hp.mdr.mgr.cfg.MdrmgrConst;
import com.hp.mdr.mgr.cfg.MdrmgrSrvCfg;
import com.hp.mdr.mgr.main.MdrSession;
import com.hp.mdr.mgr.main.MdrSessionMgr;
import com.hp.mdr.mgr.main.MdrmgrGlobal;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoAudit;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.mina.core.session.IoSession;

/*******************************************************************************
 * executor for command ADT_BAT.
 *******************************************************************************
 */
public class MdrMsgExecutorAdtBat extends MdrMsgExecutor {
    /*******************************************************************************
     * execute the message request.
     * @param rsps -- response message to send.
     * @return -- whether response message need to send.
     *******************************************************************************
     */
    public boolean execute(MdrMsg rsps){
        boolean need_reply_ = true;
        // The body starts as success, and later steps may replace it with an error code.
        rsps._rawBody="0";
        MdrMsgInfoLogin login_info_=(MdrMsgInfoLogin)_session.getAttribute(MdrMsgHandler._AttrLogin);
        // Only peers whose login says they are manager nodes may send this; any other peer gets
        // code 1005001 at once and none of its records is processed.
        if(!login_info_._nodeType.equals(MdrMsgInfoLogin._NodeTypeMdrmgr)) {// only mdrmgr nodes can send ADT_BAT message
            RunLog.WRN(null, null,1005001,"none mdrmgr clients should not send ADT_BAT msg, %s",tag());
            rsps._rawBody="1005001";
            return need_reply_;
        }
        if(!_parseRqst()){
            RunLog.WRN(null, null,1005002,"call _parseRqst with error [%s], %s",_rqst._rawBody,tag());
            rsps._rawBody="1005002";
            //no need return. if partial records parsed success should be continued.
        }
        // Each record is handled on its own, so one record that fails does not stop the rest of
        // the batch.
        Iterator<MdrMsgInfoAudit> iter_=_auditInfoList.iterator(); 
        while(iter_.hasNext()){
            MdrMsgInfoAudit adt_info_=iter_.next();
            MdrNodeCfgInfo mdr_node_cfg_=MdrmgrSrvCfg.GetNodeCfgInfo(adt_info_._node);
            if(mdr_node_cfg_==null){
                RunLog.WRN(null, null,1005003,"no node cfg for [%s], chk cfg pls, discard %s, %s",adt_info_._node,adt_info_.toGsonStr(),tag());
                // An error code is set only while the body is still "0", so the first error
                // recorded is the one the peer sees.
                if(rsps._rawBody.equals("0")) rsps._rawBody="1005003";
                continue;
            }
            // The merge is done whether or not anyone is waiting, so the record is always queued
            // for later processing.
            MdrSession ms_=_mergeMdrSession(mdr_node_cfg_,adt_info_);
            //检查是否有同步等待者
            Long wait_obj_=MdrmgrGlobal._AdtBatNotifyMap.get(ms_._auditKey);
            // With no waiter the record is only logged; it stays merged and queued.
            if(wait_obj_==null){
                RunLog.DBG0("notify obj [%s] not found, perhaps 001_AUDIT not arrived yet or already timeout, %s",ms_._auditKey,tag());
            }else{//notify 同步等待者 assert found
                RunLog.DBG0("notify obj [%s,%d] located, %s",ms_._auditKey,wait_obj_,tag());
                // putIfAbsent keeps any response already stored under this key, so a second record
                // for the same key does not replace the first.
                MdrmgrGlobal._AdtBatRspsMap.putIfAbsent(ms_._auditKey,adt_info_);
                try{
                    // notifyAll must be called while holding the waiter's monitor, or Java throws
                    // IllegalMonitorStateException; the Long in the map is that monitor object.
                    synchronized (wait_obj_) { wait_obj_.notifyAll();}
                    RunLog.DBG0("[%s,%d] notified, %s",ms_._auditKey,wait_obj_,tag());
                }catch (Exception e) {
                    RunLog.WRN(null,e,0,"notify [%s,%d] exception, just ignore, %s",ms_._auditKey,wait_obj_,tag());
                }
            }
        }
        return need_reply_;
    }

    
    /**
    *******************************************************************************
    * merge above information into "MdrSessionMgr._sessionMap". 按照以下策略合并信息。
    * 1. 记录在MS中. 
    * 2. 若是OCS事务，记录到 MdrSessionMgr._ocsQ中，以供OCS线程处理使用。
    * 3. 若不是OCS事务，则按照_srvContext查找对应队列, 并记录到队列上，以供数据同步线程处理使用。
    * 4. 若找不到对应队列，则记录到默认_resendMap中，以供数据同步线程处理使用。
    *
    * @param cfg -- cfg information of owner node
    * @param adt_info -- audit information. (parsed from 001_AUDIT).
    *@return MS that merged into.
    *******************************************************************************
    */
    private MdrSession _mergeMdrSession(MdrNodeCfgInfo cfg,MdrMsgInfoAudit adt_info){
        //check _sessionMap and enqueue
        MdrSessionMgr smgr_=MdrSessionMgr.GetSessionMgr(cfg._name,true);
        MdrSession empty_ms_=new MdrSession();
        // putIfAbsent returns null when this call inserted the new empty session, or the existing
        // session otherwise, so ms_ ends up as the one stored in the map either way.
        MdrSession ms_=smgr_._sessionMap.putIfAbsent(adt_info._auditKey,empty_ms_);//try to create
        if(ms_==null){
            RunLog.DBG0("create empty MdrSession [%s], %s",adt_info._auditKey,tag());
            ms_=smgr_._sessionMap.get(adt_info._auditKey);//get again
        }
        // Locking the session makes the first-time fill, the peer update and the enqueue one step
        // for any other code that locks the same session.
        synchronized(ms_){//need synchronized for the whole block.
            long now_=System.currentTimeMillis();
            // Creation data is filled in only while the audit key is empty, so a session filled
            // earlier keeps its owner, context and expiry, and only the peer fields below are
            // refreshed.
            if(ms_._auditKey.isEmpty()){
                ms_._hostName=cfg._name;
                ms_._auditKey=adt_info._auditKey;
                ms_._createFlag=MdrSession._CreateFlagPeer;
                ms_._srvContext=adt_info._srvContext;
                ms_._rFlag=adt_info._rFlag;
                // The audit mode comes from the node configuration: the Follow string selects
                // follow mode, and any other value selects sync mode.
                if(cfg._auditMode.equals(MdrmgrConst._StrAuditModeFollow)) ms_._auditMode=MdrSession._AuditModeFollow;
                else ms_._auditMode=MdrSession._AuditModeSync;
                ms_._syncVar=adt_info._syncVar;
                ms_._createTimeTs=now_;
                ms_._createTimeStr=PubMethod.Long2Str(ms_._createTimeTs,PubMethod.TimeStrFmt.Fmt18);
                // Expiry is the creation time plus the configured _expTime; for example, a
                // creation time of 1,000,000 ms and an _expTime of 60,000 give 1,060,000.
                ms_._expTimeTs=ms_._createTimeTs+cfg._expTime;
                ms_._expTimeStr=PubMethod.Long2Str(ms_._expTimeTs,PubMethod.TimeStrFmt.Fmt18);
                // A service context that is missing from the map gets 0 for both resend times and
                // resend interval.
                Integer resend_times_=cfg._cap2ResendTimesMap.get(ms_._srvContext);//不在cfgmap里面的_srvContext,dft maxResTms=0
                ms_._maxResendTimes=(resend_times_==null)?0:resend_times_;
                Integer resend_interval_=cfg._cap2ResendIntervalMap.get(ms_._srvContext);//不在cfgmap里面的_srvContext,dft resendInterval=0
                ms_._resendInterval=(resend_interval_==null)?0:resend_interval_;
            }
            ms_._peerNode=adt_info._node;
            // The peer is marked master only when the configured status string equals the master
            // constant; anything else is treated as slave.
            if(cfg._peerNodeDrStatus.equals(MdrmgrConst._StrDrStatusMaster))
                ms_._peerDrStatus=MdrSession._DrStatusMaster;
            else
                ms_._peerDrStatus=MdrSession._DrStatusSlave;

            ms_._peerSessionId=adt_info._sessionId;
            ms_._peerAuditVal=adt_info._auditVal;
            ms_._peerAdtTimeTs=adt_info._auditTimeTs;
            ms_._peerAdtTimeStr=PubMethod.Long2Str(ms_._peerAdtTimeTs,PubMethod.TimeStrFmt.Fmt18);
            ms_._peerCmtTimeTs=adt_info._cmtTimeTs;
            // The commit time string is copied as received, while the other peer times are
            // formatted here from their timestamps.
            ms_._peerCmtTimeStr=adt_info._cmtTimeStr;
            ms_._peerCcrEvtTimeTs=adt_info._ccrEvtTimeTs;
            ms_._peerCcrEvtTimeStr=PubMethod.Long2Str(ms_._peerCcrEvtTimeTs,PubMethod.TimeStrFmt.Fmt18);
            ms_._peerCcrRcvTimeTs=adt_info._ccrRcvTimeTs;
            ms_._peerCcrRcvTimeStr=PubMethod.Long2Str(ms_._peerCcrRcvTimeTs,PubMethod.TimeStrFmt.Fmt18);
            ms_._peerAdtRcvTimeTs=adt_info._adtRcvTimeTs;
            ms_._peerAdtRcvTimeStr=PubMethod.Long2Str(ms_._peerAdtRcvTimeTs,PubMethod.TimeStrFmt.Fmt18);
            // The arrival time is this node's clock when the batch was handled, not a time sent by
            // the peer.
            ms_._peerArriveTimeTs=now_;
            ms_._peerArriveTimeStr=PubMethod.Long2Str(ms_._peerArriveTimeTs,PubMethod.TimeStrFmt.Fmt18);
            ms_._doubleInfoFlag&=MdrSession._DoubleInfoFlagPeer;

            if(ms_._rFlag==MdrSession._RFlagOCS && cfg._auditMode.equals(MdrmgrConst._StrAuditModeFollow)){//ocs，不需要en_queue
                /*关于OCS：
                * OCS事务的特征即是 _rFlag=R2 且 _auditMode=Follow。R2仅用于Follow。但是由于系统负荷，某些情况下，可能导致有R2却未FO的情况，因此限定 _auditMode=Follow，以避免OCS事务被错误的进入CAP处理队列中。 
                * OCS事务的管理使用独立的处理线程及_ocsQ。不进队列而是进入_ocsQ，以供OCS Task使用。更清晰明了，无须考虑与其他业务抢占队列资源。
                */
                RunLog.DBG0("MS [%s] is for OCS, enqueue to _ocsQ, %s",ms_._auditKey,tag());
                // OCS sessions get no queue name or resend time; only their audit key goes on
                // _ocsQ.
                smgr_._ocsQ.add(ms_._auditKey);
            }else{
                // The queue is chosen by the session's service context; a blank or missing name
                // sends the session to the default resend map.
                String qnm_=cfg._cap2QueMap.get(ms_._srvContext);
                if(PubMethod.IsBlank(qnm_)){ //unspecified CAP, use dft resend map.
                    ms_._queueFlag=MdrSession._QueueFlagNone;
                    ms_._queueName="";
                    // The resend time is set to now, so the session is due for resend at once.
                    ms_._resendTimeTs=now_;
                    ms_._resendTimeStr=PubMethod.Long2Str(ms_._resendTimeTs,PubMethod.TimeStrFmt.Fmt18); 
                    RunLog.DBG0("enqueue [%s] to dft _resendMap, %s",ms_._auditKey,tag());
                    // The map is keyed by audit key, so a repeated record for the same key leaves
                    // a single entry.
                    smgr_._resendMap.put(ms_._auditKey,ms_._auditKey);
                }else{ //end if dft resend map
                    ms_._queueFlag=MdrSession._QueueFlagNeed;
                    ms_._queueName=qnm_;
                    //create if not exist
                    Queue<String> q=smgr_.getQueueByNm(qnm_,true);
                    // The contains check keeps the same audit key from being queued twice when a
                    // later batch carries it again.
                    if(q.contains(ms_._auditKey)){
                        RunLog.WRN0("[%s] already exists in queue [%s], no need enqueue twice, %s",ms_._auditKey,qnm_,tag());
                    }else {
                        // If offer fails, the session stays in the map marked as needing a queue
                        // but is not queued; this is only logged.
                        if(!(q.offer(ms_._auditKey))){
                            RunLog.WRN0("enqueue [%s] into [%s] failed, %s",ms_._auditKey,qnm_,tag());
                        }else { //end if enqueued failure
                            RunLog.INF0("[%s] enqueued into [%s], %s",ms_._auditKey,qnm_,tag());
                        }
                    }
                } //end if CAP queue
            }
        }//end of ms synchronized block
        return ms_;
    }

    
    
    /*******************************************************************************
     * parse the request message, fill in _auditInfoList.
     * records that fail to parse are skipped.
     * @return  always true.
     *******************************************************************************
     */
    private boolean _parseRqst(){
        boolean rc_=true;
        _auditInfoList.clear();
        // A temporary 001_AUDIT message lets the audit executor's parser read each record; it
        // carries the batch's sequence id so its log lines match this request.
        MdrMsg tmp_msg_=new MdrMsg(MdrMsg._MSGID_001_AUDIT,false);
        tmp_msg_._seqId=_rqst._seqId;
        // String.split drops trailing empty strings, so a body that ends with "!" adds no extra
        // record, while an empty body gives one empty record that the parser is left to reject.
        String[] records_=_rqst._rawBody.split("!");
        for(int i=0;i<records_.length;i++){
            MdrMsgInfoAudit adt_info_=new MdrMsgInfoAudit();
            tmp_msg_._rawBody=records_[i];
            // The same executor and temporary message are reused for every record; only the body
            // changes between parses.
            _auditExecutor._rqst=tmp_msg_;
            if(!_auditExecutor.parseRqst(adt_info_)){
                RunLog.WRN0("record No. %d [%s] parse error, skip",i,records_[i]);
                //just skip as long as one record success
            }else{
                _auditInfoList.add(adt_info_);
            }
        }
        RunLog.DBG0("%d of %d records parsed, %s",_auditInfoList.size(),records_.length,tag());
        // Failed records are only skipped, so the caller cannot tell from this value whether any
        // record was lost.
        return rc_;
    }

    /*******************************************************************************
     * constructor with parameter.
     * @param session -- session of request peer node.
     * @param rqst -- request message.
     *******************************************************************************
     */
    public MdrMsgExecutorAdtBat(IoSession session,MdrMsg rqst){
        super(session,rqst);
        // The audit executor shares this session and request, but its request is replaced record
        // by record inside _parseRqst.
        _auditExecutor=new MdrMsgExecutorAudit(session,rqst); 
    }


    //components
    private List<MdrMsgInfoAudit> _auditInfoList=new LinkedList<MdrMsgInfoAudit> ();
    private MdrMsgExecutorAudit _auditExecutor; //used only for calling parseRqst.

}
