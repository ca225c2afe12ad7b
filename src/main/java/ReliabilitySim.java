/*
 * Relays UDP datagrams between clients and one server while randomly dropping or delaying them.
 * main parses the command line, binds a listen socket for clients and an ephemeral socket toward
 * the server, then loops receiving client datagrams. Each datagram that is not dropped is handed
 * to its own packetsender thread, which may sleep before sending. On the first datagram, a
 * serverhandler thread starts and relays server replies back through the listen socket to that
 * client.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/* ReliabilitySim simulates unreliability
 * with packet drop or delay on a UDP port
 */
class ReliabilitySim
{
    public static void main(String[] args) throws Exception
    {
        Options options = new Options();
        Option o_help;
        Option o_listen_port;
        Option o_server_port;
        Option o_server_addr;
        Option o_p_loss;
        Option o_p_delay;
        Option o_delay;

        // help
        OptionBuilder.withLongOpt("help");
        OptionBuilder.withDescription("print this message");
        // OptionBuilder keeps its settings in static state until create() builds the Option and
        // resets them, so each group of calls must end with create() before the next option is
        // described.
        o_help = OptionBuilder.create();

        // listen port
        OptionBuilder.withLongOpt("listen-port");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PORT");
        // isRequired makes parse throw MissingOptionException when this option is absent, and the
        // catch below turns that into the usage text.
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("listen on port number PORT (REQUIRED)");
        o_listen_port = OptionBuilder.create();

        // server port
        OptionBuilder.withLongOpt("server-port");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PORT");
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("server port number PORT (REQUIRED)");
        o_server_port = OptionBuilder.create();

        // server addr
        OptionBuilder.withLongOpt("server-address");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("ADDR");
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("server IP address ADDR (REQUIRED)");
        o_server_addr = OptionBuilder.create();

        // packet loss chance
        OptionBuilder.withLongOpt("losspct");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("%");
        OptionBuilder.withDescription("packet loss percentage (integer)");
        o_p_loss = OptionBuilder.create();

        // packet delay chance
        OptionBuilder.withLongOpt("delaypct");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("%");
        OptionBuilder.withDescription("packet delay percentage (integer)");
        o_p_delay = OptionBuilder.create();

        // packet delay
        OptionBuilder.withLongOpt("delay");
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("DELAY");
        OptionBuilder.withDescription("packet delay (ms)");
        o_delay = OptionBuilder.create();

        options.addOption(o_help);
        options.addOption(o_listen_port);
        options.addOption(o_server_addr);
        options.addOption(o_server_port);
        options.addOption(o_p_loss);
        options.addOption(o_p_delay);
        options.addOption(o_delay);

        CommandLineParser parser = new GnuParser();
        CommandLine line;
        try
        {
            // Only MissingOptionException is caught here; any other parse error, such as an
            // unknown option, leaves main through its throws clause.
            line = parser.parse( options, args );
        }
        catch ( MissingOptionException e )
        {
            HelpFormatter formatter = new HelpFormatter();
            // Running with only --help also lands here, because the three required options are
            // then missing.
            formatter.printHelp( "reliabilitysim", options );
            return;
        }

        // parse mandatory arguments
        int serverport = Integer.parseInt(line.getOptionValue("server-port"));
        // parseInt throws NumberFormatException on non-integer text, which ends main.
        int listenport = Integer.parseInt(line.getOptionValue("listen-port"));
        InetAddress serveraddr = InetAddress.getByName(line.getOptionValue("server-address"));

        // packet drop chance
        int losspct = 0;
        // packet delay chance
        int delaypct = 0;
        // delay
        int delay = 0;

        // options
        if( line.hasOption("help") )
        {
            // This branch is reached only when all required options were supplied and parsed,
            // because the mandatory values above are read before the help check.
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp( "reliabilitysim", options );
            return;
        }
        if( line.hasOption("losspct") )
        {
            // The percentage is not range-checked: 0 never drops, 100 or more drops every packet,
            // and a negative value acts like 0 because nextInt(100) is never below zero.
            losspct = Integer.parseInt(line.getOptionValue("losspct"));
        }
        if( line.hasOption("delaypct") )
        {
            delaypct = Integer.parseInt(line.getOptionValue("delaypct"));
        }
        if( line.hasOption("delay") )
        {
            // Milliseconds that each delayed packet sleeps in its own packetsender thread, so a
            // delayed packet can be overtaken by later ones.
            delay = Integer.parseInt(line.getOptionValue("delay"));
        }

        // Clients send to this fixed port, and serverhandler also sends replies from it, so
        // clients see replies coming from the port they addressed.
        DatagramSocket listensocket = new DatagramSocket(listenport);
        // This socket forwards client datagrams to the server and is also read by serverhandler,
        // so replies the server sends back to its ephemeral port reach that thread.
        DatagramSocket serversocket = new DatagramSocket();

        boolean connected = false;
        Random randgen = new Random();
        int packetno = 0;

        while(true)
        {
            // The counter is incremented before receive, so the numbers cover every datagram read,
            // including ones later dropped.
            packetno++;

            // read packet
            byte[] recvBuffer = new byte[65535];
            // A fresh buffer is needed for each datagram because the packetsender thread keeps
            // this packet's bytes and may send them after a delay; a reused buffer would be
            // overwritten by the next receive.
            DatagramPacket recvPacket =
                    new DatagramPacket(recvBuffer, recvBuffer.length);
            listensocket.receive(recvPacket);
            System.out.println("C->S Got packet " + packetno
                                + " from :" + recvPacket.getAddress());

            // Only the first client's address and port are recorded. Datagrams from later clients
            // are still forwarded, but every server reply goes to that first client.
            if(!connected)
            {
                // relay server responses back to the first client seen
                new serverhandler(losspct,delay,delaypct,recvPacket.getAddress(),
                                recvPacket.getPort(),serversocket,listensocket).start();
                connected = true;
            }

            // simulate packet drop
            if(randgen.nextInt(100) < losspct)
            {
                // nextInt(100) yields 0 to 99, so with losspct 30 the values 0 to 29 drop the
                // packet, a 30 percent chance.
                System.out.println("C->S Dropping packet " + packetno);
                continue;
            }

            // send out packet
            new packetsender("C->S",recvPacket,serveraddr,serverport,serversocket,delay,
                                                         delaypct,packetno).start();
        }
    }
}
