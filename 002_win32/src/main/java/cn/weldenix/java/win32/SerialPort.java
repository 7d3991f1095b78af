/*
 * Wraps one Win32 serial port handle behind open, configure, read and write calls, all routed
 * through Kernel32.INSTANCE. The handle field is the only state: open must succeed before the
 * other methods, which pass the handle straight to the native call. Each native failure becomes an
 * IOException that carries the GetLastError code. The single-byte and offset variants work through
 * temporary arrays, so the native calls always receive an array that starts at index zero.
 */
package cn.weldenix.java.win32;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.Closeable;
import java.io.IOException;

public class SerialPort implements WinBase, Closeable {

    /**
     * Holds Pointer.NULL while the port is closed; close resets it, so a second close does
     * nothing.
     */
    private Pointer handle;

    public SerialPort() {
        handle = Pointer.NULL;
    }

    public SerialPort(String port) throws IOException {
        handle = Pointer.NULL;
        open(port);
    }

    public void open(String port) throws IOException {
        // A share mode of 0 asks for exclusive use, and OPEN_EXISTING fails instead of creating a
        // file when the port is absent.
        handle = Kernel32.INSTANCE.CreateFileA(port, GENERIC_READ | GENERIC_WRITE,
                0, Pointer.NULL, OPEN_EXISTING, 0, Pointer.NULL);
        if (!isOpened()) {
            throw new IOException("Open " + port + " failed: " + Kernel32.INSTANCE.GetLastError());
        }
    }

    @Override
    public void close() {
        if (isOpened()) {
            Kernel32.INSTANCE.CloseHandle(handle);
            handle = Pointer.NULL;
        }
    }

    public boolean isOpened() {
        // -1 is INVALID_HANDLE_VALUE
        return handle != Pointer.NULL && -1L != Pointer.nativeValue(handle);
    }

    public void setBufferSize(int inputBufferSize, int outputBufferSize) throws IOException {
        if (!Kernel32.INSTANCE.SetupComm(handle, inputBufferSize, outputBufferSize)) {
            throw new IOException("SetupComm failed: " + Kernel32.INSTANCE.GetLastError());
        }
    }

    public void setTimeouts(int readTimeout, int writeTimeout) throws IOException {
        COMMTIMEOUTS timeouts = new COMMTIMEOUTS();
        // Only the total constants are set, and the interval and multiplier fields stay zero. Each
        // read or write therefore waits at most the given milliseconds overall; for example,
        // readTimeout 500 ends a read after 500 ms with whatever has arrived. A readTimeout of 0
        // leaves every read field zero, which Win32 treats as no read timeout.
        timeouts.ReadTotalTimeoutConstant = readTimeout;
        timeouts.WriteTotalTimeoutConstant = writeTimeout;
        if (!Kernel32.INSTANCE.SetCommTimeouts(handle, timeouts)) {
            throw new IOException("SetCommTimeouts failed: " + Kernel32.INSTANCE.GetLastError());
        }
    }

    public DCB getState() throws IOException {
        // Windows fills this new DCB with the port's current settings.
        DCB dcb = new DCB();
        if (!Kernel32.INSTANCE.GetCommState(handle, dcb)) {
            throw new IOException("GetCommState failed: " + Kernel32.INSTANCE.GetLastError());
        }
        return dcb;
    }

    public void setState(int baudRate, byte parity, byte dataBits, byte stopBits) throws IOException {
        DCB dcb = new DCB();
        // DCBlength must hold the struct size. Because this DCB is new rather than read back with
        // getState, every field other than the four set below keeps its zero default.
        dcb.DCBlength = dcb.size();
        dcb.BaudRate = baudRate;
        dcb.Parity = parity;
        dcb.ByteSize = dataBits;
        dcb.StopBits = stopBits;
        if (!Kernel32.INSTANCE.SetCommState(handle, dcb)) {
            throw new IOException("SetCommState failed: " + Kernel32.INSTANCE.GetLastError());
        }
    }

    public void purge() throws IOException {
        // Drops both pending input and pending output.
        purge(PURGE_RXCLEAR | PURGE_TXCLEAR);
    }

    public void purge(int flags) throws IOException {
        if (!Kernel32.INSTANCE.PurgeComm(handle, flags)) {
            throw new IOException("PurgeComm failed: " + Kernel32.INSTANCE.GetLastError());
        }
    }

    public void clearError() throws IOException {
        // The error mask and queue status are read but discarded. Only the side effect is kept,
        // which clears the port's error state so that I/O can resume after a communication error.
        IntByReference errors = new IntByReference();
        COMSTAT stat = new COMSTAT();
        if (!Kernel32.INSTANCE.ClearCommError(handle, errors, stat)) {
            throw new IOException("ClearCommError failed: " + Kernel32.INSTANCE.GetLastError());
        }
    }

    public int read(byte[] buffer) throws IOException {
        IntByReference bytesRead = new IntByReference();
        // A successful call can still return fewer bytes than requested, or zero when the read
        // timeout elapses.
        if (!Kernel32.INSTANCE.ReadFile(handle, buffer, buffer.length, bytesRead, Pointer.NULL)) {
            throw new IOException("ReadFile failed: " + Kernel32.INSTANCE.GetLastError());
        }
        return bytesRead.getValue();
    }

    public byte readByte() throws IOException {
        final int LENGTH = 1;
        byte[] tmp = new byte[LENGTH];
        int bytesRead = read(tmp);
        // A count of zero here means the timeout passed with no byte received, for example with
        // readTimeout 500 on a silent line.
        if (bytesRead != LENGTH) {
            throw new IOException("Read byte timeout");
        }
        return tmp[0];
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        byte[] tmp = new byte[length];
        IntByReference bytesRead = new IntByReference();
        if (!Kernel32.INSTANCE.ReadFile(handle, tmp, length, bytesRead, Pointer.NULL)) {
            throw new IOException("ReadFile failed: " + Kernel32.INSTANCE.GetLastError());
        }
        // Only the bytes actually read are copied. For example, length 8 with 3 bytes received and
        // offset 4 fills buffer[4..6].
        System.arraycopy(tmp, 0, buffer, offset, bytesRead.getValue());
        return bytesRead.getValue();
    }

    public int write(byte[] buffer) throws IOException {
        IntByReference bytesWritten = new IntByReference();
        if (!Kernel32.INSTANCE.WriteFile(handle, buffer, buffer.length, bytesWritten, Pointer.NULL)) {
            throw new IOException("WriteFile failed: " + Kernel32.INSTANCE.GetLastError());
        }
        return bytesWritten.getValue();
    }

    public void writeByte(byte data) throws IOException {
        final int LENGTH = 1;
        byte[] tmp = new byte[LENGTH];
        tmp[0] = data;
        int bytesWritten = write(tmp);
        // WriteFile can succeed with fewer bytes written when the write timeout runs out.
        if (bytesWritten != LENGTH) {
            throw new IOException("Write byte timeout");
        }
    }

    public int write(byte[] buffer, int offset, int length) throws IOException {
        byte[] tmp = new byte[length];
        // The slice is copied first because WriteFile sends from the start of the array.
        System.arraycopy(buffer, offset, tmp, 0, length);
        IntByReference bytesWritten = new IntByReference();
        if (!Kernel32.INSTANCE.WriteFile(handle, tmp, length, bytesWritten, Pointer.NULL)) {
            throw new IOException("WriteFile failed: " + Kernel32.INSTANCE.GetLastError());
        }
        return bytesWritten.getValue();
    }

}
