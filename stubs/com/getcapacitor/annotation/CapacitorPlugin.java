// Stand-in for Capacitor's annotation of the same name (the host that loads these plugins is not
// served here as a build): the plugin's name for the page, and its permission aliases.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name() default "";

    Permission[] permissions() default {};
}
