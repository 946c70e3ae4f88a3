// Stand-in for Capacitor's mark on the methods that the web code may call.
package com.getcapacitor;

public @interface PluginMethod {}
