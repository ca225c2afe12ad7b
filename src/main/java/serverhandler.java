/*
 * Runs as a single thread that relays the server's reply datagrams to one client. It applies the
 * same random drop as the client-to-server direction and, through packetsender, the same delay. It
 * reads from the socket the main loop uses to send to the server and writes through the listen
 * socket, keeping its own packet numbers and Random.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/*
 * serverhandler handles responses from the remote server
 */
class serverhandler extends Thread
{
    int losspct;
    int delay;
    int delaypct;
    InetAddress clientaddr;
    int clientport;
    DatagramSocket serverSocket;
    /**
     * This is the listen socket; sending from it makes replies appear to come from the port the
     * client addressed.
     */
    DatagramSocket clientSocket;

    public serverhandler(int losspct,int delay,int delaypct,
                         InetAddress clientaddr,int clientport,
                         DatagramSocket serverSocket,DatagramSocket clientSocket)
    {
        this.losspct = losspct;
        this.delay = delay;
        this.delaypct = delaypct;
        this.clientaddr = clientaddr;
        this.clientport = clientport;
        this.serverSocket = serverSocket;
        this.clientSocket = clientSocket;
    }

    @Override
    public void run()
    {
        Random randgen = new Random();
        int packetno = 0;
        while(true)
        {
            try
            {
                // The counter is incremented inside the try before receive, so a failed receive
                // still uses up a number.
                packetno++;

                // read packet
                byte[] recvBuffer = new byte[65535];
                // A new buffer is allocated per datagram because a delayed packetsender may still
                // hold the previous packet's bytes.
                DatagramPacket recvPacket =
                        new DatagramPacket(recvBuffer, recvBuffer.length);
                serverSocket.receive(recvPacket);
                System.out.println("S->C Got packet " + packetno
                                      + " from :" + recvPacket.getAddress());

                // simulate packet drop
                if(randgen.nextInt(100) < losspct)
                {
                    System.out.println("S->C Dropping packet " + packetno);
                    continue;
                }

                // send out return packet
                new packetsender("S->C",recvPacket,clientaddr,clientport,clientSocket,delay,
                                             delaypct,packetno).start();
            }
            catch(Exception e)
            {
                // Errors are caught per iteration, so one failure does not end the thread, and the
                // loop returns to receive.
                System.err.println("S->C Error on packet " + packetno + ": " + e);
            }
        }
    }
}
