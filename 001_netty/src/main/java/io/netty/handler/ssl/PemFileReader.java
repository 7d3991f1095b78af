package io.netty.handler.ssl;

import cn.weldenix.java.netty.io.FileStreamSource;

import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * PEM证书与私钥文件读取工具，路径可带"classpath:"前缀。
 * <p>
 * 位于Netty的包内，以便调用{@link SslContext}受保护的解析方法。
 * 
 * @see FileStreamSource
 */
public abstract class PemFileReader {

    /**
     * 读取PEM证书链。
     * 
     * @param file 证书文件
     * @return 证书链
     * @throws Exception
     */
    public static X509Certificate[] readX509Certificates(String file) throws Exception {
        try (InputStream in = FileStreamSource.getInputStream(file)) {
            return SslContext.toX509Certificates(in);
        }
    }

    /**
     * 读取PEM私钥。
     * 
     * @param file 私钥文件
     * @param keyPassword 私钥密码，未加密时为null
     * @return 私钥
     * @throws Exception
     */
    public static PrivateKey readPrivateKey(String file, String keyPassword) throws Exception {
        try (InputStream in = FileStreamSource.getInputStream(file)) {
            return SslContext.toPrivateKey(in, keyPassword);
        }
    }
}
