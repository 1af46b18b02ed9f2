/*
 * Sends the whole backing array of one outgoing buffer to a host and port resolved on each send,
 * and collects every reply into a shared queue on a daemon thread started lazily. send(true)
 * starts that thread if none is set. The thread keeps looping only while the receiver field still
 * names it, so stop() ends it within one 500 ms receive timeout and also clears the queue.
 * release() additionally closes the socket, after which the loop ends and sends only print a
 * trace.
 */
package app.sitedata;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A UDP socket that sends one outgoing buffer to a server and queues every datagram that comes
 * back. Received datagrams are queued as ByteBuffer.wrap of their exact bytes, so position 0 and
 * limit = length.
 */
public class UdpClient {

    /**
     * Unbounded; readers take from it through getQueue, and only stop() empties it.
     */
    private final BlockingQueue<ByteBuffer> queue = new LinkedBlockingQueue<>();
    private DatagramSocket socket;
    private String host = "";
    private int port;
    private ByteBuffer outgoing;
    private volatile boolean endSession;
    /**
     * Names the one thread allowed to run the receive loop; null means none, and a thread no
     * longer named here leaves the loop.
     */
    private volatile Thread receiver;

    /**
     * Binds the local port; when another socket holds it, any free port is used, since replies
     * go back to the port that sent.
     */
    public UdpClient(int localPort, boolean broadcast) {
        try {
            try {
                socket = new DatagramSocket(localPort);
            } catch (BindException e) {
                socket = new DatagramSocket();
            }
            socket.setBroadcast(broadcast);
            // lets a stopped receiver notice within half a second
            socket.setSoTimeout(500);
        } catch (SocketException e) {
            // If neither bind succeeds, socket stays null and send then does nothing.
            e.printStackTrace();
        }
    }

    /**
     * The host is resolved when sending; "" resolves to the loopback address.
     */
    public void setServer(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The whole backing array is sent, whatever the buffer's position.
     */
    public void setOutgoing(ByteBuffer outgoing) {
        this.outgoing = outgoing;
    }

    /**
     * Sends the outgoing buffer. With expectReply the receiver is (re)started first, unless the
     * session is ending.
     */
    public void send(boolean expectReply) {
        if (socket == null || outgoing == null) {
            return;
        }
        if (expectReply && !endSession) {
            startReceiving();
        }
        byte[] data = outgoing.array();
        try {
            // An unknown host surfaces as an IOException from getByName, so the datagram is
            // skipped and only a trace is printed.
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(InetAddress.getByName(host), port)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public BlockingQueue<ByteBuffer> getQueue() {
        return queue;
    }

    /**
     * Stops receiving and drops what was queued; a later send still goes out.
     */
    public synchronized void stop() {
        // The running loop sees the mismatch once its current receive returns or times out, at
        // most about 500 ms later.
        receiver = null;
        queue.clear();
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    public void release() {
        stop();
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * While the session is ending, sends start no receiver.
     */
    public void setEndSession(boolean endSession) {
        this.endSession = endSession;
    }

    private synchronized void startReceiving() {
        if (receiver == null) {
            receiver = new Thread(this::receive, "UdpClient");
            receiver.setDaemon(true);
            receiver.start();
        }
    }

    private void receive() {
        // 65536 bytes holds any UDP payload; the array is reused for every packet, which is why
        // each datagram is copied before queuing.
        byte[] buffer = new byte[65536];
        // a receiver replaced after stop() finishes its wait and ends
        while (receiver == Thread.currentThread() && !socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                return;
            }
            // A datagram that arrives after stop() nulled the field is dropped rather than queued.
            if (receiver != null) {
                queue.add(ByteBuffer.wrap(Arrays.copyOfRange(buffer, packet.getOffset(), packet.getOffset() + packet.getLength())));
            }
        }
    }
}
