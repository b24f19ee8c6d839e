// Stands in for Android's HTTP stack where the JDK's differs: Android reads a 401's body on a fixed-length POST, the JDK drops it.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public final class AndroidHttp extends URLStreamHandler {
    // Made before the factory is set, so URLs made against it keep the JDK's own https handler.
    static final URL JDK = jdk();

    /** Serves https URLs of this JVM through Android's behaviour; once per JVM. */
    public static synchronized void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new AndroidHttp() : null);
        } catch (Error alreadySet) {
            // An earlier sandbox of this JVM set it.
        }
    }

    static URL jdk() {
        try { return new URL("https://localhost/"); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    @Override protected URLConnection openConnection(URL url) throws IOException { return openConnection(url, Proxy.NO_PROXY); }

    @Override protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return new Connection(url, (HttpsURLConnection) new URL(JDK, url.toString()).openConnection(proxy));
    }

    /** The JDK's connection, with the body buffered instead of streamed: then a 401 keeps its body. */
    static final class Connection extends HttpsURLConnection {
        final HttpsURLConnection jdk;

        Connection(URL url, HttpsURLConnection jdk) { super(url); this.jdk = jdk; }

        @Override public void setFixedLengthStreamingMode(int length) { }
        @Override public void setFixedLengthStreamingMode(long length) { }
        @Override public void connect() throws IOException { jdk.connect(); }
        @Override public void disconnect() { jdk.disconnect(); }
        @Override public boolean usingProxy() { return jdk.usingProxy(); }
        @Override public void setSSLSocketFactory(SSLSocketFactory factory) { jdk.setSSLSocketFactory(factory); }
        @Override public SSLSocketFactory getSSLSocketFactory() { return jdk.getSSLSocketFactory(); }
        @Override public void setHostnameVerifier(HostnameVerifier verifier) { jdk.setHostnameVerifier(verifier); }
        @Override public String getCipherSuite() { return jdk.getCipherSuite(); }
        @Override public Certificate[] getLocalCertificates() { return jdk.getLocalCertificates(); }
        @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { return jdk.getServerCertificates(); }
        @Override public void setInstanceFollowRedirects(boolean follow) { jdk.setInstanceFollowRedirects(follow); }
        @Override public void setConnectTimeout(int ms) { jdk.setConnectTimeout(ms); }
        @Override public void setReadTimeout(int ms) { jdk.setReadTimeout(ms); }
        @Override public void setUseCaches(boolean use) { jdk.setUseCaches(use); }
        @Override public void setDoOutput(boolean output) { jdk.setDoOutput(output); }
        @Override public void setRequestMethod(String method) throws java.net.ProtocolException { jdk.setRequestMethod(method); }
        @Override public void setRequestProperty(String key, String value) { jdk.setRequestProperty(key, value); }
        @Override public OutputStream getOutputStream() throws IOException { return jdk.getOutputStream(); }
        @Override public int getResponseCode() throws IOException { return jdk.getResponseCode(); }
        @Override public InputStream getInputStream() throws IOException { return jdk.getInputStream(); }
        @Override public InputStream getErrorStream() { return jdk.getErrorStream(); }
        @Override public String getHeaderField(String name) { return jdk.getHeaderField(name); }
        @Override public long getContentLengthLong() { return jdk.getContentLengthLong(); }
    }
}
