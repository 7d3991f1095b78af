package cn.weldenix.java.netty.handler;

import io.netty.channel.socket.SocketChannel;

/**
 * 服务端连接处理通道策略。
 * 
 * <pre>
 * Strategy strategy = (ch) -&gt; {
 *     ch.pipeline().addLast(new LoggingHandler(LogLevel.INFO))
 *                  .addLast(new HttpServerCodec())
 *                  .addLast(new HttpObjectAggregator(512 * 1024))
 *                  .addLast(new HttpContentCompressor())
 *                  .addLast(new ChunkedWriteHandler())
 *                  .addLast(new HttpRequestHandler());
 * }; 
 * </pre>
 * 以便创建{@link HandlerInitializer}实例。
 * 
 */
public interface Strategy {

    /**
     * 创建Handler,并配置处理流程。
     * 
     * @param ch
     * @throws Exception
     */
    void apply(SocketChannel ch) throws Exception;
}
