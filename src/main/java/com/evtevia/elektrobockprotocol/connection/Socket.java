/*
 * Abstracts a connection endpoint so the read and write threads can use any transport that
 * supplies streams, a remote device name and a timeout.
 */
package com.evtevia.elektrobockprotocol.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Generic socket proxy
 */
public interface Socket {
    void connect() throws IOException;
    Socket accept() throws IOException;
    void close() throws IOException;
    String getRemoteDevice();
    InputStream getInputStream() throws IOException;
    OutputStream getOutputStream() throws IOException;
    void setTimeout(final int timeout);
}
