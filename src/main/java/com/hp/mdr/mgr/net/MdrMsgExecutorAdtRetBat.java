/*
 * Handles an ADT_RET_BAT request, a batch of audit results from a peer manager node, and passes
 * each result to the thread waiting for it. execute rejects peers that did not log in as a manager
 * node, then _parseRqst splits the body into records separated by "!", each with fields separated
 * by "^". Every record that passes validation is put into MdrmgrGlobal._AdtRetBatRspsMap under its
 * audit key, and the Long monitor registered in _AdtRetBatNotifyMap is notified. The reply is "0",
 * or 1007001 or 1007002 for a rejected peer or a partly bad batch.
 */
package com.hp.mdr.mgr.net;

import com.hp.mdr.mgr.main.MdrmgrGlobal;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoAdtRetBat;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.mina.core.session.IoSession;

/**
 * executor for command ADT_RET_BAT.
 *output:
 * notify _AdtRetBatRspsMap
 *******************************************************************************
 */
public class MdrMsgExecutorAdtRetBat extends MdrMsgExecutor {
    /*******************************************************************************
     * execute the message request.
     * @param rsps -- response message to send.
     * @return -- whether response message need to send.
     *******************************************************************************
     */
    public boolean execute(MdrMsg rsps){
        boolean need_reply_ = true;
        rsps._rawBody="0";
        MdrMsgInfoLogin login_info_=(MdrMsgInfoLogin)_session.getAttribute(MdrMsgHandler._AttrLogin);
        // A peer that did not log in as a manager node gets code 1007001, and none of its results
        // are delivered.
        if(!login_info_._nodeType.equals(MdrMsgInfoLogin._NodeTypeMdrmgr)) {// only mdrmgr nodes can send ADT_RET_BAT message
            RunLog.WRN(null, null,1007001,"none mdrmgr clients should not send ADT_RET_BAT msg, %s",tag());
            rsps._rawBody="1007001";
            return need_reply_;
        }
        if(!_parseRqst()){
            RunLog.WRN(null, null,1007002,"call _parseRqst with error [%s], %s",_rqst._rawBody,tag());
            // Records that parsed are still delivered even though the reply reports an error.
            rsps._rawBody="1007002";
            //no need return; allow partial parsed.
        }
        //投递 同步等待者
        Iterator<MdrMsgInfoAdtRetBat> iter_=_adtRetBatInfoList.iterator(); 
        while(iter_.hasNext()){
            MdrMsgInfoAdtRetBat adt_ret_info_=iter_.next();
            Long wait_obj_=MdrmgrGlobal._AdtRetBatNotifyMap.get(adt_ret_info_._auditKey);
            // Unlike ADT_BAT, a result with no waiter is dropped here and not stored.
            if(wait_obj_==null){
                RunLog.WRN0("notify obj [%s] not found, perhaps already timeout or finished, do nothing, %s",adt_ret_info_._auditKey,tag());
                continue;
            }
            // put replaces any earlier result stored for the same key, so the latest record in the
            // batch wins.
            MdrmgrGlobal._AdtRetBatRspsMap.put(adt_ret_info_._auditKey,adt_ret_info_);
            try{
                // notifyAll needs the monitor held, so it runs inside synchronized on the same
                // Long the waiter uses.
                synchronized (wait_obj_) {
                    wait_obj_.notifyAll();
                    RunLog.INF0("notify [%s,%d] done, %s",adt_ret_info_._auditKey,wait_obj_,tag());
                }
            }catch (Exception e) {
                RunLog.WRN(null,e,0,"notify [%s] exception, %s",adt_ret_info_._auditKey,tag());
            }
        }
        return need_reply_;
    }

    
    
    /*******************************************************************************
     * parse the request message, fill in _adtRetBatInfoList.
     * make sure all records parsed if return true.
     * @return  whether all records parsed without error.
     *******************************************************************************
     */
    private boolean _parseRqst(){
        boolean rc_=true;
        _adtRetBatInfoList.clear();
        String[] records_=_rqst._rawBody.split("!");
        for(int i=0;i<records_.length;i++){
            // The caret is escaped because split takes a regular expression, and "^" alone would
            // be an anchor.
            String[] fields_=records_[i].split("\\^");
            // Fields past the fifth are ignored; because split drops trailing empty strings,
            // "K^n^s^t^" yields 4 fields and is rejected here, not by the empty-field check.
            if(fields_.length<5){
                RunLog.WRN0("insuficient fields %d < 5, record %d [%s] skipped, %s",fields_.length,i,records_[i],tag());
                rc_=false;
                continue;
            }
            //all fields not null
            boolean ok_=true;
            // An empty field in the middle, as in "K^^s^t^0", is caught here, and the whole record
            // is skipped.
            for(int k=0;k<5;k++){//all fields not null.
                if(fields_[k]==null || fields_[k].isEmpty()){
                    RunLog.WRN0("field %d of [%s] in record %d is empty, %s",k,records_[i],i,tag());
                    ok_=false;
                    rc_=false;
                    break;
                }
            }
            if(!ok_) continue;//not-null check failed
            //try to parse
            MdrMsgInfoAdtRetBat adt_ret_bat_info_=new MdrMsgInfoAdtRetBat ();
            adt_ret_bat_info_._auditKey=fields_[0];
            adt_ret_bat_info_._node=fields_[1];
            adt_ret_bat_info_._sessionId=fields_[2];
            adt_ret_bat_info_._adtTimeStr=fields_[3];
            // The check uses find, so whether the whole time string must match depends on the
            // pattern's own anchors.
            Matcher m=PubMethod._ExpTMFMT18.matcher(adt_ret_bat_info_._adtTimeStr);
            if(!m.find()){
                RunLog.WRN0("_adtTimeStr not match [%s] in record %d [%s], %s",PubMethod._ExpTMFMT18.pattern(),i,records_[i],tag());
                rc_=false;
                continue;
            }
            adt_ret_bat_info_._adtTimeTs=PubMethod.Str2Long(adt_ret_bat_info_._adtTimeStr,PubMethod.TimeStrFmt.Fmt18);
            try{
                // A result such as "x1" throws NumberFormatException; the record is skipped and
                // the batch is marked partly bad.
                adt_ret_bat_info_._result=Integer.parseInt(fields_[4]);
            }catch(NumberFormatException e){
                RunLog.WRN0("_result [%s] not an integer in record %d [%s], %s",fields_[4],i,records_[i],tag());
                rc_=false;
                continue;
            }
            _adtRetBatInfoList.add(adt_ret_bat_info_);
        }//end for records
        RunLog.DBG0("%d of %d records parsed",_adtRetBatInfoList.size(),records_.length);
        // Returns false if even one record was rejected, while the list still holds all records
        // that passed.
        return rc_;
    }

    /*******************************************************************************
     * constructor with parameter.
     * @param session -- session of request peer node.
     * @param rqst -- request message.
     *******************************************************************************
     */
    public MdrMsgExecutorAdtRetBat(IoSession session,MdrMsg rqst){
        super(session,rqst);
    }


    //components
    private List<MdrMsgInfoAdtRetBat> _adtRetBatInfoList=new LinkedList<MdrMsgInfoAdtRetBat> ();

}
