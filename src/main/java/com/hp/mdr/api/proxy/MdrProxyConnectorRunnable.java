/*
 * Keeps one MINA client connection open to the address in MdrmgrSysCfg._MdrmgrLoginCtrlLocal and
 * reconnects when it drops. _InitMdrProxyConnector builds the shared connector with a codec
 * filter, then an executor filter, then MdrProxyClHandler. It then starts a thread named PCON that
 * runs run(). run() loops forever: it refreshes both configs, connects or reconnects, stores the
 * live session in _Session, and sleeps 5 seconds between checks. _InitMdrProxyConnector must run
 * before run() uses _Connector.
 */
package com.hp.mdr.api.proxy;

import com.hp.mdr.mgr.cfg.MdrmgrSysCfg;
import com.hp.mdr.msg.MdrMsgCodecFactory;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class MdrProxyConnectorRunnable implements Runnable
{
	// connect timeout and lost-connection alarm interval (millis)
	private static final int										_CONNECT_TIMEOUT_MILLS	= 15000;
	/**
	 * While the connection stays down, a warning is logged at most once per this interval.
	 * last_chk_ts_ is reset on each warning and on each healthy check.
	 */
	private static final long										_CONNECT_LOST_ALM_MILLS	= 60000;

	private static NioSocketConnector								_Connector				= null;
	/**
	 * Set by run() from the latest successful connect. It is not cleared when the session closes,
	 * so it can still point to a closed session until a later pass replaces it.
	 */
	static IoSession												_Session				= null;

	static void _InitMdrProxyConnector()
	{
		try
		{
			// create connector
			_Connector = new NioSocketConnector();
			// setup connect timeout
			_Connector.setConnectTimeoutMillis(_CONNECT_TIMEOUT_MILLS);
			// idle time 1 hour
			_Connector.getSessionConfig().setBothIdleTime(3600);
			// setup codec
			_Connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MdrMsgCodecFactory()));

			// setup executor
			Executor executor_ = new ThreadPoolExecutor(10, 128, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
			// The pool has 10 core threads and at most 128. Because a SynchronousQueue holds no
			// tasks, work beyond 128 busy threads is refused by the executor's default policy.
			ExecutorFilter ef_ = new ExecutorFilter(executor_);
			// This filter is added after the codec, so incoming data is decoded first and then
			// handed to pool threads before it reaches the handler.
			_Connector.getFilterChain().addLast("epool", ef_);

			// setup handler
			_Connector.setHandler(new MdrProxyClHandler());

			// start connect thread
			Runnable runnable_ = new MdrProxyConnectorRunnable();
			Thread thread_ = new Thread(runnable_, "PCON");
			thread_.start();
			RunLog.DBG0("thread PCON invoked");
		}
		catch (Exception e)
		{
			// Errors are only logged. A failure here can leave _Connector partly set up with no
			// PCON thread running.
			RunLog.WRN(null, e, 0, "init exception");
		}
	}

	@Override
	public void run()
	{
		String ip_ = null;
		int port_ = 0;
		ConnectFuture future_ = null;
		
		RunLog.INF0("thread started");
		long last_chk_ts_ = System.currentTimeMillis();
		long now_ = last_chk_ts_;
		
		while (true)
		{
			try
			{
				// refresh config
				MdrmgrSysCfg.RefreshCfg(true);
				// The configs are re-read on every pass, so a changed ip or port takes effect on
				// the next connect attempt. A session that is already up is kept even if the
				// address changes.
				MdrProxyCfg.RefreshCfg(true);
				
				ip_ = MdrmgrSysCfg._MdrmgrLoginCtrlLocal._ip;
				port_ = MdrmgrSysCfg._MdrmgrLoginCtrlLocal._port;

				// try connect 
				if (future_ == null)
				{
					RunLog.DBG0("try connect [%s,%d] (future_ is null)", ip_, port_);
					// This runs on the first pass, and after a closed session or an exception sets
					// future_ to null.
					future_ = _Connector.connect(new InetSocketAddress(ip_, port_));
					future_.awaitUninterruptibly(_CONNECT_TIMEOUT_MILLS);
				}
				// This retries when the attempt just made, or an earlier one, did not succeed. One
				// pass can therefore wait up to 30 s before its 5 s sleep.
				if (future_.isConnected() == false)
				{
					RunLog.DBG0("try connect [%s,%d] (future_ not null)", ip_, port_);
					future_ = _Connector.connect(new InetSocketAddress(ip_, port_));
					future_.awaitUninterruptibly(_CONNECT_TIMEOUT_MILLS);
				}

				// not connected 
				now_ = System.currentTimeMillis();
				if (future_.isConnected() == false)
				{
					// Example: the link has been down since t=0. The first warning comes at the
					// first check after 60000 ms, and the next one 60 s after that.
					if (now_ - last_chk_ts_ > _CONNECT_LOST_ALM_MILLS)
					{
						last_chk_ts_ = System.currentTimeMillis();
						RunLog.WRN0("detect connection(%s,%d) lost for %d millis", ip_, port_, _CONNECT_LOST_ALM_MILLS);
					}

					RunLog.DBG0("[%s,%d] not connected yet, sleep 5 seconds", ip_, port_);
					PubMethod.Sleep(5000L);
					continue;
				}

				// connected to master_node, but session is closed 
				_Session = future_.getSession();
				// A connect future that succeeded keeps reporting isConnected, so the session's
				// own state is checked. Setting future_ to null below forces a fresh connect.
				if (_Session.isConnected() == false)
				{
					if (now_ - last_chk_ts_ > _CONNECT_LOST_ALM_MILLS)
					{
						last_chk_ts_ = System.currentTimeMillis();
						RunLog.WRN0("detect connection(%s,%d) lost for %d millis", ip_, port_, _CONNECT_LOST_ALM_MILLS);
					}

					RunLog.INF0("session(%d,%s) closed, will re-connect after 5 seconds", _Session.getId(), _Session.toString());
					PubMethod.Sleep(5000L);
					future_ = null;
					continue;
				}

				// connected to master_node, check again later 
				last_chk_ts_ = System.currentTimeMillis();
				PubMethod.Sleep(5000L);
				
				continue;

			}
			catch (Exception e)
			{
				// Any failure, including config refresh or address errors, closes and drops the
				// current future's session so the next pass reconnects from scratch.
				RunLog.WRN(null, e, 0, "connect exception, set future_=null, sleep 5 second then retry");
				// Only a future that produced a session has one to close.
				if (future_ != null && future_.isConnected())
				{
					future_.getSession().close(true);
				}
				future_ = null;
				PubMethod.Sleep(5000L);
				continue;
			}
		} //while(true)
	}

}
