/*
 * Checks the pipeline strategies by sending real bytes over loopback connections. One event loop
 * group serves all tests. connectRecordingServer binds a server that frames with two-byte lengths,
 * decodes strings and hands every message and exception to a queue. It returns a plain socket, so
 * a test can write raw frames and read raw replies. Other tests check the order in which
 * CompositeStrategy adds handlers and that null handlers are refused.
 */
package cn.weldenix.java.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.weldenix.java.netty.handler.CompositeStrategy;
import cn.weldenix.java.netty.handler.HandlerInitializer;
import cn.weldenix.java.netty.handler.HandlerStrategy;
import cn.weldenix.java.netty.handler.LoggingStrategy;
import cn.weldenix.java.netty.handler.NullStrategy;
import cn.weldenix.java.netty.handler.codec.StringStrategy;
import cn.weldenix.java.netty.handler.codec.TwoLengthStrategy;
import cn.weldenix.java.netty.rpc.SimpleClient;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.TooLongFrameException;
import io.netty.handler.logging.LoggingHandler;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 帧协议、字符协议、日志与复合策略，经由127.0.0.1上的真实连接。
 */
public class PipelineTest {

    /**
     * Created once before the tests and shut down after them, so every server bound through bind
     * lives until the class finishes.
     */
    private static EventLoopGroup group;

    @BeforeClass
    public static void start() {
        group = new NioEventLoopGroup();
    }

    @AfterClass
    public static void stop() {
        group.shutdownGracefully();
    }

    /**
     * 连接一个服务端，它记录收到的消息和异常，并原样回写消息。
     */
    private static Socket connectRecordingServer(BlockingQueue<Object> received) throws Exception {
        // Writing back the decoded String sends it through the string encoder and the length
        // prepender, so the socket receives a length field before the text.
        int port = EchoExample.bind(group, new CompositeStrategy(new TwoLengthStrategy(), new StringStrategy(),
                new HandlerStrategy(new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) {
                        received.add(msg);
                        ctx.writeAndFlush(msg);
                    }

                    @Override
                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                        // The exception is recorded and not passed on, so the test sees the
                        // failure through the same queue as the messages.
                        received.add(cause);
                    }
                })));
        return new Socket("127.0.0.1", port);
    }

    @Test
    public void framesArriveWholeWhenSplitOrMerged() throws Exception {
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        try (Socket socket = connectRecordingServer(received)) {
            OutputStream out = socket.getOutputStream();
            // Sends only the length field and the first of its two content bytes; the decoder must
            // hold them until the rest arrives.
            out.write(new byte[] {0, 2, 'a'});
            out.flush();
            // The pause makes the partial frame likely to reach the server as its own read, before
            // the rest.
            Thread.sleep(100);
            // Completes the first frame with 'b' and carries two whole frames after it. One read
            // therefore holds the end of "ab", all of "c" and all of "de".
            out.write(new byte[] {'b', 0, 1, 'c', 0, 2, 'd', 'e'});
            out.flush();
            assertEquals("ab", received.poll(5, TimeUnit.SECONDS));
            assertEquals("c", received.poll(5, TimeUnit.SECONDS));
            assertEquals("de", received.poll(5, TimeUnit.SECONDS));

            byte[] echo = new byte[4];
            // Reads only the reply to "ab": the length field 0, 2 in big-endian order, followed by
            // the two characters.
            new DataInputStream(socket.getInputStream()).readFully(echo);
            assertArrayEquals(new byte[] {0, 2, 'a', 'b'}, echo);

            //32765字节内容加两字节长度正好是上限32767
            byte[] largest = new byte[2 + 32765];
            Arrays.fill(largest, (byte) 'x');
            // Overwrites the first two filled bytes with the length 0x7ffd, which is 32765 in
            // big-endian order.
            largest[0] = 0x7f;
            largest[1] = (byte) 0xfd;
            out.write(largest);
            out.flush();
            assertEquals(32765, ((String) received.poll(5, TimeUnit.SECONDS)).length());
        }
    }

    @Test
    public void frameOverLimitFailsAtOnce() throws Exception {
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        try (Socket socket = connectRecordingServer(received)) {
            //只发送长度字段：32766 + 2 > 32767，无需等待内容即失败
            socket.getOutputStream().write(new byte[] {0x7f, (byte) 0xfe});
            // The decoder fails on the length field alone, and the failure reaches exceptionCaught
            // as TooLongFrameException.
            assertTrue(received.poll(5, TimeUnit.SECONDS) instanceof TooLongFrameException);
        }
    }

    @Test
    public void compositeAppliesStrategiesInOrder() throws Exception {
        int port = EchoExample.bind(group, new CompositeStrategy(new NullStrategy(), new LoggingStrategy(),
                new TwoLengthStrategy(), new StringStrategy(),
                new HandlerStrategy(new SimpleChannelInboundHandler<String>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, String msg) {
                        // Starts from the message and appends the simple class name of each
                        // handler from the head of the pipeline up to this one. It then appends
                        // the level of the logging handler.
                        StringBuilder names = new StringBuilder(msg);
                        for (Map.Entry<String, ChannelHandler> e : ctx.pipeline()) {
                            if (e.getValue() == this) {
                                break;
                            }
                            names.append(' ').append(e.getValue().getClass().getSimpleName());
                        }
                        ctx.writeAndFlush(names.append(' ').append(ctx.pipeline().get(LoggingHandler.class).level()).toString());
                    }
                })));
        SimpleClient<String, String> client = new SimpleClient<>("127.0.0.1", port, 5, TimeUnit.SECONDS,
                new CompositeStrategy(new TwoLengthStrategy(), new StringStrategy()));
        // The expected names show that NullStrategy adds nothing and LoggingStrategy adds a
        // LoggingHandler at TRACE level. They also show that the framing and string strategies
        // each add a decoder followed by an encoder, in the order the strategies were given.
        assertEquals("pipeline: LoggingHandler TwoLengthFieldBasedFrameDecoder TwoLengthFieldPrepender"
                + " StringDecoder StringEncoder TRACE", client.call("pipeline:", 5, TimeUnit.SECONDS));
    }

    @Test
    public void nullHandlerAndStrategyRefused() {
        // Both constructors reject null at once, before any channel is set up.
        assertThrows(NullPointerException.class, () -> new HandlerStrategy(null));
        assertThrows(NullPointerException.class, () -> new HandlerInitializer(null));
    }
}
