/*
 * Sends a single request over a new TCP connection and waits for one decoded reply. Each call
 * builds its own one-thread event loop and bootstrap, and shuts the loop down in finally. The
 * pipeline gets the strategy's handlers first and the per-call handler last. The handler writes
 * the request once the channel is active. It hands the reply or an error to the waiting caller
 * through a one-count latch.
 */
package cn.weldenix.java.netty.rpc;

import cn.weldenix.java.netty.handler.Strategy;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SimpleClient<T, R> {

    private static final InternalLogger log = InternalLoggerFactory.getInstance(SimpleClient.class);
    private final String host;
    private final int port;
    private final Integer connectTimeout;
    private final Strategy strategy;
    
    public SimpleClient(String host, int port, long connectTimeout, TimeUnit unit, Strategy strategy) {
        this.host = host;
        this.port = port;
        // The timeout is turned into milliseconds and narrowed to int for the Netty option: 3
        // seconds gives 3000.
        this.connectTimeout = (int)unit.toMillis(connectTimeout);
        this.strategy = strategy;
    }
    
    public R call(final T request, long readTimeout, TimeUnit unit) throws Exception {
        // The group holds a single thread and lives only for this call, so connections never share
        // event loops.
        final EventLoopGroup group = new NioEventLoopGroup(1);
        final SimpleRpcHandler handler = new SimpleRpcHandler(request);
        
        try {
            Bootstrap bootstrap = new Bootstrap();
            bootstrap
                .group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true);
            
            if (connectTimeout != null)
                bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout);
            
            ChannelFuture future = bootstrap.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    // The strategy runs before the handler is added, so its handlers sit ahead of
                    // the RPC handler and decode inbound bytes into R before channelRead0 sees
                    // them.
                    strategy.apply(ch);
                    ch.pipeline().addLast(handler);
                }
            }).connect(host, port).sync();
            
            Channel channel = future.channel();
            // This blocks the calling thread until a reply arrives, an exception releases the
            // latch, or the read timeout passes.
            R result = handler.getAnswer(readTimeout, unit);
            channel.close();
            
            // A null result means exceptionCaught released the latch without setting an answer, so
            // the failure is reported as a SocketException.
            if (result == null)
                throw new SocketException("Socket error");
            
            return result;
        } finally {
            group.shutdownGracefully();
        }
    }
    
    @ChannelHandler.Sharable
    class SimpleRpcHandler extends SimpleChannelInboundHandler<R> {
        
        private final T request;
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile R answer = null;
        
        SimpleRpcHandler(T request) {
            this.request = request;
        }

        /**
         * A false return from await means neither a reply nor an error arrived in time, which
         * becomes a SocketTimeoutException.
         */
        R getAnswer(long readTimeout, TimeUnit unit) throws Exception {
            if (latch.await(readTimeout, unit) == false)
                throw new SocketTimeoutException("Read timeout");
            
            return answer;
        }

        protected void channelRead0(ChannelHandlerContext ctx, R msg) {
            // The answer is stored before the latch opens, so the waiting thread reads it after
            // await returns. The field is volatile because that thread is not the event-loop
            // thread.
            answer = msg;
            latch.countDown();
        }

        public void channelActive(ChannelHandlerContext ctx) {
            // The request is written once the connection is established, and the strategy's
            // encoders turn it into bytes.
            ctx.writeAndFlush(request);
        }
        
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.error("RPC error!", cause);
            // The latch is opened without an answer so the caller wakes at once instead of waiting
            // out the read timeout.
            latch.countDown();
        }
    }
}
