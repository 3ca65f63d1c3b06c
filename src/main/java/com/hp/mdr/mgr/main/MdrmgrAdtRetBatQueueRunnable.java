/*
 * Drains queued audit-result items on its own thread, groups them into batches and turns each
 * batch into one message appended to the deque bound for the peer manager. run() loops forever
 * around _exec(), which blocks for the first item and then takes more without waiting.
 */
package com.hp.mdr.mgr.main;

import com.hp.mdr.mgr.cfg.MdrmgrSysCfg;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoAdtRetBat;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MdrmgrAdtRetBatQueueRunnable implements Runnable {
    private LinkedBlockingQueue<MdrMsgInfoAdtRetBat> _queue;
    /**
     * Used only by this runnable. It is cleared only after a message is built, so if encoding
     * throws, its items stay and go out with the next batch.
     */
    private List<MdrMsgInfoAdtRetBat> _batchList = new ArrayList<> ();

    public MdrmgrAdtRetBatQueueRunnable(LinkedBlockingQueue<MdrMsgInfoAdtRetBat> queue) {
        _queue = queue;
    }

    public void run() {
        for (;;) {
            try {
                _exec();
            } catch (Exception e) {
                // Any exception is logged and the loop goes straight on with the next call.
                RunLog.WRN(null, e, 0, "caught exception, sleep 1 second");
            }
        }
    }

    // collects up to _MdrmgrSendBatCnt queued results into one '!'-separated batch message for the peer
    private void _exec() throws Exception {
        // Waits up to 2 seconds; with nothing queued it returns and run() polls again.
        MdrMsgInfoAdtRetBat info_ = _queue.poll(2, TimeUnit.SECONDS);
        if (info_ == null) return;

        _batchList.add(info_);
        int batch_sz_ = MdrmgrSysCfg._MdrmgrSendBatCnt;
        if (MdrmgrSysCfg._ParamMBean != null) {
            long delay_millis_ = MdrmgrSysCfg._ParamMBean.getObjQueueDelayMillis();
            // A positive delay lets more items gather in the queue before the drain below.
            if (delay_millis_ > 0) {
                PubMethod.Sleep(delay_millis_);
            }
        }
        int i=0;
        // Takes up to batch_sz_-1 more items without blocking. Example: with a size of 5 and 7
        // items queued, one is taken above and four here, the loop stops at 5, and two are left
        // for the next round. With a size of 1 or less this loop never runs.
        for (i=1; i<batch_sz_; ++i) {
            info_ = _queue.poll();
            if (info_ != null) _batchList.add(info_);
            if ((info_ == null) || (_batchList.size() >= batch_sz_)) break;
        }
        MdrMsg adt_ret_bat_msg_ = new MdrMsg(MdrMsg._MSGID_007_ADT_RET_BAT, true);
        StringBuilder sb_ = new StringBuilder();
        for (i=0; i<_batchList.size(); ++i) {
            // Records are joined with '!' and have no trailing separator.
            if (i>0) sb_.append("!");
            info_ = _batchList.get(i);
            sb_.append(_encodeMdrMsgInfoAdtRetBat(info_));
        }
        adt_ret_bat_msg_._rawBody = sb_.substring(0);
        RunLog.DBG0("%d MdrMsgInfoAdtRetBat objs encoded to a batch [%s]", _batchList.size(), adt_ret_bat_msg_._rawBody);

        _batchList.clear();
        MdrmgrGlobal._ToPeerMdrmgrDeque.add(adt_ret_bat_msg_);
    }


    private String _encodeMdrMsgInfoAdtRetBat(MdrMsgInfoAdtRetBat info) {
        StringBuilder sb_ = new StringBuilder();
        sb_.append(info._auditKey);
        sb_.append("^");
        sb_.append(info._node);
        sb_.append("^");
        sb_.append(info._sessionId);
        sb_.append("^");
        sb_.append(PubMethod.Long2Str(info._adtTimeTs, PubMethod.TimeStrFmt.Fmt18));
        // A literal 000 follows the formatted time directly, before the separator, so each record
        // reads key^node^sessionId^time000^result.
        sb_.append("000^");
        sb_.append(info._result);
        return sb_.substring(0);
    }


}
