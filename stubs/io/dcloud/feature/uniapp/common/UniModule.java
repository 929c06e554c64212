// Stand-in for the uni-app runtime: a native module; the host sets both fields to the
// page that made it.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;
}
