/*
 * Parses a "host:port" address, optionally prefixed with a file, http or https scheme, into a
 * checked host, port and protocol, and turns lists of such addresses to and from comma-joined
 * strings. The constructor strips the scheme, splits the rest on colons, takes the last piece as
 * the port and rejoins the earlier pieces as the host, so bracketed IPv6 hosts keep their inner
 * colons. Hosts must resolve through InetAddress unless bracketed, and ports must lie in 1..65535.
 * Reachability checks open a socket with a one-second connect timeout and skip IPv6 hosts.
 */
package kd.bos.mc.init;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.SSLSocketFactory;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class MCAddress {

    private String host;
    private int port;
    /**
     * Holds the scheme without "://", or null when the address had none.
     */
    private String protocol;
    private String param;

    public static final String DELIMITER = ":";
    private static final int SOCKET_TIMEOUT = 1000;
    private static final String PROTOCOL_REGEX = "(file|http|https):[\\\\/]+";
    private static final Log LOGGER = LogFactory.getLog(MCAddress.class);

    public MCAddress(String url) throws UnknownHostException {
        if(StringUtils.isEmpty(url)) {
            throw new UnknownHostException("Got empty address.");
        }
        url = url.trim();
        Pattern protocolPattern = Pattern.compile(PROTOCOL_REGEX);
        Matcher matcher = protocolPattern.matcher(url);
        if (matcher.find()) {
            String info = matcher.group();
            this.protocol = info.split(DELIMITER)[0];
            url = url.replace(info, StringUtils.getEmpty());
        }
        String[] components = url.split(DELIMITER);
        int len = components.length;
        // A bare host with no colon gives one piece and is rejected. With exactly three pieces,
        // e.g. "h:80:x", only the first two are kept, giving host "h" and port "80". Four or more
        // pieces, as "[::1]:8080" splits into "[", "", "1]", "8080", are rejoined into host
        // "[::1]".
        if (len < 2) {
            throw new UnknownHostException("Invalid address: " + url);
        } else if(len == 3) {
            components = Arrays.copyOf(components, 2);
            len = components.length;
        }
        String host = String.join(DELIMITER, Arrays.copyOf(components, len - 1));
        if (!isValidHost(host)) {
            throw new UnknownHostException("Invalid host: " + host);
        }
        String port = components[len - 1];
        if (!isValidPort(port)) {
            throw new UnknownHostException("Invalid port: " + port);
        }
        this.host = host;
        this.port = Integer.parseInt(port);
    }

    public String getProtocol() {
        return this.protocol;
    }

    public String getHost() {
        return this.host;
    }

    public int getPort() {
        return this.port;
    }

    public String toString() {
        return convert(false);
    }

    public String convert(boolean withProtocol) {
        String url = toString(Collections.singletonList(this));
        if (withProtocol) {
            // Addresses parsed without a scheme are rendered as http.
            String scheme = StringUtils.isEmpty(this.protocol) ? "http" : this.protocol;
            url = scheme + "://" + url;
        }
        return url;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MCAddress)) {
            return false;
        }
        MCAddress other = (MCAddress)obj;
        return getHost().equals(other.getHost()) && getPort() == other.getPort();
    }

    public boolean isValidSocket() {
        try {
            checkValidSocket();
            return true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            return false;
        }
    }

    /**
     * Returns at once for bracketed IPv6 hosts; otherwise throws IOException if the connect fails
     * or takes longer than SOCKET_TIMEOUT ms. The socket is only connected and then closed, with
     * no data sent.
     */
    public void checkValidSocket() throws IOException {
        if (isIpv6(host)) {
            return;
        }
        try (Socket socket = SSLSocketFactory.getDefault().createSocket()) {
            socket.connect(new InetSocketAddress(host, port), SOCKET_TIMEOUT);
        }
    }

    private static boolean isIpv6(String host) {
        return host.startsWith("[") && host.endsWith("]");
    }

    /**
     * Stops at the first unreachable address, so later ones are not probed; an empty list yields
     * true.
     */
    public static boolean isValidSocket(List<MCAddress> addresses) {
        for (MCAddress address : addresses) {
            if (!address.isValidSocket()) {
                return false;
            }
        }
        return true;
    }

    public static void checkValidSocket(List<MCAddress> addresses) throws IOException {
        for (MCAddress address : addresses) {
            address.checkValidSocket();
        }
    }

    public static boolean isValidHost(String host) {
        // Bracketed IPv6 text is accepted without parsing its contents.
        if (isIpv6(host)) {
            return true;
        }
        try {
            // Names may be looked up through DNS here, so this check can block; names that cannot
            // be resolved return false.
            InetAddress ipAddress = InetAddress.getByName(host);
            return StringUtils.isNotEmpty(ipAddress.getHostAddress());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidPort(String port) {
        if(StringUtils.isEmpty(port) || !StringUtils.isNumeric(port)) {
            return false;
        }
        return isValidPort(Integer.parseInt(port));
    }

    public static boolean isValidPort(int port) {
        return port > 0 && port <= 65535;
    }

    public static List<MCAddress> convert(String urls) throws UnknownHostException {
        List<MCAddress> addresses = new ArrayList<>(2);
        if(StringUtils.isEmpty(urls)) {
            return addresses;
        }
        // Splits on both ';' and ','; any entry that fails to parse makes the whole call throw,
        // including an empty middle segment as in "a:1;;b:2".
        for (String url : urls.split("[;,]")) {
            addresses.add(new MCAddress(url));
        }
        return addresses;
    }

    public static String toString (List<? extends MCAddress> addresses) {
        if (addresses.isEmpty()) {
            return StringUtils.getEmpty();
        }
        // Duplicates are dropped and entries sorted as strings, e.g. [b:2, a:1, b:2] gives
        // "a:1,b:2"; string order puts "h:10" before "h:9".
        return addresses.stream().map((a) -> a.getHost() + DELIMITER + a.getPort()).distinct().sorted()
                .collect(Collectors.joining(","));
    }

}
