/*
 * Runs on its own thread, draining a shared queue of audit records and packing them into batch
 * messages for the peer. Each pass blocks up to two seconds for a first record, then may sleep a
 * configured delay so more records can pile up, then takes whatever is already queued without
 * waiting, up to the configured batch count. The records are encoded with '^' between fields and
 * '!' between records into one message body. That message is appended to the global outbound peer
 * deque. The batch list is reused across passes and emptied after each message is queued.
 */
package com.hp.mdr.mgr.main;

import com.hp.mdr.mgr.cfg.MdrmgrSysCfg;
import com.hp.mdr.msg.MdrMsg;
import com.hp.mdr.msg.info.MdrMsgInfoAudit;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 *
 * @Description: force combine many MdrMsgInfoAudit obj to a bat to send
 */
public class MdrmgrAuditQueueRunnable implements Runnable {

    /**
     * Given by the constructor and shared with the producers; this runnable only takes from it.
     */
    private LinkedBlockingQueue<MdrMsgInfoAudit> _queue; // audit recv queue
    /**
     * Holds the records of the batch being built. If a pass throws before the clear below, its
     * records stay here and go out with the next batch.
     */
    private List<MdrMsgInfoAudit>      _batchList = new ArrayList<MdrMsgInfoAudit>();

    public MdrmgrAuditQueueRunnable(LinkedBlockingQueue<MdrMsgInfoAudit> queue) {
        _queue = queue;
    }

    @Override
    public void run() {
        RunLog.INF0("thread started");
        // The loop never exits. A failed pass is logged and followed by a one-second pause, so a
        // repeating error does not spin the CPU.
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
        // A null after the two-second wait means nothing arrived, so the pass ends and run() waits
        // again.
        MdrMsgInfoAudit info_ = _queue.poll(2, TimeUnit.SECONDS);

        if (info_ == null) {
            return;
        }
        _batchList.add(info_);

        int    batch_sz_ = MdrmgrSysCfg._MdrmgrSendBatCnt;

        if (MdrmgrSysCfg._ParamMBean != null) {
            long delay_millis_ = MdrmgrSysCfg._ParamMBean.getObjQueueDelayMillis();

            // The pause lets producers add more records so the drain below fills a larger batch. A
            // zero or negative value skips it.
            if (delay_millis_ > 0) {
                PubMethod.Sleep(delay_millis_);
            }
        }
        // in case anything left on _queue
        // first 'if' is combine at least 1 obj, then checking queue left if can combine up to batch_sz
        int                i = 0;
        // The counter starts at 1 because one record is already in the batch. With a batch count
        // of 5 and 10 records queued, four more are taken and the size reaches 5. With only 2
        // queued, both are added, the third poll returns null, and the batch holds 3. With a count
        // of 1 or less, the loop does not run.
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
        MdrMsg adt_bat_msg_ = new MdrMsg();
        adt_bat_msg_._cmdId = MdrMsg._MSGID_005_ADT_BAT;
        adt_bat_msg_._seqId = MdrMsg.GenSeqId();
        StringBuilder sb_   = new StringBuilder();
        for (i = 0; i < _batchList.size(); i++) {
            // '!' goes only before the second and later records, so there is no trailing
            // separator: three records give "a!b!c".
            if (i > 0) {
                sb_.append("!");
            }
            info_ = _batchList.get(i);
            sb_.append(_encodeMdrMsgInfoAudit(info_));
        }
        adt_bat_msg_._rawBody = sb_.substring(0);

        RunLog.DBG0("%d MdrMsgInfoAudit objs encoded to a batch [%s]", _batchList.size(), adt_bat_msg_._rawBody);
        // reset batchList
        _batchList.clear();

        // The batch is only queued here; this class does no network write itself.
        MdrmgrGlobal._ToPeerMdrmgrDeque.add(adt_bat_msg_);

    }

    /**
     * Encodes one record as twelve '^'-separated fields in a fixed order, which is the record
     * layout inside the batch body; adding or moving a field changes that layout.
     */
    private String _encodeMdrMsgInfoAudit(MdrMsgInfoAudit info) {
        StringBuilder sb_ = new StringBuilder();

        sb_.append(info._auditKey         ); sb_.append("^");
        sb_.append(info._node            ); sb_.append("^");
        sb_.append(info._srvContext      ); sb_.append("^");
        sb_.append(info._sessionId       ); sb_.append("^");
        sb_.append(info._rFlag           ); sb_.append("^");
        sb_.append(info._auditVal        ); sb_.append("^");
        // Most timestamps use Fmt18 followed by a literal "000". The CCR event time alone uses
        // Fmt14 with no padding, so the time fields do not all have the same width.
        sb_.append(PubMethod.Long2Str(info._auditTimeTs, PubMethod.TimeStrFmt.Fmt18)); sb_.append("000"); sb_.append("^");
        sb_.append(PubMethod.Long2Str(info._cmtTimeTs  , PubMethod.TimeStrFmt.Fmt18)); sb_.append("000"); sb_.append("^");
        sb_.append(PubMethod.Long2Str(info._ccrEvtTimeTs, PubMethod.TimeStrFmt.Fmt14)   ); sb_.append("^");
        sb_.append(PubMethod.Long2Str(info._ccrRcvTimeTs   , PubMethod.TimeStrFmt.Fmt18)); sb_.append("000");   sb_.append("^");

        sb_.append(info._syncVar   ); sb_.append("^");

        sb_.append(PubMethod.Long2Str(info._adtRcvTimeTs   , PubMethod.TimeStrFmt.Fmt18)); sb_.append("000");

        return sb_.substring(0);
    }

}
