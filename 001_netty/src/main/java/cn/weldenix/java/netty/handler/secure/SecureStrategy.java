/*
 * Turns TLS settings into a channel strategy. The nested Builder wraps Netty's SslContextBuilder:
 * a starting method picks server or client and discards any earlier setup, later methods add keys,
 * trust or protocols, and build fixes an SslContext that the strategy holds. apply then places an
 * SslHandler in each channel's pipeline, at once for a server and only at connect time for a
 * client. The starting method must come before the other builder methods, since they modify the
 * builder it creates.
 */
package cn.weldenix.java.netty.handler.secure;

import cn.weldenix.java.netty.handler.Strategy;
import cn.weldenix.java.netty.io.JksReader;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.PemFileReader;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL/TLS处理策略。
 * 
 */
public class SecureStrategy implements Strategy, TlsVersions {
    
    //SSL上下文
    private final SslContext sslCtx;
    
    /**
     * Each call returns a new builder with no side chosen yet.
     */
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * Private, so instances come only from Builder.build.
     */
    private SecureStrategy(SslContext sslCtx) {
        this.sslCtx = sslCtx;
    }
    
    @Override
    public void apply(SocketChannel ch) throws Exception {
        // A server context gets its handler immediately, since it needs no peer name.
        if (!this.sslCtx.isClient()) {
            ch.pipeline().addLast(this.sslCtx.newHandler(ch.alloc()));
            return;
        }
        //客户端在连接时才知道对端主机，用它创建处理器以校验服务端证书的主机名
        ch.pipeline().addLast(new ChannelOutboundHandlerAdapter() {
            // Runs on the outbound connect, before the request travels further toward the socket.
            @Override
            public void connect(ChannelHandlerContext ctx, SocketAddress remoteAddress, SocketAddress localAddress,
                    ChannelPromise promise) throws Exception {
                // Client channels are expected to connect to an InetSocketAddress, whose host
                // string and port go to the SSL engine.
                InetSocketAddress peer = (InetSocketAddress) remoteAddress;
                // Replacing itself puts the SslHandler at this placeholder's position and removes
                // the placeholder for good. Given the host, the HTTPS endpoint check set in
                // forClient can compare it with the server certificate; for example, connecting to
                // host db1 on port 8443 creates an engine for db1:8443.
                ctx.pipeline().replace(this, null, sslCtx.newHandler(ctx.alloc(), peer.getHostString(), peer.getPort()));
                // Forwarding the original connect with the caller's promise lets it complete as
                // usual, and the SslHandler now in the pipeline starts the handshake once the
                // channel is active.
                ctx.connect(remoteAddress, localAddress, promise);
            }
        });
    }

    /**
     * SSL/TLS处理策略构造器。
     * <pre>
     *  SecureStrategy strategy = SecureStrategy.builder()
     *          .forClient()
     *          .clientJks(jksFile, jksPassword)
     *          .build();
     * </pre>
     */
    public static class Builder {
        
        /**
         * Null until forServerSelfSigned, forServerPem, forServerJks or forClient runs; each of
         * these replaces it, discarding earlier settings.
         */
        private SslContextBuilder builder;

        private Builder() {
        }

        /**
         * 自签名证书构造安全源。
         * <p>
         * 测试使用。
         * 
         * @return 安全源构造器
         * @throws Exception 
         */
        public Builder forServerSelfSigned() throws Exception {
            // A new certificate and key are generated on every call, so the server identity
            // differs between runs.
            SelfSignedCertificate ssc = new SelfSignedCertificate();
            this.builder = SslContextBuilder
                    .forServer(ssc.certificate(), ssc.privateKey())
                    .protocols(TlsVersions.RESTRICTED_TLS);
            return this;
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
        public Builder forServerPem(String crtFile, String keyFile, String keyPassword) throws Exception {
            X509Certificate[] certificates = PemFileReader.readX509Certificates(crtFile);
            PrivateKey privateKey = PemFileReader.readPrivateKey(keyFile, keyPassword);
            // The server is limited to TLS 1.2 unless tlsVersions overrides it later.
            this.builder = SslContextBuilder
                    .forServer(privateKey, keyPassword, certificates)
                    .protocols(TlsVersions.RESTRICTED_TLS);
            return this;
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
        public Builder forServerJks(String jksFile, String jksPassword, String keyPassword) throws Exception {
            // Delegates with trust false, so no client certificate is requested.
            return this.forServerJks(jksFile, jksPassword, keyPassword, false);
        }
        
        /**
         * 从JKS双向证书文件创建证书源。
         * 
         * @param jksFile 证书文件
         * @param jksPassword 密码
         * @param keyPassword 主密码
         * @param trust 是否受信任，是则要求客户端证书（双向认证）
         * @return
         * @throws Exception 
         */
        public Builder forServerJks(String jksFile, String jksPassword, String keyPassword, boolean trust) throws Exception {
            // One key store supplies the server key and, when trust is set, the certificates used
            // to check clients.
            KeyStore keyStore = JksReader.keyStore(jksFile, jksPassword);
            KeyManagerFactory kmf = JksReader.keyManagerFactory(keyStore, keyPassword);
            TrustManagerFactory tmf = null;
            if (trust) {
                tmf = JksReader.trustManagerFactory(keyStore);
            }
            // With trust false, tmf stays null, which leaves the default trust managers, and
            // clientAuth is NONE. With trust true, each client must present a certificate that the
            // key store's trusted entries accept.
            this.builder = SslContextBuilder.forServer(kmf).trustManager(tmf)
                    .clientAuth(trust ? ClientAuth.REQUIRE : ClientAuth.NONE)
                    .protocols(TlsVersions.RESTRICTED_TLS);
            return this;
        }

        /**
         * 信任指令的证书列表文件。
         * 
         * @param trustsFile 证书列表文件
         * @return 安全源构造器
         * @throws Exception 
         */
        public Builder trust(String trustsFile) throws Exception {
            // A null file passes null on, leaving the builder with default trust.
            X509Certificate[] trusts = null;
            if (trustsFile != null) {
                trusts = PemFileReader.readX509Certificates(trustsFile);
            }
            // This replaces any trust set earlier, for example by insecure or clientJks; the last
            // trust setting wins.
            this.builder.trustManager(trusts);
            return this;
        }
        
        /**
         * 设置TLS协议版本列表。
         * 
         * @see TlsVersions
         * @param tlsVersions 设置版本
         * @return 安全源构造器
         */
        public Builder tlsVersions(String... tlsVersions) {
            // Overrides the protocol list chosen by the starting method, for example
            // tlsVersions(TLS_1_3, TLS_1_2).
            this.builder.protocols(tlsVersions);
            return this;
        }
        
        /**
         * 构造一个客户端安全源。
         * 
         * @return 
         */
        public Builder forClient() {
            // The client context checks that the server certificate matches the host passed to
            // newHandler in apply, and the protocols stay at the library defaults.
            this.builder = SslContextBuilder.forClient().endpointIdentificationAlgorithm("HTTPS");
            return this;
        }
        
        /**
         * 从JKS双向证书文件创建证书源。
         * 
         * @param jksFile 证书文件
         * @param jksPassword 密码
         * @return
         * @throws Exception 
         */
        public Builder clientJks(String jksFile, String jksPassword) throws Exception {
            // One-way: the key store supplies trust only and presents no client certificate.
            return this.clientJks(jksFile, jksPassword, null, false);
        }
        
        /**
         * 从JKS双向证书文件创建证书源。
         * 
         * @param jksFile 证书文件
         * @param jksPassword 密码
         * @param keyPassword 密钥匙
         * @param dual 是否双向认证，默认就是单向
         * @return
         * @throws Exception 
         */
        public Builder clientJks(String jksFile, String jksPassword, String keyPassword, boolean dual) throws Exception {
            KeyStore keyStore = JksReader.keyStore(jksFile, jksPassword);
            KeyManagerFactory kmf = null;
            // Only in dual mode does the client get a key manager, which lets it answer a server
            // that requires client certificates.
            if (dual) {
                kmf = JksReader.keyManagerFactory(keyStore, keyPassword);
            }
            // Trust always comes from this key store and replaces any earlier trust setting.
            TrustManagerFactory tmf = JksReader.trustManagerFactory(keyStore);
            this.builder.keyManager(kmf).trustManager(tmf);
            return this;
        }
        
        /**
         * 从证书和私钥创建双向客户端安全源。
         * 
         * @param crtFile 证书
         * @param keyFile 私钥
         * @param keyPassword 私钥密码
         * @return
         * @throws Exception 
         */
        public Builder clientPem(String crtFile, String keyFile, String keyPassword) throws Exception {
            // Sets the client's own certificate chain and key for servers that demand client
            // authentication, and leaves trust as configured.
            X509Certificate[] certificates = PemFileReader.readX509Certificates(crtFile);
            PrivateKey privateKey = PemFileReader.readPrivateKey(keyFile, keyPassword);
            this.builder.keyManager(privateKey, keyPassword, certificates);
            return this;
        }

        /**
         * 信任所有证书,非安全模式。
         * 
         * @return 安全源构造器
         */
        public Builder insecure() {
            // Accepts any server certificate until a later trust or clientJks call replaces it.
            this.builder.trustManager(InsecureTrustManagerFactory.INSTANCE);
            return this;
        }

        /**
         * 构造安全处理策略。
         * 
         * @return 安全策略处理助手
         * @throws SSLException 
         */
        public SecureStrategy build() throws SSLException {
            // The context is fixed here, so later calls on this builder do not affect strategies
            // already built.
            SslContext sslContext = builder.build();
            return new SecureStrategy(sslContext);
        }
    }
}
