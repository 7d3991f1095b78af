/*
 * A Strategy that leaves the channel's pipeline unchanged.
 */
package cn.weldenix.java.netty.handler;

import io.netty.channel.socket.SocketChannel;

/**
 * 空处理策略，无任何处理过程。
 * 
 */
public class NullStrategy implements Strategy {

    @Override
    public void apply(SocketChannel ch) throws Exception {
    }
}
