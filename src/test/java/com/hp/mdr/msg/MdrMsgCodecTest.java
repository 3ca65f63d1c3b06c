/*
 * Runs MdrMsg frames through the MINA codec from MdrMsgCodecFactory on a ProtocolCodecSession,
 * which collects encoder and decoder output in queues, so no network is needed. As the frames here
 * show, a header is 43 characters: an 8-character body length, a 3-character command id and a
 * 32-character sequence id, followed by the body. The tests cover a frame split across two reads,
 * space-padded numeric fields, and headers the decoder must reject by closing the session.
 */
package com.hp.mdr.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.SocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.junit.Test;

public class MdrMsgCodecTest {
    private final MdrMsgCodecFactory _factory = new MdrMsgCodecFactory();
    /**
     * JUnit makes a new test instance for each test, so every test starts with a fresh session.
     */
    private final ProtocolCodecSession _session = new ProtocolCodecSession();

    /**
     * Takes only the first buffer from the output queue, which assumes the encoder writes a whole
     * frame as one buffer.
     */
    private IoBuffer _encode(MdrMsg msg) throws Exception {
        _factory.getEncoder(_session).encode(_session, msg, _session.getEncoderOutput());
        return (IoBuffer) _session.getEncoderOutputQueue().poll();
    }

    @Test
    public void frameSplitAcrossReadsDecodesOnce() throws Exception {
        MdrMsg msg_ = new MdrMsg(MdrMsg._MSGID_001_AUDIT, true);
        msg_._rawBody = "k^HSSBJ^ctx";
        IoBuffer frame_ = _encode(msg_);
        // 43 header characters plus the 11 of "k^HSSBJ^ctx" gives 54.
        assertEquals(43 + 11, frame_.remaining());

        // a stream transport, so the decoder keeps a partial frame for the next read
        _session.setTransportMetadata(new DefaultTransportMetadata("mina", "dummy", false, true,
                SocketAddress.class, IoSessionConfig.class, Object.class));
        ProtocolDecoder decoder_ = _factory.getDecoder(_session);
        // The first 50 bytes hold the full 43-byte header and 7 of the 11 body bytes; array() is
        // read from index 0, which assumes a heap buffer at offset 0.
        IoBuffer head_ = IoBuffer.wrap(frame_.array(), 0, 50);
        decoder_.decode(_session, head_, _session.getDecoderOutput());
        // The decoder emits nothing until the whole body has arrived.
        assertTrue(_session.getDecoderOutputQueue().isEmpty());
        // The remaining 4 bytes, 50 to 54, complete the body.
        decoder_.decode(_session, IoBuffer.wrap(frame_.array(), 50, 4), _session.getDecoderOutput());

        MdrMsg got_ = (MdrMsg) _session.getDecoderOutputQueue().poll();
        assertEquals(1, got_._cmdId);
        assertEquals(msg_._seqId, got_._seqId);
        assertEquals("k^HSSBJ^ctx", got_._rawBody);
        assertFalse(_session.isClosing());
    }

    @Test
    public void spacePaddedLengthAndCmdIdDecode() throws Exception {
        // Length "      11" and command id "  1" are space-padded rather than zero-padded; the
        // body is 11 characters.
        String frame_ = "      11" + "  1" + "00000000000000000000000000000001" + "k^HSSBJ^ctx";
        _factory.getDecoder(_session).decode(_session, IoBuffer.wrap(frame_.getBytes()), _session.getDecoderOutput());
        MdrMsg got_ = (MdrMsg) _session.getDecoderOutputQueue().poll();
        assertEquals(1, got_._cmdId);
        assertEquals("k^HSSBJ^ctx", got_._rawBody);
        assertFalse(_session.isClosing());
    }

    @Test
    public void badHeaderClosesSession() throws Exception {
        // Each header splits as 8 length characters, 3 command id characters and 32 sequence id
        // characters; "02000000" is a length of 2,000,000.
        String[] bad_ = {
            "0000000x001" + "00000000000000000000000000000001",  // length not digits
            "02000000001" + "00000000000000000000000000000001",  // length past _MaxMsgLength
            "000000000x1" + "00000000000000000000000000000001",  // cmd id not digits
            "00000000001" + "0000000000000000000000000000000x"}; // seq id not digits
        for (String hdr_ : bad_) {
            // A new session for each case, so one case's closing does not affect the next.
            ProtocolCodecSession session_ = new ProtocolCodecSession();
            _factory.getDecoder(session_).decode(session_, IoBuffer.wrap(hdr_.getBytes()), session_.getDecoderOutput());
            assertTrue(hdr_, session_.getDecoderOutputQueue().isEmpty());
            // A bad header closes the session, and decode returns without emitting a message or
            // throwing.
            assertTrue(hdr_, session_.isClosing());
        }
    }
}
