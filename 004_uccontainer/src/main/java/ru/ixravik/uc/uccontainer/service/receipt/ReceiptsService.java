package ru.ixravik.uc.uccontainer.service.receipt;

import ru.ixravik.uc.uccontainer.model.LkReceipt;
import ru.ixravik.uc.uccontainer.model.db.receipt.Receipt;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ESODReceipt;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatus;

/**
 * Stores receipts and updates the state of outgoing packages, their files and reports based on
 * those receipts. The two saveLkReceipt overloads differ in their last String argument: the first
 * takes a conveyor id, the second a path to the unzipped receipts.
 */
public interface ReceiptsService {
    /**
     * Добавление квитанции в БД
     * @param lkReceipt данные по полученной квитанции из ЛК
     * @param xmlFile xml-файл с данными, получаемый из ЛК ЕПВВ
     * @param tpkgInFile запись в TPKG_IN_FILE для файла, на основании которого получена квитанция
     * @param receiptStatus квитанция статуса готовности
     * @param esodReceipt информация из файла document.xml о документе
     * @param conveyorId идентификатор конвейера
     * @return сохраненная квитанция
     */
    Receipt saveLkReceipt(LkReceipt lkReceipt, String xmlFile, TpkgInFile tpkgInFile, ReceiptStatus receiptStatus, ESODReceipt esodReceipt, String conveyorId);

    /**
     * Создание новой квитанции в БД  и связанными атрибутами
     *
     * @param lkReceiptType       тип квитанции
     * @param id                  id
     * @param correlationId       correlationId из квитанции
     * @param tpkgInFile          запись TPKG_IN_FILE, из которого получены данные квитанции
     * @param receiptStatus       квитанция status.xml, полученная из Л.К. ЕПВВ
     * @param esodReceipt         данные о документе, полученные из Л.К. ЕПВВ
     * @param archiveReceiptsPath путь к разархивированным квитанциям
     * @return сохраненная квитанция
     */
    Receipt saveLkReceipt(ReceiptTypeEnum lkReceiptType, String id, String correlationId,
                                 TpkgInFile tpkgInFile,
                                 ReceiptStatus receiptStatus,
                                 ESODReceipt esodReceipt,
                                 String archiveReceiptsPath);

    /**
     * Удаление всех записей в таблице квитанций, связанных с tpkgIn
     * @param tpkgInId идентификатор входящей упаковки
     */
    void deleteByTpkgInId(Integer tpkgInId);

    /**
     * Deletes all receipts linked to the given incoming package. Same effect as deleteByTpkgInId,
     * but it takes the entity instead of its id.
     */
    void deleteByTpkgIn(TpkgIn tpkgIn);

    /**
     * Deletes all receipts linked to the given outgoing package.
     */
    void deleteByTpkgOut(TpkgOut tpkgOut);

    /**
     * Deletes all receipts linked to the outgoing package with this id.
     */
    void deleteByTpkgOutId(Integer tpkgOutId);

    /**
     * Удаление квитанций, связанных с отчетом
     * @param report отчет
     */
    void deleteByReport(Report report);

    /**
     * Установка состояния исходящей упаковки исходя из квитанций
     * @param tpkgOut исходящая упаковка
     */
    void setNewStateOfTpkgOutByReceipts(TpkgOut tpkgOut);

    /**
     * Установка состояния файла исходящей упаковки исходя из квитанций
     * @param tpkgOutFile файл исходящей упаковки
     */
    void setNewStateOfTpkgOutFileByReceipts(TpkgOutFile tpkgOutFile);

    /**
     * Установка состояния отчета исходя из квитанций
     * @param report отчет
     */
    void setNewStateOfReportByReceipts(Report report);

}
