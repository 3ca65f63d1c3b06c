/*
 * Apache MINA client handler for the proxy's connection to the manager. When the session opens it
 * sends a login request. A login ack with code 0 marks the session with _AttrLogin, and until then
 * query acks are discarded while login acks and heartbeats are still handled. A query ack is
 * handed to the thread blocked in MdrProxyApiImp._QuerySend by storing it in
 * MdrProxyCfg._QueryRspsMap and then notifying the Long registered under the same sequence id. An
 * idle session sends a heartbeat, and incoming heartbeats get an ack carrying the request's
 * sequence id.
 */
package com.hp.mdr.api.proxy;

import com.hp.mdr.mgr.net.MdrMsgHandler;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class MdrProxyClHandler extends IoHandlerAdapter {
	final static String _AttrLogin = "AttrLogin"; // 表征已经登录成功
	
	@Override
	public void sessionOpened(IoSession session) {
		PubMethod.Sleep(10);
		MdrMsg rqst_ = new MdrMsg(MdrMsg._MSGID_000_LOGIN, true); // 登录请求
		// The login body takes the form SR^api^<OS user>^<JVM pid>, with fields separated by '^'.
		rqst_._rawBody = String.format("SR^api^%s^%s", MdrProxyCfg._OsUserNm, RunLog._JvmPid);

		RunLog.INF0("connect ok, session(%d,%s)", session.getId(), session.toString());
		// Records the peer type MDRMGR under MdrMsgHandler's attribute key unless something is
		// already stored there. Only _AttrLogin gates message handling in this class.
		MdrMsgInfoLogin login_info_ = (MdrMsgInfoLogin) session.getAttribute(MdrMsgHandler._AttrLogin);
		if (login_info_ == null) {
			login_info_ = new MdrMsgInfoLogin();
			login_info_._nodeType = "MDRMGR";
			session.setAttribute(MdrMsgHandler._AttrLogin, login_info_);
		}
		session.write(rqst_);
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		MdrMsg msg_ = (MdrMsg)message;
		// Login acks and heartbeats are handled before the login check, because they have to work
		// on a session that has not logged in yet.
		if(msg_._cmdId == MdrMsg._MSGID_100_LOGIN_ACK) { // 登录应答
			_execLoginAck(session, msg_);
			return;
		}
		else if(msg_._cmdId == MdrMsg._MSGID_099_HEART_BEAT) { // 心跳
			MdrMsg rsp_ = _execHeartBeat(session, msg_);
			session.write(rsp_);
			return;
		}
		else if(msg_._cmdId == MdrMsg._MSGID_199_HEART_BEAT_ACK) { // 心跳应答
			// do nothing
			return;
		}

		// Until a login ack with code 0 arrives, query acks are dropped, and the matching
		// _QuerySend waiter ends by timeout.
		if (session.getAttribute(_AttrLogin) == null) {
			RunLog.WRN0("not login yet, msg discarded, %s", _tag(session, msg_));
		}
		else {
			switch (msg_._cmdId) {
				case MdrMsg._MSGID_103_QUERY_SEND_ACK:
				case MdrMsg._MSGID_104_QUERY_DEL_ACK:
					_execQueryAck(session, msg_);
					break;
				default:
					RunLog.WRN0("unrecognized msg will be discarded, %s", _tag(session, msg_));
			}
		}
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause) { 
		RunLog.WRN(null, cause, 0, "caught exception");
		// Closing the session leads MINA to call sessionClosed, which removes the login mark, so
		// _QuerySend stops using this session.
		session.close(true);
	}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		RunLog.INF0("closed session(%d,%s)", session.getId(), session.toString());
		session.removeAttribute(MdrProxyClHandler._AttrLogin);
		session.close(true);
	}
	
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
	  // 主动发送一个心跳信号给服务器
		RunLog.DBG0("sessionIdle, status=%s, send heart_beat, session(%d,%s)", status.toString(), session.getId(), session.toString());
		MdrMsg msg_ = new MdrMsg(MdrMsg._MSGID_099_HEART_BEAT, true);
		msg_._rawBody = "";
		session.write(msg_);
	}
	
	private String _tag(IoSession session, MdrMsg rqst) {
		return _tag(session, rqst, false);
	}

	private String _tag(IoSession session, MdrMsg rqst, boolean verbose) {
		if(verbose)
			return String.format("session(%d,%s),(%s,%s)", session.getId(), session.toString(), MdrMsg.GetMsgNmById(rqst._cmdId), rqst._seqId);
		else 
			return String.format("(%d,%s,%s)", session.getId(), MdrMsg.GetMsgNmById(rqst._cmdId), rqst._seqId);
	}
	
	private void _execLoginAck(IoSession session, MdrMsg ack) {
		do {
			if (PubMethod.IsEmpty(ack._rawBody)) {
				RunLog.WRN0("login ack empty, %s", _tag(session, ack));
				break;
			}
			// Only an all-digit body is accepted. An empty body or a body like -1 leaves the
			// session not logged in, but does not close it.
			if (!ack._rawBody.matches("^[0-9]+$")) { // 全数字
				RunLog.WRN0("login ack not digits, %s", _tag(session, ack));
				break;
			}

			int ack_code_ = Integer.parseInt(ack._rawBody);
			if (ack_code_ == 0) {
				// The login mark's value is the login time in milliseconds. _QuerySend only checks
				// that it is non-null.
				session.setAttribute(_AttrLogin, System.currentTimeMillis());
				RunLog.INF0("login ok, %s", _tag(session, ack));
			} else {
				RunLog.WRN0("login ack denied, close %s", _tag(session, ack));
				session.close(true);
			}
		} while (false);
	}

	private MdrMsg _execHeartBeat(IoSession session, MdrMsg req) {
		MdrMsg rsp_ = new MdrMsg();
		rsp_._cmdId = MdrMsg._MSGID_199_HEART_BEAT_ACK;
		// The ack copies the request's sequence id and carries an empty body.
		rsp_._seqId = req._seqId;
		
		rsp_._rawBody = "";
		return rsp_;
	}
	
	private void _execQueryAck(IoSession session, MdrMsg ack) {
		Long long_obj_ = MdrProxyCfg._QueryNotifyMap.get(ack._seqId);
		// No entry means _QuerySend already removed it in its finally block after a timeout or
		// error. The reply is then not stored, so nothing is left behind in _QueryRspsMap.
		if(long_obj_ == null) {
			RunLog.INF0("notify obj not found, perhaps waiter already timeout, %s", _tag(session, ack));
		}
		else {
			// The response is stored before notifying, so the woken waiter finds it when it reads
			// _QueryRspsMap.
			MdrProxyCfg._QueryRspsMap.put(ack._seqId, ack);
			try {
				synchronized (long_obj_) {
					long_obj_.notifyAll();
				}
				RunLog.DBG0("notified, %s", _tag(session, ack));
			} catch (Exception e) {
				RunLog.WRN(null, e, 0, "notify exception, just ignore, %s", _tag(session, ack));
			}
		}
	}
}
