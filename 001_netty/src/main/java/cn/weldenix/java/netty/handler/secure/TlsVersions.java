package cn.weldenix.java.netty.handler.secure;

/**
 * TLS版本配置集。
 * 
 */
public interface TlsVersions {
    /**
     * Values are the standard Java protocol names accepted by SslContextBuilder.protocols.
     */
    String TLS_1_3 = "TLSv1.3";
    String TLS_1_2 = "TLSv1.2";
    String TLS_1_1 = "TLSv1.1";
    String TLS_1_0 = "TLSv1";
    //仅仅支持TLS 1.2
    String[] RESTRICTED_TLS = {
        TLS_1_2};
    //支持 TLS 1.2, TLS 1.1, TLS 1.0
    String[] MODERN_TLS = {
        TLS_1_2,
        TLS_1_1,
        TLS_1_0};
    //兼容TLS
    String[] COMPATIBLE_TLS = {
        TLS_1_0};
}
