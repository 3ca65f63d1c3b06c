/*
 * Runs a single CACHE thread that sends cached audit rows to the manager, oldest first. Each round
 * waits up to two seconds for a value on _TriggerQueue; then, while logged in, it fetches the
 * oldest row through MdrEDBAgt, queues it as an audit message on MdrMsgQueueRunnable._Queue, and
 * blocks until MdrClHandler stores and signals the ack. A row acknowledged as successful is moved
 * to history through MoveCmtCacheHis. Otherwise the loop sleeps one second and fetches the oldest
 * row again. Quiet rounds purge history rows older than _H2KeepHours from time to time.
 */
package com.hp.mdr.api.node;

import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.session.IoSession;

class MdrCmtCacheRunnable implements Runnable
{
  /**
   * Capacity 10; it serves only as a wake-up signal, and the value taken from it is just logged.
   */
  static ArrayBlockingQueue<Long> _TriggerQueue = null;
  
  /**
   * Earliest time the next history purge may run; it stays at Long.MAX_VALUE until run sets it to
   * one minute after start, and each purge then moves it five minutes ahead.
   */
  private long _dbDustmanTs = Long.MAX_VALUE;
  
  static void _InitMdrCmtCache()
  {
    _TriggerQueue = new ArrayBlockingQueue<Long>(10);
    MdrCmtCacheRunnable runnable_ = new MdrCmtCacheRunnable();
    Thread thread_ = new Thread(runnable_, "CACHE");
    thread_.start();
  }
  
  @Override
  public void run()
  {
    // One instance is reused for every row this thread fetches.
    MdrAuditInfo audit_info_ = new MdrAuditInfo();
    
    RunLog.INF0("thread started");
    _dbDustmanTs = System.currentTimeMillis() + 60000L;
    
    while (true)
    {
      // Any Exception from a round is caught, so the loop keeps going after a one-second sleep.
      try
      {
        _exec(audit_info_);
      }
      catch (Exception e)
      {
        RunLog.WRN(null, e, 0, "caught exception, sleep 1 second");
        PubMethod.Sleep(1000L);
      }
    }
  }
  
  private void _exec(MdrAuditInfo audit_info)
    throws Exception
  {
    //trig_obj_ will be null when timeout
    Long trig_obj_ = _TriggerQueue.poll(2L, TimeUnit.SECONDS);
    if (trig_obj_ != null)
    {
      RunLog.DBG0("triggered, trigger_obj_=%d", trig_obj_);
    }
    
    int snd_cnt_ = 0;
    boolean end_ = false;
    // Keeps going until the cache is empty (dbId <= 0), the session is not logged in, or the fetch
    // fails; a failed send does not end the loop, so the oldest row is fetched and tried again
    // every second while the session stays logged in.
    while (end_ == false)
    {
      if (!_isLogin())
      {
        RunLog.DBG0("not login yet");
        end_ = true;
        continue;
      }
      
      if (!MdrEDBAgt.GetCmtCacheOldest(audit_info))
      {
        RunLog.WRN0("call GetCmtCacheOldest error, sleep 1 second");
        PubMethod.Sleep(1000L);
        // Counted as activity so that this round skips the history purge after a fetch error.
        ++snd_cnt_;
        end_ = true;
        continue;
      }
      if (audit_info.dbId <= 0L)
      {
        end_ = true;
        continue;
      }
      RunLog.DBG0("CMT_CACHE.ID=%d fetched", audit_info.dbId);
      ++snd_cnt_;
      
      if (_sndMsg(audit_info))
      {
        RunLog.INF0("_sndMsg(%d) ok", audit_info.dbId);
      }
      else
      {
        RunLog.WRN0("_sndMsg(%d) error, sleep 1 second then retry", audit_info.dbId);
        PubMethod.Sleep(1000L);
      }
    }// end while (end_ == false)
    
    // Purge runs only in a quiet round, where no trigger arrived within two seconds and nothing
    // was fetched.
    if (trig_obj_ == null && snd_cnt_ == 0)
    {
      long ts_ = System.currentTimeMillis();
      if (ts_ > _dbDustmanTs)
      {
        _dbDustmanTs = ts_ + 300000L;
        // Example: with _H2KeepHours = 24, rows older than now minus 86,400,000 ms are deleted.
        ts_ -= MdrNodeCfg._H2KeepHours * 3600L * 1000L;
        MdrEDBAgt.DelCmtCacheHisExpire(ts_);
      }
    }
  }// end void _exec()
  
  /**
   * send audit msg to mdrmgr
   * 
   * @param audit_info input info of audit
   * @return true if audit ok and this record moved to 'MdrCmtCacheHis', else false
   */
  private boolean _sndMsg(MdrAuditInfo audit_info)
  {
    MdrMsg msg_ = new MdrMsg();
    msg_._cmdId = MdrMsg._MSGID_001_AUDIT;
    // A sequence id already on the record is sent again; otherwise a new one is generated and
    // stored on the record, so repeated sends of the same object carry the same id.
    if (audit_info.msgSeqId != null && audit_info.msgSeqId.length() != 0)
    {
      msg_._seqId = audit_info.msgSeqId;
      RunLog.INF(msg_._seqId, 0, "reuse msgSeqId");
    }
    else
    {
      msg_._seqId = MdrMsg.GenSeqId();
      audit_info.msgSeqId = msg_._seqId;
      RunLog.INF(msg_._seqId, 0, "alloc msgSeqId");
    }
    msg_._rawBody = audit_info.genRawMsgAudit();
    // new Long gives a distinct object to lock and wait on, whereas Long.valueOf may return a
    // shared cached instance.
    Long now_obj_ = new Long(System.currentTimeMillis());
    // The monitor is registered before the message is queued, so MdrClHandler can find it even if
    // the ack comes back before the wait starts.
    MdrNodeCfg._AdtNotifyMap.put(msg_._seqId, now_obj_);
    MdrMsgQueueRunnable._Queue.add(msg_);
    
    try
    {
      synchronized (now_obj_)
      {
        // Waits at most _AuditTimeout seconds, unless the ack is already in; a spurious wake is
        // settled by the response-map lookup below.
        if (!MdrNodeCfg._AdtRspMap.containsKey(msg_._seqId))
          now_obj_.wait(MdrNodeCfg._AuditTimeout * 1000);
      }
      
      // Null means no ack arrived within the timeout or the wait ended early; the method then
      // falls through to return false.
      MdrMsg rsp_ = MdrNodeCfg._AdtRspMap.get(msg_._seqId);
      if (rsp_ == null)
      {
        RunLog.WRN0("[%d,%s] timeout", audit_info.dbId, audit_info.msgSeqId);
      }
      else
      {
        RunLog.INF(rsp_._rawBody, 0, "get from _AdtRspMap ok, %s", rsp_.toString());
        
        // The ack body is two numbers joined by '|': 0|1 is success; 0|2 records result 2 and
        // fails; 5|1 fails on the result code.
        if (!rsp_._rawBody.matches("^[0-9]+\\|[0-9]+$"))
        {
          RunLog.WRN(rsp_._rawBody, null, 0, "invalid ack body format");
          return false;
        }
        
        String[] array_ = rsp_._rawBody.split("\\|");
        int result_code_ = Integer.parseInt(array_[0]);
        int audit_result_ = Integer.parseInt(array_[1]);
        audit_info.result = audit_result_;
        if (result_code_ != 0 || audit_result_ != 1)
        {
          RunLog.WRN(rsp_._rawBody, null, 0, "ack body [%s] not successful, expect [0|%d]", rsp_._rawBody, 1);
          return false;
        }
        
        // The outcome of the send now rests on MoveCmtCacheHis; a false return there counts as a
        // failed send.
        audit_info.sndTime = System.currentTimeMillis();
        return MdrEDBAgt.MoveCmtCacheHis(audit_info);
      }// end else of if (rsp_ == null)
    }// end try
    catch (Exception e)
    {
      RunLog.WRN(null, e, 0, "wait [%d,%s,%d] exception", audit_info.dbId, audit_info.msgSeqId, now_obj_);
    }
    finally
    {
      // Runs on every path, including the successful return, so a sequence id's map entries last
      // for a single send only.
      MdrNodeCfg._AdtNotifyMap.remove(msg_._seqId);
      MdrNodeCfg._AdtRspMap.remove(msg_._seqId);
    }
    return false;
  }// end boolean _sndMsg()
  
  /**
   * check is logged in to mdrmgr
   * @return true if logined
   */
  private boolean _isLogin()
  {
    IoSession session_ = MdrConnectorRunnable._Session;
    if (session_ == null)
      return false;
    
    if (!session_.isConnected())
    {
      return false;
    }
    else
    {
      if (session_.getAttribute(MdrClHandler._AttrLogin) == null)
      {
        return false;
      }
      else
      {
        return true;
      }
    }
  }
}
