// Stand-in for the uni-app runtime: hands a module's results to JS.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    /** The callback stays usable. */
    default void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
