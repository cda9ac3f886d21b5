/*
 * Query contract behind an acknowledgment listing. It supplies distinct values for filter lists,
 * consolidated rows paged by offset and limit together with their total count, rows for a single
 * TpkgOut id, and full rows, all driven by UiParams.
 */
package ru.ixravik.uc.uccontainer.repo.tpackage;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.dto.AcknowledgmentConsolidatedDto;
import ru.ixravik.uc.uccontainer.model.dto.AcknowledgmentFullDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;

public interface AcknowledgmentUiRepo {

    List<String> getDistinctCodeEs(boolean reverse);

    List<String> getDistinctOesStateName(boolean reverse);

    List<String> getDistinctRegNum(boolean reverse);

    List<String> getDistinctTaskName(boolean reverse);

    List<String> getDistinctReportDate(boolean reverse);

    List<String> getDistinctTpkgOutStateName(boolean reverse);

    /**
     * Offset and limit page the result; getCountOes takes the same UiParams to give the total
     * behind those pages.
     */
    List<AcknowledgmentConsolidatedDto> getOess(Long offset, Long limit, UiParams uiParams);

    List<AcknowledgmentConsolidatedDto> getOessByOneTpkgOut(Long tpkgOutId);

    Long getCountOes(UiParams uiParams);

    List<AcknowledgmentFullDto> getAcknFull(UiParams uiParams);

}
