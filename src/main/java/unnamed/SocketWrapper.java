/*
 * Wraps either a client Socket or a ServerSocket behind one API and chooses each operation by the
 * runtime type of the held object. For a server socket, each stream request calls accept, so it
 * blocks until a client connects and returns a stream of that new connection. Separate input and
 * output requests therefore refer to different connections.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketWrapper {

    private Object socket = null;

    public SocketWrapper(Socket s) {
        this.socket = s;
    } // constructor

    public SocketWrapper(ServerSocket s) {
        this.socket = s;
    } // constructor

    public boolean isSocket() {
        return (this.socket instanceof Socket);
    } // isSocket()

    public boolean isServerSocket() {
        return (this.socket instanceof ServerSocket);
    } // isServerSocket()

    public int getLocalPort() {
        // Only the two constructors set the field, so anything that is not a Socket is a
        // ServerSocket and the cast holds.
        if (this.isSocket()) {
            return ((Socket) this.socket).getLocalPort();
        } else {
            return ((ServerSocket) this.socket).getLocalPort();
        } // if
    } // getLocalPort

    public InetAddress getInetAddress() {
        if (this.isSocket()) {
            return ((Socket) this.socket).getInetAddress();
        } else {
            return ((ServerSocket) this.socket).getInetAddress();
        }
    } // getInetAddress()

    /**
     * Closing a ServerSocket does not close connections it already accepted, and this wrapper does
     * not keep those connections.
     */
    public void close() throws IOException {
        if (this.isSocket()) {
            ((Socket) this.socket).close();
        } else {
            ((ServerSocket) this.socket).close();
        } // if
    } // close()

    @Override
    public String toString() {
        return this.socket.toString();
    } // toString()

    public InputStream getInputStream() throws IOException {
        if (this.isSocket()) {
            return ((Socket) socket).getInputStream();
        } else {
            // Blocks in accept; the accepted Socket is not stored, so only its input stream is
            // left to use or close.
            return ((ServerSocket) socket).accept().getInputStream();
        }
    } // getInputStream()

    /**
     * Same as getInputStream: each call on a ServerSocket accepts a separate connection.
     */
    public OutputStream getOutputStream() throws IOException {
        if (this.isSocket()) {
            return ((Socket) socket).getOutputStream();
        } else {
            return ((ServerSocket) socket).accept().getOutputStream();
        }
    } // getOutputStream()

} // class SocketWrapper
