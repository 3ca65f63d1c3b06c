/*
 * Holds process-wide state shared by the receiving side and the sender threads: four outgoing
 * queues, and three pairs of maps keyed by the same string. In each pair, one map stores a
 * millisecond timestamp and the other the matching response. GC is called from the connector loop
 * but runs at most once a minute. It evicts every key whose timestamp is more than 15 minutes old
 * from both maps of each pair.
 */
package com.hp.mdr.mgr.main;

import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfo;
import com.hp.mdr.msg.info.MdrMsgInfoAdtRetBat;
import com.hp.mdr.msg.info.MdrMsgInfoAudit;
import com.hp.mdr.msg.info.MdrMsgInfoCmtResultBat;
import com.hp.mdr.util.RunLog;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

public class MdrmgrGlobal
{
	/**
	 * A deque rather than a queue, so MdrmgrMsgQueueRunnable can push an unsent message back to
	 * the head.
	 */
	public static LinkedBlockingDeque<MdrMsg> _ToPeerMdrmgrDeque             = new LinkedBlockingDeque<MdrMsg>();
	public static LinkedBlockingQueue<MdrMsgInfoAudit> _ToPeerAuditQueue     = new LinkedBlockingQueue<MdrMsgInfoAudit>();
	public static LinkedBlockingQueue<MdrMsgInfoAdtRetBat> _ToPeerAdtRetBatQueue = new LinkedBlockingQueue<MdrMsgInfoAdtRetBat>();
	public static LinkedBlockingQueue<MdrMsgInfoCmtResultBat> _ToPeerCmtResultBatQueue = new LinkedBlockingQueue<MdrMsgInfoCmtResultBat>();
	
	/**
	 * Values are currentTimeMillis stamps; _GC measures age against them.
	 */
	public static ConcurrentHashMap<String, Long> _AdtBatNotifyMap      = new ConcurrentHashMap<String, Long>();
	public static ConcurrentHashMap<String, MdrMsgInfoAudit> _AdtBatRspsMap           = new ConcurrentHashMap<String, MdrMsgInfoAudit>();
	
	public static ConcurrentHashMap<String, Long> _AdtRetBatNotifyMap      = new ConcurrentHashMap<String, Long>();
	public static ConcurrentHashMap<String, MdrMsgInfoAdtRetBat> _AdtRetBatRspsMap           = new ConcurrentHashMap<String, MdrMsgInfoAdtRetBat>();
	
	public static ConcurrentHashMap<String, Long> _CmtResultBatNotifyMap      = new ConcurrentHashMap<String, Long>();
	public static ConcurrentHashMap<String, MdrMsgInfoCmtResultBat> _CmtResultBatRspsMap           = new ConcurrentHashMap<String, MdrMsgInfoCmtResultBat>();
	
	/**
	 * 15 × 60 × 1000 = 900000 ms.
	 */
	private static final long _NotifyExpireDur  = 15 * 60 * 1000;
	/**
	 * Starts at class load, so the first pass runs no sooner than a minute after that.
	 */
	private static long _LastGCTs               = System.currentTimeMillis();
	
	public static void GC()
	{
		long now_              = System.currentTimeMillis();
		long diff_             = now_ - _LastGCTs;
		// run at most once a minute
		if(diff_ < 60 * 1000)
			return;

		_LastGCTs              = now_;                        
		
		// Each call returns how many keys it removed from that pair, or 0 if it hit an exception.
		int adt_bat_cnt_                = _GC(_AdtBatNotifyMap, _AdtBatRspsMap);
		int adt_ret_bat_cnt_            = _GC(_AdtRetBatNotifyMap, _AdtRetBatRspsMap);
		int cmt_result_bat_cnt_         = _GC(_CmtResultBatNotifyMap, _CmtResultBatRspsMap);
		
		if(adt_bat_cnt_ > 0 || adt_ret_bat_cnt_ > 0 || cmt_result_bat_cnt_ > 0)
		RunLog.DBG0("GC statistics: adt_bat_cnt_=%d/%d, adt_ret_bat_cnt_=%d/%d, cmt_result_bat_cnt_=%d/%d", 
			          adt_bat_cnt_, 
			          _AdtBatNotifyMap.size(), 
			          adt_ret_bat_cnt_, 
			          _AdtRetBatNotifyMap.size(), 
			          cmt_result_bat_cnt_, 
			          _CmtResultBatNotifyMap.size());
	}//~GC()
	
	// drops notify entries older than _NotifyExpireDur together with their responses
	private static int _GC(final ConcurrentHashMap<String, Long> notify_map, final ConcurrentHashMap<String, ? extends MdrMsgInfo> rsps_map)
	{
		long now_                                       = System.currentTimeMillis();  
		long diff_                                      = 0;
	
		Long v                                          = null;                        
		List<String> garbage_keys_                      = new LinkedList<String>();    
		try
		{
			// ConcurrentHashMap iteration does not fail while other threads add or remove keys. A
			// key removed between keySet and get comes back null and is skipped below.
			for(String k : notify_map.keySet())                                        
			{
				v                                       = notify_map.get(k);           
				if(v == null)
					continue;
			
				// Example: a stamp 16 minutes old gives 960000 > 900000 and is collected. One
				// exactly 900000 ms old stays, since the test is strict.
				diff_                                   = now_ - v;                    
				if(diff_ > _NotifyExpireDur)                                    
				{
					garbage_keys_.add(k);                                      
				}
			}
			// Removal happens in a second pass over the collected keys, so the same key leaves
			// both maps.
			for(String k : garbage_keys_)                                      
			{
				notify_map.remove(k);
				// Removing a key that never got a response is a no-op.
				rsps_map.remove(k);
			}
			return garbage_keys_.size();
		}
		catch(Exception e)
		{
			// A failure reports 0 even if some keys were already removed in this pass.
			RunLog.WRN(null, e, 0, "GC exception, just ignore");
			return 0;                                                              
		}
	}//~_GC
	
}//~class MdrmgrGlobal
