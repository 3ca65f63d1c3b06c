package com.hp.mdr.mgr.net;

import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.util.RunLog;

import org.apache.mina.core.session.IoSession;

/*******************************************************************************
 * executor class for ADT_RET_BAT_ACK.
 * 未进行线程同步,每条消息一个实例，无需多线程同步
 *******************************************************************************
 */
public class MdrMsgExecutorAdtRetBatAck extends MdrMsgExecutor {
    /*******************************************************************************
     * execute the message request.
     * @param rsps -- response message to send.
     * @return -- whether response message need to send.
     *******************************************************************************
     */
    public boolean execute(MdrMsg rsps){
        // An ack needs no reply; returning false stops the caller from sending one.
        boolean need_reply_ = false;
        // Any body other than "0" is only logged, with no other effect.
        if(!_rqst._rawBody.equals("0")){
            RunLog.WRN0("please be noticed ack not 0, but [%s], %s",_rqst._rawBody,tag());
        }
        return need_reply_;
    }
    
    /*******************************************************************************
     * constructor with parameter.
     * @param session -- session of request peer node.
     * @param rqst -- request message.
     *******************************************************************************
     */
    public MdrMsgExecutorAdtRetBatAck(IoSession session,MdrMsg rqst){
        super(session,rqst);
    }

}
