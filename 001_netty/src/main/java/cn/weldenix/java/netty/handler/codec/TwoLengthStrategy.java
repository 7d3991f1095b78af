/*
 * Installs two-byte length framing on a channel. The decoder splits inbound bytes into payload
 * frames, and the prepender adds the length prefix to outbound messages.
 */
package cn.weldenix.java.netty.handler.codec;

import cn.weldenix.java.netty.codec.TwoLengthFieldBasedFrameDecoder;
import cn.weldenix.java.netty.codec.TwoLengthFieldPrepender;
import cn.weldenix.java.netty.handler.Strategy;

import io.netty.channel.socket.SocketChannel;

/**
 * 两个字节为长度标识的帧协议通道助手。
 * 
 * @see TwoLengthFieldBasedFrameDecoder
 * @see TwoLengthFieldPrepender
 */
public class TwoLengthStrategy implements Strategy {

    @Override
    public void apply(SocketChannel ch) throws Exception {
        // Later handlers see whole frames only if this strategy runs before the strategies that
        // add them.
        ch.pipeline().addLast(new TwoLengthFieldBasedFrameDecoder())
                .addLast(new TwoLengthFieldPrepender());
    }
}
