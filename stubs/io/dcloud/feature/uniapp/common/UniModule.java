// Stand-in for the uni-app runtime: a module; the host sets both fields to its page.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public abstract class UniModule {
    public Page mUniSDKInstance;
    public Page mWXSDKInstance;

    public interface Page {
        Context getContext();
    }
}
