package ru.ixravik.uc.uccontainer.model.dto.api.tpkg;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Файл исходящей упаковки в API расширений: поля таблицы tpkg_out_file и распоряжения СКЗИ для файла и вложенных файлов.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TpkgOutFileApiDto {
    private Integer id;
    private Integer tpkgId;
    private String repType;
    private Integer stateId;
    private String fileName;
    private String guid;
    private String okud;
    private String regn;
    private String filn;
    private LocalDate dateReport;
    private LocalDateTime dateCreate;
    private Long reportId;
    private String formCode;
    private CryptParams cryptParams;
    private List<CryptoOrder> cryptoOrders;
}
