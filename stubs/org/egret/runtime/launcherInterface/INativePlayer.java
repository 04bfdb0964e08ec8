// Stand-in for the Egret runtime's native player interface (the engine can't be had).
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /** A native function that the script side calls by name with one string. */
    interface INativeInterface {
        void callback(String message);
    }
}
