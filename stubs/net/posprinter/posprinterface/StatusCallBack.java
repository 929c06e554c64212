// Replaces the printer vendor's SDK (no registry serves it): told when a Bluetooth link drops.
package net.posprinter.posprinterface;

public interface StatusCallBack {
    void onDsiconnect();
}
