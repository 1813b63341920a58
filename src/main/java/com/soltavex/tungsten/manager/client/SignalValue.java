/*
 * Signal names DiagSignalHandler maps with valueOf; only SIGINT triggers an action there.
 */
package com.soltavex.tungsten.manager.client;

enum SignalValue
{
    SIGINT,
    SIGQUIT,
    SIGSEGV,
    SIGUSR2,
    SIGALRM,
    SIGTERM,
    SIGCONT,
    SIGSTOP,
    SIGTSTP,
    SIGTTIN,
    SIGTTOU,
    SIGXCPU,
    SIGVTALRM,
    SIGPROF;
}
