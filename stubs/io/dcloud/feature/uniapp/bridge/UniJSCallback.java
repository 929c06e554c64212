// Stand-in for the uni-app runtime: hands a module's results to JS.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    /** Like invoke, but the callback stays usable for later values. */
    default void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
