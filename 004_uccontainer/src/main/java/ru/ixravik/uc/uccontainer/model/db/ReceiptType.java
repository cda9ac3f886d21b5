package ru.ixravik.uc.uccontainer.model.db;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Строка справочника uncl_core.receipt_type, как ее читают запросы JDBC.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReceiptType {
    private int id;
    private String code;
    private String name;
}
