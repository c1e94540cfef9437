/*
 * Gathers host and process helpers: hostname lookup, a single-instance lock file that holds the
 * process id, the log directory taken from a log4j appender, checks on whether a name resolves to
 * this machine, a MAC-based host key, and a main-class lookup. The host key is computed in layers.
 * It first tries the interface that would carry traffic to a target host, formatted by
 * formatMacAddress. If that fails, it joins the sorted MACs of all interfaces. If that also fails,
 * it falls back to the canonical hostname with "Unknown" as the default. Each method is static and
 * stateless apart from the shutdown hook that lockInstance registers.
 */
package com.sensorsdata.analytics.common.utils;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.FileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides utils related to environments
 */
public class EnvUtils {

    private static final Logger logger = LoggerFactory.getLogger(EnvUtils.class);

    private EnvUtils() {}

    /**
     * Get canonical hostname of localhost machine
     * @return canonical hostname
     * @throws UnknownHostException
     */
    public static String getCanonicalHostName() throws UnknownHostException {
        InetAddress ia = InetAddress.getLocalHost();
        String hostName = ia.getCanonicalHostName();
        // An empty resolved name is turned into UnknownHostException, so callers see one failure
        // type.
        if (StringUtils.isEmpty(hostName)) {
            throw new UnknownHostException("Hostname is empty.");
        }
        return hostName;
    }

    /**
     * Get canonical hostname of localhost machine, will not throw UnknownHostException
     * @param defaultHostname if at any case the hostname cannot be resolved, will return defaultHostname
     * @return canonical hostname, returns defaultHostname if UnknownHostException thrown
     */
    public static String getCanonicalHostName(String defaultHostname) {
        // Unlike the throwing variant, this one does not check for an empty name; only
        // UnknownHostException leads to defaultHostname.
        try {
            InetAddress ia = InetAddress.getLocalHost();
            return ia.getCanonicalHostName();
        } catch (UnknownHostException e) {
            // ignore
        }
        return defaultHostname;
    }

    /**
     * Given lockFile path, try to obtain a lock on it
     * @param lockFile path to lock file
     * @return true if the lock is aquired, false otherwise
     */
    public static boolean lockInstance(final String lockFile) {
        try {
            final File file = new File(lockFile);
            final RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            // tryLock returns null when another process holds the lock. If this JVM already holds
            // an overlapping lock, it throws OverlappingFileLockException, which the catch below
            // turns into false.
            final FileLock fileLock = randomAccessFile.getChannel().tryLock();
            if (fileLock != null) {
                // Writes the process id from getMyPid at the start of the file.
                randomAccessFile.write(getMyPid().getBytes());
                // The lock and file stay open for the life of the process; at exit the hook
                // releases the lock, closes the file and deletes it.
                Runtime.getRuntime().addShutdownHook(new Thread() {
                    @Override
                    public void run() {
                        try {
                            fileLock.release();
                            randomAccessFile.close();
                            Files.delete(Paths.get(lockFile));
                        } catch (Exception e) {
                            logger.error("Unable to remove lock file: " + lockFile, e);
                        }
                    }
                });
                return true;
            }
        } catch (Exception e) {
            logger.error("Unable to create and/or lock file: " + lockFile, e);
        }
        return false;
    }

    public static String getMyPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // Takes the text before the first "@" in the runtime name, e.g. "12345@host" gives
        // "12345".
        return name.split("@")[0];
    }

    public static String getLoggerOutputPathFromAllAppenders(org.apache.log4j.Logger logger) {
        String path = null;
        Enumeration appenders = logger.getAllAppenders();
        while (appenders.hasMoreElements()) {
            Appender appender = (Appender) appenders.nextElement();
            // Only the first DailyRollingFileAppender attached to the given logger is used;
            // without one the method returns null.
            if (appender instanceof DailyRollingFileAppender) {
                path = ((FileAppender) appender).getFile();
                break;
            }
        }
        if (path == null) {
            return null;
        }
        // Cuts the file name off and keeps the trailing separator, e.g. "/var/log/app/run.log"
        // gives "/var/log/app/".
        return path.substring(0, path.lastIndexOf(Paths.get(path).getFileName().toString()));
    }

    public static boolean isThisMyIpAddress(String hostname) {
        // Check if the address is a valid special local or loop back
        InetAddress addr;
        try {
            addr = InetAddress.getByName(hostname);
        } catch (UnknownHostException e) {
            return false;
        }

        if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
            return true;
        }

        // Check if the address is defined on any interface
        try {
            // Any other address counts only if some local interface is bound to it; a lookup error
            // gives false.
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    public static boolean isSameHost(String hostname1, String hostname2) {
        // Two names that both resolve to this machine match even when their addresses differ, e.g.
        // "localhost" and this host's LAN address.
        if (isThisMyIpAddress(hostname1) && isThisMyIpAddress(hostname2)) {
            return true;
        }
        try {
            InetAddress addr1 = InetAddress.getByName(hostname1);
            InetAddress addr2 = InetAddress.getByName(hostname2);
            // Otherwise each name resolves to a single address and the two addresses are compared;
            // a resolution failure is logged and gives false.
            return addr1.equals(addr2);
        } catch (Exception e) {
            logger.error("check same host " + hostname1 + " ," + hostname2 + " failed", e);
        }
        return false;
    }

    /**
     * Get the network interface that will be chosen when access the target.
     *
     * @param target The destination address
     */
    private static NetworkInterface getInterfaceByTarget(String target) {
        try (final DatagramSocket socket = new DatagramSocket()) {
            // Connecting a UDP socket sends no packet; it only picks a route, so getLocalAddress
            // reveals the outgoing interface's address. Port 0 serves only for this connect.
            socket.connect(InetAddress.getByName(target), 0);
            return NetworkInterface.getByInetAddress(socket.getLocalAddress());
        } catch (SocketException | UnknownHostException e) {
            logger.warn("Get network interface by target '" + target + "' failed", e);
        }
        return null;
    }

    /**
     * Format MAC address as XX:XX:XX:XX:XX:XX
     *
     * @throws SocketException If an I/O error occurs.
     */
    private static String formatMacAddress(NetworkInterface network) throws SocketException {
        StringBuilder macAddress = new StringBuilder();
        byte[] address = network.getHardwareAddress();
        // Can be null
        if (address == null) {
            return null;
        }
        for (int i = 0; i < address.length; i++) {
            // A Byte formatted with %X is shown unsigned, so (byte)0xAB prints as "AB" and the six
            // bytes join as "0A:1B:2C:3D:4E:AB".
            macAddress.append(String.format("%02X%s", address[i], i < address.length - 1 ? ":" : ""));
        }
        return macAddress.toString();
    }

    private static String getMacAddressByTarget(String target) {
        NetworkInterface network = getInterfaceByTarget(target);
        if (network != null) {
            try {
                return formatMacAddress(network);
            } catch (SocketException e) {
                logger.warn("Get mac address by target '" + target + "' failed", e);
            }
        }
        return null;
    }

    public static String getHostKeyFromMacAddress(String targetHost) {
        try {
            String address = getMacAddressByTarget(targetHost);
            if (address != null) {
                return address;
            }
            // Without a MAC for the target's interface, every interface that has a hardware
            // address contributes one.
            Enumeration<NetworkInterface> networkList = NetworkInterface.getNetworkInterfaces();
            List<String> list = new ArrayList<>();
            for (NetworkInterface network : Collections.list(networkList)) {
                String mac = formatMacAddress(network);
                if (mac != null) {
                    list.add(mac);
                }
            }
            // Sorting makes the joined key independent of the order in which interfaces are
            // enumerated, e.g. "0A:...;1B:...".
            Collections.sort(list);
            return StringUtils.join(list, ';');
        } catch (Exception e) {
            logger.warn("Get mac address for host key failed", e);
            // Any failure in either path falls back to the canonical hostname, or "Unknown" if the
            // name cannot be resolved.
            return getCanonicalHostName("Unknown");
        }
    }

    public static String getMainClassName() {
        for (Map.Entry<String, String> entry : System.getenv().entrySet()) {
            // The first environment variable whose name starts with JAVA_MAIN_CLASS wins;
            // iteration order decides between several.
            if (entry.getKey().startsWith("JAVA_MAIN_CLASS")) {
                return entry.getValue();
            }
        }
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            // Without such a variable, the value of the user.dir property, which is the working
            // directory, is returned; the exception is thrown only if neither is found.
            if (entry.getKey() instanceof String && ((String) entry.getKey()).equals("user.dir")) {
                return (String) entry.getValue();
            }
        }
        throw new IllegalStateException("Cannot determine main class.");
    }
}
