/*
 * A single background thread named QUE drains the static deque _Queue and writes each message to
 * the IoSession held in MdrConnectorRunnable._Session. _InitMdrMsgQueue creates the deque and
 * starts that thread, so _Queue stays null until it is called. While no connected session exists,
 * each message is put back at the head after a one-second pause, which keeps the send order.
 */
package com.hp.mdr.api.node;

import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.session.IoSession;

class MdrMsgQueueRunnable implements Runnable {
    static LinkedBlockingDeque<MdrMsg> _Queue = null;

    static void _InitMdrMsgQueue() {
	MdrMsgQueueRunnable._Queue = new LinkedBlockingDeque<MdrMsg>();
	MdrMsgQueueRunnable mdr_queue_runnable_ = new MdrMsgQueueRunnable();
	Thread mdr_queue_thread_ = new Thread(mdr_queue_runnable_, "QUE");
	mdr_queue_thread_.start();
    }
    
    @Override
    public void run() {
	RunLog.INF0("thread started");
	while (true) {
	    try {
		_exec();
	    } catch (Exception e) {
		RunLog.WRN(null, e, 0, "caught exception, sleep 1 second");
		PubMethod.Sleep(1000L);
	    }
	}
    }

    private void _exec() throws Exception {
	// The two-second timeout lets the loop return and poll again even when nothing is queued.
	MdrMsg msg_ = _Queue.poll(2L, TimeUnit.SECONDS);
	if (msg_ == null)
	    return;
	IoSession session_ = MdrConnectorRunnable._Session;
	// without a usable session the message goes back to the head of the queue
	if (session_ == null) {
	    RunLog.WRN(msg_._seqId, null, 0, "session_ is null, hold msg %s for 1 seconds then retry", msg_.toString());
	    PubMethod.Sleep(1000L);
	    _Queue.putFirst(msg_);
	    return;
	}
	if (!session_.isConnected()) {
	    RunLog.WRN(msg_._seqId, null, 0, "session_ not connected, hold msg %s for 1 seconds then retry", msg_.toString());
	    PubMethod.Sleep(1000L);
	    _Queue.putFirst(msg_);
	    return;
	}
	session_.write(msg_);
    }
}
