package android.net;

/**
 * Stand-in for the box firmware's interface of an Ethernet configuration that takes listeners.
 */
public interface IEthernetListenManager {
    void addListener(EthernetManager.Listener listener);

    void removeListener(EthernetManager.Listener listener);
}
