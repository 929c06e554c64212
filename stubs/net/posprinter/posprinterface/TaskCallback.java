// Stand-in for the printer vendor's SDK: a binder job's outcome.
package net.posprinter.posprinterface;

public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
