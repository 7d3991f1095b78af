/*
 * Adds a new LoggingHandler to each channel's pipeline, logging channel events at TRACE unless
 * another level is given.
 */
package cn.weldenix.java.netty.handler;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

/**
 * 日志通道助手。
 * 
 * @see LoggingHandler
 */
public class LoggingStrategy implements Strategy {

    private final LogLevel level;

    public LoggingStrategy() {
        this(LogLevel.TRACE);
    }

    public LoggingStrategy(LogLevel level) {
        this.level = level;
    }

    @Override
    public void apply(SocketChannel ch) throws Exception {
        // A new handler is created per channel, so no instance is shared between connections.
        ch.pipeline().addLast(new LoggingHandler(this.level));
    }
}
