/*
 * Tests TLS built from each kind of key material, using a real handshake on loopback. Before the
 * tests, a self-signed certificate is generated and its PEM certificate and key files are used
 * directly. Its key and certificate are also stored in a JKS file under a temporary directory, and
 * the certificate is copied there so the directory can act as a class path root. Each call binds a
 * fresh echo server on a system-chosen port and makes one SimpleClient call, so a failed handshake
 * shows up as an exception from that call.
 */
package cn.weldenix.java.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import cn.weldenix.java.netty.handler.CompositeStrategy;
import cn.weldenix.java.netty.handler.HandlerStrategy;
import cn.weldenix.java.netty.handler.Strategy;
import cn.weldenix.java.netty.handler.codec.StringStrategy;
import cn.weldenix.java.netty.handler.codec.TwoLengthStrategy;
import cn.weldenix.java.netty.handler.secure.ClientSecureSource;
import cn.weldenix.java.netty.handler.secure.SecureStrategy;
import cn.weldenix.java.netty.handler.secure.ServerSecureSource;
import cn.weldenix.java.netty.handler.secure.TlsVersions;
import cn.weldenix.java.netty.rpc.SimpleClient;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 服务端与客户端TLS的各种证书源，每个都经过真实握手和一次SimpleClient调用。
 * 证书在测试时生成：PEM取自SelfSignedCertificate，JKS由KeyStore写出。
 */
public class SecureStrategyTest {

    /**
     * The store and key passwords differ, so each test shows which password goes to the store and
     * which to the private key.
     */
    private static final String JKS_PASSWORD = "store-pass";
    private static final String KEY_PASSWORD = "key-pass";

    private static EventLoopGroup group;
    private static File dir;
    private static String crt;
    private static String key;
    private static String jks;

    @BeforeClass
    public static void start() throws Exception {
        group = new NioEventLoopGroup();
        SelfSignedCertificate ssc = new SelfSignedCertificate();
        dir = Files.createTempDirectory("tls").toFile();
        crt = ssc.certificate().getPath();
        key = ssc.privateKey().getPath();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // Loading with a null stream creates an empty store; setKeyEntry below would fail on a
        // store that was never loaded.
        keyStore.load(null, null);
        // The entry holds the private key under the key password, with the self-signed certificate
        // as its one-element chain.
        keyStore.setKeyEntry("server", ssc.key(), KEY_PASSWORD.toCharArray(), new Certificate[] {ssc.cert()});
        jks = new File(dir, "server.jks").getPath();
        try (OutputStream out = new FileOutputStream(jks)) {
            keyStore.store(out, JKS_PASSWORD.toCharArray());
        }
        // The copy gives the certificate a known name inside the directory, which
        // keyMaterialFromClassPath reads as "classpath:/server.crt".
        Files.copy(ssc.certificate().toPath(), new File(dir, "server.crt").toPath());
    }

    @AfterClass
    public static void stop() {
        group.shutdownGracefully();
    }

    private static String call(Strategy serverSecure, Strategy clientSecure) throws Exception {
        // Connecting by the name localhost matches the name the generated certificate was issued
        // for.
        return call("localhost", serverSecure, clientSecure);
    }

    /**
     * 自签名证书只为localhost签发。
     */
    private static String call(String host, Strategy serverSecure, Strategy clientSecure) throws Exception {
        int port = EchoExample.bind(group, new CompositeStrategy(serverSecure, new TwoLengthStrategy(),
                new StringStrategy(), new HandlerStrategy(new EchoExample.EchoHandler())));
        SimpleClient<String, String> client = new SimpleClient<>(host, port, 5, TimeUnit.SECONDS,
                new CompositeStrategy(clientSecure, new TwoLengthStrategy(), new StringStrategy()));
        return client.call("hi", 5, TimeUnit.SECONDS);
    }

    @Test
    public void selfSignedServerWithInsecureClient() throws Exception {
        assertEquals("echo: hi", call(ServerSecureSource.selfSigned(), ClientSecureSource.getInsecure()));
    }

    @Test
    public void pemServerWithPemTrustingClient() throws Exception {
        assertEquals("echo: hi", call(ServerSecureSource.fromPem(crt, key, null), ClientSecureSource.fromPem(crt)));
        assertThrows(SocketException.class,
                () -> call("127.0.0.1", ServerSecureSource.fromPem(crt, key, null), ClientSecureSource.fromPem(crt)));
    }

    @Test
    public void jksServerWithJksTrustingClient() throws Exception {
        // The server opens the store with the store password and the key with the key password.
        // The client opens the same store with the store password alone and trusts the certificate
        // in it.
        assertEquals("echo: hi", call(ServerSecureSource.fromJks(jks, JKS_PASSWORD, KEY_PASSWORD),
                ClientSecureSource.fromJks(jks, JKS_PASSWORD)));
    }

    @Test
    public void clientCertificates() throws Exception {
        // As the last assertion shows, a server built with the final argument true refuses a
        // client that presents no certificate.
        SecureStrategy server = SecureStrategy.builder().forServerJks(jks, JKS_PASSWORD, KEY_PASSWORD, true).build();
        // The client presents the same key and certificate as the server: from the JKS file here,
        // and from the PEM files in the next call.
        assertEquals("echo: hi", call(server, SecureStrategy.builder().forClient()
                .clientJks(jks, JKS_PASSWORD, KEY_PASSWORD, true).build()));
        assertEquals("echo: hi", call(server, SecureStrategy.builder().forClient()
                .clientPem(crt, key, null).trust(crt).build()));
        assertThrows(SocketException.class, () -> call(server, ClientSecureSource.fromJks(jks, JKS_PASSWORD)));
    }

    @Test
    public void defaultClientRefusesSelfSignedServer() throws Exception {
        // A client built with getDefault does not accept the generated self-signed certificate, so
        // the handshake fails.
        assertThrows(SocketException.class, () -> call(ServerSecureSource.selfSigned(), ClientSecureSource.getDefault()));
    }

    @Test
    public void serverTakesOnlyTls12UnlessTold() throws Exception {
        SecureStrategy tls13Client = SecureStrategy.builder().forClient().insecure()
                .tlsVersions(TlsVersions.TLS_1_3).build();
        // A client limited to TLS 1.3 fails against a server built without naming a version.
        assertThrows(SocketException.class, () -> call(ServerSecureSource.selfSigned(), tls13Client));
        assertEquals("echo: hi", call(SecureStrategy.builder().forServerSelfSigned()
                .tlsVersions(TlsVersions.TLS_1_3).build(), tls13Client));
    }

    @Test
    public void keyMaterialFromClassPath() throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader loader = thread.getContextClassLoader();
        // Class path lookups made through the context class loader now find files in the temporary
        // directory. The old loader is restored in finally so later tests are not affected.
        thread.setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}));
        try {
            // Both forms, with and without a slash after the prefix, resolve to files in that
            // directory.
            assertEquals("echo: hi", call(ServerSecureSource.fromJks("classpath:server.jks", JKS_PASSWORD, KEY_PASSWORD),
                    ClientSecureSource.fromPem("classpath:/server.crt")));
            // The missing file is reported when the source is built, before any connection is
            // made.
            assertThrows(FileNotFoundException.class, () -> ClientSecureSource.fromPem("classpath:missing.crt"));
        } finally {
            thread.setContextClassLoader(loader);
        }
        // A missing plain file path fails the same way as a missing class path resource.
        assertThrows(FileNotFoundException.class,
                () -> ServerSecureSource.fromJks(new File(dir, "missing.jks").getPath(), JKS_PASSWORD, KEY_PASSWORD));
    }
}
