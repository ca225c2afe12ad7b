/*
 * Tests run ReliabilitySim.main on a background thread as a UDP relay between a client socket and
 * a server socket, both on loopback. They check that datagrams pass both ways, that none pass at
 * full loss, that delay slows a round trip and that a missing option prints usage. Each test gets
 * fresh sockets, and startRelay must return before anything is sent.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReliabilitySimTest
{
    InetAddress loopback;
    DatagramSocket client;
    DatagramSocket server;

    @Before
    public void openSockets() throws Exception
    {
        loopback = InetAddress.getByName("127.0.0.1");
        // Port 0 lets the system pick any free port.
        client = new DatagramSocket(0, loopback);
        server = new DatagramSocket(0, loopback);
        // A missing datagram then fails with SocketTimeoutException after five seconds instead of
        // hanging the test.
        client.setSoTimeout(5000);
        server.setSoTimeout(5000);
    }

    @After
    public void closeSockets()
    {
        client.close();
        server.close();
    }

    /** Runs main on a daemon thread and returns its listen port once main waits on it. */
    int startRelay(String... extra) throws Exception
    {
        // Binding and closing a probe socket finds a free port, which is then released for the
        // relay to bind.
        DatagramSocket probe = new DatagramSocket(0, loopback);
        int port = probe.getLocalPort();
        probe.close();
        String[] args = {"--listen-port", "" + port, "--server-address", "127.0.0.1",
                         "--server-port", "" + server.getLocalPort()};
        // The extra options go after the required ones.
        String[] all = Arrays.copyOf(args, args.length + extra.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        Thread relay = new Thread(() -> {
            // A failing main just ends the thread, so startRelay then fails after its polling runs
            // out.
            try { ReliabilitySim.main(all); } catch (Exception e) { }
        });
        // Daemon, so a relay still blocked in receive does not keep the JVM alive.
        relay.setDaemon(true);
        relay.start();
        // Polls up to 100 times at 50 ms, about five seconds, until main's stack shows it blocked
        // in DatagramSocket.receive.
        for (int i = 0; i < 100; i++)
        {
            if (Arrays.toString(relay.getStackTrace()).contains("DatagramSocket.receive"))
            {
                return port;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("relay did not start on port " + port);
    }

    void send(byte[] data, int port) throws Exception
    {
        client.send(new DatagramPacket(data, data.length, loopback, port));
    }

    /** Receives one datagram on the given socket. */
    static DatagramPacket receive(DatagramSocket socket) throws Exception
    {
        // Datagrams longer than 2048 bytes would be cut short.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        return packet;
    }

    static byte[] bytes(DatagramPacket packet)
    {
        // getData returns the whole buffer, so it is trimmed to the received length.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** Echoes one datagram from the relay back to it, then returns what the client gets. */
    byte[] roundTrip(byte[] data, int port) throws Exception
    {
        send(data, port);
        DatagramPacket atServer = receive(server);
        assertArrayEquals(data, bytes(atServer));
        // The reply goes to whatever address the relay sent from, so the relay must route it back
        // to the client.
        server.send(new DatagramPacket(atServer.getData(), atServer.getLength(),
                                       atServer.getSocketAddress()));
        return bytes(receive(client));
    }

    @Test
    public void relaysBothWays() throws Exception
    {
        int port = startRelay();
        byte[] shortOne = "hi".getBytes();
        byte[] longOne = "a longer second datagram".getBytes();
        assertArrayEquals(shortOne, roundTrip(shortOne, port));
        assertArrayEquals(longOne, roundTrip(longOne, port));
    }

    @Test
    public void dropsEverythingAtFullLoss() throws Exception
    {
        int port = startRelay("--losspct", "100");
        // Here a timeout is the passing outcome.
        server.setSoTimeout(500);
        send("lost".getBytes(), port);
        try
        {
            receive(server);
            fail("a datagram reached the server at --losspct 100");
        }
        catch (SocketTimeoutException expected) { }
    }

    @Test
    public void delaysEachWay() throws Exception
    {
        int port = startRelay("--delaypct", "100", "--delay", "300");
        long start = System.nanoTime();
        roundTrip("slow".getBytes(), port);
        long elapsedMs = (System.nanoTime() - start) / 1_000_000;
        // 300 ms on each of the two legs gives at least 600 ms.
        assertTrue("round trip took " + elapsedMs + " ms", elapsedMs >= 600);
    }

    @Test
    public void printsUsageWhenRequiredOptionMissing() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            // main must return here, since it runs on the test thread.
            ReliabilitySim.main(new String[] {"--server-port", "9"});
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("--listen-port"));
    }
}
