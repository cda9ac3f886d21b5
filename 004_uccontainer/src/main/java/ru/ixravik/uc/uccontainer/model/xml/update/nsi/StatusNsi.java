package ru.ixravik.uc.uccontainer.model.xml.update.nsi;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Состояние классификатора в центре обновлений; sort задает порядок в списке (сначала
 * доступные обновления).
 */
@Getter
@AllArgsConstructor
public enum StatusNsi {
    /** загружено обновление, не установленное в справочники */
    UPDATE(1),
    /** обновление нужно скачать */
    DOWNLOAD(2),
    /** загруженная версия актуальна */
    UPDATED(3);

    private final int sort;
}
