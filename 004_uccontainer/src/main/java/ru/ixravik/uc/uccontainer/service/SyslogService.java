/*
 * Sends extended log actions and events to syslog; each send reports success as a boolean.
 */
package ru.ixravik.uc.uccontainer.service;

import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.logger.LogEventExt;

public interface SyslogService {
    boolean isReady();
    boolean sendLogActionExt(LogActionExt logActionExt);
    boolean sendLogEventExt(LogEventExt logEventExt);
}
