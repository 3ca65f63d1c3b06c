/*
 * Gives MINA the MdrMsg encoder and decoder; one instance of each is made per factory and returned
 * for every session, so all sessions share them.
 */
package com.hp.mdr.msg;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class MdrMsgCodecFactory implements ProtocolCodecFactory {
    private final ProtocolEncoder _encoder;
    private final ProtocolDecoder _decoder;

    public MdrMsgCodecFactory() {
        _encoder = new MdrMsgEncoder();
        _decoder = new MdrMsgDecoder();
    }

    public ProtocolDecoder getDecoder(IoSession session) throws Exception{
        return _decoder;
    }
    public ProtocolEncoder getEncoder(IoSession session) throws Exception{
        return _encoder;
    }
}
