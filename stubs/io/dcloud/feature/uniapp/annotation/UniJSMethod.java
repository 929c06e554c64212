// Stand-in for the uni-app runtime: marks a module method that a page calls from JS.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UniJSMethod {
    boolean uiThread() default true;
}
