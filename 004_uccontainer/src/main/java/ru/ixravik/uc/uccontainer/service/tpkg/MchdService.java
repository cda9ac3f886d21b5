package ru.ixravik.uc.uccontainer.service.tpkg;

import ru.ixravik.uc.uccontainer.exception.AddMCHDException;
import ru.ixravik.uc.uccontainer.model.db.profiledb.CryptoproPrivateCert;
import ru.ixravik.uc.uccontainer.model.db.signer.SignerReplacement;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;

public interface MchdService {

   /**
    * Добавить машиночитаемую доверенность к упаковке по настройкам профиля
    * @param tpkgOutId идентификатор упаковки
    * @param tpkgOut данные упаковки
    * @param cryptoproPrivateCertUC сертификат под кем формируется отчёт.
    * @throws AddMCHDException ошибка создания или сохранения мчд в упаковке
    */
   void addMCHDFromProfileSettings(long tpkgOutId, TpkgOut tpkgOut, CryptoproPrivateCert cryptoproPrivateCertUC) throws AddMCHDException;

   /**
    * This variant takes an existing signature instead of a certificate. It has the same name as
    * the certificate overload, so a literal null as the third argument is ambiguous and will not
    * compile; cast it to the intended type.
    */
   void addMCHDFromProfileSettings(long tpkgOutId, TpkgOut tpkg, TpkgOutSign existTpkgOutSign) throws AddMCHDException;

   /**
    * Добавить машиночитаемую доверенность к упаковке по настройкам
    * @param tpkgOutId идентификатор упаковки
    * @param tpkgOut данные упаковки
    * @param rep szi replacement Доверенности
    * @throws AddMCHDException ошибка создания или сохранения МЧД в упаковке
    */
   void addMCHDFromSystemSettings(long tpkgOutId, TpkgOut tpkgOut, SignerReplacement rep) throws AddMCHDException;
}
