/*
 * Public entry points for a local proxy. mdr_CheckQue asks whether a node's service context is
 * mapped to a queue, and mdr_QuerySend asks the manager which messages are waiting to be sent.
 * Both check their arguments and return MDR_FAILURE while MdrProxyCfg._isValid is false. Otherwise
 * they delegate to MdrProxyApiImp and log the result, and any exception becomes MDR_FAILURE
 * instead of propagating. The static initializer runs InitPlatform, which loads both
 * configurations and sets that flag, and then initialises the connector, so the first use of this
 * class triggers both.
 */
package com.hp.mdr.api.proxy;

import com.hp.mdr.mgr.cfg.MdrmgrSysCfg;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.List;

public class MdrProxyApi {
	public static final int MDR_INVALID = -1;
	public static final int MDR_SUCCESS = 0;
	public static final int MDR_FAILURE = 1;
	public static final int MDR_NODE_DUPLEX = 0;
	public static final int MDR_NODE_SINGLE = 1;
	public static final int MDR_STATUS_MASTER = 0;
	public static final int MDR_STATUS_SLAVE = 1;
	public static final int MDR_STATUS_NODR = 2;
	
	/*
	 * 本地代理程序将queue给mdrmgr审计的接口函数
	 * @param MdrProxyQueInfo que_info      输入输出参数
	 * 
	 * @return int 返回的RC码如下
	 *             MdrProxyApi.MDR_SUCCESS     函数执行成功
	 *             MdrProxyApi.MDR_INVALID     入参错误
	 *             MdrProxyApi.MDR_FAILURE     函数执行失败
	 */
	public static int mdr_CheckQue(MdrProxyQueInfo que_info) {
		try {
			int rc_;
			
			if(que_info==null) {
				rc_ = MdrProxyApi.MDR_INVALID;
				RunLog.WRN0("param is null, return MDR_INVALID %d", rc_);
				return rc_;
			}
			
			// 配置加载失败
			if(!MdrProxyCfg._isValid) {
				rc_ = MdrProxyApi.MDR_FAILURE;
				RunLog.WRN0("cfg not ok, return MDR_FAILURE %d", rc_);
				return rc_;
			}
			
			// _CheckQue fills que_info.host and que_info.qFlag. qFlag is logged only on success
			// because every failure path inside _CheckQue leaves it false.
			rc_ = MdrProxyApiImp._CheckQue(que_info);
			if(rc_ != MdrProxyApi.MDR_SUCCESS) {
				RunLog.WRN0("api error, return %d", rc_);
			}
			else {
				RunLog.DBG0("api ok, return %d, que_info.qFlag=%b", rc_, que_info.qFlag);
			}

			return rc_;
		} catch (Exception e) {
			int rc_ = MdrProxyApi.MDR_FAILURE;
			RunLog.WRN(null, e, 0, "encounter exception, return MDR_FAILURE %d", rc_);
			return rc_;
		}
	}
	
	/*
	 * 本地代理程序接查询mdrmgr查询待发送queue接口函数
	 * @param node                          节点组名
	 * @param List<MdrProxySendInfo> result 输入输出参数，非空时先清空，输出queue列表
	 * 
	 * @return int 返回的RC码如下
	 *             MdrProxyApi.MDR_SUCCESS     函数执行成功
	 *             MdrProxyApi.MDR_INVALID     入参错误
	 *             MdrProxyApi.MDR_FAILURE     函数执行失败
	 */
	public static int mdr_QuerySend(String node, List<MdrProxySendInfo> result) {
		try {
			int rc_;
			
			if(PubMethod.IsEmpty(node)) {
				rc_ = MdrProxyApi.MDR_INVALID;
				RunLog.WRN0("param node is empty, return MDR_INVALID %d", rc_);
				return rc_;
			}
			if(result==null) {
				rc_ = MdrProxyApi.MDR_INVALID;
				RunLog.WRN0("param result is null, return MDR_INVALID %d", rc_);
				return rc_;
			}
			
			// 配置加载失败
			if(!MdrProxyCfg._isValid) {
				rc_ = MdrProxyApi.MDR_FAILURE;
				RunLog.WRN0("cfg not ok, return MDR_FAILURE %d", rc_);
				return rc_;
			}
			
			// _QuerySend only appends, so clearing here makes the list hold nothing but this
			// call's entries.
			if(result.size()!=0) {
				RunLog.WRN0("param result not empty, clear it");
				result.clear();
			}

			// MDR_SUCCESS with an empty list also covers a node with no config, a manager that is
			// not connected or not logged in, and a reply that timed out. Success therefore does
			// not prove the manager answered.
			rc_ = MdrProxyApiImp._QuerySend(node, result);
			if(rc_ != MdrProxyApi.MDR_SUCCESS) {
				RunLog.WRN0("api error, return %d", rc_);
			}
			else {
				if(result.size()==0) {
					RunLog.DBG0("api ok, return %d, empty result", rc_);
				}
				else {
					RunLog.INF0("api ok, return %d, result.size()=%d", rc_, result.size());
				}
			}

			return rc_;
		} catch (Exception e) {
			int rc_ = MdrProxyApi.MDR_FAILURE;
			RunLog.WRN(null, e, 0, "encounter exception, return MDR_FAILURE %d", rc_);
			return rc_;
		}
	}

	/**
	 * Set after the first attempt whether or not the configurations loaded. Later calls then
	 * return MDR_SUCCESS without retrying a failed load; only an exception leaves it false.
	 */
	private static boolean _InitFlag = false;
	public static int InitPlatform() {
		try {
			if (_InitFlag) {
				return MdrProxyApi.MDR_SUCCESS;
			}

			int rc_ = MdrProxyApi.MDR_SUCCESS;
			// Passing false makes RefreshCfg parse the file unconditionally instead of only when
			// its size or timestamp changed.
			if(!MdrProxyCfg.RefreshCfg(false)) {
				RunLog.WRN0("call MdrProxyCfg.RefreshCfg() failed");
				MdrProxyCfg._isValid = false;
				rc_ = MdrProxyApi.MDR_FAILURE;
			}
			else {
				MdrProxyCfg._isValid = true;
			}
			
			// The system configuration is refreshed even when the proxy configuration failed. A
			// failure here also clears _isValid, so both must load before the API methods proceed.
			if(!MdrmgrSysCfg.RefreshCfg(false)) {
				RunLog.WRN0("call MdrmgrSysCfg.RefreshCfg() failed");
				MdrProxyCfg._isValid = false;
				rc_ = MdrProxyApi.MDR_FAILURE;
			}

			_InitFlag = true;
			
			return rc_;
		} catch (Exception e) {
			RunLog.WRN(null, e, 0, "_InitPlatform exception");
			return MdrProxyApi.MDR_FAILURE;
		}
	}
	
	static {
		// Configuration loading runs before the connector is initialised, and both happen once,
		// when the class is first used.
		MdrProxyApi.InitPlatform();
		MdrProxyConnectorRunnable._InitMdrProxyConnector();
	}
}
