/*
 * Holds ready-made handler instances and appends them, in the order added, to the pipeline of
 * every channel it is applied to.
 */
package cn.weldenix.java.netty.handler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.socket.SocketChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * 默认通道处理器策略助手。
 * 
 */
public class HandlerStrategy implements Strategy {

    /**
     * The same instances go into every channel, so a handler used on more than one channel must be
     * sharable in Netty's sense.
     */
    private final List<ChannelHandler> handlers = new ArrayList<>(2);

    public HandlerStrategy() {
    }

    public HandlerStrategy(ChannelHandler handler) {
        this.addLast(handler);
    }

    public HandlerStrategy addLast(ChannelHandler handler) {
        if (handler == null) {
            throw new NullPointerException("handler");
        }
        this.handlers.add(handler);
        return this;
    }

    @Override
    public void apply(SocketChannel ch) throws Exception {
        if (this.handlers.isEmpty()) { //无处理过程
            return;
        }
        // All handlers are added in one call and keep their list order.
        ch.pipeline().addLast(this.handlers.toArray(new ChannelHandler[0]));
    }
}
