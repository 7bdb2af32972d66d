package android.net.newapi;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the box firmware's network address helpers: parses numeric addresses only, with
 * no name look-up.
 */
public class NetworkUtils {
    /**
     * Returns the address written as a dotted IPv4 quad or an IPv6 literal; anything else is an
     * IllegalArgumentException.
     */
    public static InetAddress numericToInetAddress(String address) {
        try {
            if (address.contains(":")) {
                return InetAddress.getByName(address);
            }
            String[] parts = address.split("\\.", -1);
            if (parts.length != 4) {
                throw new IllegalArgumentException("Not a numeric address: " + address);
            }
            byte[] bytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                if (!parts[i].matches("[0-9]{1,3}") || Integer.parseInt(parts[i]) > 255) {
                    throw new IllegalArgumentException("Not a numeric address: " + address);
                }
                bytes[i] = (byte) Integer.parseInt(parts[i]);
            }
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }

    /**
     * Counts the leading one bits of a netmask; a mask whose ones are not contiguous is an
     * IllegalArgumentException.
     */
    public static int netmaskToPrefixLength(Inet4Address netmask) {
        byte[] bytes = netmask.getAddress();
        int mask = ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
        int prefixLength = Integer.bitCount(mask);
        if (Integer.numberOfTrailingZeros(mask) != 32 - prefixLength) {
            throw new IllegalArgumentException("Non-contiguous netmask: " + netmask.getHostAddress());
        }
        return prefixLength;
    }
}
