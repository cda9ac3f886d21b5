package ru.ixravik.uc.uccontainer.model.dto.devextreme;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Класс для работы с группировками DEvExtreme
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class GroupDE {
    private String selector; //Заполняется наименованием поля в грид, по которому осуществляется группировка
    private String groupInterval;
    /**
     * Boxed Boolean, so Lombok names the accessors getIsExpanded and setIsExpanded; null means
     * unset.
     */
    private Boolean isExpanded;
}
