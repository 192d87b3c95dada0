package it.obveza.axawebdroid.network;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

/**
 * Overrides both createSocket forms so that every socket comes from the SSLContext held here.
 */
public class TlsSocketFactory extends cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory {
    /**
     * Initialised after the super call. A NoSuchAlgorithmException propagates out of the
     * constructor, which declares it.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TlsSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // default trust managers: server certificates are validated by the platform
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket() {
        try {
            // Creates an unconnected socket. Because createSocket() declares no checked exception, an
            // IOException is rethrown unchecked.
            return sslContext.getSocketFactory().createSocket();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                    boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket for host and port. When autoClose is true,
        // closing the result also closes the given socket.
        return sslContext.getSocketFactory().createSocket(socket, host, port,
                autoClose);
    }

    // Rethrows a checked exception that the overridden method does not declare
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
