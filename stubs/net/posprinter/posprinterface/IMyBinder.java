// Stand-in for the printer vendor's SDK: the service's binder. Its jobs run on one thread (ReadBuffer()'s) in the
// order asked, each ending in OnSucceed or OnFailed; with no open port they fail.
package net.posprinter.posprinterface;

import android.content.Context;

import java.util.LinkedList;

public interface IMyBinder {
    void ConnectBtPort(String address, Context context, TaskCallback callback, StatusCallBack status);

    void ConnectNetPort(String ip, int port, TaskCallback callback);

    void ConnectUsbPort(Context context, String path, TaskCallback callback);

    void DisconnectCurrentPort(TaskCallback callback);

    void WriteSendData(TaskCallback callback, ProcessData data);

    /** forReply: an answer will be read, so what came before and is unread is dropped. */
    void WriteSendData(TaskCallback callback, boolean forReply, ProcessData data);

    void ClearBuffer();

    /** Waits up to that many seconds for the printer's next bytes, and adds them to ReadBuffer(). */
    void Acceptdatafromprinter(TaskCallback callback, int seconds);

    LinkedList<byte[]> ReadBuffer();
}
