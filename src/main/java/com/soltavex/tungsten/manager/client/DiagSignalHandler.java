/*
 * Installs a handler for a named OS signal through sun.misc.Signal, printing and carrying on if
 * installation throws. When a signal arrives, the handler prints a message and ends the JVM with
 * status 0 on SIGINT, and does nothing for other signals.
 */
package com.soltavex.tungsten.manager.client;

import sun.misc.Signal;
import sun.misc.SignalHandler;

class DiagSignalHandler implements SignalHandler
{
    // Installs a handler for the named signal.
    public static DiagSignalHandler install(String signalName)
    {
        Signal diagSignal = new Signal(signalName);
        DiagSignalHandler diagHandler = new DiagSignalHandler();
        try
        {
            Signal.handle(diagSignal, diagHandler);
        }
        catch (Exception e)
        {
            System.out.println("Ignoring exception=" + e);
        }
        return diagHandler;
    }

    public void handle(Signal sig)
    {
        // valueOf throws IllegalArgumentException when the signal text matches no SignalValue
        // constant.
        SignalValue val = SignalValue.valueOf(sig.toString());

        if (val == SignalValue.SIGINT)
        {
            System.out.println("\nExiting...");
            System.exit(0);
        }
    }
}
