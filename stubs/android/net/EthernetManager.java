package android.net;

/**
 * Stand-in, for compiling, of the box firmware's EthernetManager, whose members differ from the
 * SDK's: only the members that the connectivity code calls. At run time the SDK's own class is
 * loaded, so the firmware-only members fail there and the code's own fallbacks answer.
 */
public class EthernetManager {
    public interface Listener {
        void onAvailabilityChanged(String iface, boolean isAvailable);
    }

    private IpConfiguration mConfiguration = new IpConfiguration();

    public IpConfiguration getConfiguration() {
        return mConfiguration;
    }

    public void setConfiguration(IpConfiguration configuration) {
        mConfiguration = configuration;
    }

    public DhcpInfo getDhcpInfo() {
        return new DhcpInfo();
    }

    public boolean isAvailable() {
        return true;
    }

    public void addListener(Listener listener) {
    }

    public void removeListener(Listener listener) {
    }
}
