package cn.weldenix.java.netty.handler.secure;

/**
 * 服务端安全源。
 * 
 */
public abstract class ServerSecureSource {

    /**
     * 自签名安全源。
     * 
     * @return 安全源
     * @throws Exception
     */
    public static SecureStrategy selfSigned() throws Exception {
        return SecureStrategy.builder().forServerSelfSigned().build();
    }

    /**
     * 从JKS双向证书文件创建证书源。
     * 
     * @param jksFile 证书文件
     * @param jksPassword 密码
     * @param keyPassword 主密码
     * @return
     * @throws Exception 
     */
    public static SecureStrategy fromJks(String jksFile, String jksPassword, String keyPassword) throws Exception {
        return SecureStrategy.builder().forServerJks(jksFile, jksPassword, keyPassword).build();
    }
    
    /**
     * 从PEM受限证书文件创建证书源。
     * 
     * @param crtFile 证书文件
     * @param keyFile 私钥文件
     * @param keyPassword 私钥密码
     * @return
     * @throws Exception 
     */
    public static SecureStrategy fromPem(String crtFile, String keyFile, String keyPassword) throws Exception {
        return SecureStrategy.builder().forServerPem(crtFile, keyFile, keyPassword).build();
    }
}
