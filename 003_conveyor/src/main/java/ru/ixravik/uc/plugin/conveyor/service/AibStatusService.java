/*
 * Declares operations on metadata statuses linked to Excel paths and sheets: reading, saving and
 * deleting status entries, and finding the users allowed to access them. Only the two access
 * lookups return Mono. getExcelAccess returns a raw HTTP response.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import org.springframework.http.ResponseEntity;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.model.Result;

public interface AibStatusService {

  public Result getStatusMeta(String excelpath, String metacode, String sheetname);

  public Result saveStatusMeta(String idDoc, String srcJSON, Long status, Long metacode, Long treepath, String importId, String excelpath);

  public Result deleteStatusMeta(Long id);

  public Mono<Result> getStatusMetaWithAccess(String idDoc);

  public Mono<Result> getUsersWithAccess(String idDoc, Long status, Long metacode, Long treepath);

  public ResponseEntity<Object> getExcelAccess();

}
