// Replaces the printer vendor's SDK (no registry serves it): the outcome of a job that the binder ran.
package net.posprinter.posprinterface;

public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
