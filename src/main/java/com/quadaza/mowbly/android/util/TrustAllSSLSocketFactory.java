/*
 * Wraps another SSLSocketFactory so that every socket it creates gets extra cipher suites and a
 * fixed protocol list. Each createSocket overload delegates to the wrapped factory, casts the
 * result to SSLSocket and passes it through configureSocket. That method first enables the union
 * of the wrapped factory's default suites and the extra ones, then limits the protocols to TLSv1.1
 * and TLSv1.2.
 */
package com.quadaza.mowbly.android.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A wrapper around a {@link javax.net.ssl.SSLSocketFactory} that adds the given cipher suites
 * to the default ones and enables TLSv1.1 and TLSv1.2 on every created socket.
 */
public class TrustAllSSLSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory sslSocketFactory;
    private X509TrustManager standardTrustManager = null;

    private Set<String> additionalCipherSuites;

    public TrustAllSSLSocketFactory(SSLSocketFactory sslSocketFactory, String... additionalCipherSuites) {
        this.sslSocketFactory = sslSocketFactory;
        // Duplicate suite names collapse in the set. With no names given, sockets get only the
        // wrapped factory's defaults.
        this.additionalCipherSuites = new HashSet<String>(Arrays.asList(additionalCipherSuites));
    }

    private SSLSocket configureSocket(SSLSocket socket) {
        // Each suite must be supported by the socket, or setEnabledCipherSuites throws
        // IllegalArgumentException. The extra suites are not added to what
        // getSupportedCipherSuites reports.
        socket.setEnabledCipherSuites(getDefaultCipherSuites());
        return enableTLSOnSocket(socket);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Recomputed on every call. The HashSet merges duplicates and does not keep the wrapped
        // factory's order of preference.
        Set<String> cipherSuites = new HashSet<String>(Arrays.asList(sslSocketFactory.getDefaultCipherSuites()));
        cipherSuites.addAll(additionalCipherSuites);
        return cipherSuites.toArray(new String[cipherSuites.size()]);

    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslSocketFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // The cast assumes the wrapped factory returns SSLSocket instances; any other socket type
        // causes a ClassCastException.
        return configureSocket((SSLSocket) sslSocketFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return configureSocket((SSLSocket) sslSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return configureSocket((SSLSocket) sslSocketFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return configureSocket((SSLSocket) sslSocketFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return configureSocket((SSLSocket) sslSocketFactory.createSocket(address, port, localAddress, localPort));
    }

    private SSLSocket enableTLSOnSocket(SSLSocket sslSocket) {
        if (sslSocket != null && (sslSocket instanceof SSLSocket)) {
            // Replaces the enabled protocols instead of adding to them, so TLSv1 and anything
            // newer than TLSv1.2 are turned off.
            sslSocket.setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
        }
        return sslSocket;
    }
}
