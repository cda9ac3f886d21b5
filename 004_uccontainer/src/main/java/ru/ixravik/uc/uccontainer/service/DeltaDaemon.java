package ru.ixravik.uc.uccontainer.service;

/**
 * Поток, служащий для создания демонов, пометка которых призвана облегчить их диагностику
 */
public class DeltaDaemon extends Thread {
    
    public static final String NAME_PREFIX = "delta_daemon_";

    public DeltaDaemon(Runnable target) {
        super(target);
        // Daemon, so this thread never keeps the JVM from exiting.
        this.setDaemon(true);
    }

    @Override
    public String toString() {
        return NAME_PREFIX + "[" + super.toString() + "]";
    }

    
}
