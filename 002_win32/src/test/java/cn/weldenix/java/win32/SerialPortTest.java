/*
 * Drives SerialPort against two pseudo-terminals linked by socat, so bytes written to one port can
 * be read from the other. The links are created once before the tests, and the socat process is
 * destroyed after them. Each test opens its ports through open, whose 500 ms timeouts keep reads
 * from blocking long.
 */
package cn.weldenix.java.win32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs SerialPort through the kernel32 stand-in on a socat pseudo-terminal pair, a null-modem
 * cable between two ports.
 */
public class SerialPortTest {

    private static Process socat;
    private static String portA;
    private static String portB;

    @BeforeClass
    public static void startNullModem() throws Exception {
        File dir = Files.createTempDirectory("serial").toFile();
        portA = new File(dir, "a").getPath();
        portB = new File(dir, "b").getPath();
        // raw and echo=0 stop the terminals from altering or echoing bytes; inheritIO lets socat's
        // messages appear in the test output.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + portA, "pty,raw,echo=0,link=" + portB)
                .inheritIO().start();
        // Polls every 50 ms, at most 100 times or about 5 seconds, until both links exist, since
        // socat creates them after the process starts.
        for (int i = 0; i < 100 && !(new File(portA).exists() && new File(portB).exists()); i++) {
            Thread.sleep(50);
        }
    }

    @AfterClass
    public static void stopNullModem() {
        socat.destroy();
    }

    private static SerialPort open(String name) throws IOException {
        SerialPort port = new SerialPort(name);
        // Sets read and write timeouts of 500 ms; moveBytes relies on the read timeout to end a
        // read when nothing is pending.
        port.setTimeouts(500, 500);
        return port;
    }

    @Test
    public void openAndClose() throws Exception {
        SerialPort port = new SerialPort(portA);
        assertTrue(port.isOpened());
        port.close();
        assertFalse(port.isOpened());
        // A second close on a closed port is expected to do nothing rather than throw.
        port.close();

        IOException e = assertThrows(IOException.class, () -> new SerialPort(portA + ".missing"));
        assertTrue(e.getMessage(), e.getMessage().endsWith("failed: 2")); //ENOENT
    }

    @Test
    public void configure() throws Exception {
        try (SerialPort port = open(portA)) {
            port.setBufferSize(4096, 4096);
            //NOPARITY, TWOSTOPBITS: a pseudo-terminal keeps no parity and only 8 data bits
            port.setState(19200, (byte) 0, (byte) 8, (byte) 2);
            DCB dcb = port.getState();
            assertEquals(19200, dcb.BaudRate);
            assertEquals(0, dcb.Parity);
            assertEquals(8, dcb.ByteSize);
            assertEquals(2, dcb.StopBits);
            port.purge();
            port.clearError();

            // A baud rate outside the terminal's standard rates is refused with IOException.
            assertThrows(IOException.class, () -> port.setState(12345, (byte) 0, (byte) 8, (byte) 0));
            // After an explicit close each call fails. The later close made by try-with-resources
            // is allowed, as openAndClose shows.
            port.close();
            assertThrows(IOException.class, () -> port.setBufferSize(1, 1));
            assertThrows(IOException.class, port::getState);
        }
    }

    @Test
    public void moveBytes() throws Exception {
        try (SerialPort a = open(portA); SerialPort b = open(portB)) {
            a.write("hello".getBytes());
            byte[] whole = new byte[5];
            assertEquals(5, b.read(whole));
            assertArrayEquals("hello".getBytes(), whole);

            // Offset 2 and length 3 send only "abc" from "xxabcxx"; the return value is the count
            // written.
            assertEquals(3, a.write("xxabcxx".getBytes(), 2, 3));
            byte[] part = "0123456".getBytes();
            // Reading three bytes at offset 2 replaces "234" in "0123456", giving "01abc56".
            assertEquals(3, b.read(part, 2, 3));
            assertArrayEquals("01abc56".getBytes(), part);

            a.writeByte((byte) 0x7f);
            assertEquals((byte) 0x7f, b.readByte());

            long start = System.nanoTime();
            // Nothing is pending, so readByte waits out the 500 ms read timeout before failing.
            IOException e = assertThrows(IOException.class, b::readByte);
            assertEquals("Read byte timeout", e.getMessage());
            // Checks that at least 400 ms passed, showing the read waited instead of failing at
            // once.
            assertTrue(System.nanoTime() - start >= 400_000_000L);
        }
    }
}
