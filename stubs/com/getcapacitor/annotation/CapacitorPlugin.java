// Stand-in for Capacitor's annotation of the same name (the host that loads these plugins is not
// served here as a build): the plugin's name for the page, its permission aliases, and the request
// codes of the activity results it takes.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name() default "";

    Permission[] permissions() default {};

    int[] requestCodes() default {};
}
