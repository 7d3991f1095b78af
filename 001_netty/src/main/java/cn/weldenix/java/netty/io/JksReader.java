package cn.weldenix.java.netty.io;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * JKS证书库读取工具。
 * 
 * @see FileStreamSource
 */
public abstract class JksReader {

	/**
	 * 读取JKS证书库，路径可带"classpath:"前缀。
	 * 
	 * @param jksFile 证书库文件
	 * @param jksPassword 证书库密码
	 * @return 证书库
	 * @throws Exception
	 */
	public static KeyStore keyStore(String jksFile, String jksPassword) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = FileStreamSource.getInputStream(jksFile)) {
			keyStore.load(in, toChars(jksPassword));
		}
		return keyStore;
	}

	/**
	 * 由证书库创建默认算法的密钥管理器工厂。
	 * 
	 * @param keyStore 证书库
	 * @param keyPassword 私钥密码，可为null
	 * @return 密钥管理器工厂
	 * @throws Exception
	 */
	public static KeyManagerFactory keyManagerFactory(KeyStore keyStore, String keyPassword) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, toChars(keyPassword));
		return kmf;
	}

	/**
	 * 由证书库创建默认算法的信任管理器工厂。
	 * 
	 * @param keyStore 证书库
	 * @return 信任管理器工厂
	 * @throws Exception
	 */
	public static TrustManagerFactory trustManagerFactory(KeyStore keyStore) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		return tmf;
	}

	private static char[] toChars(String password) {
		return password == null ? null : password.toCharArray();
	}
}
