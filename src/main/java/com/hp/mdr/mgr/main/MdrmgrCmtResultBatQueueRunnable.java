/*
 * Runs on its own thread, draining a shared queue of commit-result records into batch messages for
 * the peer. It follows the same pass structure as the audit batcher. Each pass blocks up to two
 * seconds for a first record, may sleep a configured delay, then takes what is already queued, up
 * to the configured batch count. The records are encoded with '^' between fields and '!' between
 * records into one message, which is appended to the global outbound peer deque. The reused batch
 * list is cleared after each message is queued.
 */
package com.hp.mdr.mgr.main;

import com.hp.mdr.mgr.cfg.MdrmgrSysCfg;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoCmtResultBat;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 *
 * @Description: force combine many MdrMsgInfoCmtResultBat obj to a bat to send
 */
public class MdrmgrCmtResultBatQueueRunnable implements Runnable {

    /**
     * Given by the constructor and shared with the producers; this runnable only takes from it.
     */
    private LinkedBlockingQueue<MdrMsgInfoCmtResultBat> _queue; // cmt_result recv queue
    private List<MdrMsgInfoCmtResultBat>      _batchList = new ArrayList<MdrMsgInfoCmtResultBat>();

    public MdrmgrCmtResultBatQueueRunnable(LinkedBlockingQueue<MdrMsgInfoCmtResultBat> queue) {
        _queue = queue;
    }

    @Override
    public void run() {
        RunLog.INF0("thread started");
        // The loop never exits. Each failure is logged and followed by a one-second pause.
        while (true) {
            try {
                _exec();
            } catch (Exception e) {
                RunLog.WRN(null, e, 0, "caught exception, sleep 1 second");
                PubMethod.Sleep(1000);
            }
        }
    }

    private void _exec() throws Exception {
        MdrMsgInfoCmtResultBat info_ = _queue.poll(2, TimeUnit.SECONDS);

        // Nothing arrived within two seconds, so there is no batch this pass.
        if (info_ == null) {
            return;
        }
        _batchList.add(info_);

        int    batch_sz_ = MdrmgrSysCfg._MdrmgrSendBatCnt;

        if (MdrmgrSysCfg._ParamMBean != null) {
            long delay_millis_ = MdrmgrSysCfg._ParamMBean.getObjQueueDelayMillis();

            if (delay_millis_ > 0) {
                PubMethod.Sleep(delay_millis_);
            }
        }
        // in case anything left on _queue
        // first 'if' is combine at least 1 obj, then checking queue left if can combine up to batch_sz
        int                i = 0;
        // Starts at 1 because one record is already held. With a count of 3 and 5 records queued,
        // two more are added and the loop stops at size 3.
        for (i = 1; i < batch_sz_; i++) {
            info_ = _queue.poll();
            if (info_ != null) {
                _batchList.add(info_);
            }
            if (info_ == null || _batchList.size() >= batch_sz_) {
                break;
            }
        }
        // combine a batch msg
        MdrMsg cmt_result_bat_msg_ = new MdrMsg(MdrMsg._MSGID_008_CMTRESULT_BAT, true);
        StringBuilder sb_   = new StringBuilder();
        for (i = 0; i < _batchList.size(); i++) {
            // '!' goes only between records, never at the end.
            if (i > 0) {
                sb_.append("!");
            }
            info_ = _batchList.get(i);
            sb_.append(_encodeMdrMsgInfoCmtResultBat(info_));
        }
        cmt_result_bat_msg_._rawBody = sb_.substring(0);

        RunLog.DBG0("%d MdrMsgInfoAudit objs encoded to a batch [%s]", _batchList.size(), cmt_result_bat_msg_._rawBody);
        // reset batchList
        _batchList.clear();

        // The message is only queued for the peer here.
        MdrmgrGlobal._ToPeerMdrmgrDeque.add(cmt_result_bat_msg_);

    }

    /**
     * Six '^'-separated fields: key, node, session, commit time, result and receive time. Both
     * times use Fmt18 with a literal "000" appended.
     */
    private String _encodeMdrMsgInfoCmtResultBat(MdrMsgInfoCmtResultBat info) {
        StringBuilder sb_ = new StringBuilder();

        sb_.append(info._auditKey   ); sb_.append("^");
        sb_.append(info._node   ); sb_.append("^");
        sb_.append(info._sessionId   ); sb_.append("^");
        sb_.append(PubMethod.Long2Str(info._cmtTimeTs   , PubMethod.TimeStrFmt.Fmt18)); sb_.append("000"); sb_.append("^");
        sb_.append(info._result); sb_.append("^");
        sb_.append(PubMethod.Long2Str(info._cmtRcvTimeTs   , PubMethod.TimeStrFmt.Fmt18)); sb_.append("000");
        return sb_.substring(0);
    }

}
