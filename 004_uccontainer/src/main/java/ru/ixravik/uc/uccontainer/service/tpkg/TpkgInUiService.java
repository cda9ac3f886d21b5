/*
 * Declares the UI operations on incoming packages: filtered, paged lists of packages and of the
 * files inside one package, plus filter values, file opening and downloads. Each list method is
 * paired with a count method that takes the same filters without page and size. The methods ending
 * in Net, and downloadInPackages, return an HTTP response instead of a Result.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.http.ResponseEntity;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;

public interface TpkgInUiService {
    Result getTransportPackageIn(String guid, LocalDateTime[] dateCreate, Integer[] typeIds, Integer[] receiveMethodIds, Integer[] stateIds, Integer[] taskIds, Integer page, Integer size);

    Result getTransportPackageInCount(String guid, LocalDateTime[] dateCreate, Integer[] typeIds, Integer[] receiveMethodIds, Integer[] stateIds, Integer[] taskIds);

    Result getTransportPackageInFiles(Integer tpkgInId, Integer page, Integer size);

    Result getTransportPackageInFilesCount(Integer tpkgInId);

    Result openFile(Integer fileId);

    ResponseEntity<Object> openFileNet(Integer fileId);

    Result downloadFiles(List<Integer> fileIds, String archiveName);

    ResponseEntity<Object> downloadFilesNet(List<Integer> fileIds);

    ResponseEntity<Object> downloadInPackages(List<Integer> tpkgInIds);

    Result getFilters();

    Result getTpkgInDtoList(Long dateFrom, Long dateTo, UiParams uiParams);

    Number getCountTpkgIn(UiParams uiParams);
}
