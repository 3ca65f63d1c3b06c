package com.hp.mdr.mgr.net;

import com.hp.mdr.msg.MdrMsg;

import org.apache.mina.core.session.IoSession;

/*******************************************************************************
 * each request message has its own executor. the executors are implements of this
 * class. customized data member and methods are also allowed.  The object shall 
 * be released after each usage.
 *******************************************************************************
 */
public abstract class MdrMsgExecutor {
    /*******************************************************************************
     * execute the message request.
     * @param rsps -- response message to send.
     *******************************************************************************
     **/
    public abstract boolean execute(MdrMsg rsps);

    /*******************************************************************************
     * constructor with parameters.
     * @param session -- session info of peer node.
     * @param rqst -- request message.
     *******************************************************************************
     */
    public MdrMsgExecutor(IoSession session,MdrMsg rqst){
        // The session and request are kept as given; subclasses read both in execute and in tag,
        // so neither may be null when tag is called.
        this._session=session;
        this._rqst=rqst;
    }
    
    /*******************************************************************************
     * return session Id+command name+sequence Id to shorten log text.
     * @return  text description.
     *******************************************************************************
     */
    public String tag(){
        return tag(false);
    }
    
    /*******************************************************************************
     * return session Id+command name+sequence Id to shorten log text.
     * @param verbose -- whether return verbose message(with session string).
     * @return  text description.
     *******************************************************************************
     */
    public String tag(boolean verbose){
        // Verbose form adds the session's own text for tracing a peer; the short form keeps only
        // id, command name and sequence id to keep log lines brief.
        if(verbose) return String.format("session(%d,%s),(%s,%s)",this._session.getId(),this._session.toString(),MdrMsg.GetMsgNmById(this._rqst._cmdId),this._rqst._seqId);
        return String.format("(%d,%s,%s)",this._session.getId(),MdrMsg.GetMsgNmById(this._rqst._cmdId),this._rqst._seqId);
    }

    //未进行线程同步,每条消息一个实例，无需多线程同步
    
    //components
    protected IoSession _session;
    /**
     * One executor per message, so these fields are not guarded by any lock.
     */
    protected MdrMsg _rqst;
}
