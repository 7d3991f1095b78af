/*
 * JNA mirror of COMSTAT, which ClearCommError fills with queue byte counts.
 */
package cn.weldenix.java.win32;

import com.sun.jna.Structure;

@Structure.FieldOrder({"dwFlags", "cbInQue", "cbOutQue"})
public class COMSTAT extends Structure {
    public int dwFlags;
    public int cbInQue;
    public int cbOutQue;
}
