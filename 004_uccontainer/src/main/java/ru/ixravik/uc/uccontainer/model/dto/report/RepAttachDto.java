package ru.ixravik.uc.uccontainer.model.dto.report;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Вложение отчета: номер по порядку, имя и тип файла, размер, примечание.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RepAttachDto {
    private Long id;
    private Integer npp;
    private String fileName;
    private String fileType;
    private Long fileLength;
    private String prim;
}
