// Stand-in for the printer vendor's SDK: gives the byte arrays that a send writes, in order.
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
