/*
 * Splits an inbound byte stream into frames, each led by a two-byte big-endian length, and passes
 * on only the payload. It is the inbound partner of TwoLengthFieldPrepender.
 */
package cn.weldenix.java.netty.codec;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.ByteOrder;

/**
 * 以两个字节为长度标识的帧协议。
 * 
 * @see TwoLengthFieldPrepender
 */
public class TwoLengthFieldBasedFrameDecoder extends LengthFieldBasedFrameDecoder {

    public TwoLengthFieldBasedFrameDecoder() {
        // The size check counts the two length bytes, so a payload above 32765 bytes fails at
        // once, without waiting for the rest of the frame.
        super(
                ByteOrder.BIG_ENDIAN,   //大端序，高位在左
                Short.MAX_VALUE,        //数据包最大32767个字节
                0,                      //长度字段在数据帧的起始位置
                Short.BYTES,            //使用两个字节标识长度
                0,                      //长度字段长度之后没有长度偏移量
                Short.BYTES,            //去掉长度标识位
                true);                  //帧超长时立即失败
    }
}
