/*
 * Settings DTO that defaults to archive mode, unused, and 600 days for both the archive and delete
 * thresholds; Lombok supplies the constructors and remaining accessors, while the hand-written
 * setters and getter turn null inputs into defaults.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Настройки автоматического архивирования или удаления для классификатора.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ClassifierAutodelDto {
    public enum OPERATION {
        arch, // архивировать
        del // удалить
    }

    private static final Integer DEFAULT_DAY_COUNT = 600;

    private OPERATION oper = OPERATION.arch;
    private Boolean isUsed = false; // будет использоваться для обработки
    private Integer archDayCount = DEFAULT_DAY_COUNT; // по умолчанию DEFAULT_DAY_COUNT
    private Integer delDayCount = DEFAULT_DAY_COUNT; // по умолчанию DEFAULT_DAY_COUNT

    private String destination;

    /**
     * Parses by exact constant name, so "arch" and "del" work but "ARCH" throws
     * IllegalArgumentException; null falls back to arch.
     */
    public void setOper(String operStr) {
        if (operStr == null) {
            this.oper = OPERATION.arch;
        } else {
            this.oper = OPERATION.valueOf(operStr);
        }
    }
    public void setOper(OPERATION operation) {
        if (operation == null) {
            this.oper = OPERATION.arch;
        } else {
            this.oper = operation;
        }
    }
    /**
     * Returns false when isUsed is null and never returns null.
     */
    public Boolean getIsUsed() {
        return Boolean.TRUE.equals(this.isUsed);
    }
}
