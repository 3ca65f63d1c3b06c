/*
 * Turns an outgoing MdrMsg into a single MINA buffer, writes it and flushes it. The buffer holds a
 * fixed ASCII header of zero-padded body length, command id and a 32-byte sequence id, followed by
 * the raw body bytes. After writing, it logs the message, tagged with a peer label taken from the
 * session's login attribute.
 */
package com.hp.mdr.msg;

import com.hp.mdr.mgr.net.MdrMsgHandler;
import com.hp.mdr.msg.info.MdrMsgInfoLogin;
import com.hp.mdr.util.PubMethod;
import com.hp.mdr.util.RunLog;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

class MdrMsgEncoder implements ProtocolEncoder{

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) 
            throws Exception {
                
        MdrMsg mdr_msg_ = (MdrMsg)message;
        int body_len_ = 0;
        
        // Stays null when there is no body, so the body put below is skipped and the length field
        // reads 00000000.
        byte[] body_buf_ = null;
        if (mdr_msg_._rawBody == null){
            body_len_ = 0;
        }else{
            // The length counts the bytes produced by getBytes with the platform default charset,
            // not characters, so multibyte text gives a length larger than the string's length.
            body_buf_ = mdr_msg_._rawBody.getBytes();
            body_len_ = body_buf_.length;
        }
        
        // 8 n len + 3 n cmdId + 32 s seqId + body

        IoBuffer io_buf_ = IoBuffer.allocate(MdrMsg._MsgHdrLength+body_len_);
        
        // Both fields are zero-padded decimal: a 3-byte body gives 00000003, and cmdId 99 gives
        // 099.
        String len_str_ = String.format("%08d", body_len_);
        String cmd_str_ = String.format("%03d", mdr_msg_._cmdId);
        byte[] seq_buf_ = new byte[32];
        // Prefilled with ASCII '0' so a short seqId is right-padded: seqId abc becomes abc
        // followed by 29 '0' bytes.
        for (int i=0; i<32; i++){
            seq_buf_[i] = '0';
        }
        if(mdr_msg_._seqId == null){
            RunLog.WRN(null,null,0, "msg._seqId is null, regard as 32 0's, session(%d,%s)",
                session.getId(), session.toString());
        }else{
            byte[] seq_bytes_ = mdr_msg_._seqId.getBytes();
            // Copies at most 32 bytes, so a longer seqId is cut to its first 32 bytes.
            System.arraycopy(
                seq_bytes_, 0, 
                seq_buf_, 0, 
                (seq_bytes_.length > 32) ? 32 : seq_bytes_.length
                );
        }
        

        // The put order must match the header layout: length, then command, then sequence, then
        // body.
        io_buf_.put(len_str_.getBytes());
        io_buf_.put(cmd_str_.getBytes());
        io_buf_.put(seq_buf_);
        
        if (body_buf_!= null){
            io_buf_.put(body_buf_);
        }

        // Moves the limit to the written end and the position to zero so the written bytes are
        // what gets sent; without it the buffer would look empty to the writer.
        io_buf_.flip();
        
        out.write(io_buf_);
        out.flush();
        
        // Used only for logging: mdrmgr for a client login, otherwise the node type when it is
        // non-empty, otherwise UKN, which also covers a session with no login attribute.
        String peer_type_ = "UKN";
        MdrMsgInfoLogin login_info_ = (MdrMsgInfoLogin)session.getAttribute(MdrMsgHandler._AttrLogin);
        if (login_info_ != null){
            if (login_info_._isClient){
                peer_type_ = "mdrmgr";
            }else if(PubMethod.IsEmpty(login_info_._nodeType) == false){
                peer_type_ = login_info_._nodeType;
            }
        }
        // heartbeat request/response are logged at debug level only
        if (mdr_msg_._cmdId == MdrMsg._MSGID_099_HEART_BEAT
            || mdr_msg_._cmdId == MdrMsg._MSGID_199_HEART_BEAT_ACK){
            RunLog.DBG0("msg encoded for %s, session(%d,%s), %s", peer_type_, session.getId(), session.toString(), mdr_msg_.toString());
        }else{
            RunLog.INF0("msg encoded for %s, session(%d,%s), %s", peer_type_, session.getId(), session.toString(), mdr_msg_.toString());
        }
    }

    @Override
    public void dispose(IoSession session) throws Exception {
        // The encoder keeps no per-session state, so disposal only logs.
        RunLog.INF0("trap in dispose, do nothing, session(%d,%s)", session.getId(), session.toString());
        
    }

}
