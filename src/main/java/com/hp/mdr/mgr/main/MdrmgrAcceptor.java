/*
 * Sets up and binds a MINA TCP server on one port. Each connection's bytes are decoded by the
 * message codec and then handed to a thread pool that calls the message handler. The constructor
 * only records the port, and nothing listens until start() is called.
 */
package com.hp.mdr.mgr.main;

import com.hp.mdr.mgr.net.MdrMsgHandler;
import com.hp.mdr.msg.MdrMsgCodecFactory;
import com.hp.mdr.util.RunLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class MdrmgrAcceptor {
    /**
     * Seconds a connection may go with neither reads nor writes before MINA reports it idle to the
     * handler.
     */
    private static int _IdleDur = 3600;

    private int _port;
    private InetSocketAddress _bindAddr;
    private SocketAcceptor _acceptor;

    public MdrmgrAcceptor(int port) {
        _port = port;
        _bindAddr = new InetSocketAddress(_port);
    }

    public void start() throws IOException {
        // This only warns; the code carries on and replaces the field with a new acceptor.
        if (_acceptor!=null) RunLog.WRN0("_acceptor not null, %s already started ?", this.getClass().getName());
        _acceptor = new NioSocketAcceptor();
        _acceptor.setReuseAddress(true);
        _acceptor.getSessionConfig().setReadBufferSize(1024 * 1024);
        _acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, _IdleDur);
        _acceptor.getSessionConfig().setReceiveBufferSize(1024 * 1024);
        _acceptor.getSessionConfig().setSendBufferSize(1024 * 1024);
        _acceptor.getSessionConfig().setTcpNoDelay(true);

        // The codec is added before the executor filter, so decoding runs on the I/O thread and
        // the pool receives whole messages.
        _acceptor.getFilterChain().addLast( "codec", new ProtocolCodecFilter( new MdrMsgCodecFactory()));

        // A SynchronousQueue holds no tasks, so work goes straight to a thread and the pool grows
        // from 10 up to 128 threads. Extra threads exit after 60 idle seconds, and with all 128
        // busy the default policy rejects the task.
        Executor executor_ = new ThreadPoolExecutor(10, 128, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        ExecutorFilter ef_ = new ExecutorFilter(executor_);
        _acceptor.getFilterChain().addLast("epool", ef_);

        _acceptor.setHandler(new MdrMsgHandler());
        RunLog.DBG0("try bind _acceptor on port %d", _port);
        // The address has no host, so this binds on all local interfaces. A port already in use
        // makes bind throw.
        _acceptor.bind(new SocketAddress[]{_bindAddr});
        RunLog.INF0("bind port %d ok", _port);
    }

}
