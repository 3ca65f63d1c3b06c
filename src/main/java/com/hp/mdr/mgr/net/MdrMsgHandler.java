/*
 * Handles each decoded MdrMsg for a MINA session and sends back a reply built by one of the
 * per-command executors. messageReceived creates the reply up front, with the request id plus 100,
 * the request's sequence id and a default body of "-1". It then handles LOGIN and LOGIN_ACK before
 * a login gate that reads the MdrMsgInfoLogin session attribute, and passes every other command to
 * an executor that fills the reply and returns whether to send it. sessionOpened stores that
 * attribute. On the outgoing connector session it also sends the LOGIN, and the LOGIN_ACK received
 * later sets _isLogin. sessionIdle sends heartbeats, and errors or failed checks close the session
 * at once.
 */
package com.hp.mdr.mgr.net;

import com.hp.mdr.mgr.cfg.MdrmgrEnv;
import com.hp.mdr.mgr.main.MdrSessionMgr;
import com.hp.mdr.mgr.main.MdrmgrConnectorRunnable;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.net.InetSocketAddress;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * Dispatches decoded MdrMsg requests for one MINA session; the same handler serves accepted
 * peers, the outgoing connection held in MdrmgrConnectorRunnable._Session and client sessions.
 */
public class MdrMsgHandler extends IoHandlerAdapter {
    /**
     * Session attribute key for the MdrMsgInfoLogin set in sessionOpened or by a client; the login
     * gate in messageReceived and the decoder's peer-type lookup both read it.
     */
    public static final String _AttrLogin = "LOGIN";

    /**
     * The order of the checks matters: LOGIN and LOGIN_ACK must come before the login gate,
     * because they are what makes a session pass it.
     */
    public void messageReceived(IoSession session, Object message) throws Exception {
        MdrMsg rqst_ = (MdrMsg) message;
        MdrMsg rsps_ = new MdrMsg();
        // The reply id is the request id plus 100, so AUDIT 1 is answered with 101 AUDIT_ACK and
        // ADT_BAT 5 with 105; an incoming ack such as 105 gives 205, which has no entry in
        // MdrMsg's name map.
        rsps_._cmdId = rqst_._cmdId + 100;
        // Copying the request's sequence id lets the peer match this reply to its request.
        rsps_._seqId = rqst_._seqId;
        // Any executor that does not overwrite this body sends back "-1".
        rsps_._rawBody = "-1"; // default failed

        // LOGIN is answered on every session without the login check, and _execLogin returns
        // nothing, so a reply is always written whatever the executor put in it.
        if (rqst_._cmdId == MdrMsg._MSGID_000_LOGIN) {
            _execLogin(session, rqst_, rsps_);
            session.write(rsps_);
            return;
        }

        // LOGIN_ACK also bypasses the login check, since it is what sets _isLogin on the outgoing
        // connection and on a client's session; it never gets a reply.
        if (rqst_._cmdId == MdrMsg._MSGID_100_LOGIN_ACK) {
            _execLoginAck(session, rqst_, rsps_);
            return;
        }

        // check whether session is loginned,
        MdrMsgInfoLogin login_info_ = (MdrMsgInfoLogin) session.getAttribute(_AttrLogin);
        // Any other command from a session without a logged-in attribute gets no reply, and the
        // session is closed at once.
        if (login_info_ == null || !login_info_._isLogin) {
            RunLog.WRN0("not login yet, disconnect, %s", _tag(session, rqst_));
            session.close(true);
            return;
        }

        // Heartbeat acks answer the heartbeats sent from sessionIdle and need no reply; they still
        // have to pass the login gate first.
        if (rqst_._cmdId == MdrMsg._MSGID_199_HEART_BEAT_ACK) {
            RunLog.DBG0("just ignore, %s", _tag(session, rqst_));
            return;
        }

        // Every case below overwrites this flag, so it only says whether the executor wants rsps_
        // written.
        boolean write_flag_ = true;

        switch (rqst_._cmdId) {
            case MdrMsg._MSGID_001_AUDIT:     write_flag_ = _execAudit(session, rqst_, rsps_);
                break;
            case MdrMsg._MSGID_002_CMTRESULT: write_flag_ = _execCmtResult(session, rqst_, rsps_);
                break;

            case MdrMsg._MSGID_003_QUERY_SEND:     write_flag_ = _execQuerySend(session, rqst_, rsps_);
                break;
            case MdrMsg._MSGID_004_QUERY_DEL:     write_flag_ = _execQueryDel(session, rqst_, rsps_);
                break;
            case MdrMsg._MSGID_005_ADT_BAT:   write_flag_ = _execAdtBat(session, rqst_, rsps_);
                break;
            case MdrMsg._MSGID_006_SYNC_VAR_LIST: write_flag_ = _execSyncVarList(session, rqst_, rsps_);
                break;

            case MdrMsg._MSGID_007_ADT_RET_BAT:       write_flag_ = _execAdtRetBat(session, rqst_, rsps_);
                break;
            case MdrMsg._MSGID_008_CMTRESULT_BAT:    write_flag_ = _execCmtResultBat(session, rqst_, rsps_);
                break;

            case MdrMsg._MSGID_105_ADT_BAT_ACK:   write_flag_ = _execAdtBatAck(session, rqst_, rsps_);
                break;
            case MdrMsg._MSGID_107_ADT_RET_BAT_ACK:       write_flag_ = _execAdtRetBatAck(session, rqst_, rsps_);
                break;
            case MdrMsg._MSGID_108_CMTRESULT_BAT_ACK:    write_flag_ = _execCmtResultBatAck(session, rqst_, rsps_);
                break;

            // The reply is 199 HEART_BEAT_ACK, which the peer's handler ignores after its own
            // login check.
            case MdrMsg._MSGID_099_HEART_BEAT:
                write_flag_ = _execHeartBeat(session, rqst_, rsps_);
                break;


            //cmdsets...
            case MdrMsg._MSGID_080_CMDSET_SHUTDOWN :
                write_flag_ = _execCmdsetShutdown(session, rqst_, rsps_);
                break;
            case MdrMsg._MSGID_081_CMDSET_STAT:
                write_flag_ = _execCmdsetStat(session, rqst_, rsps_);
                break;
            case MdrMsg._MSGID_082_CMDSET_SESSION :
                write_flag_ = _execCmdsetSession(session, rqst_, rsps_);
                break;
            case MdrMsg._MSGID_088_CMDSET_DEBUG:
                write_flag_ = _execCmdsetDebug(session, rqst_, rsps_);
                break;

            // An unknown id gets no reply, but the session is left open, unlike a failed login
            // check.
            default:
                RunLog.WRN0("unsupported _cmdId=%d, %s", rqst_._cmdId, _tag(session, rqst_));
                write_flag_ = false;
                break;
        }

        if (write_flag_) {
            session.write(rsps_);
        }
    }

    /**
     * Any exception raised while handling the session closes it at once, without flushing writes
     * that are still queued.
     */
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception
    {
        RunLog.WRN("", cause, 0, "caught exception, close session(%d,%s)",
                session.getId(), session.toString());
        session.close(true);
    }

    /**
     * MINA calls this when the session's idle time is reached, so a heartbeat with a fresh
     * sequence id goes out each time the link is quiet.
     */
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        RunLog.DBG0("sessionIdle, status=%s, send heart_beat, session(%d,%s)",
                status.toString(), session.getId(), session.toString());
        MdrMsg msg_ = new MdrMsg();
        msg_._cmdId = MdrMsg._MSGID_099_HEART_BEAT;
        msg_._seqId = MdrMsg.GenSeqId();
        msg_._rawBody = "";
        session.write(msg_);
    }

    public void sessionOpened(IoSession session) throws Exception {
        // The casts assume a socket transport, where both ends are InetSocketAddress.
        InetSocketAddress peer_addr_ = (InetSocketAddress)session.getRemoteAddress();
        String peer_ip_ = peer_addr_.getAddress().getHostAddress();
        int peer_port_ = peer_addr_.getPort();

        InetSocketAddress loc_addr_ = (InetSocketAddress)session.getLocalAddress();
        String loc_ip_ = loc_addr_.getAddress().getHostAddress();
        int loc_port_ = loc_addr_.getPort();

        MdrMsgInfoLogin login_info_ = new MdrMsgInfoLogin();
        // The attribute is set for every session here, unless a client already set its own, so in
        // messageReceived a null attribute can only mean it was removed.
        session.setAttributeIfAbsent(_AttrLogin, login_info_);

        RunLog.INF0("session(%d,%s) opened, peer:[%s,%d], local:[%s,%d]",
                session.getId(), session.toString(),
                peer_ip_, peer_port_, loc_ip_, loc_port_);

        PubMethod.Sleep(100L);
        // Only the outgoing connection started by MdrmgrConnectorRunnable logs in from this side;
        // accepted sessions wait for the peer's LOGIN.
        if (session == MdrmgrConnectorRunnable._Session) {
            login_info_._nodeNm = "MDRMGR";
            login_info_._nodeType = MdrMsgInfoLogin._NodeTypeMdrmgr;
            login_info_._unixUser = MdrmgrEnv._OsUserNm;
            login_info_._acceptTs = System.currentTimeMillis();
            login_info_._pid = RunLog._JvmPid;

            MdrMsg login_msg_ = new MdrMsg();
            login_msg_._cmdId = MdrMsg._MSGID_000_LOGIN;
            login_msg_._seqId = MdrMsg.GenSeqId();
            // The fields are separated by ^; with OS user "mdr" and pid "4321" the body is
            // "MDRMGR^mdrmgr^mdr^4321".
            login_msg_._rawBody = String.format("MDRMGR^mdrmgr^%s^%s",
                    MdrmgrEnv._OsUserNm, RunLog._JvmPid);
            session.write(login_msg_);
        }
    }

    public void sessionClosed(IoSession session) throws Exception {
        RunLog.INF0("closed, session(%d,%s)",
                session.getId(), session.toString());
        // Logs the close; the session is closed again with close(true).
        session.close(true);
    }

    /////////////////////////////////////////////////////////////////////////////////

    private void _execLogin(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        // The executor writes its result into rsps; messageReceived writes it afterwards.
        MdrMsgExecutorLogin executor_ = new MdrMsgExecutorLogin(session, rqst);
        executor_.execute(rsps);
    }

    // LOGIN_ACK: the LOGIN is the first msg, sent when the session is opened, by the mgr to its peer
    // or by a client (_isClient), so when the LOGIN_ACK is received, the logined flag is taken on.
    private void _execLoginAck(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        MdrMsgInfoLogin login_info_ = (MdrMsgInfoLogin) session.getAttribute(_AttrLogin);
        // A LOGIN_ACK is accepted only on the outgoing connector session, or on a session whose
        // attribute is marked _isClient; from any other source it closes the session.
        if (session != MdrmgrConnectorRunnable._Session && (login_info_ == null || !login_info_._isClient)) {
            RunLog.WRN0("unusual LOGIN_ACK source (not mdrmgr), disconnect, %s", _tag(session, rqst));
            session.close(true);
            return;
        }

        // Only a body of exactly "0" counts as success, so the peer's default "-1" or any other
        // value closes the session.
        if (rqst._rawBody.equals("0")) {
            // login ok
            login_info_._isLogin = true;
            RunLog.INF0("login ack ok, %s", _tag(session, rqst));
        } else {
            RunLog.WRN0("login denied, [%s], %s", rqst._rawBody, _tag(session, rqst));
            session.close(true);
        }
    }

    /**
     * Short tag for log lines, for example "(7,001_AUDIT,<seqId>)", with the session id, command
     * name and sequence id.
     */
    private String _tag(IoSession session, MdrMsg rqst) {
        return _tag(session, rqst, false);
    }

    /**
     * The verbose form adds session.toString() and wraps the name and sequence id in a separate
     * group.
     */
    private String _tag(IoSession session, MdrMsg rqst, boolean verbose) {
        if (verbose) {
            return String.format("session(%d,%s),(%s,%s)", session.getId(), session.toString(),
                    MdrMsg.GetMsgNmById(rqst._cmdId), rqst._seqId);
        } else {
            return String.format("(%d,%s,%s)", session.getId(),
                    MdrMsg.GetMsgNmById(rqst._cmdId), rqst._seqId);
        }
    }

    private boolean _execHeartBeat(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        RunLog.DBG0("heart beat ok, %s", _tag(session, rqst));
        // The empty body replaces the default "-1", so a heartbeat ack always carries no body.
        rsps._rawBody = "";
        return true;
    }

    private boolean _execAudit(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        // Each wrapper builds a new executor for one message; execute fills rsps and returns
        // whether messageReceived should send it.
        MdrMsgExecutorAudit executor_ = new MdrMsgExecutorAudit(session, rqst);
        return executor_.execute(rsps);
    }

    private boolean _execAdtBat(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        MdrMsgExecutorAdtBat executor_ = new MdrMsgExecutorAdtBat(session, rqst);
        return executor_.execute(rsps);
    }
    private boolean _execAdtBatAck(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        // For incoming acks, the executor's return value alone decides whether a further reply
        // goes out.
        MdrMsgExecutorAdtBatAck executor_ = new MdrMsgExecutorAdtBatAck(session, rqst);
        return executor_.execute(rsps);
    }

    private boolean _execCmtResult(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        MdrMsgExecutorCmtResult executor_ = new MdrMsgExecutorCmtResult(session, rqst);
        return executor_.execute(rsps);
    }

    private boolean _execSyncVarList(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        MdrMsgExecutorSyncVarList executor_ = new MdrMsgExecutorSyncVarList(session, rqst);
        return executor_.execute(rsps);
    }

    private boolean _execQuerySend(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        MdrMsgExecutorQuerySend executor_ = new MdrMsgExecutorQuerySend(session, rqst);
        return executor_.execute(rsps);
    }
    private boolean _execQueryDel(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        MdrMsgExecutorQueryDel executor_ = new MdrMsgExecutorQueryDel(session, rqst);
        return executor_.execute(rsps);
    }


    private boolean _execAdtRetBat(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        MdrMsgExecutorAdtRetBat executor_ = new MdrMsgExecutorAdtRetBat(session, rqst);
        return executor_.execute(rsps);
    }
    private boolean _execAdtRetBatAck(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        MdrMsgExecutorAdtRetBatAck executor_ = new MdrMsgExecutorAdtRetBatAck(session, rqst);
        return executor_.execute(rsps);
    }
    private boolean _execCmtResultBat(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        MdrMsgExecutorCmtResultBat executor_ = new MdrMsgExecutorCmtResultBat(session, rqst);
        return executor_.execute(rsps);
    }
    private boolean _execCmtResultBatAck(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        MdrMsgExecutorCmtResultBatAck executor_ = new MdrMsgExecutorCmtResultBatAck(session, rqst);
        return executor_.execute(rsps);
    }

    //CMDSETS

    private boolean _execCmdsetShutdown(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        // The command-set handlers use the same executor pattern as the data commands above.
        MdrMsgExecutorCmdsetShutdown executor_ = new MdrMsgExecutorCmdsetShutdown(session, rqst);
        return executor_.execute(rsps);
    }

    private boolean _execCmdsetStat(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        MdrMsgExecutorCmdsetStat executor_ = new MdrMsgExecutorCmdsetStat(session, rqst);
        return executor_.execute(rsps);
    }

    private boolean _execCmdsetSession(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        MdrMsgExecutorCmdsetSession executor_ = new MdrMsgExecutorCmdsetSession(session, rqst);
        return executor_.execute(rsps);
    }

    private boolean _execCmdsetDebug(IoSession session, MdrMsg rqst, MdrMsg rsps) {
        // "CLEAR" calls DumpDebugFile(true, true), "1" calls (true, false), and any other body,
        // including an empty one, calls (false, false).
        if(rqst._rawBody.equals("CLEAR")){
            MdrSessionMgr.DumpDebugFile(true, true);
        } else if(rqst._rawBody.equals("1")){
            MdrSessionMgr.DumpDebugFile(true, false);
        }else {
            MdrSessionMgr.DumpDebugFile(false, false);
        }
        // The debug command always replies "0", whatever branch ran.
        rsps._rawBody = "0";
        return true;
    }


}
