/*
 * Keeps one client connection to the manager alive from a dedicated CONN thread. _InitMdrConnector
 * sets up a shared NIO connector with the message codec, an executor stage and MdrClHandler, then
 * starts the thread. On each pass run calls MdrNodeCfg.RefreshCfg and reads the manager address,
 * connects when it has no usable future, and publishes the connected session in _Session for the
 * other threads. Each pass sleeps five seconds, and a warning is logged when no healthy connection
 * has been seen for more than a minute.
 */
package com.hp.mdr.api.node;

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

/**
 * thread MdrConnectorRunnable will connect to mdr manager
 */
class MdrConnectorRunnable implements Runnable
{
  /**
   * connect timeout millis second
   */
  private final static int _CONNECT_TIMEOUT_MILLS = 15000;
  /**
   * if lost connect for XX millis, we will print an error msg
   */
  private final static long _CONNECT_LOST_ALM_MILLS = 60000L;
  
  private static NioSocketConnector _Connector = null;
  /**
   * Read by MdrCmtCacheRunnable._isLogin, which treats null as not logged in; it keeps pointing at
   * the last session after that session closes, until a new one connects.
   */
  static IoSession _Session = null;
  
  static void _InitMdrConnector()
  {
    try
    {
      _Connector = new NioSocketConnector();
      _Connector.setConnectTimeoutMillis(_CONNECT_TIMEOUT_MILLS);
      // Idle time in seconds for both directions; after an hour without traffic
      // MdrClHandler.sessionIdle sends a heartbeat.
      _Connector.getSessionConfig().setBothIdleTime(3600);
      _Connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MdrMsgCodecFactory()));
      
      // The codec sits before this stage, so decoding stays on the I/O thread and handler
      // callbacks run on this pool: 10 core threads, up to 128, with extra threads freed after 60
      // idle seconds. SynchronousQueue holds no tasks, so each event is handed straight to a
      // thread.
      Executor executor_ = new ThreadPoolExecutor(10, 128, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
      ExecutorFilter ef_ =  new ExecutorFilter(executor_);
      _Connector.getFilterChain().addLast("epool", ef_);
      _Connector.setHandler(new MdrClHandler());
      
      MdrConnectorRunnable mdr_connector_runnable_ = new MdrConnectorRunnable();
      Thread mdr_connector_thread_ = new Thread(mdr_connector_runnable_, "CONN");
      mdr_connector_thread_.start();
    }
    catch (Exception e)
    {
      // A setup failure is only logged; the CONN thread is then not started and _Session stays
      // null, so nothing is sent.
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
    
    // last_chk_ts_ is the last time the connection was seen healthy, or the thread's start; a
    // failed pass more than 60000 ms after it logs the warning and restarts the count, so the
    // warning repeats at most about once a minute while the connection is down.
    long last_chk_ts_ = System.currentTimeMillis();
    long now_ = last_chk_ts_;
    while (true)
    {
      try
      {
        MdrNodeCfg.RefreshCfg(true);
        ip_ = MdrNodeCfg._MdrMgrIp;
        port_ = MdrNodeCfg._MdrMgrPort;
        
        if (future_ == null)
        {
          RunLog.DBG0("try connect [%s,%d] (future_ is null)", ip_, port_);
          future_ = _Connector.connect(new InetSocketAddress(ip_, port_));
          // Blocks for up to 15 seconds; a failed or timed-out attempt leaves the future
          // unconnected, which the next check handles.
          future_.awaitUninterruptibly(_CONNECT_TIMEOUT_MILLS);
        }
        
        // retry once if the previous attempt did not connect
        if (!future_.isConnected())
        {
          RunLog.DBG0("try connect [%s,%d] (future_ not null)", ip_, port_);
          future_ = _Connector.connect(new InetSocketAddress(ip_, port_));
          future_.awaitUninterruptibly(_CONNECT_TIMEOUT_MILLS);
        }
        
        now_ = System.currentTimeMillis();
        if (!future_.isConnected())
        {
          if (now_ - last_chk_ts_ > _CONNECT_LOST_ALM_MILLS)
          {
            last_chk_ts_ = System.currentTimeMillis();
            RunLog.WRN(String.format("%s,%d", ip_, port_), null, MdrNodeCfg._BNM_965017_NET_CONN_LOST, 
                       "detect connection lost for %d millis", _CONNECT_LOST_ALM_MILLS);
          }
          RunLog.DBG0("[%s,%d] not connected yet, sleep 5 seconds", ip_, port_);
          PubMethod.Sleep(5000L);
          continue;
        }
        // A future that connected once stays connected, so the session itself is checked to spot a
        // close since then; setting future_ to null forces a fresh connect on the next pass.
        _Session = future_.getSession();
        if (!_Session.isConnected())
        {
          if (now_ - last_chk_ts_ > _CONNECT_LOST_ALM_MILLS)
          {
            last_chk_ts_ = System.currentTimeMillis();
            RunLog.WRN(String.format("%s,%d", ip_, port_), null, MdrNodeCfg._BNM_965017_NET_CONN_LOST, 
                       "detect connection lost for %d millis", _CONNECT_LOST_ALM_MILLS);
          }
          RunLog.INF0("session(%d,%s) closed, will re-connect after 5 seconds", 
                      _Session.getId(), _Session.toString());
          PubMethod.Sleep(5000L);
          future_ = null;
          continue;
        }
        // now future_.isConnected() is true and _Session.isConnected() is true, sleep for check again
        last_chk_ts_ = System.currentTimeMillis();
        PubMethod.Sleep(5000L);
      }// end try
      catch (Exception e)
      {
        RunLog.WRN(null, e, 0, "connect exception, set future_=null, sleep 5 second then retry");
        // Dropping the future after any exception makes the next pass start a new connection
        // attempt.
        future_ = null;
        PubMethod.Sleep(5000L);
      }
    }// end while
  }// end public void run()
}
