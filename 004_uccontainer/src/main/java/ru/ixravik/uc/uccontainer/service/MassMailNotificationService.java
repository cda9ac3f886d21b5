/*
 * Declares the email notifications about outgoing packages and their files, signers, reports, and
 * send errors followed by automatic deletion. It also declares a plain send to a string of
 * addresses and the certificate-expiry messages. The two expiry methods differ in who receives the
 * mail: the users who turned the notice on, or one given owner address.
 */
package ru.ixravik.uc.uccontainer.service;

import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSignUser;

public interface MassMailNotificationService {

    /**
     * deleted states whether the failed outgoing package was removed.
     */
    void notifyOnSendErrorAutoDelTpkgOut(TpkgOut tpkgOut, String errText, boolean deleted);

    void notifyTpkgOut(TpkgOut tpkgOut, TpkgInFile tpkgInFile);

    void notifyTpkgOutFile(TpkgOut tpkgOut);

    void notifyTpkgOutFile(Integer tpkgOutId);

    void notifyTpkgOutFile(TpkgOutFile tpkgOutFile, TpkgInFile tpkgInFile);

    void notifyReport(Report report);

    void notifyTpkgOutSignUser(TpkgOut tpkgOut, TpkgOutSignUser tpkgOutSignUser);

    void sendEmail(String emailAddresses, String subject, String text);

    /** Об истечении ключа сертификата замещения подписи: пользователям, включившим уведомления КриптоПро. */
    void sendEmailSignerReplacementExpiration(String text);

    /** Об истечении ключа личного сертификата КриптоПро: на адрес владельца профиля. */
    void sendEmailPrivateCertExpiration(String email, String text);
}
