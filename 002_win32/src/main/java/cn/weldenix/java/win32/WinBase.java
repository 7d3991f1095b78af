package cn.weldenix.java.win32;

/**
 * Windows constants from WinBase.h and WinNT.h that SerialPort passes to kernel32.
 */
public interface WinBase {
    int GENERIC_READ = 0x80000000;
    int GENERIC_WRITE = 0x40000000;
    int OPEN_EXISTING = 3;
    int PURGE_TXCLEAR = 0x0004;
    int PURGE_RXCLEAR = 0x0008;
}
