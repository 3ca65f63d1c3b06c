/*
 * Authenticates a connection's login request and records the outcome in the MdrMsgInfoLogin kept
 * as the _AttrLogin session attribute; the other executors read its node type. The body is
 * node-name^node-type^unix-user^pid. A peer manager is checked against the single
 * MdrmgrSysCfg._MdrmgrLoginCtrlPeer entry, and any other node type against its own entry in
 * _ApiLoginCtrlMap. Each failure returns its own error code, and only a request that passes every
 * check sets _isLogin.
 */
package com.hp.mdr.mgr.net;

import com.hp.mdr.mgr.cfg.LoginCtrlInfo;
import com.hp.mdr.mgr.cfg.MdrmgrSysCfg;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.RunLog;

import java.net.InetSocketAddress;

import org.apache.mina.core.session.IoSession;

/********************************************************************************************************
 * 
 * execute login msg
 * 
 */
public class MdrMsgExecutorLogin extends MdrMsgExecutor {

	public MdrMsgExecutorLogin(IoSession session, MdrMsg rqst) {
		super(session, rqst);
	}

	@Override
	public boolean execute(MdrMsg rsps) {
		// check login state
		MdrMsgInfoLogin login_info_ = (MdrMsgInfoLogin) _session.getAttribute(MdrMsgHandler._AttrLogin);
		// The attribute is created on the first request, so after a failed attempt a retry simply
		// overwrites the fields of the same object.
		if (login_info_ == null) {
			login_info_ = new MdrMsgInfoLogin();
			_session.setAttribute(MdrMsgHandler._AttrLogin, login_info_);
		}
		if (login_info_._isLogin) {
			// would not reply any msg, just close session
			RunLog.WRN0("login twice is forbidden, rqst=[%s], force close %s", _rqst._rawBody, tag());
			// A second login on an authenticated session gets no reply; the session is closed
			// immediately.
			_session.close(true);
			return true;
		}
		// parse rqst fields
		String[] fields_ = _rqst._rawBody.split("\\^");
		// expected node-name ^ node-type ^ unix-user ^ pid
		if (fields_.length < 4) {
			RunLog.WRN(null, null, 1000001,
					"invalid login rqst fmt, expecting 4 but noly %d fields, " + "_rawBody=[%s], %s", fields_.length,
							_rqst._rawBody, tag());
			rsps._rawBody = "1000001";
			return true;
		}
		// fill login info
		login_info_._nodeNm = fields_[0];
		login_info_._nodeType = fields_[1];
		login_info_._unixUser = fields_[2];
		login_info_._pid = fields_[3];
		// validate local fields
		String err_ = login_info_.validate();
		if (err_ != null) {
			RunLog.WRN(null, null, 1000002, "login rqst validation error: %s, %s", err_,
					tag());
			rsps._rawBody = "1000002";
			return true;
		}

		// apply validation
		InetSocketAddress peer_addr_ = (InetSocketAddress) _session.getRemoteAddress();
		// The peer IP is the textual host address, and it must equal the configured IP exactly as
		// a string.
		String peer_ip_ = peer_addr_.getAddress().getHostAddress();
		if (login_info_._nodeType.equals(MdrMsgInfoLogin._NodeTypeMdrmgr)) {
			// check peer ip
			if (!MdrmgrSysCfg._MdrmgrLoginCtrlPeer._ip.equals(peer_ip_)) {
				RunLog.WRN(null, null, 1000003,
						"peer mdrmgr login validation error: " + "expecting peer ip [%s], but from [%s], %s",
						MdrmgrSysCfg._MdrmgrLoginCtrlPeer._ip, peer_ip_, tag());
				rsps._rawBody = "1000003";
				return true;
			}
			// check peer unix user
			if (!MdrmgrSysCfg._MdrmgrLoginCtrlPeer._unixUser.equals(login_info_._unixUser)) {
				RunLog.WRN(null, null, 1000004,
						"peer mdrmgr login validation error: " + "expecting peer _unixUser [%s], but encounter [%s], %s",
						MdrmgrSysCfg._MdrmgrLoginCtrlPeer._unixUser, login_info_._unixUser, tag());
				rsps._rawBody = "1000004";
				return true;
			}
		} else {
			// check node exists
			LoginCtrlInfo ctrl_info_ = MdrmgrSysCfg._ApiLoginCtrlMap.get(login_info_._nodeNm);
			if (ctrl_info_ == null) {
				RunLog.WRN(null, null, 1000005,
						"invalid login node name [%s], %s", login_info_._nodeNm, tag());
				rsps._rawBody = "1000005";
				return true;
			}
			// check node peer ip
			if (!ctrl_info_._ip.equals(peer_ip_)) {
				RunLog.WRN(null, null, 1000006,
						"invalid login ip [%s] for node [%s], expecting [%s], %s", peer_ip_, login_info_._nodeNm,
						ctrl_info_._ip, tag());
				rsps._rawBody = "1000006";
				return true;
			}
			// check node unix user
			if (!ctrl_info_._unixUser.equals(login_info_._unixUser)) {
				RunLog.WRN(null, null, 1000007,
						"invalid login unix user [%s] for node [%s], expecting [%s], %s", login_info_._unixUser,
								login_info_._nodeNm, ctrl_info_._unixUser, tag());
				rsps._rawBody = "1000007";
				return true;
			}
		}

		// reply
		rsps._rawBody = "0";
		// set login state
		login_info_._isLogin = true;
		// _isLogin is set only after every check has passed. Each early return above leaves it
		// false, so the client can try again.
		login_info_._loginTs = System.currentTimeMillis();
		// log
		RunLog.INF0("login ok, [%s], %s", login_info_.toString(), tag());
		return true;
	}
}
