package cn.weldenix.java.win32;

import com.sun.jna.Structure;

/**
 * Order must match the native DCB layout. The bit-field flags (fBinary to fAbortOnError) are
 * packed into the single dwFlags int, keeping the layout.
 */
@Structure.FieldOrder({"DCBlength", "BaudRate", "dwFlags", "wReserved", "XonLim", "XoffLim",
        "ByteSize", "Parity", "StopBits", "XonChar", "XoffChar", "ErrorChar", "EofChar", "EvtChar",
        "wReserved1"})
public class DCB extends Structure {
    public int DCBlength;
    public int BaudRate;
    public int dwFlags;
    public short wReserved;
    public short XonLim;
    public short XoffLim;
    public byte ByteSize;
    public byte Parity;
    public byte StopBits;
    public byte XonChar;
    public byte XoffChar;
    public byte ErrorChar;
    public byte EofChar;
    public byte EvtChar;
    public short wReserved1;
}
