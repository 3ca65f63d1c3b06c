package com.hp.mdr.msg;

import com.hp.mdr.mgr.net.MdrMsgHandler;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Frames the 43-byte header plus body. Returning false means wait for more bytes. Each malformed
 * header discards everything buffered and closes the session, because no later frame boundary can
 * be found.
 */
class MdrMsgDecoder extends CumulativeProtocolDecoder {
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        MdrMsg msg_ = null;
        int remaining_ = in.remaining();
        if (remaining_ < MdrMsg._MsgHdrLength) {
            // partial packet, not enough to decode length
            // tell protocol, buffer is not enougn ,just return false and wait more
            return false;
        }

        int start_ = in.position();
        byte[] hdr_ = new byte[MdrMsg._MsgHdrLength];
        int body_len_;

        in.get(hdr_, 0, 8); // str_len_
        String len_str_ = new String(hdr_, 0, 8);
        if (!MdrMsg._PatNumber.matcher(len_str_).find()) {
            // Rewinds to the frame start so that _discard logs and drops the whole bad frame,
            // header included.
            in.position(start_);
            RunLog.WRN(session.toString(), null, 0, "body length [%s] not match pattern [%s], %d bytes discarded, close session(%d,%s)",
                    len_str_, MdrMsg._PatNumber.pattern(), in.remaining(),
                    session.getId(), session.toString());

            // cannot break, discard all bytes and return false
            _discard(session, in);
            return false;
        }
        // here len_str_ is number, and may has prefix sapce or suffix space, which trim drops
        body_len_ = Integer.parseInt(len_str_.trim());
        if (body_len_ < 0 || body_len_ > MdrMsg._MaxMsgLength) {
            // if return false, the buffer will be resized to double,
            // so the length not matching the protocol means
            // we should close the session
            in.position(start_);
            RunLog.WRN(session.toString(), null, 0, "invalid msg length %d, %d bytes discarded, close session(%d,%s)",
                    body_len_, in.remaining(),
                    session.getId(), session.toString());

            // cannot break, discard all bytes and return false
            _discard(session, in);
            return false;
        }

        // the 8 length bytes are already read, the rest of the header and the body must be there
        if (in.remaining() < (MdrMsg._MsgHdrLength - 8 + body_len_)) {
            RunLog.DBG0("body_len_=%d, but in.remaining() noly %d (expect %d), just return false and wait, session(%d,%s)",
                    body_len_, in.remaining(), (MdrMsg._MsgHdrLength - 8 + body_len_),
                    session.getId(), session.toString());
            in.position(start_);
            return false;
        }

        in.get(hdr_, 0, 3);  // str_cmd_id
        // check whether str_cmd_id is number or not
        String cmd_str_ = new String(hdr_, 0, 3);
        if (!MdrMsg._PatNumber.matcher(cmd_str_).find()) {
            in.position(start_);
            RunLog.WRN(session.toString(), null, 0, "cmd_id [%s] not match pattern [%s], %d bytes discarded, close session(%d,%s)",
                    cmd_str_, MdrMsg._PatNumber.pattern(), in.remaining(),
                    session.getId(), session.toString());
            _discard(session, in);
            return false;
        }

        in.get(hdr_, 0, 32); // seq_id
        String seq_str_ = new String(hdr_, 0, 32);
        if (!MdrMsg._PatNumber.matcher(seq_str_).find()) {
            in.position(start_);
            RunLog.WRN(session.toString(), null, 0, "seq_id [%s] not match pattern [%s], %d bytes discarded, close session(%d,%s)",
                    seq_str_, MdrMsg._PatNumber.pattern(), in.remaining(),
                    session.getId(), session.toString());

            // cannot break, discard all bytes and return false
            _discard(session, in);
            return false;
        }

        msg_ = new MdrMsg();

        msg_._bodyLen = body_len_;
        msg_._cmdId = Integer.parseInt(cmd_str_.trim());
        msg_._seqId = seq_str_;

        byte[] body_ = new byte[body_len_];
        in.get(body_, 0, body_len_);

        // Decoded with the platform default charset, so body lengths are in bytes, not characters.
        String body_str_ = new String(body_, 0, body_len_);
        msg_._rawBody = body_str_;

        String peer_type_ = "UKN";
        MdrMsgInfoLogin login_info_ = (MdrMsgInfoLogin) session.getAttribute(MdrMsgHandler._AttrLogin);
        if (login_info_ != null) {
            // A client-side session is labelled "mdrmgr"; otherwise the node type recorded at
            // login is used, or "UKN" if that is empty.
            if (login_info_._isClient) {
                peer_type_ = "mdrmgr";
            } else if (!PubMethod.IsEmpty(login_info_._nodeType)) {
                peer_type_ = login_info_._nodeType;
            }
        }

        // special protection for log
        if (msg_._cmdId != MdrMsg._MSGID_099_HEART_BEAT && msg_._cmdId != MdrMsg._MSGID_199_HEART_BEAT_ACK) {
            RunLog.INF0("msg received from %s, session(%d,%s), %s",
                    peer_type_, session.getId(), session.toString(), msg_.toString());
        } else {
            RunLog.DBG0("msg received from %s, session(%d,%s), %s",
                    peer_type_, session.getId(), session.toString(), msg_.toString());
        }
        out.write(msg_);


        // Returning true makes MINA call doDecode again on the remaining bytes, so several frames
        // in one read are all decoded.
        return true;
    }

    private void  _discard(IoSession session, IoBuffer in) {
        // in normal case, all data will be discard, so do it here

        int pos_ = in.position();
        int remaining_ = in.remaining();
        int len_ = remaining_;
        byte[] garbage_ = null;
        // Every call site rewinds to the frame start, which has at least 43 bytes, so len_ is
        // always positive here.
        if (len_ > 0) {
            garbage_ = new byte[len_];
            in.get(garbage_, 0, len_);
            String content_ = PubMethod.DumpBytes(garbage_);
            RunLog.INF0("%d bytes discarded in closing session(%d,%s), content below:%n%s%n",
                    len_, session.getId(), session.toString(), content_);
        } else {
            // impossible
            RunLog.WRN(null, null, 0, "absurd!!! remaining_=%d, pos_=%d, len_=%d", remaining_, pos_ , len_);
        }

        session.close(true);
    }

}
