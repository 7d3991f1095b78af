package cn.weldenix.java.win32;

import java.nio.charset.StandardCharsets;

/**
 * Opens the port named on the command line at 9600 baud, 8 data bits, no parity and one stop bit,
 * writes the text given and prints what comes back.
 * <pre>
 * SerialExample /tmp/ttyLoop hello
 * </pre>
 */
public class SerialExample {

    public static void main(String[] args) throws Exception {
        byte[] text = args[1].getBytes(StandardCharsets.UTF_8);
        try (SerialPort port = new SerialPort(args[0])) {
            port.setState(9600, (byte) 0, (byte) 8, (byte) 0); //NOPARITY, ONESTOPBIT
            port.setTimeouts(2000, 2000);
            port.write(text);
            byte[] answer = new byte[text.length];
            int count = port.read(answer);
            System.out.println(new String(answer, 0, count, StandardCharsets.UTF_8));
        }
    }
}
