/* Stand-in for the uni-app (DCloud) SDK, not the real one: only what the plug-ins and the host stand-in call. */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Weex's own JSMethod also declares alias().
     */
    boolean uiThread() default true;
}
