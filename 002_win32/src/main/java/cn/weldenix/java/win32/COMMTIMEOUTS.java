/*
 * Mirrors the Win32 COMMTIMEOUTS record for JNA; the FieldOrder list fixes the native memory
 * layout, so the five int fields must keep this order.
 */
package cn.weldenix.java.win32;

import com.sun.jna.Structure;

@Structure.FieldOrder({"ReadIntervalTimeout", "ReadTotalTimeoutMultiplier", "ReadTotalTimeoutConstant",
        "WriteTotalTimeoutMultiplier", "WriteTotalTimeoutConstant"})
public class COMMTIMEOUTS extends Structure {
    public int ReadIntervalTimeout;
    public int ReadTotalTimeoutMultiplier;
    public int ReadTotalTimeoutConstant;
    public int WriteTotalTimeoutMultiplier;
    public int WriteTotalTimeoutConstant;
}
