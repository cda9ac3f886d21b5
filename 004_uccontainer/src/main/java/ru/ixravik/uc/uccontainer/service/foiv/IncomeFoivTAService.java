/*
 * Declares how an incoming package archive, given as a temporary zip path, is processed. The
 * context passed in is an organisation id, a package type id, the real file name, the receive
 * method, a timestamp, and sender and recipient BIC codes. The two overloads differ only by a
 * trailing LkMessage. Both return an Integer and may fail with PluginSkziRequestException.
 */
package ru.ixravik.uc.uccontainer.service.foiv;

import java.nio.file.Path;
import java.time.LocalDateTime;

import ru.ixravik.uc.uccontainer.exception.PluginSkziRequestException;
import ru.ixravik.uc.uccontainer.model.LkMessage;
import ru.ixravik.uc.uccontainer.model.db.tpackage.ReceiveMethodEnum;

public interface IncomeFoivTAService {
    Integer processIncomeTA(Integer ulOrgId,
                         Integer tpkgTypeId,
                         String fileRealName,
                         Path tempZipFullName,
                         ReceiveMethodEnum receiveMethodEnum,
                         LocalDateTime dateTime,
                         String fromBicCode,
                         String toBicCode) throws PluginSkziRequestException;

    Integer processIncomeTA(Integer ulOrgId,
                                   Integer tpkgTypeId,
                                   String fileRealName,
                                   Path tempZipFullName,
                                   ReceiveMethodEnum receiveMethodEnum,
                                   LocalDateTime dateTime,
                                   String fromBicCode,
                                   String toBicCode,
                                   LkMessage lkMessage) throws PluginSkziRequestException;
}
