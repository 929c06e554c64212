// Stand-in for the printer vendor's SDK: the outcome of a job that the binder ran.
package net.posprinter.posprinterface;

public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
