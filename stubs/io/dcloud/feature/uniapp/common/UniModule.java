// Stand-in for the uni-app runtime: a module; the host sets both fields to its page, and calls onActivityDestroy
// as it closes.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public abstract class UniModule {
    public Page mUniSDKInstance;
    public Page mWXSDKInstance;

    public void onActivityDestroy() {
    }

    public interface Page {
        Context getContext();
    }
}
