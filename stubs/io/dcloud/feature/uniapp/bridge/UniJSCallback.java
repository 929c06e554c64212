// Stand-in for the uni-app runtime (no registry serves it): hands a module's results to JS.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    /** The callback stays usable for later values. */
    void invokeAndKeepAlive(Object data);
}
