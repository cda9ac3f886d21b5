/*
 * Enumerates the states an outgoing package can be in, each with a numeric id, a short code and a
 * Russian display name. Callers look a state up by position or by id, or derive one from a
 * processed receipt. In that last case the receipt type picks a pair of outcomes, the result code
 * picks one of the pair, and each decision is logged.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.uc.uccontainer.exception.LkReceiptStateException;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptTypeEnum;

/**
 * Статусы исходящих т-упаковок
 */
public enum TpkgOutStateEnum {
    /**
     * Declaration order matters because getByOrdinal indexes by position. Ids 0 to 15 match their
     * positions, while UNKNOWN (-1) sits last at position 16.
     */
    FORMING(0, "fp", "Формирование"),
    FORMED(1, "f", "Сформирован"),
    SENDED(2, "c", "Отправлен"),
    RECEVED(3, "r", "Принят"),
    NOT_RECEVED(4, "d", "Не принят"),
    NEED_SIGN(5, "si", "Требуется подпись"),
    NEED_ENCRYPT(6, "en", "Требуется шифрование"),
    LOADED(7, "zg", "Загружен"),
    NOT_LOADED(8, "no", "Не загружен"),
    PROCESSING(9, "pr", "Принят в обработку"),
    NOT_PROCESSING(10, "np", "Не принят в обработку"),
    REGISTERED(11, "zr", "Зарегистрирован"),
    NOT_REGISTERED(12, "nz", "Отклонено"),
    FORMING_ERROR(13, "fe", "Ошибка формирования"),
    SUCCESS(14, "su", "Успешно"),
    ERROR(15, "er", "Ошибка"),
    UNKNOWN(-1, "un", "Статус упаковки не определен");


    private static final Logger log = LoggerFactory.getLogger(TpkgOutStateEnum.class);
    private final Integer id;
    private final String code;
    private final String name;

    TpkgOutStateEnum(Integer id, String code, String name) {
        this.id = id;
        this.code = code;
        this.name = name;
    }


    /**
     * Any position outside 0 to 16 gives UNKNOWN instead of an exception; for example, 20 gives
     * UNKNOWN.
     */
    public static TpkgOutStateEnum getByOrdinal(int ordinal) {
        if (ordinal < 0 || values().length <= ordinal)
            return TpkgOutStateEnum.UNKNOWN;

        return values()[ordinal];
    }

    public static TpkgOutStateEnum getById(Integer id) {
        // The guard bounds ids by the count of constants, 17, so ids 0 to 16 reach the loop, while
        // -1 returns null here rather than UNKNOWN; 16 passes the guard but matches no id and also
        // ends in null.
        if (id < 0 || values().length <= id)
            return null;

        // Matches by the stored id using equals, not by position, so for example getById(7) scans
        // until LOADED and returns it.
        for (TpkgOutStateEnum value : values()) {
            if (value.getId().equals(id))
                return value;
        }
        return null;
    }

    /**
     * По квитанции определяем статус исходящей упаковки
     *
     * @param tpkgInFile (обрабатываемая квитанция)
     * @return TpkgOutStateEnum (статус исходящей упаковки)
     */
    public static TpkgOutStateEnum getTpkgOutStateByLkReceipt(TpkgInFile tpkgInFile) throws LkReceiptStateException {
        log.info("Начало определения статуса исх.упаковки {}, квитанция:{}", tpkgInFile.getGuidTpkg(), tpkgInFile.getGuid());

        // Each branch checks the receipt type id against one known receipt type, then compares the
        // result code with "0000", which gives the positive state of that pair; any other code
        // gives the negative one.
        if (tpkgInFile.getReceiptTypeId().equals(ReceiptTypeEnum.IESZ.getId())) {
            if (tpkgInFile.getCodeResult().equals("0000")) {
                log.info("Определен статус - Загружен");
                return LOADED;
            } else {
                log.info("Определен статус - Не загружен");
                return NOT_LOADED;
            }

        } else if (tpkgInFile.getReceiptTypeId().equals(ReceiptTypeEnum.IESR1.getId())) {
            if (tpkgInFile.getCodeResult().equals("0000")) {
                log.info("Определен статус - В обработке");
                return PROCESSING;
            } else {
                log.info("Определен статус - не принят в обработку");
                return NOT_PROCESSING;
            }

        } else if (tpkgInFile.getReceiptTypeId().equals(ReceiptTypeEnum.IESR2.getId())) {
            // An IESR2 receipt decides registration: "0000" gives REGISTERED, any other code
            // NOT_REGISTERED.
            if (tpkgInFile.getCodeResult().equals("0000")) {
                log.info("Определен статус - зарегистрировано");
                return REGISTERED;
            } else {
                log.info("Определен статус - отклонено");
                return NOT_REGISTERED;
            }
        } else if (tpkgInFile.getReceiptTypeId() == ReceiptTypeEnum.IESS1.getId()) {
            // An IESS1 receipt leads to the same two outcomes as IESR2.
            if (tpkgInFile.getCodeResult().equals("0000")) {
                log.info("Определен статус - зарегистрировано");
                return REGISTERED;
            } else {
                log.info("Определен статус - отклонено");
                return NOT_REGISTERED;
            }
        }

        // Receipt types other than the four handled above end here, so callers get
        // LkReceiptStateException rather than UNKNOWN and must handle it.
        throw new LkReceiptStateException("Не удается определить статус исх.упаковки по данной квитанции");
    }


    /**
     * The stored id matches ordinal() for every constant except UNKNOWN, which has id -1 but
     * position 16.
     */
    public Integer getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
