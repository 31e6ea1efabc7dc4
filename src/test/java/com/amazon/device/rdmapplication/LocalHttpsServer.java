package com.amazon.device.rdmapplication;

import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * An https server on 127.0.0.1 only, with a self-signed certificate made for it (keytool) that
 * https connections in this JVM trust until close() stops it.
 */
public final class LocalHttpsServer implements AutoCloseable {
    private static final char[] PASSWORD = "localtest".toCharArray();

    private final HttpsServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * Captured before the constructor replaces the default, so close can put it back.
     */
    private final SSLSocketFactory mDefaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private final Map<String, byte[]> mBodies = new ConcurrentHashMap<>();
    /**
     * One latch per held path; handle waits on it before answering, which keeps a download in
     * flight while a test acts.
     */
    private final Map<String, CountDownLatch> mHeld = new ConcurrentHashMap<>();
    /**
     * Counts every request per path, including those answered with 404.
     */
    private final Map<String, AtomicInteger> mRequests = new ConcurrentHashMap<>();

    public LocalHttpsServer() throws Exception {
        File keyStoreFile = File.createTempFile("local-https", ".p12");
        // Only the unused name is kept, so keytool creates a new store at that path instead of
        // loading an empty file.
        keyStoreFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "EC", "-alias", "local", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "1", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.getPath(), "-storepass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        // Drains keytool's merged output so it cannot block on a full pipe before it exits.
        keytool.getInputStream().readAllBytes();
        // Fails the test if keytool runs past 60 seconds or exits non-zero.
        assertTrue("keytool", keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        keyStoreFile.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The self-signed certificate is the only trust anchor, so default https connections in
        // this JVM accept this server and reject other certificates until close.
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        // Port 0 lets the system pick a free port, which serve reads back; backlog 0 takes the
        // system default.
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mServer.setExecutor(mExecutor);
        mServer.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** Serves the body at the path; returns its https URL. */
    public String serve(String path, byte[] body) {
        mBodies.put(path, body);
        return "https://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /** Holds answers for the path until the latch is counted down (or 10 s pass). */
    public CountDownLatch hold(String path) {
        // Repeated holds on one path share a latch; once counted down it stays open, so the path
        // is not held again.
        return mHeld.computeIfAbsent(path, p -> new CountDownLatch(1));
    }

    public int requests(String path) {
        AtomicInteger count = mRequests.get(path);
        return count == null ? 0 : count.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Counted before any hold, so a test sees a held request as already made.
        mRequests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        CountDownLatch held = mHeld.get(path);
        try {
            if (held != null) {
                // After 10 seconds the answer goes out even if the latch never opened.
                held.await(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set and still answers.
            Thread.currentThread().interrupt();
        }
        byte[] body = mBodies.get(path);
        // An unknown path gets 404 with length -1, meaning no body; a known path sends its exact
        // length.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    @Override
    public void close() {
        // Opens every held latch first so handler threads waiting on them wake before the server
        // stops.
        mHeld.values().forEach(CountDownLatch::countDown);
        mServer.stop(0);
        mExecutor.shutdownNow();
        // Without this, later tests in the JVM would trust only this server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultFactory);
    }
}
