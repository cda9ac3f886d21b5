package ru.ixravik.uc.uccontainer.model.db.signer;

import java.util.UUID;

public abstract class APFileCode {
    public static final String AP_DOC = "AP_DOC"; //Документ запроса результатов мероприятий
    public static final String AP_SIG = "AP_SIG"; //Подпись DEP к запросу результатов мероприятий
    public static final String DRAFT = "DRAFT"; //Несохраненные черновики документов для сохранения в БД при отправке пакета

    /**
     * Gives a new value on every call because of the random UUID. For example, code AP_DOC gives
     * "DRAFT.AP_DOC." followed by a fresh UUID.
     */
    public static String getDraftCode(String code){
        return DRAFT + "." + code + "." + UUID.randomUUID().toString();
    }

}
