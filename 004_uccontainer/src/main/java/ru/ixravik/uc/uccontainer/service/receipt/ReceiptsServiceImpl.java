/*
 * Turns incoming receipts into stored Receipt rows and removes receipts linked to packages or
 * reports. The first saveLkReceipt derives the receipt type from the LK receipt, its status and
 * any ESOD result code, then hands off to the second. The second fills the entity and looks up the
 * outgoing package whose guid equals the correlation id; when found, it derives package,
 * package-file and report states from the receipt type and code result before saving. The delete
 * methods fetch matching receipts and pass them to deleteAll. setNewStatesAfterDeleteReceipt loads
 * the report, outgoing package and outgoing file a receipt points to and passes each found one to
 * its state method.
 */
package ru.ixravik.uc.uccontainer.service.receipt;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.model.LkReceipt;
import ru.ixravik.uc.uccontainer.model.db.receipt.Receipt;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptStateEnum;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptTypeEnum;
import ru.ixravik.uc.uccontainer.model.db.report.RepStatusEnum;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgIn;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgInFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFile;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileStateEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ESODReceipt;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatus;
import ru.ixravik.uc.uccontainer.repo.ReceiptRepository;
import ru.ixravik.uc.uccontainer.repo.report.ReportRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutFileRepoCrud;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepoCrud;
import ru.ixravik.uc.uccontainer.service.lk.ApplicationA;
import ru.ixravik.uc.uccontainer.utils.ReceiptUtils;

@Service
public class ReceiptsServiceImpl implements ReceiptsService {
    private static final Logger log = LoggerFactory.getLogger(ReceiptsServiceImpl.class);

    /**
     * Repositories injected through the constructor; the outgoing-package and outgoing-file
     * repositories are queried by findById with int values, which is why long ids taken from a
     * receipt are narrowed before lookup.
     */
    private final TpkgOutFileRepoCrud tpkgOutFileRepoCrud;
    private final ReportRepository reportRepository;
    private final TpkgOutRepoCrud tpkgOutRepoCrud;
    private final ReceiptRepository receiptRepository;

    public ReceiptsServiceImpl(final TpkgOutFileRepoCrud tpkgOutFileRepoCrud,
                               final ReportRepository reportRepository,
                               final TpkgOutRepoCrud tpkgOutRepoCrud,
                               final ReceiptRepository receiptRepository) {
        this.tpkgOutFileRepoCrud = tpkgOutFileRepoCrud;
        this.reportRepository = reportRepository;
        this.tpkgOutRepoCrud = tpkgOutRepoCrud;
        this.receiptRepository = receiptRepository;
    }


    /**
     * Создание квитанции по квитанции из ЛК
     *
     * @param lkReceipt     - Квитанция из ЛК
     * @param correlationId - Идентификатор корреляции
     * @param tpkgInFile    - Файл входящей упаковки
     */
    @Override
    public Receipt saveLkReceipt(LkReceipt lkReceipt, String correlationId, TpkgInFile tpkgInFile, ReceiptStatus receiptStatus, ESODReceipt esodReceipt, String defaultEsodText) {
        // Stays null unless every link from the ESOD receipt down to its result code is present,
        // so a missing receipt, header or acknowledgement info just means no ESOD code is passed
        // on.
        String esodResultCode = null;
        if (esodReceipt != null && esodReceipt.getHeader() != null && esodReceipt.getHeader().getAcknowledgementInfo() != null && esodReceipt.getHeader().getAcknowledgementInfo().getResultCode() != null) {
            esodResultCode = esodReceipt.getHeader().getAcknowledgementInfo().getResultCode();
        }

        // receiptStatus is dereferenced here without a check, so it must be non-null; the type is
        // chosen from the LK receipt, the status value and the ESOD code, which may be null.
        ReceiptTypeEnum receiptTypeEnum = ReceiptUtils.identifyReceiptType(lkReceipt, receiptStatus.getStatus(), esodResultCode);
        // Only the LK receipt's id is kept, as the receipt guid; the other arguments are passed
        // through unchanged.
        return saveLkReceipt(receiptTypeEnum, lkReceipt.getId(), correlationId, tpkgInFile, receiptStatus, esodReceipt, defaultEsodText);
    }

    /**
     * Builds and persists one receipt. receiptType and codeResult must be set before the state
     * helpers run, because each helper branches on both; receiptState is written as RECEIVED first
     * but is always replaced by ACKNOWLEDGED or NOT_ACKNOWLEDGED below. The method returns the
     * same instance it passed to save.
     */
    @Override
    public Receipt saveLkReceipt(ReceiptTypeEnum receiptTypeEnum, String guid, String correlationId, TpkgInFile tpkgInFile, ReceiptStatus receiptStatus, ESODReceipt esodReceipt, String defaultEsodText) {
        log.info("saveLkReceipt()");
        Receipt receipt = new Receipt();

        receipt.setReceiptType(receiptTypeEnum);
        receipt.setReceiptState(ReceiptStateEnum.RECEIVED);
        receipt.setGuid(guid);
        // The status timestamp is converted through the zone of ZonedDateTime.now(), the system
        // default zone, to a local date-time for the creation date.
        receipt.setDateCreate(receiptStatus.getDateTime().atZone(ZonedDateTime.now().getZone()).toLocalDateTime());
        String codeResult = ReceiptUtils.getCodeResult(receiptStatus, esodReceipt);

        receipt.setCodeResult(codeResult);
        String resultText = ReceiptUtils.getEsodResultText(esodReceipt, defaultEsodText);
        // The stored result text is the description ApplicationA gives for the code result, built
        // together with the text ReceiptUtils derives from the ESOD receipt and defaultEsodText.
        receipt.setResult(ApplicationA.getDescriptionByCode(codeResult, resultText));
        receipt.setState(receiptStatus.getStatus());

        // tpkgInFile must be non-null; its file id and package id are cast to long for the
        // receipt's incoming links.
        receipt.setTpkgInFileId((long) tpkgInFile.getId());
        receipt.setTpkgInId((long) tpkgInFile.getTpkgId());

        receipt.setCorrelationId(correlationId);

        // The correlation id is matched against the guid of an outgoing package; a match links the
        // receipt to that package and marks it ACKNOWLEDGED, no match leaves tpkgOutId and the
        // three derived states unset here and marks it NOT_ACKNOWLEDGED.
        Optional<TpkgOut> tpkgOutOptional = tpkgOutRepoCrud.findByGuidTpkg(correlationId);
        if (tpkgOutOptional.isPresent()) {
            receipt.setTpkgOutId((long) tpkgOutOptional.get().getId());
            // Example: an IESR2 receipt with code result "0001" gets NOT_REGISTERED, REJECTED and
            // TALK_NOT_REGISTERED; an IESR1 receipt with "0000" gets PROCESSING, PROCESSING and
            // TALK_RECEIVED.
            receipt.setTpkgOutStateEnum(getTpkgOutStateByReceipt(receipt));
            receipt.setTpkgOutFileStateEnum(getTpkgOutFileStateByReceipt(receipt));
            receipt.setRepStatusEnum(getReportStatusByReceipt(receipt));

            receipt.setReceiptState(ReceiptStateEnum.ACKNOWLEDGED);
        } else {
            receipt.setReceiptState(ReceiptStateEnum.NOT_ACKNOWLEDGED);
        }

        // Saved once, after every field including the derived states is set.
        receiptRepository.save(receipt);
        return receipt;
    }

    /**
     * Maps receipt type and code result to an outgoing-package state: for IESZ, IESR1, IESR2 and
     * IESS1 a code result equal to "0000" takes the first branch and any other code the second;
     * IESR2 and IESS1 map alike. Both receiptType and codeResult must be non-null because equals
     * is called on them.
     */
    private TpkgOutStateEnum getTpkgOutStateByReceipt(final Receipt receipt) {
        log.info("Начало определения статуса исх.упаковки {}, квитанция:{}", receipt.getCorrelationId(), receipt.getGuid());
        if (receipt.getReceiptType().equals(ReceiptTypeEnum.IESZ)) {
            if (receipt.getCodeResult().equals("0000")) {
                log.info("Определен статус - Загружен");
                return TpkgOutStateEnum.LOADED;
            } else {
                log.info("Определен статус - Не загружен");
                return TpkgOutStateEnum.NOT_LOADED;
            }
        } else if (receipt.getReceiptType().equals(ReceiptTypeEnum.IESR1)) {
            if (receipt.getCodeResult().equals("0000")) {
                log.info("Определен статус - В обработке");
                return TpkgOutStateEnum.PROCESSING;
            } else {
                log.info("Определен статус - не принят в обработку");
                return TpkgOutStateEnum.NOT_PROCESSING;
            }
        } else if (receipt.getReceiptType().equals(ReceiptTypeEnum.IESR2)) {
            if (receipt.getCodeResult().equals("0000")) {
                log.info("Определен статус - зарегистрировано");
                return TpkgOutStateEnum.REGISTERED;
            } else {
                log.info("Определен статус - отклонено");
                return TpkgOutStateEnum.NOT_REGISTERED;
            }
        } else if (receipt.getReceiptType().equals(ReceiptTypeEnum.IESS1)) {
            if (receipt.getCodeResult().equals("0000")) {
                log.info("Определен статус - зарегистрировано");
                return TpkgOutStateEnum.REGISTERED;
            } else {
                log.info("Определен статус - отклонено");
                return TpkgOutStateEnum.NOT_REGISTERED;
            }
        } else {
            // Any other type returns the state already on the receipt, so the field keeps its
            // current value.
            return receipt.getTpkgOutStateEnum();
        }
    }

    /**
     * Same branching as the package-state helper but yields file states, with REJECTED rather than
     * NOT_REGISTERED for an IESR2 or IESS1 receipt whose code is not "0000".
     */
    private TpkgOutFileStateEnum getTpkgOutFileStateByReceipt(final Receipt receipt) {
        log.info("Начало определения статуса файла исх.упаковки {}, квитанция:{}", receipt.getCorrelationId(), receipt.getGuid());
        if (receipt.getReceiptType().equals(ReceiptTypeEnum.IESZ)) {
            if (receipt.getCodeResult().equals("0000")) {
                log.info("Определен статус - Загружен");
                return TpkgOutFileStateEnum.LOADED;
            } else {
                log.info("Определен статус - Не загружен");
                return TpkgOutFileStateEnum.NOT_LOADED;
            }
        } else if (receipt.getReceiptType().equals(ReceiptTypeEnum.IESR1)) {
            if (receipt.getCodeResult().equals("0000")) {
                log.info("Определен статус - В обработке");
                return TpkgOutFileStateEnum.PROCESSING;
            } else {
                log.info("Определен статус - не принят в обработку");
                return TpkgOutFileStateEnum.NOT_PROCESSING;
            }
        } else if (receipt.getReceiptType().equals(ReceiptTypeEnum.IESR2)) {
            if (receipt.getCodeResult().equals("0000")) {
                log.info("Определен статус - зарегистрировано");
                return TpkgOutFileStateEnum.REGISTERED;
            } else {
                log.info("Определен статус - отклонено");
                return TpkgOutFileStateEnum.REJECTED;
            }
        } else if (receipt.getReceiptType().equals(ReceiptTypeEnum.IESS1)) {
            if (receipt.getCodeResult().equals("0000")) {
                log.info("Определен статус - зарегистрировано");
                return TpkgOutFileStateEnum.REGISTERED;
            } else {
                log.info("Определен статус - отклонено");
                return TpkgOutFileStateEnum.REJECTED;
            }
        } else {
            return receipt.getTpkgOutFileStateEnum();
        }
    }

    /**
     * Same branching again for report states; IESR1 with "0000" maps to TALK_RECEIVED, and IESR2
     * and IESS1 share TALK_REGISTERED and TALK_NOT_REGISTERED.
     */
    private RepStatusEnum getReportStatusByReceipt(final Receipt receipt) {
        log.info("Начало определения статуса отчета в исх.упаковке {}, квитанция:{}", receipt.getCorrelationId(), receipt.getGuid());
        if (receipt.getReceiptType().equals(ReceiptTypeEnum.IESZ)) {
            if (receipt.getCodeResult().equals("0000")) {
                log.info("Определен статус - Загружен");
                return RepStatusEnum.TALK_LOADED;
            } else {
                log.info("Определен статус - Не загружен");
                return RepStatusEnum.TALK_NOT_LOADED;
            }
        } else if (receipt.getReceiptType().equals(ReceiptTypeEnum.IESR1)) {
            if (receipt.getCodeResult().equals("0000")) {
                log.info("Определен статус - В обработке");
                return RepStatusEnum.TALK_RECEIVED;
            } else {
                log.info("Определен статус - не принят в обработку");
                return RepStatusEnum.TALK_NOT_RECEIVED;
            }
        } else if (receipt.getReceiptType().equals(ReceiptTypeEnum.IESR2)) {
            if (receipt.getCodeResult().equals("0000")) {
                log.info("Определен статус - зарегистрировано");
                return RepStatusEnum.TALK_REGISTERED;
            } else {
                log.info("Определен статус - отклонено");
                return RepStatusEnum.TALK_NOT_REGISTERED;
            }
        } else if (receipt.getReceiptType().equals(ReceiptTypeEnum.IESS1)) {
            if (receipt.getCodeResult().equals("0000")) {
                log.info("Определен статус - зарегистрировано");
                return RepStatusEnum.TALK_REGISTERED;
            } else {
                log.info("Определен статус - отклонено");
                return RepStatusEnum.TALK_NOT_REGISTERED;
            }
        } else {
            // Other types return the report status already on the receipt, leaving it unchanged.
            return receipt.getRepStatusEnum();
        }
    }


    /**
     * The Integer id is unboxed and widened to long, so a null id throws NullPointerException
     * before the query runs.
     */
    @Override
    public void deleteByTpkgInId(final Integer tpkgInId) {
        deleteAll(receiptRepository.findAllByTpkgInId((long) tpkgInId));
    }

    @Override
    public void deleteByTpkgIn(final TpkgIn tpkgIn) {
        deleteAll(receiptRepository.findAllByTpkgInId((long) tpkgIn.getId()));
    }

    @Override
    public void deleteByTpkgOut(final TpkgOut tpkgOut) {
        deleteAll(receiptRepository.findAllByTpkgOutId((long) tpkgOut.getId()));
    }

    @Override
    public void deleteByTpkgOutId(final Integer tpkgOutId) {
        deleteAll(receiptRepository.findAllByTpkgOutId((long) tpkgOutId));
    }

    /**
     * The report id goes to the query without a cast, unlike the package variants above.
     */
    @Override
    public void deleteByReport(final Report report) {
        log.debug("delete receipts by report {}", report);
        deleteAll(receiptRepository.findAllByReportId(report.getId()));
    }

    /**
     * Only the latest receipt of the package, as chosen by findLastReceipOfTpkgOut, is considered;
     * a package with no receipts is left as is.
     */
    @Override
    public void setNewStateOfTpkgOutByReceipts(final TpkgOut tpkgOut) {
        Optional<Receipt> receiptOptional = receiptRepository.findLastReceipOfTpkgOut(tpkgOut.getId());

        if (receiptOptional.isPresent()) {
            setNewStateTpkgOutByLastReceipt(tpkgOut, receiptOptional.get());
        }
    }

    private void setNewStateTpkgOutByLastReceipt(final TpkgOut tpkgOut, final Receipt receipt) {

    }

    @Override
    public void setNewStateOfTpkgOutFileByReceipts(final TpkgOutFile tpkgOutFile) {

    }

    @Override
    public void setNewStateOfReportByReceipts(final Report report) {

    }

    /**
     * Removes the given receipts in one repository call; each delete method above funnels through
     * here.
     */
    public void deleteAll(final List<Receipt> receipts) {
        receiptRepository.deleteAll(receipts);
    }

    /**
     * Revisits the entities a receipt is linked to; each of the three links is optional and
     * handled on its own, in the order report, outgoing package, outgoing file.
     */
    public void setNewStatesAfterDeleteReceipt(final Receipt receipt) {

        // A null receipt is logged as a warning and ignored rather than throwing.
        if (receipt == null) {
            log.warn("receipt is not set");
            return;
        }
        log.debug("setNewStatesAfterDeleteReceipt: {}", receipt);
        if (receipt.getReportId() != null) {
            Optional<Report> reportOptional = reportRepository.findById(receipt.getReportId());
            reportOptional.ifPresent(this::setNewStateOfReportByReceipts);
        }
        if (receipt.getTpkgOutId() != null) {
            // The receipt stores long ids while this repository is queried with int, so intValue
            // narrows them; an id that is set but not found is skipped.
            Optional<TpkgOut> tpkgOutOptional = tpkgOutRepoCrud.findById(receipt.getTpkgOutId().intValue());
            tpkgOutOptional.ifPresent(this::setNewStateOfTpkgOutByReceipts);
        }
        if (receipt.getTpkgOutFileId() != null) {
            Optional<TpkgOutFile> tpkgOutFileOptional = tpkgOutFileRepoCrud.findById(receipt.getTpkgOutFileId().intValue());
            tpkgOutFileOptional.ifPresent(this::setNewStateOfTpkgOutFileByReceipts);
        }
    }
}
