/*
 * Covers two ways a SimpleClient call fails without a reply: a server that never answers, and a
 * port where nothing listens.
 */
package cn.weldenix.java.netty;

import static org.junit.Assert.assertThrows;

import cn.weldenix.java.netty.handler.NullStrategy;
import cn.weldenix.java.netty.handler.codec.StringStrategy;
import cn.weldenix.java.netty.rpc.SimpleClient;

import io.netty.channel.nio.NioEventLoopGroup;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * SimpleClient的超时与连接失败；正常应答见其他测试。
 */
public class SimpleClientTest {

    @Test
    public void silentServerTimesOut() throws Exception {
        NioEventLoopGroup group = new NioEventLoopGroup(1);
        try {
            // NullStrategy leaves the server pipeline without a handler that replies, so the
            // request is never answered.
            int port = EchoExample.bind(group, new NullStrategy());
            SimpleClient<String, String> client = new SimpleClient<>("127.0.0.1", port, 5, TimeUnit.SECONDS,
                    new StringStrategy());
            // The 300 ms given to call, not the five seconds given to the constructor, limits this
            // wait.
            assertThrows(SocketTimeoutException.class, () -> client.call("anyone?", 300, TimeUnit.MILLISECONDS));
        } finally {
            group.shutdownGracefully();
        }
    }

    @Test
    public void refusedConnectionFails() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port that was just free, so nothing is
        // expected to listen on it when the client connects.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        SimpleClient<String, String> client = new SimpleClient<>("127.0.0.1", port, 5, TimeUnit.SECONDS,
                new StringStrategy());
        // The refused connection surfaces from call as ConnectException.
        assertThrows(ConnectException.class, () -> client.call("hello", 1, TimeUnit.SECONDS));
    }
}
