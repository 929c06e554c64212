// Stand-in for the printer vendor's SDK: what a send writes.
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
