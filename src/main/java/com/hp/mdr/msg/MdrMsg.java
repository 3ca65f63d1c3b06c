/*
 * Defines the message ids, the wire header sizes and the message object passed between the codec
 * and the handler. Each request id under 100 has an ack at the same id plus 100, and the static
 * map turns ids into names for logs, falling back to "???_UKN". A message carries the command id,
 * a sequence id and a body string; _bodyLen is filled by the decoder. GenSeqId builds sequence ids
 * from a timestamp sequence and the JVM pid, and toString gives the one-line form used in logs.
 */
package com.hp.mdr.msg;

import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class MdrMsg {
    /**
     * Each ack constant is derived as request plus 100, the same rule messageReceived uses when it
     * builds replies, so the two must stay in step.
     */
    public static final int _MSGID_000_LOGIN = (0);
    public static final int _MSGID_100_LOGIN_ACK = (_MSGID_000_LOGIN + 100);

    public static final int _MSGID_099_HEART_BEAT = (99);
    public static final int _MSGID_199_HEART_BEAT_ACK = (_MSGID_099_HEART_BEAT + 100);

    public static final int _MSGID_001_AUDIT = (1);
    public static final int _MSGID_101_AUDIT_ACK = (_MSGID_001_AUDIT + 100);

    public static final int _MSGID_002_CMTRESULT = (2);
    public static final int _MSGID_102_CMTRESULT_ACK = (_MSGID_002_CMTRESULT + 100);

    public static final int _MSGID_003_QUERY_SEND = (3);
    public static final int _MSGID_103_QUERY_SEND_ACK = (_MSGID_003_QUERY_SEND + 100);

    public static final int _MSGID_004_QUERY_DEL = (4);
    public static final int _MSGID_104_QUERY_DEL_ACK = (_MSGID_004_QUERY_DEL + 100);

    public static final int _MSGID_005_ADT_BAT = (5);
    public static final int _MSGID_105_ADT_BAT_ACK = (_MSGID_005_ADT_BAT + 100);

    public static final int _MSGID_006_SYNC_VAR_LIST = (6);
    public static final int _MSGID_106_SYNC_VAR_LIST_ACK = (_MSGID_006_SYNC_VAR_LIST + 100);

    public static final int _MSGID_007_ADT_RET_BAT = (7);
    public static final int _MSGID_107_ADT_RET_BAT_ACK = (_MSGID_007_ADT_RET_BAT + 100);

    public static final int _MSGID_008_CMTRESULT_BAT = (8);
    public static final int _MSGID_108_CMTRESULT_BAT_ACK = (_MSGID_008_CMTRESULT_BAT + 100);


    public static final int _MSGID_080_CMDSET_SHUTDOWN = (80);
    public static final int _MSGID_180_CMDSET_SHUTDOWN_ACK = (_MSGID_080_CMDSET_SHUTDOWN + 100);

    public static final int _MSGID_081_CMDSET_STAT = (81);
    public static final int _MSGID_181_CMDSET_STAT_ACK = (_MSGID_081_CMDSET_STAT + 100);

    public static final int _MSGID_082_CMDSET_SESSION = (82);
    public static final int _MSGID_182_CMDSET_SESSION_ACK = (_MSGID_082_CMDSET_SESSION + 100);

    public static final int _MSGID_088_CMDSET_DEBUG = (88);
    public static final int _MSGID_188_CMDSET_DEBUG_ACK = (_MSGID_088_CMDSET_DEBUG + 100);




    /**
     * The upper bound on the body length, 1048576 bytes; the decoder closes the session for any
     * declared length above it or below zero.
     */
    public static final int _MaxMsgLength = (1024 * 1024);

    // format: 8 digits + 3 digits(cmd_id) + 32(seq_id) + body
    public static final int _MsgHdrLength = (8 + 3 + 32);


    /**
     * Digits with optional leading and trailing spaces only; the decoder trims the spaces before
     * Integer.parseInt.
     */
    public static final Pattern _PatNumber = Pattern.compile("^ *[0-9]+ *$");

    /**
     * The map is filled once in the static block below, and GetMsgNmById uses it only for lookups.
     */
    public static final Map<Integer, String> _MsgId2NmMap = new HashMap<Integer, String>();
    static {
        _MsgId2NmMap.put(_MSGID_000_LOGIN,  "000_LOGIN");
        _MsgId2NmMap.put(_MSGID_100_LOGIN_ACK,  "100_LOGIN_ACK");

        _MsgId2NmMap.put(_MSGID_099_HEART_BEAT, "099_HEART_BEAT");
        _MsgId2NmMap.put(_MSGID_199_HEART_BEAT_ACK, "199_HEART_BEAT_ACK");

        _MsgId2NmMap.put(_MSGID_001_AUDIT, "001_AUDIT");
        _MsgId2NmMap.put(_MSGID_101_AUDIT_ACK, "101_AUDIT_ACK");

        _MsgId2NmMap.put(_MSGID_002_CMTRESULT, "002_CMTRESULT");
        _MsgId2NmMap.put(_MSGID_102_CMTRESULT_ACK, "102_CMTRESULT_ACK");

        _MsgId2NmMap.put(_MSGID_003_QUERY_SEND, "003_QUERY_SEND");
        _MsgId2NmMap.put(_MSGID_103_QUERY_SEND_ACK, "103_QUERY_SEND_ACK");

        _MsgId2NmMap.put(_MSGID_004_QUERY_DEL, "004_QUERY_DEL");
        _MsgId2NmMap.put(_MSGID_104_QUERY_DEL_ACK, "104_QUERY_DEL_ACK");

        _MsgId2NmMap.put(_MSGID_005_ADT_BAT, "005_ADT_BAT");
        _MsgId2NmMap.put(_MSGID_105_ADT_BAT_ACK, "105_ADT_BAT_ACK");

        _MsgId2NmMap.put(_MSGID_006_SYNC_VAR_LIST, "006_SYNC_VAR_LIST");
        _MsgId2NmMap.put(_MSGID_106_SYNC_VAR_LIST_ACK, "106_SYNC_VAR_LIST_ACK");

        _MsgId2NmMap.put(_MSGID_007_ADT_RET_BAT, "007_ADT_RET_BAT");
        _MsgId2NmMap.put(_MSGID_107_ADT_RET_BAT_ACK, "107_ADT_RET_BAT_ACK");

        _MsgId2NmMap.put(_MSGID_008_CMTRESULT_BAT, "008_CMTRESULT_BAT");
        _MsgId2NmMap.put(_MSGID_108_CMTRESULT_BAT_ACK, "108_CMTRESULT_BAT_ACK");

        _MsgId2NmMap.put(_MSGID_080_CMDSET_SHUTDOWN, "080_CMDSET_SHUTDOWN");
        _MsgId2NmMap.put(_MSGID_180_CMDSET_SHUTDOWN_ACK, "180_CMDSET_SHUTDOWN_ACK");

        _MsgId2NmMap.put(_MSGID_081_CMDSET_STAT, "081_CMDSET_STAT");
        _MsgId2NmMap.put(_MSGID_181_CMDSET_STAT_ACK, "181_CMDSET_STAT_ACK");

        _MsgId2NmMap.put(_MSGID_082_CMDSET_SESSION, "082_CMDSET_SESSION");
        _MsgId2NmMap.put(_MSGID_182_CMDSET_SESSION_ACK, "182_CMTSET_SESSION_ACK");

        _MsgId2NmMap.put(_MSGID_088_CMDSET_DEBUG, "088_CMDSET_DEBUG");
        _MsgId2NmMap.put(_MSGID_188_CMDSET_DEBUG_ACK, "188_CMDSET_DEBUG_ACK");
    }



    /**
     * The name returned for ids missing from the map, for example 205.
     */
    public static final String _MSGID_UKN = "???_UKN";


    //////////////////////////////////////////////////////////////

    public int _bodyLen; // body length, header not included
    /**
     * -1 until it is set, when the no-argument constructor is used.
     */
    public int _cmdId;
    /**
     * null unless GenSeqId or the decoder sets it; the decoder stores all 32 header characters
     * untrimmed.
     */
    public String _seqId;
    public String _rawBody;

    public MdrMsg() {
        _cmdId = -1;
        _rawBody = "";
    }

    /**
     * With gen_seq_id false, _seqId stays null until the caller sets it.
     */
    public MdrMsg(int cmd_id, boolean gen_seq_id) {
        _cmdId = cmd_id;
        if (gen_seq_id) {
            _seqId = GenSeqId();
        }
        _rawBody = "";
    }

    public static String GenSeqId() {
        // The pid is reduced modulo 100000000 and zero-padded to 8 digits, so pid "4321" adds
        // "00004321" after the NextTsSeq part; a non-numeric _JvmPid makes parseInt throw
        // NumberFormatException.
        return String.format("%s%08d", PubMethod.NextTsSeq(), Integer.parseInt(RunLog._JvmPid) % 100000000);
    }

    public static String GetMsgNmById(int msg_id) {
        String nm_ = _MsgId2NmMap.get(msg_id);
        // Unknown ids give the "???_UKN" placeholder rather than null, so log formatting never
        // prints "null".
        return (nm_ != null ? nm_ : _MSGID_UKN);
    }

    public void trace() {
        // Skipped below the DBG log level, which avoids building the string.
        if (RunLog.GetLogLevel() < RunLog.LEVEL_DBG) {
            return;
        }

        RunLog.DBG0(this.toString());
    }


    @Override
    public String toString() {
        StringBuilder sb_ = new StringBuilder();
        String tmp_ = null;

        // The prefix is the simple class name and the identity hash as 8 hex digits, for example
        // "MdrMsg @0000abcd: ".
        tmp_ = String.format("%s @%08x: ", this.getClass().getSimpleName(), this.hashCode());
        sb_.append(tmp_);

        // most common fields
        tmp_ = String.format("%d,%s,%s,%d,[%s]",
                _cmdId, GetMsgNmById(_cmdId), _seqId,
                _rawBody == null ? 0 : _rawBody.length(),
                _rawBody);
        sb_.append(tmp_);

        return sb_.substring(0);
    }
}
