/*
 * Mutable holder for one receipt's fields; Lombok @Data generates accessors, equals, hashCode and
 * toString.
 */
package ru.ixravik.uc.uccontainer.model.foiv;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class FoivReceiptData {
    private String fileName;
    private String guid;
    private String arh;
    private String guidArh;
    private LocalDateTime dateTimeArh;
    private String rezArh;
    private String rezArhCode;
    private LocalDateTime dateTimeUv;
    /**
     * Lombok names this boolean's accessors isTaReceipt() and setTaReceipt().
     */
    private boolean isTaReceipt;
}
