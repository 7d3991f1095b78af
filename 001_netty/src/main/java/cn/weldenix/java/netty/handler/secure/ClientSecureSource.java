package cn.weldenix.java.netty.handler.secure;

/**
 * 客户端安全源。
 * 
 */
public abstract class ClientSecureSource {

    /**
     * 默认证书安全源。
     * 
     * @return 安全源
     * @throws Exception
     */
    public static SecureStrategy getDefault() throws Exception {
        return SecureStrategy.builder().forClient().build();
    }
    
    public static SecureStrategy getInsecure() throws Exception {
        return SecureStrategy.builder().forClient().insecure().build();
    }

    /**
     * 从PEM受信任证书文件创建证书源。
     * 
     * @param trustFile 受信任证书
     * @return
     * @throws Exception 
     */
    public static SecureStrategy fromPem(String trustFile) throws Exception {
        return SecureStrategy.builder().forClient().trust(trustFile).build();
    }

    /**
     * 从JKS双向证书文件创建证书源。
     * 
     * @param jksFile 证书文件
     * @param jksPassword 密码
     * @return
     * @throws Exception 
     */
    public static SecureStrategy fromJks(String jksFile, String jksPassword) throws Exception {
        return SecureStrategy.builder().forClient().clientJks(jksFile, jksPassword).build();
    }
}
