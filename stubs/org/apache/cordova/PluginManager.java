// Stand-in for Cordova's PluginManager (stubs/, see README): the app loads no Cordova plugin.
package org.apache.cordova;

public class PluginManager {}
