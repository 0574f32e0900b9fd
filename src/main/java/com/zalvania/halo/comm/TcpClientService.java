/*
 * Runs the socket link to the device: each start spawns a thread that connects to the Wi-Fi DHCP
 * gateway on port 5454, posts ConnectedEvent, then loops every wait_time milliseconds, taking one
 * queued ServerCommand at a time. Commands arrive as SendCommandEvents on the default EventBus and
 * wait in pending_commands; each is written as one CRLF-terminated line, and its reply lines are
 * read back and passed to its callback, except 'update firmware', which streams a raw resource.
 * When idle and linked to optimizer and extender, the loop queues at+ixstat and at+ixinfo polls
 * whose callbacks fill ClientSocketModel. onDestroy stops the loop; a connection error posts
 * NotConnectedEvent.
 */
package com.zalvania.halo.comm;

import android.app.Service;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalvania.halo.comm.responses.ExternalInfo;
import com.zalvania.halo.comm.responses.Iwstat;
import com.zalvania.halo.event.ConnectedEvent;
import com.zalvania.halo.event.InternetInfoUpdatedEvent;
import com.zalvania.halo.event.InternetStatusUpdatedEvent;
import com.zalvania.halo.event.NotConnectedEvent;
import com.zalvania.halo.event.SendCommandEvent;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TcpClientService extends Service
{

    /**
     * Fixed TCP port on the gateway; the host address itself comes from DHCP each time a loop
     * starts.
     */
    private static final int HOST_PORT = 5454;
    /**
     * Pause in milliseconds after every loop pass, with or without a command; public and static,
     * so changing it affects every running loop.
     */
    public static int wait_time = 200;
    WifiManager wifiManager;
    /**
     * volatile because onDestroy, on the main thread, closes the socket that the loop thread may
     * be blocked reading.
     */
    volatile Socket socket = null;
    private volatile boolean stopped = false;
    /**
     * Times of the last ixstat and ixinfo replies; null until the first one, which makes the first
     * idle pass poll at once. Both are written inside callbacks, which run on the loop thread.
     */
    private Long last_internet_status = null;
    private Long last_internet_info = null;

    private Gson gson = new Gson();

    /**
     * FIFO queue of commands not yet sent; every access is under synchronized(this), since events
     * add from the posting thread while the loop removes.
     */
    List<ServerCommand> pending_commands = new ArrayList<>();

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start request spawns a fresh loop thread with its own socket.
        Log.d("@@@BACKGROUND", "BACKGROUND SERVICE START");
        wifiManager = (WifiManager) getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        // service loop
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                serviceLoop();
            }
        }).start();

        // START_STICKY has the system recreate the service after it is killed, which starts a loop
        // again.
        return Service.START_STICKY;
    }

    /**
     * The lowest byte becomes the first octet: 0x0101A8C0 gives 192.168.1.1. The final mask keeps
     * the sign-extended shift of a negative int within 0 to 255.
     */
    private String intToIp(int i) {

        return ( i & 0xFF)+ "." + ((i >> 8 ) & 0xFF) + "." + ((i >> 16 ) & 0xFF) +
                "." + ( i >> 24 & 0xFF) ;
    }

    /**
     * Default EventBus delivery runs this on the posting thread, which is the loop thread itself
     * when it queues polls; the command only waits here and runs after those queued before it.
     */
    @Subscribe
    public void onMessageEvent(SendCommandEvent event)
    {
        Log.d("@@@", "ADD COMMAND -->" + event.getCommand());
        synchronized(this)
        {
            pending_commands.add(event.getCommand());
        }
    }

    private void serviceLoop()
    {
        try
        {
            // The gateway of the current Wi-Fi DHCP lease is taken as the device's address; a
            // connect failure goes to the catch below and posts NotConnectedEvent.
            DhcpInfo d = wifiManager.getDhcpInfo();
            final String host_address = intToIp(d.gateway);
            Log.d("@@@", "GATEWAY -->" + host_address);
            socket = new Socket(host_address, HOST_PORT);
            OutputStream out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            EventBus.getDefault().post(new ConnectedEvent());

            while(!stopped)
            {
                ServerCommand command = null;
                // pull first command off the queue
                synchronized (this)
                {
                    // Only the first pending command is taken each pass, so commands run one at a
                    // time in order, each waiting for its reply before the next.
                    if(pending_commands.size() > 0)
                        command = pending_commands.remove(0);
                }
                Log.d("@@@", "COMMAND -->" + command);

                if(command == null)
                {
                    // Polling happens only on idle passes, and only while the model says both
                    // optimizer and extender are linked.
                    if (ClientSocketModel.getModel().localConnect.connected == ClientSocketModel.Connected.connectedToOptimizerAndExtender)
                    {
                        // A poll is due when none has been stamped yet or the last stamp is at
                        // least 4000 ms old; e.g. a stamp at t=10000 means the next at+ixstat is
                        // queued on the first idle pass at or after t=14000. The posted command
                        // lands in the queue at once and runs on a following pass, and no poll is
                        // added while it waits because that pass is not idle.
                        if(last_internet_status == null || last_internet_status != null && System.currentTimeMillis() - last_internet_status >= 4000)
                        {
                            // get internet status from extender every 4 seconds
                            EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("at+ixstat", new ServerCommand.CommandCallback()
                            {
                                @Override
                                public void success(ServerCommand command, String response)
                                {
                                    try
                                    {
                                        // Everything before the last '{' is cut, so 'OK
                                        // {"IP":...}' becomes '{"IP":...}' before Gson parses it;
                                        // a reply with no brace is parsed as it is.
                                        if (response.contains("{"))
                                        {
                                            response = response.replaceAll(".*\\{", "{");
                                        }
                                        Log.d("@@@", "IXSTAT RESPONSE -->" + response);
                                        // Stamped before parsing, so a reply that fails to parse
                                        // still delays the next poll by 4000 ms.
                                        last_internet_status = System.currentTimeMillis();
                                        Iwstat iwstat = gson.fromJson(response, Iwstat.class);
                                        // Values go into the shared model before
                                        // InternetStatusUpdatedEvent, so subscribers read the new
                                        // values through getModel.
                                        ClientSocketModel.getModel().internetStatus.ip = iwstat.IP;
                                        ClientSocketModel.getModel().internetStatus.key = iwstat.KEY;
                                        ClientSocketModel.getModel().internetStatus.ssid = iwstat.SSID;
                                        ClientSocketModel.getModel().internetStatus.http = iwstat.HTTP;
                                        ClientSocketModel.getModel().internetStatus.auth = iwstat.AUTH;
                                        ClientSocketModel.getModel().internetStatus.dns = iwstat.DNS;

                                        EventBus.getDefault().post(new InternetStatusUpdatedEvent());
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void failure(String error)
                                {
                                    Log.d("@@@", "IXSTAT ERROR -->" + error);
                                }
                            })));
                        }
                        if(last_internet_info == null || last_internet_info != null && System.currentTimeMillis() - last_internet_info >= 4000)
                        {   // get internet info from extender every 4 seconds
                            EventBus.getDefault().post(new SendCommandEvent(new ServerCommand("at+ixinfo", new ServerCommand.CommandCallback()
                            {
                                @Override
                                public void success(ServerCommand command, String response)
                                {
                                    // Unlike ixstat, the reply goes to Gson untrimmed; a parsed
                                    // reply without wlan0 updates nothing and posts no event,
                                    // though the stamp is already set.
                                    last_internet_info = System.currentTimeMillis();
                                    Log.d("@@@", "IXINFO RESPONSE -->" + response);
                                    try
                                    {
                                        ExternalInfo external_info = gson.fromJson(response, ExternalInfo.class);
                                        if(external_info.wlan0 != null)
                                        {
                                            ClientSocketModel.getModel().internetInfo.bssid = external_info.wlan0.AccessPoint;
                                            ClientSocketModel.getModel().internetInfo.mode = external_info.wlan0.Mode;
                                            ClientSocketModel.getModel().internetInfo.hwModes = external_info.wlan0.HWModes;
                                            ClientSocketModel.getModel().internetInfo.frequencyOffset = external_info.wlan0.Frequencyoffset;
                                            ClientSocketModel.getModel().internetInfo.signal = external_info.wlan0.Signal;
                                            ClientSocketModel.getModel().internetInfo.linkQuality = external_info.wlan0.LinkQuality;
                                            ClientSocketModel.getModel().internetInfo.noise = external_info.wlan0.Noise;
                                            ClientSocketModel.getModel().internetInfo.bitRate = external_info.wlan0.BitRate;
                                            ClientSocketModel.getModel().internetInfo.type = external_info.wlan0.Type;
                                            ClientSocketModel.getModel().internetInfo.encryption = external_info.wlan0.Encryption;
                                            ClientSocketModel.getModel().internetInfo.channel = external_info.wlan0.Channel;
                                            ClientSocketModel.getModel().internetInfo.txPower = external_info.wlan0.TxPower;

                                            EventBus.getDefault().post(new InternetInfoUpdatedEvent());
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void failure(String error)
                                {
                                    Log.d("@@@", "IXINFO ERROR -->" + error);
                                }
                            })));
                        }
                    }
                }

            if(command != null)
                {
                    // 'update firmware' is a local keyword and is never written as text; instead
                    // the raw resource fwupdate.raw_resource_id is copied to the socket in
                    // 16384-byte chunks.
                    if(command.command.equals("update firmware"))
                    {
                        ClientSocketModel.FirmwareUpdate fwupdate = ClientSocketModel.getModel().firmwareUpdate;
                        try
                        {
                            InputStream inputStream = getResources().openRawResource(fwupdate.raw_resource_id);
                            byte[] buffer = new byte[16384];
                            int buffer_size = 0;
                            while((buffer_size = inputStream.read(buffer)) > 0)
                            {
                                out.write(buffer, 0, buffer_size);
                            }
                            inputStream.close();
                            out.flush();
                            // Status lines are read until one contains 'Upgrade completed'
                            // (success) or 'ERROR:' (failure), and that line goes to the callback;
                            // other lines are only logged.
                            do
                            {
                                String read = in.readLine();
                                Log.d("@@@", "FIRMWARE READ -->" + read);
                                if(read.contains("Upgrade completed"))
                                {
                                    if(command.callback != null)
                                    {
                                        command.callback.success(command, read);
                                        break;
                                    }
                                }
                                else if(read.contains("ERROR:") && command.callback != null)
                                {
                                    command.callback.failure(read);
                                    break;
                                }

                            } while(true);
                        }
                        catch (Exception e)
                        {
                            // Any failure here, such as a resource that cannot be opened, reaches
                            // the callback as the exception's text; the socket stays open and the
                            // loop goes on.
                            e.printStackTrace();
                            if(command.callback != null)
                                command.callback.failure(e.toString());
                        }
                    }
                    else
                    {
                        Log.d("@@@", "WRITE COMMAND -->" + command.loggableCommand());
                        // Every other command goes out as its text plus CRLF, and the first reply
                        // line is read, blocking until it arrives or the socket is closed.
                        out.write((command.command + "\r\n").getBytes());
                        out.flush();
                        Log.d("@@@", "BEFORE READ -->");
                        String read = in.readLine();
                        Log.d("@@@", "1 SERVER RESPONSE  -->" + read);

                        // lame hack to read a second line on a couple of commands
                        if(command.command.equals("at+iwstat")
                                || command.command.equals("at+iwinfo")
                                || command.command.equals("at+ixver")
                                || command.command.equals("at+ixstat")
                                || command.command.equals("at+ixinfo")
                                || command.command.equals("at+ixscan")
                                || command.command.startsWith("at+ixbskm")
                                || command.command.startsWith("at+firmware")
                                || command.command.equals("at+iwmode")
                                || command.command.equals("ati")
                                || command.command.equals("ati1")
                                || command.command.equals("ati2")
                                || command.command.equals("ixati2")

                                )
                        {
                            // the second line replaces the first when the first is only an OK
                            String read2 = in.readLine();
                            Log.d("@@@", "2 SERVER RESPONSE  -->" + read2);
                            // E.g. for at+iwstat a first line 'OK' and a second '{...}' hand
                            // '{...}' to the callback; if the first line already holds the data,
                            // the second is read and dropped.
                            if(read.startsWith("OK"))
                                read = read2;
                        }

                        if(command.callback != null)
                        {
                            // A reply containing ERROR anywhere is a failure; the callback runs on
                            // this loop thread, so a slow callback delays every queued command.
                            if(read.contains("ERROR"))
                                command.callback.failure(read);
                            else
                                command.callback.success(command, read);
                        }
                    }
                }
                // The pause follows every pass, so with wait_time at 200 at most five commands go
                // out per second.
                Thread.sleep(wait_time);
            }
        }
        catch (Exception e)
        {
            // a stopped service's loop ends quietly: the service that replaces it has the link
            if(!stopped)
            {
                // Otherwise the link is lost: subscribers get the exception message and the model
                // falls back to notConnected.
                EventBus.getDefault().post(new NotConnectedEvent(e.getMessage()));
                ClientSocketModel.getModel().localConnect.connected = ClientSocketModel.Connected.notConnected;
            }
            e.printStackTrace();
        }
        finally
        {
            // Runs on every exit, so the socket is closed whether the loop ended by error or by
            // onDestroy.
            if(socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Registering in onCreate, before any onStartCommand, means commands posted once the
        // service exists are queued even before the socket connects, and go out after it does.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregistering first stops new commands being queued; commands still pending stay in this
        // instance's list and their callbacks never run.
        EventBus.getDefault().unregister(this);
        // ends the service loop, and a read that is waiting on the socket
        stopped = true;
        try
        {
            if(socket != null)
                socket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
