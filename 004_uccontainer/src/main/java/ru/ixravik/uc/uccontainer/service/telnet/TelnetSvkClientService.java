/*
 * Declares how the rest of the application checks, opens and closes a telnet-based authorization
 * on the SVK host, either from the application's current telnet settings or from settings passed
 * in, with the manual check reporting its outcome as a Result.
 */
package ru.ixravik.uc.uccontainer.service.telnet;

import java.io.IOException;

import ru.ixravik.uc.uccontainer.exception.TelnetConnectionException;
import ru.ixravik.uc.uccontainer.exception.TelnetSettingsException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.TelnetSettings;

public interface TelnetSvkClientService {
    void autoCheckAndAuthenticateTelnet();
    Result checkAndAuthenticateTelnet(TelnetSettings telnetSettings);
    void connectSvk() throws TelnetConnectionException, TelnetSettingsException;
    boolean connectSvk(TelnetSettings telnetSettings) throws TelnetConnectionException, TelnetSettingsException;
    boolean isConnectedSVK() throws IOException;
    void disconnectSVK() throws IOException;
}
