/*
 * Drains the shared outgoing deque and writes each message to the connector's current session. run
 * calls _exec forever. Any exception is logged and followed by a 1-second pause, so a repeating
 * failure does not spin.
 */
package com.hp.mdr.mgr.main;

import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.session.IoSession;

public class MdrmgrMsgQueueRunnable implements Runnable
{
	private LinkedBlockingDeque<MdrMsg> _deque             = null;
	
	public MdrmgrMsgQueueRunnable(LinkedBlockingDeque<MdrMsg> deque)
	{
		_deque             = deque;
	}
	
	@Override
	public void run()
	{
		RunLog.INF0("thread started");
		while(true)
		{
			try
			{
				_exec();
			}
			catch(Exception e)
			{
				RunLog.WRN(null, e, 0, "caught exception, sleep 1 second");
				PubMethod.Sleep(1000);
			}
		}
	}
	
	private void _exec() throws Exception
	{
		// The 2-second timeout returns control to run when idle; null means nothing arrived.
		MdrMsg msg_             = _deque.poll(2, TimeUnit.SECONDS);
		if(msg_ == null)
			return;
		
		IoSession session_      = MdrmgrConnectorRunnable._Session;
		// no usable session: put the message back at the head to keep its order
		if(session_ == null)
		{
			// addFirst puts the message back at the head. Example: if A was polled ahead of B, A
			// is still ahead of B on retry.
			_deque.addFirst(msg_);
			RunLog.INF(msg_._seqId, 0, "session_ is null, wait 2 seconds, _deque.size()=%d", _deque.size());
			PubMethod.Sleep(2 * 1000);
			return;
		}
		if(!session_.isConnected())
		{
			_deque.addFirst(msg_);
			RunLog.INF(msg_._seqId, 0, "session_ not connected, wait 2 seconds, _deque.size()=%d", _deque.size());
			PubMethod.Sleep(2 * 1000);
			return;
		}
		// MINA writes asynchronously and the returned future is not awaited, so the log line below
		// does not confirm delivery.
		session_.write(msg_);
		RunLog.DBG(msg_._seqId, 0, "msg @%08x write to session(%d,%s)", msg_.hashCode(), session_.getId(), session_.toString());
	}//~_exec
}//~class MdrmgrMsgQueueRunnable
