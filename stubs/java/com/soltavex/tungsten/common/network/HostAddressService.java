/*
 * Stand-in that replaces part of the maker's commons library: host address checks.
 */
package com.soltavex.tungsten.common.network;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Checks whether hosts are alive, with the ping methods that are enabled:
 * <ul>
 * <li>default: java.net.InetAddress.isReachable (ICMP echo when the process
 * may send it, else a TCP connection to the echo port)</li>
 * <li>ping: the operating system's ping command, one echo request</li>
 * </ul>
 * Methods are tried in the order they were enabled until one reaches the host.
 * Also offers static helpers to resolve and compare addresses.
 */
public class HostAddressService
{
    private static Logger              logger         = Logger.getLogger(HostAddressService.class);

    private static final String        METHOD_DEFAULT = "default";
    private static final String        METHOD_PING    = "ping";
    private static final List<String>  METHODS        = Arrays.asList(
                                                              METHOD_DEFAULT,
                                                              METHOD_PING);

    private final List<String>         enabled        = new ArrayList<String>();
    private volatile int               timeout        = 5000;

    /**
     * Creates the service with every ping method enabled, or with none.
     */
    public HostAddressService(boolean enableAll)
    {
        if (enableAll)
            enabled.addAll(METHODS);
    }

    public synchronized void enableMethod(String name) throws HostException
    {
        String method = (name == null) ? "" : name.trim().toLowerCase();
        if (!METHODS.contains(method))
            throw new HostException(String.format(
                    "Unknown ping method '%s'; known methods are %s", name,
                    METHODS));
        if (!enabled.contains(method))
            enabled.add(method);
    }

    /** Returns the ping timeout in milliseconds. */
    public int getTimeout()
    {
        return timeout;
    }

    /** Sets the ping timeout in milliseconds. */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    /**
     * Pings the host with the enabled methods, stopping at the first one that
     * reaches it.
     */
    public PingResponse isReachable(HostAddress address) throws HostException
    {
        List<String> methods;
        synchronized (this)
        {
            methods = new ArrayList<String>(enabled);
        }
        if (methods.isEmpty())
            throw new HostException("No ping methods are enabled");

        PingResponse response = new PingResponse();
        for (String method : methods)
        {
            PingNotification notification;
            if (METHOD_DEFAULT.equals(method))
                notification = pingDefault(address.getInetAddress(), timeout);
            else
                notification = pingCommand(address.getInetAddress(), timeout);
            if (logger.isDebugEnabled())
                logger.debug(notification.toString());
            response.addNotification(notification);
            if (notification.isReachable())
                break;
        }
        return response;
    }

    private PingNotification pingDefault(InetAddress address, int timeoutMsecs)
    {
        long start = System.currentTimeMillis();
        try
        {
            boolean reachable = address.isReachable(timeoutMsecs);
            return new PingNotification(METHOD_DEFAULT, reachable,
                    System.currentTimeMillis() - start,
                    "InetAddress.isReachable, timeout " + timeoutMsecs + "ms",
                    null);
        }
        catch (IOException e)
        {
            return new PingNotification(METHOD_DEFAULT, false,
                    System.currentTimeMillis() - start, e.getMessage(), e);
        }
    }

    private PingNotification pingCommand(InetAddress address, int timeoutMsecs)
    {
        List<String> command = new ArrayList<String>();
        command.add("ping");
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows"))
        {
            command.addAll(Arrays.asList("-n", "1", "-w",
                    Integer.toString(timeoutMsecs)));
        }
        else
        {
            int seconds = Math.max(1, (timeoutMsecs + 999) / 1000);
            command.addAll(Arrays.asList("-c", "1", "-W",
                    Integer.toString(seconds)));
        }
        command.add(address.getHostAddress());

        long start = System.currentTimeMillis();
        Process process = null;
        try
        {
            process = new ProcessBuilder(command).redirectErrorStream(true)
                    .start();
            String lastLine = "";
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (line.trim().length() > 0)
                    lastLine = line.trim();
            }
            if (!process.waitFor(timeoutMsecs + 2000L, TimeUnit.MILLISECONDS))
            {
                return new PingNotification(METHOD_PING, false,
                        System.currentTimeMillis() - start,
                        "ping command did not finish in time", null);
            }
            int exitCode = process.exitValue();
            return new PingNotification(METHOD_PING, exitCode == 0,
                    System.currentTimeMillis() - start, String.format(
                            "%s: exit code %d, %s", String.join(" ", command),
                            exitCode, lastLine), null);
        }
        catch (IOException e)
        {
            return new PingNotification(METHOD_PING, false,
                    System.currentTimeMillis() - start, e.getMessage(), e);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return new PingNotification(METHOD_PING, false,
                    System.currentTimeMillis() - start, "interrupted", e);
        }
        finally
        {
            if (process != null)
                process.destroy();
        }
    }

    /**
     * Resolves a host name or address text.
     */
    public static HostAddress getByName(String host)
            throws UnknownHostException
    {
        return new HostAddress(InetAddress.getByName(host));
    }

    /**
     * Returns the IP address text of a host, or null if it cannot be resolved.
     */
    public static String getCanonicalAddress(String host)
    {
        try
        {
            return InetAddress.getByName(host).getHostAddress();
        }
        catch (UnknownHostException e)
        {
            return null;
        }
    }

    /**
     * Returns true if both hosts resolve to the same IP address.
     */
    public static boolean addressesAreEqual(String host1, String host2)
    {
        try
        {
            return Arrays.equals(InetAddress.getByName(host1).getAddress(),
                    InetAddress.getByName(host2).getAddress());
        }
        catch (UnknownHostException e)
        {
            return false;
        }
    }

    /**
     * Returns the network prefix length of the local interface address the
     * host resolves to.
     */
    public static int getLocalNetworkPrefix(String host)
            throws UnknownHostException, SocketException, HostException
    {
        InetAddress address = InetAddress.getByName(host);
        NetworkInterface nic = NetworkInterface.getByInetAddress(address);
        if (nic == null)
            throw new HostException(String.format(
                    "%s (%s) is not an address of this host", host,
                    address.getHostAddress()));
        for (InterfaceAddress ia : nic.getInterfaceAddresses())
        {
            if (address.equals(ia.getAddress()))
                return ia.getNetworkPrefixLength();
        }
        throw new HostException(String.format(
                "No network prefix found for %s on interface %s", host,
                nic.getName()));
    }

    /**
     * Returns true if both hosts resolve to addresses of the same family whose
     * first prefixLength bits are equal.
     */
    public static boolean addressesAreInSameSubnet(String host1,
            String host2, int prefixLength) throws UnknownHostException
    {
        byte[] a = InetAddress.getByName(host1).getAddress();
        byte[] b = InetAddress.getByName(host2).getAddress();
        if (a.length != b.length || prefixLength < 0
                || prefixLength > a.length * 8)
            return false;
        int fullBytes = prefixLength / 8;
        for (int i = 0; i < fullBytes; i++)
        {
            if (a[i] != b[i])
                return false;
        }
        int remainingBits = prefixLength % 8;
        if (remainingBits == 0)
            return true;
        int mask = (0xff << (8 - remainingBits)) & 0xff;
        return (a[fullBytes] & mask) == (b[fullBytes] & mask);
    }
}
