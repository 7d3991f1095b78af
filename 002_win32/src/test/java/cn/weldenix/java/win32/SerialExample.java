package cn.weldenix.java.win32;

import java.nio.charset.StandardCharsets;

/**
 * 串口示例：打开命令行给出的串口，设置9600波特、8数据位、无校验、1停止位，写出文本并打印读回的内容。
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
