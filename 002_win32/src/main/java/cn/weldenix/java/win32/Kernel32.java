/*
 * Binds the kernel32 functions that SerialPort needs through JNA, with each method name matching
 * an exported function and Pointer standing in for a HANDLE. Calls report failure by returning
 * false (or an invalid handle), after which GetLastError gives the error code.
 */
package cn.weldenix.java.win32;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

public interface Kernel32 extends StdCallLibrary
{
    /**
     * The library is loaded once, when the interface is first used, and every caller shares this
     * proxy.
     */
    Kernel32 INSTANCE = Native.load("kernel32", Kernel32.class);

    int GetLastError();

    /**
     * This is the ANSI variant, so the String path is passed as single-byte characters.
     */
    Pointer CreateFileA(String lpFileName, int dwDesiredAccess, int dwShareMode,
                        Pointer lpSecurityAttributes, int dwCreationDisposition, int dwFlagsAndAttributes,
                        Pointer hTemplateFile);
    boolean CloseHandle(Pointer hFile);
    boolean SetupComm(Pointer hFile, int dwInQueue, int dwOutQueue);
    boolean GetCommTimeouts(Pointer hFile, COMMTIMEOUTS lpCommTimeouts);
    boolean SetCommTimeouts(Pointer hFile, COMMTIMEOUTS lpCommTimeouts);
    boolean GetCommState(Pointer hFile, DCB lpDCB);
    boolean SetCommState(Pointer hFile, DCB lpDCB);
    boolean PurgeComm(Pointer hFile, int dwFlags);
    boolean ClearCommError(Pointer hFile, IntByReference lpErrors, COMSTAT lpStat);

    boolean WriteFile(Pointer hFile, byte[] lpBuffer, int nNumberOfBytesToWrite,
                      IntByReference lpNumberOfBytesWritten, Pointer lpOverlapped);
    boolean ReadFile(Pointer hFile, byte[] lpBuffer, int nNumberOfBytesToRead,
                     IntByReference lpNumberOfBytesRead, Pointer lpOverlapped);
}
