/*
 * Contract for the acknowledgment screen: fetching stored, archived or package files, filter value
 * lists, paged and counted Oes rows, the rows of one package, and an Excel export returned as an
 * HTTP response.
 */
package ru.ixravik.uc.uccontainer.service;

import org.springframework.http.ResponseEntity;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;

public interface AcknowledgmentService {

    Result downloadInFile(String dirNameIn, String fileName);
    /**
     * In the implementation, archive picks the archive directory as the base instead of the
     * storage directory, and the two-argument form passes false.
     */
    Result downloadInFile(String dirNameIn, String fileName, boolean archive);
    Result downloadTpkgFile(String tpkgGuid, String fileName);
    Result getFilters();
    Result getOes(Long skip, Long take, UiParams uiParams);
    Number getCountOes(UiParams uiParams);
    /**
     * The boolean flags choose between the consolidated and full export and whether Oes, receipt
     * data and the caller's filters are included.
     */
    ResponseEntity<Object> downloadExcel(boolean consolidated, boolean withOes,
                                         boolean withReceipt, boolean withFilters,
                                         UiParams uiParams, String fileName, boolean ignoreReceiptRows);
    Result getOessOneTpkg(Long tpkgOutId);

}
