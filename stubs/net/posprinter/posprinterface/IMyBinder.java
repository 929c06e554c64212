// Stand-in for the printer vendor's SDK: the printer service's binder. Its jobs run on one thread in the order
// asked (ReadBuffer() belongs to that thread), each ending in OnSucceed or OnFailed; with no open port they fail.
package net.posprinter.posprinterface;

import android.content.Context;

import java.util.LinkedList;

public interface IMyBinder {
    void ConnectBtPort(String address, Context context, TaskCallback callback, StatusCallBack status);

    void ConnectNetPort(String ip, int port, TaskCallback callback);

    void ConnectUsbPort(Context context, String path, TaskCallback callback);

    void DisconnectCurrentPort(TaskCallback callback);

    void WriteSendData(TaskCallback callback, ProcessData data);

    /** forReply: an answer will be read, so what the printer sent before and is unread yet is dropped. */
    void WriteSendData(TaskCallback callback, boolean forReply, ProcessData data);

    void ClearBuffer();

    /** Waits at most that many seconds for the printer's next bytes, and adds them to ReadBuffer(). */
    void Acceptdatafromprinter(TaskCallback callback, int seconds);

    LinkedList<byte[]> ReadBuffer();
}
