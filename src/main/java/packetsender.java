import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

/**
 * packetsender - class used to send off a packet
 * with the proper delay
 */
class packetsender extends Thread
{
    String dirstring;
    DatagramPacket packetIn;
    InetAddress toAddr;
    int toPort;
    DatagramSocket outSocket;
    int delay;
    int delaypct;
    int packetno;

    public packetsender(String dirstring,DatagramPacket packetIn,InetAddress toAddr,int toPort,DatagramSocket outSocket,
                     int delay,int delaypct,int packetno)
    {
        this.dirstring = dirstring;
        this.packetIn = packetIn;
        this.toAddr = toAddr;
        this.toPort = toPort;
        this.outSocket = outSocket;
        this.delay = delay;
        this.delaypct = delaypct;
        this.packetno = packetno;
    }

    @Override
    public void run()
    {
        try
        {
            // The delay decision is made per packet, independently of the drop decision made by
            // the caller.
            Random randgen = new Random();

            // simulate packet delay and sleep if need be
            if(randgen.nextInt(100) < delaypct)
            {
                System.out.println(dirstring+" Packet " + packetno + " delayed");
                Thread.sleep(delay);
                System.out.println(dirstring+" Packet " + packetno + " delay finished");
            }

            // send packet
            System.out.println(dirstring+" Sending packet " + packetno
                    + " from: " + packetIn.getAddress() + " to " + toAddr);
            // Only the first getLength() bytes are sent, so unused space in the 65535-byte buffer
            // is not forwarded.
            DatagramPacket sendPacket =
                    new DatagramPacket(packetIn.getData(), packetIn.getLength(),
                                       toAddr, toPort);
            outSocket.send(sendPacket);
        }
        catch(Exception e)
        {
            System.err.println(dirstring+" Packet " + packetno + " not sent: " + e);
        }
    }
}
