/*
 * Keeps one outbound MINA connection to the login-control peer alive and publishes its session in
 * the static _Session for other threads to write to. A static initializer builds one shared
 * connector with a codec filter, an executor filter and a message handler. run then loops forever,
 * refreshing both configs and running both GC passes before each connect check. While connected it
 * only sleeps 5 seconds per round. After a failed connect or a closed session it retries, and
 * warns about the lost link only after more than a minute has gone by since the clock was last
 * reset.
 */
package com.hp.mdr.mgr.main;

import com.hp.mdr.mgr.cfg.MdrmgrSrvCfg;
import com.hp.mdr.mgr.cfg.MdrmgrSysCfg;
import com.hp.mdr.mgr.net.MdrMsgHandler;
import com.hp.mdr.msg.MdrMsgCodecFactory;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MdrmgrConnectorRunnable implements Runnable
{
	/**
	 * Used both as the connector's timeout and as the wait on each connect future, so one failed
	 * attempt stalls the loop for at most about 15 seconds.
	 */
	private static final int _CONNECT_TIMEOUT_MILLS    = 15000;
	/**
	 * A warning fires only once last_chk_ts_ is more than this far behind; at roughly 20 seconds
	 * per failed round, about four rounds pass it.
	 */
	private static final long _CONNECT_LOST_ALM_MILLS  = 60000L;
	private static NioSocketConnector _Connector       = null;
	
	/**
	 * Set on every connected round and left holding the last session after a disconnect, so
	 * readers must also check isConnected, as MdrmgrMsgQueueRunnable does.
	 */
	public static IoSession _Session                   = null;
	
	static {
		_Connector = new NioSocketConnector();
		_Connector.setConnectTimeoutMillis(_CONNECT_TIMEOUT_MILLS);
		// MINA takes this in seconds, so a session counts as idle after one hour with no reads or
		// writes.
		_Connector.getSessionConfig().setBothIdleTime(3600);
		_Connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MdrMsgCodecFactory()));
		// Added after the codec, so decoded messages reach the handler on a pool of up to 64
		// threads instead of the I/O threads.
		_Connector.getFilterChain().addLast("executor", new ExecutorFilter(64));
		_Connector.setHandler(new MdrMsgHandler());
	}
	
	public MdrmgrConnectorRunnable()
	{
	}
	
	@Override
	public void run()
	{
		String ip_                     = null;
		int port_                      = 0;
		ConnectFuture future_          = null;
		RunLog.INF0("thread started");		

		long last_chk_ts_              = System.currentTimeMillis();
		long now_                      = last_chk_ts_;
		
		while(true)
		{
			// Config refresh and housekeeping ride on this loop's rhythm; MdrmgrGlobal.GC limits
			// itself to one pass a minute, whatever the rate here.
			MdrmgrSysCfg.RefreshCfg(true);
			MdrmgrSrvCfg.RefreshCfg(true);
			MdrmgrGlobal.GC();
			MdrSessionMgr.GC();
			
			// peer address is re-read each round so config changes take effect
			ip_                    = MdrmgrSysCfg._MdrmgrLoginCtrlPeer._ip;
			port_                  = MdrmgrSysCfg._MdrmgrLoginCtrlPeer._port;
			// future_ is null on the first round and after a closed session has been dropped.
			if(future_ == null)
			{
				RunLog.DBG0("try connect [%s,%d] (future_ is null)", ip_, port_);
				future_    = _Connector.connect(new InetSocketAddress(ip_, port_));
				future_.awaitUninterruptibly(_CONNECT_TIMEOUT_MILLS);
			}
			// A future whose attempt failed is replaced by a fresh attempt in the same round, so
			// each round makes at least one connect try while disconnected.
			if(!future_.isConnected())
			{
				RunLog.DBG0("try connect [%s,%d] (future_ not null)", ip_, port_);
				future_ = _Connector.connect(new InetSocketAddress(ip_, port_));
				future_.awaitUninterruptibly(_CONNECT_TIMEOUT_MILLS);
			}
			now_    = System.currentTimeMillis();
			if(future_.isConnected())
			{
				_Session  = future_.getSession();
				if(_Session.isConnected())
				{
					// Resetting on every healthy round makes the lost-connection clock start from
					// the last time the session was seen up.
					last_chk_ts_            = System.currentTimeMillis();
					PubMethod.Sleep(5000);
					continue;                                                  
				}
				else
				{
					if(now_ - last_chk_ts_ > _CONNECT_LOST_ALM_MILLS)
					{
						last_chk_ts_    = System.currentTimeMillis();
						RunLog.WRN(String.format("%s,%d", ip_, port_), null, 0, "detect connection lost for %d millis", _CONNECT_LOST_ALM_MILLS);
					}
					RunLog.INF0("session(%d,%s) closed, will re-connect after 5 seconds", _Session.getId(), _Session.toString());
					PubMethod.Sleep(5000);
					// Dropping the future forces a new connect on the next round instead of
					// reusing the closed session.
					future_   = null;
					continue;
				}
			}
			else
			{
				if(now_ - last_chk_ts_ > _CONNECT_LOST_ALM_MILLS)
				{
					last_chk_ts_    = System.currentTimeMillis();
					RunLog.WRN(String.format("%s,%d", ip_, port_), null, 0, "detect connection lost for %d millis", _CONNECT_LOST_ALM_MILLS);
				}
				RunLog.DBG0("[%s,%d] not connected yet, sleep 5 seconds", ip_, port_);
				PubMethod.Sleep(5000);
				continue;
			}
		}
	}
}//~class MdrmgrConnectorRunnable
