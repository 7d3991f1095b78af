/*
 * Adds string decoding and encoding to a channel, so handlers added after it read and write String
 * rather than bytes.
 */
package cn.weldenix.java.netty.handler.codec;

import cn.weldenix.java.netty.handler.Strategy;

import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

/**
 * 字符协议策略助手。
 * 
 * @see StringDecoder
 * @see StringEncoder
 */
public class StringStrategy implements Strategy {

    @Override
    public void apply(SocketChannel ch) throws Exception {
        // When a framing handler comes before it, the decoder turns whole frames, not arbitrary
        // chunks, into strings.
        ch.pipeline().addLast(new StringDecoder())
                .addLast(new StringEncoder());
    }
}
