/*
 * Writes each outbound message's byte count as a two-byte big-endian prefix, matching what
 * TwoLengthFieldBasedFrameDecoder reads.
 */
package cn.weldenix.java.netty.codec;

import io.netty.handler.codec.LengthFieldPrepender;

import java.nio.ByteOrder;

/**
 * 以两个字节为长度标识的帧协议。
 * 
 * @see TwoLengthFieldBasedFrameDecoder
 */
public class TwoLengthFieldPrepender extends LengthFieldPrepender {

    public TwoLengthFieldPrepender() {
        // The prefix counts only the payload: a 300-byte message gets 0x01 0x2C in front.
        super(
                ByteOrder.BIG_ENDIAN,   //大端序，高位在左
                Short.BYTES,            //使用两个字节标识长度
                0,                      //长度值不做调整
                false);                 //长度中不包含标识时的字节数
    }
}
