package ru.ixravik.uc.uccontainer.model.dto.report;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Пользователь и признак его доступа к отчету.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserAccessReportDto {
    private Long userId;
    private String userName;
    private boolean access;
}
