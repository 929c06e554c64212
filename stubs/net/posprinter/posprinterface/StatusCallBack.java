// Stand-in for the printer vendor's SDK: told when a Bluetooth link drops.
package net.posprinter.posprinterface;

public interface StatusCallBack {
    void onDsiconnect();
}
