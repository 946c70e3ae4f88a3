// Stand-in for Capacitor's annotation that names a plugin.
package com.getcapacitor.annotation;

public @interface CapacitorPlugin {
    String name();
}
