/*
 * Handles the MINA client session to the manager: when the session opens it sends a login request,
 * then dispatches incoming messages by command id. Login acks and heartbeats are handled at any
 * time, while the other acks are processed only after a successful login ack has set the
 * _AttrLogin session attribute. Ack handlers pass results to waiting sender threads through shared
 * MdrNodeCfg maps: the ack goes into a response map keyed by sequence id, and the Long monitor
 * that the waiter registered in a notify map is woken. An idle session triggers an outgoing
 * heartbeat.
 */
package com.hp.mdr.api.node;

import com.hp.mdr.mgr.cfg.MdrmgrEnv;
import com.hp.mdr.mgr.net.MdrMsgHandler;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.RunLog;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

class MdrClHandler extends IoHandlerAdapter
{
  /**
   * Session attribute key whose presence marks a completed login; MdrCmtCacheRunnable._isLogin
   * checks the same key before it sends anything.
   */
  static final String _AttrLogin = "AttrLogin";
  
  @Override
  public void sessionOpened(IoSession session)
  {
    MdrMsg req_ = new MdrMsg(MdrMsg._MSGID_000_LOGIN, true);
    // Login body: node name, the literal api, OS user and JVM pid, joined by carets.
    req_._rawBody = String.format("%s^api^%s^%s", MdrNodeCfg._NodeName, MdrNodeCfg._OsUserNm, RunLog._JvmPid);
    RunLog.INF(session.toString(), MdrNodeCfg._BNM_965012_NET_CONNECTED, "connect ok, session(%d,%s)", session.getId(), session.toString());
    
    MdrMsgInfoLogin loginfo_ = new MdrMsgInfoLogin();
    loginfo_._acceptTs = System.currentTimeMillis();
    loginfo_._nodeNm = MdrNodeCfg._NodeName;
    loginfo_._nodeType = MdrMsgInfoLogin._NodeTypeApi;
    loginfo_._unixUser = MdrmgrEnv._OsUserNm;
    loginfo_._pid = RunLog._JvmPid;
    // Stored under MdrMsgHandler's key; the login state that this handler gates on is the separate
    // _AttrLogin attribute, which only _execLoginAck sets.
    session.setAttribute(MdrMsgHandler._AttrLogin, loginfo_);
    
    session.write(req_);
  }
  
  @Override
  public void messageReceived(IoSession session, Object message)
  {
    MdrMsg msg_ = (MdrMsg)message;
    if (msg_._cmdId == MdrMsg._MSGID_100_LOGIN_ACK)
    {
      _execLoginAck(session, msg_);
      return;
    }
    if (msg_._cmdId == MdrMsg._MSGID_099_HEART_BEAT)
    {
      MdrMsg rsp_ = _execHeartBeat(session, msg_);
      session.write(rsp_);
      return;
    }
    // heartbeat ack, nothing to do
    if (msg_._cmdId == MdrMsg._MSGID_199_HEART_BEAT_ACK)
    {
      return;
    }
    // Checked after the login and heartbeat cases so those still work before login completes;
    // every other message is dropped until _execLoginAck records success.
    if (session.getAttribute(_AttrLogin) == null)
    {
      RunLog.WRN(msg_._seqId, null, 0, "not login yet, msg discarded, session(%d,%s)", 
                 session.getId(), session.toString());
      return;
    }
    
    switch (msg_._cmdId)
    {
    case MdrMsg._MSGID_101_AUDIT_ACK:  // audit ack
      _execAuditAck(session, msg_);
      break;
    case MdrMsg._MSGID_102_CMTRESULT_ACK:  // commit result ack
      _execCmtResultAck(session, msg_);
      break;
    case MdrMsg._MSGID_106_SYNC_VAR_LIST_ACK:
      _execCmtResultAck(session, msg_);
      break;
    default:
      RunLog.WRN(String.valueOf(msg_._cmdId), null, 0, "unrecognized msg will be discarded, session(%d,%s)", 
                 session.getId(), session.toString());
      break;
    }
  }
  
  @Override
  public void exceptionCaught(IoSession session, Throwable cause)
  {
    RunLog.WRN(cause.getMessage(), cause, MdrNodeCfg._BNM_965015_NET_OTHER_EX, "caught exception");
    // Any exception closes the session at once; MdrConnectorRunnable finds the closed session on
    // its next check and reconnects.
    session.close(true);
  }
  
  @Override
  public void sessionClosed(IoSession session) throws Exception
  {
    RunLog.INF(session.toString(), MdrNodeCfg._BNM_965013_NET_CLOSED, "session(%d,%s) clossed", session.getId(), session.toString());
    // Clearing the login flag makes _isLogin report false right away, so the cache thread stops
    // sending until a new session logs in.
    session.removeAttribute(_AttrLogin);
    session.close(true);
  }
  
  @Override
  public void sessionIdle(IoSession session, IdleStatus status) throws Exception
  {
    // Fires once the both-idle time set on the connector (3600 seconds) passes without traffic;
    // the heartbeat gets a fresh sequence id and an empty body, and its 199 ack is ignored in
    // messageReceived.
    RunLog.DBG0("sessionIdle, status=%s, send heart_beat, session(%d,%s)", 
                status.toString(), session.getId(), session.toString());
    
    MdrMsg msg_ = new MdrMsg();
    msg_._cmdId = MdrMsg._MSGID_099_HEART_BEAT;
    msg_._seqId = MdrMsg.GenSeqId();
    msg_._rawBody = "";
    session.write(msg_);
  }
  
  private void _execLoginAck(IoSession session, MdrMsg ack)
  {
    // The body must be all digits: 0 marks the session as logged in, storing the current time as
    // the attribute value; any other number, for example 3, closes the session; an empty or
    // non-numeric body is only logged, which leaves the session open but not logged in.
    if (ack._rawBody == null || ack._rawBody.length() == 0)
    {
      RunLog.WRN(String.format(",%s", session.toString()), null, MdrNodeCfg._BNM_965014_NET_MALFORMED_MSG_BODY, 
                 "login ack no content, session(%d,%s)", session.getId(), session.toString());
      return;
    }
    if (!ack._rawBody.matches("^[0-9]+$"))
    {
      RunLog.WRN(String.format("%s,%s", ack._rawBody, session.toString()), null, MdrNodeCfg._BNM_965014_NET_MALFORMED_MSG_BODY, 
                 "login ack not digits, session(%d,%s)", session.getId(), session.toString());
      return;
    }
    int ack_code_ = Integer.parseInt(ack._rawBody);
    if (ack_code_ == 0)
    {
      session.setAttribute(_AttrLogin, System.currentTimeMillis());
      RunLog.INF(session.toString(), MdrNodeCfg._BNM_965010_NET_LOGIN_OK, "login ok, session(%d,%s)", session.getId(), session.toString());
      return;
    }
    RunLog.WRN(ack._rawBody, null, MdrNodeCfg._BNM_965011_NET_LOGIN_DENIED, "login ack denied, close session(%d,%s)", session.getId(), session.toString());
    session.close(true);
  }
  
  private MdrMsg _execHeartBeat(IoSession session, MdrMsg req)
  {
    MdrMsg rsp_ = new MdrMsg();
    rsp_._cmdId = MdrMsg._MSGID_199_HEART_BEAT_ACK;
    // The ack carries the request's sequence id back, with an empty body.
    rsp_._seqId = req._seqId;
    rsp_._rawBody = "";
    return rsp_;
  }
  
  private void _execAuditAck(IoSession session, MdrMsg ack)
  {
    // The ack is stored before the notify so that a woken waiter always finds it. notifyAll holds
    // the same Long monitor that _sndMsg locks while it checks the response map and waits, so an
    // ack that arrives between registration and wait is not missed.
    MdrNodeCfg._AdtRspMap.put(ack._seqId, ack);
    
    Long long_obj_ = MdrNodeCfg._AdtNotifyMap.get(ack._seqId);
    if (long_obj_ == null)
    {
      RunLog.INF(ack._seqId, 0, "notify obj not found, perhaps waiter already timeout, session(%d,%s)", 
                 session.getId(), session.toString());
      return;
    }
    try
    {
      synchronized (long_obj_)
      {
        long_obj_.notifyAll();
      }
      RunLog.DBG(ack._seqId, 0, "notified, session(%d,%s)", session.getId(), session.toString());
    }
    catch (Exception e)
    {
      RunLog.WRN(ack._seqId, e, 0, "notify exception, just ignore, session(%d,%s)", session.getId(), session.toString());
      return;
    }
  }
  
  private void _execCmtResultAck(IoSession session, MdrMsg ack)
  {
    // Same store-then-notify handshake as _execAuditAck, using the commit maps _CmtRspMap and
    // _CmtNotifyMap; command 106 is routed here as well.
    MdrNodeCfg._CmtRspMap.put(ack._seqId, ack);
    
    Long long_obj_ = MdrNodeCfg._CmtNotifyMap.get(ack._seqId);
    if (long_obj_ == null)
    {
      RunLog.INF(ack._seqId, 0, "notify obj not found, perhaps waiter already timeout, session(%d,%s)", 
                 session.getId(), session.toString());
      return;
    }
    try
    {
      synchronized (long_obj_)
      {
        long_obj_.notifyAll();
      }
      RunLog.DBG(ack._seqId, 0, "notified, session(%d,%s)", session.getId(), session.toString());
    }
    catch (Exception e)
    {
      RunLog.WRN(ack._seqId, e, 0, "notify exception, just ignore, session(%d,%s)", session.getId(), session.toString());
      return;
    }
  }
}
