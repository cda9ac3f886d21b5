package ru.ixravik.uc.uccontainer.model.db.organization;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Параметры подключения к личному кабинету для API: без логина и пароля.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LkEpvvConnectionParamsApiDto {
    private Long id;
    private String name;
    private String url;
    private String receiveReceiptPeriod;
    private String cryptcp;
}
