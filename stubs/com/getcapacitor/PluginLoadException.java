// Stand-in for Capacitor's PluginLoadException (stubs/, see README).
package com.getcapacitor;

public class PluginLoadException extends Exception {

    public PluginLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
