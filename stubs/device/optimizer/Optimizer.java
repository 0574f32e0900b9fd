/*
 * Stand-in for the Wi-Fi optimizer box and the Wi-Fi extender behind it: devices that can't be
 * had here. It listens on 127.0.0.1 port 5454, serves one connection at a time (a new one
 * replaces the old), reads one AT-style command a line and answers in lines ending \r\n, in the
 * shapes that the app's TcpClientService reads. Its state (admin password, its own Wi-Fi,
 * versions, extender mode and route, the networks around it, the extender's link and the
 * firmware upload) is read and changed by the commands. Tests start it in-process; on its own,
 * after a build: java -cp target/test-classes:$HOME/.m2/repository/com/google/code/gson/gson/2.13.1/gson-2.13.1.jar optimizer.Optimizer
 */
package optimizer;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Optimizer
{
    public static final int PORT = 5454;

    public static class Network
    {
        final String essid, address, quality, encryption, key;

        public Network(String essid, String address, String quality, String encryption, String key)
        {
            this.essid = essid;
            this.address = address;
            this.quality = quality;
            this.encryption = encryption;
            this.key = key;
        }
    }

    public String adminPassword = "webxaccess";
    public String ssid = "HaloOptimizer";
    public String bssid = "02:48:41:4c:4f:01";
    public String wifiKey = "optimizer1";
    public String encryption = "psk-mixed-CCMP";
    public String version = "1.2";
    /** null: no extender is connected */
    public String extenderVersion = "1.2";
    public String manufacturer = "Zalvania";
    public String model = "Halo Optimizer";
    public String board = "hornet-ub.bin";
    /** the largest firmware image that the flash takes */
    public int flashSize = 65536;
    public String mode = "NORMAL";
    public String route = "NORMAL";
    /** the networks around it besides its own */
    public final List<Network> networks = new ArrayList<Network>();
    /** every command line received, in order */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

    // the extender's link: the network it joined, whether it has an address yet, or why it failed
    private Network link = null;
    private boolean linkAddressed = false;
    private String linkSsid = "";
    private String linkError = "Unknown";

    private int uploadSize = 0;
    private String uploadMd5 = null;

    private final Gson gson = new Gson();
    private ServerSocket server = null;
    private Socket client = null;

    public Optimizer()
    {
        networks.add(new Network("HomeNet", "02:aa:00:00:00:01", "49/70", "psk2-CCMP", "homekey123"));
        networks.add(new Network("CoffeeShop", "02:aa:00:00:00:02", "21/70", "none", ""));
        networks.add(new Network("Neighbor", "02:aa:00:00:00:03", "63/70", "psk-mixed-CCMP", "neighbor99"));
    }

    public static void main(String[] args) throws IOException
    {
        new Optimizer().start();
        System.out.println("optimizer stand-in listening on 127.0.0.1:" + PORT);
    }

    public void start() throws IOException
    {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (true)
                    {
                        final Socket accepted = server.accept();
                        replaceClient(accepted);
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                serve(accepted);
                            }
                        }).start();
                    }
                }
                catch (IOException e)
                {
                    // server closed
                }
            }
        }).start();
    }

    public void stop() throws IOException
    {
        server.close();
        replaceClient(null);
    }

    private synchronized void replaceClient(Socket socket) throws IOException
    {
        if (client != null)
            client.close();
        client = socket;
    }

    private void serve(Socket socket)
    {
        try
        {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = readLine(in)) != null)
            {
                commands.add(line);
                String reply;
                synchronized (this)
                {
                    reply = frame(line, handle(line));
                }
                out.write(reply.getBytes("UTF-8"));
                out.flush();
                if (uploadMd5 != null)
                {
                    out.write((receiveFirmware(in) + "\r\n").getBytes("UTF-8"));
                    out.flush();
                }
            }
        }
        catch (Exception e)
        {
            // connection closed
        }
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n')
        {
            if (b < 0)
                return null;
            if (b != '\r')
                line.write(b);
        }
        return line.toString("UTF-8");
    }

    // the commands that TcpClientService reads two lines for: "OK" and the reply, or the error
    // and "ERROR"; every other command gets its reply alone
    private static String frame(String command, String reply)
    {
        if (command.matches("at\\+(iwstat|iwinfo|ixver|ixstat|ixinfo|ixscan|iwmode)|at\\+(ixbskm|firmware).*|ati[12]?|ixati2"))
            return reply.toUpperCase().startsWith("ERROR") ? reply + "\r\nERROR\r\n" : "OK\r\n" + reply + "\r\n";
        return reply + "\r\n";
    }

    // splits a command's arguments on the commas that aren't escaped as "\,"
    private static String[] arguments(String command)
    {
        String[] fields = command.substring(command.indexOf('=') + 1).split("(?<!\\\\),", -1);
        for (int i = 0; i < fields.length; i++)
            fields[i] = fields[i].replace("\\,", ",");
        return fields;
    }

    private String handle(String command)
    {
        String[] args = arguments(command);
        if (command.equals("at"))
            return "OK";
        if (command.startsWith("at+login="))
            return args[0].equals(adminPassword) ? "OK" : "ERROR: wrong password";
        if (command.startsWith("at+adminpw="))
        {
            adminPassword = args[0];
            return "OK";
        }
        if (command.equals("at+ver") || command.equals("ati2"))
            return version;
        if (command.equals("ati"))
            return manufacturer;
        if (command.equals("ati1"))
            return model;
        if (command.equals("at+iwstat"))
            return json("SSID", ssid, "KEY", wifiKey, "ENCRYPTION", encryption);
        if (command.equals("at+iwinfo"))
            return gson.toJson(wlan0("ESSID", ssid, "Access Point", bssid, "Mode", "Master", "Encryption", encryption));
        if (command.startsWith("at+bskm=") && args.length == 4 && args[1].length() > 0)
        {
            ssid = args[1];
            encryption = args[2];
            wifiKey = args[3];
            return "OK";
        }
        if (command.equals("at+iwmode"))
            return json("Mode", mode, "Route", route, "Firewall", "ON");
        if (command.equals("at+iwmode=wifiext") || command.equals("at+iwmode=normal"))
        {
            if (!mode.equals("NORMAL"))
                return "ERROR: route is set in NORMAL mode only";
            route = args[0].toUpperCase();
            return "OK";
        }
        if (command.equals("at+firmware"))
            return board;
        if (command.startsWith("at+firmware=") && args.length == 3)
            return startUpload(args[0], Integer.parseInt(args[1]), args[2]);
        if (command.startsWith("at+ix") || command.equals("ixati2"))
        {
            // the optimizer reports a missing extender on at+ixver as a reply ("Error", which the
            // app reads as a version answer); the commands forwarded to the extender fail
            if (extenderVersion == null)
                return (command.equals("at+ixver") ? "Error" : "ERROR") + ": No WIFIEXT found";
            if (command.equals("at+ixver") || command.equals("ixati2"))
                return extenderVersion;
            if (command.equals("at+ixscan"))
                return scan();
            if (command.startsWith("at+ixbskm=") && args.length == 4)
                return join(args[0], args[1], args[3]);
            if (command.equals("at+ixstat"))
                return linkStatus();
            if (command.equals("at+ixinfo"))
                return linkInfo();
        }
        return "ERROR: unknown command";
    }

    private String json(String... keysAndValues)
    {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        return gson.toJson(map);
    }

    private Map<String, Object> wlan0(String... keysAndValues)
    {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("wlan0", gson.fromJson(json(keysAndValues), Map.class));
        return info;
    }

    private List<Network> around()
    {
        List<Network> all = new ArrayList<Network>();
        all.add(new Network(ssid, bssid, "70/70", encryption, wifiKey));
        all.addAll(networks);
        return all;
    }

    private String scan()
    {
        Map<String, Object> found = new LinkedHashMap<String, Object>();
        for (Network network : around())
        {
            Map<String, String> cell = new LinkedHashMap<String, String>();
            cell.put("ESSID", network.essid);
            cell.put("Address", network.address);
            cell.put("Quality", network.quality);
            cell.put("Encryption", network.encryption);
            found.put("Cell " + (found.size() + 1), cell);
        }
        return gson.toJson(found);
    }

    // joins the network by name (and address, when one is given) if the key is its key
    public synchronized String join(String address, String essid, String key)
    {
        link = null;
        linkAddressed = false;
        linkSsid = essid;
        linkError = "Network not found";
        for (Network network : around())
        {
            if (network.essid.equals(essid) && (address.length() == 0 || network.address.equals(address)))
            {
                if (network.encryption.equals("none") || network.key.equals(key))
                    link = network;
                else
                    linkError = "Authentication failed: wrong key";
            }
        }
        return "Joining " + essid;
    }

    // right after joining the extender is authenticated with no address yet; by the next status
    // it has one
    private String linkStatus()
    {
        if (link == null)
            return json("SSID", linkSsid, "KEY", "", "HTTP", "NO", "IP", "NONE", "DNS", "NONE", "AUTH", linkError, "ENCRYPTION", "none");
        String reply;
        if (linkAddressed)
            reply = json("SSID", link.essid, "KEY", link.key, "HTTP", "DIRECT", "IP", "192.168.8.23", "DNS", "192.168.8.1", "AUTH", "Authenticated", "ENCRYPTION", link.encryption);
        else
            reply = json("SSID", link.essid, "KEY", link.key, "HTTP", "NO", "IP", "NONE", "DNS", "NONE", "AUTH", "Authenticated", "ENCRYPTION", link.encryption);
        linkAddressed = true;
        return reply;
    }

    private String linkInfo()
    {
        if (link == null)
            return gson.toJson(wlan0("Mode", "Client", "Link Quality", "unknown"));
        int quality = Integer.parseInt(link.quality.split("/")[0]);
        return gson.toJson(wlan0("ESSID", link.essid, "Access Point", link.address, "Mode", "Client", "HW Mode(s)", "802.11bgn",
                "Link Quality", link.quality, "Signal", (quality - 110) + " dBm", "Noise", "-95 dBm", "Bit Rate", "72.2 MBit/s",
                "Type", "nl80211", "Encryption", link.encryption, "Channel", "6", "Tx-Power", "20 dBm", "Frequency offset", "0"));
    }

    private String startUpload(String name, int size, String md5)
    {
        if (!name.equals(board))
            return "ERROR: wrong image for " + board;
        if (size > flashSize)
            return "ERROR: image too large";
        uploadSize = size;
        uploadMd5 = md5;
        return "Ready to receive " + size + " bytes";
    }

    private String receiveFirmware(InputStream in) throws Exception
    {
        byte[] image = new byte[uploadSize];
        int read = 0;
        while (read < image.length)
        {
            int n = in.read(image, read, image.length - read);
            if (n < 0)
                throw new IOException("upload cut short");
            read += n;
        }
        String expected = uploadMd5;
        uploadMd5 = null;
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(image)));
        return md5.equalsIgnoreCase(expected) ? "Upgrade completed" : "ERROR: checksum mismatch";
    }
}
