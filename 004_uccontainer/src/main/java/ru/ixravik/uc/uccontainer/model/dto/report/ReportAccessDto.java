package ru.ixravik.uc.uccontainer.model.dto.report;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;

/**
 * Признаки доступа к просмотру отчетов
 * Можно задавать много признаков одновременно (дата+бик+пользователь ...)
 */

@Data
public class ReportAccessDto {

    /**
     * Пользователь
     */
    String user;

    /**
     * коды форм, по которым даем просмотр отчета
     */
    List<String> formCodes;

    /**
     * БИКи, по которым даем просмотр отчета
     */
    List<String> bics;

    /**
     * Разрешения на просмотр ограничиваем начиная с какой даты
     */
    LocalDate dateReportAfter;



}
