/*
 * Data holder that pairs the oes fields with the tp fields and a list of ReceiptDto entries.
 * Lombok's @Data generates getters, setters, equals, hashCode and toString from every field.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutFileState;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutState;

@Data
public class AcknowledgmentConsolidatedDto {

    private Integer rowNumber;
    private Long id;
    private String okudNumber;
    private String oesName;
    /**
     * The state is typed as the TpkgOutFileState enum here. The full DTO keeps its state as a
     * plain String.
     */
    private TpkgOutFileState oesState;
    private String taskName;

    private LocalDateTime oesDateSend;
    private LocalDateTime oesDateCreate;
    private String reportType;
    private String registrationNumber;
    private LocalDate reportDate;

    private String oesGuid;

    private String tpGuid;
    private String tpName;
    private TpkgOutState tpState;
    private String dirNameOut;

    /**
     * The list has no fixed length, unlike the three separate receipt fields in
     * AcknowledgmentFullDto. Its contents take part in the generated equals and hashCode.
     */
    private List<ReceiptDto> receipts;

    private String tpRegNum;
    private String reportId;
}
