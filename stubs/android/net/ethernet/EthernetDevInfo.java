package android.net.ethernet;

/**
 * Stand-in for the box firmware's Ethernet device settings that the redbox editor sets: connect
 * mode (0 manual, 1 DHCP) and the manual addresses.
 */
public class EthernetDevInfo {
    private int mConnectMode;
    private String mIpAddress;
    private String mGateWay;
    private String mDnsAddr;
    private String mNetMask;

    public void setConnectMode(int mode) {
        mConnectMode = mode;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public void setGateWay(String gateWay) {
        mGateWay = gateWay;
    }

    public void setDnsAddr(String dnsAddr) {
        mDnsAddr = dnsAddr;
    }

    public void setNetMask(String netMask) {
        mNetMask = netMask;
    }
}
