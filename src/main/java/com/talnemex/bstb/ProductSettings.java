/*
 * Holds one compile-time flag that marks Ethernet as enabled.
 */
package com.talnemex.bstb;

public class ProductSettings {
    public static final boolean ETHERNET_ENABLED = true;
}
