/*
 * Links Netty's per-connection setup to a Strategy: when a SocketChannel is initialised,
 * initChannel hands it to the strategy, which fills its pipeline.
 */
package cn.weldenix.java.netty.handler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

/**
 * Channel处理管道初始化器。
 * 
 * @see Strategy
 */
public class HandlerInitializer extends ChannelInitializer<SocketChannel> {

    private final Strategy strategy;

    public HandlerInitializer(Strategy strategy) {
        // Rejecting null here makes a missing strategy fail at construction rather than on the
        // first connection.
        if (strategy == null) {
            throw new NullPointerException("strategy");
        }
        this.strategy = strategy;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        this.strategy.apply(ch);
    }
}
