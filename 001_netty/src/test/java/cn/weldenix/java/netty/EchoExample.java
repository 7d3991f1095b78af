/*
 * Runs an echo server and a client in one process over a loopback TLS connection. main binds the
 * server on a system-chosen port. The server pipeline has self-signed TLS, two-byte length
 * framing, a string codec and EchoHandler. main then builds a SimpleClient whose strategies mirror
 * the server's, except for the handler, and sends each command-line argument as one call. The
 * tests reuse bind with other strategies.
 */
package cn.weldenix.java.netty;

import cn.weldenix.java.netty.handler.CompositeStrategy;
import cn.weldenix.java.netty.handler.HandlerInitializer;
import cn.weldenix.java.netty.handler.HandlerStrategy;
import cn.weldenix.java.netty.handler.Strategy;
import cn.weldenix.java.netty.handler.codec.StringStrategy;
import cn.weldenix.java.netty.handler.codec.TwoLengthStrategy;
import cn.weldenix.java.netty.handler.secure.ClientSecureSource;
import cn.weldenix.java.netty.handler.secure.ServerSecureSource;
import cn.weldenix.java.netty.rpc.SimpleClient;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/**
 * 示例：自签名TLS、两字节长度帧、字符协议的应答服务端，并用SimpleClient逐个发送命令行参数。
 */
public class EchoExample {

    public static void main(String[] args) throws Exception {
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            int port = bind(group, new CompositeStrategy(ServerSecureSource.selfSigned(),
                    new TwoLengthStrategy(), new StringStrategy(), new HandlerStrategy(new EchoHandler())));
            // The client must use the same framing and string codec as the server, or the bytes of
            // each message would not decode. It skips certificate checks because the server's
            // certificate is self-signed.
            SimpleClient<String, String> client = new SimpleClient<>("127.0.0.1", port, 5, TimeUnit.SECONDS,
                    new CompositeStrategy(ClientSecureSource.getInsecure(), new TwoLengthStrategy(), new StringStrategy()));
            for (String arg : args) {
                // Each call waits up to five seconds for its reply; for the argument "hi" it
                // prints "echo: hi".
                System.out.println(client.call(arg, 5, TimeUnit.SECONDS));
            }
        } finally {
            // Shutting down the group in finally also stops the server channel bound on it, which
            // bind never closes.
            group.shutdownGracefully();
        }
    }

    /**
     * 在127.0.0.1上由系统选择端口启动服务端。
     * 
     * @return 端口
     */
    static int bind(EventLoopGroup group, Strategy strategy) throws InterruptedException {
        // Binding to port 0 lets the system choose a free port. sync blocks until the bind
        // completes, so the local address read below holds the real port.
        Channel server = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new HandlerInitializer(strategy))
                .bind("127.0.0.1", 0).sync().channel();
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    /**
     * 应答每条消息。
     */
    @ChannelHandler.Sharable
    static class EchoHandler extends SimpleChannelInboundHandler<String> {

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String msg) {
            // The reply goes back through the same pipeline, so it is encoded and framed like the
            // request. The Sharable mark lets this one instance serve every connection, since
            // Netty refuses to add an unmarked handler to more than one pipeline.
            ctx.writeAndFlush("echo: " + msg);
        }
    }
}
