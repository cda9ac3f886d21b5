/*
 * Declares agreement operations on a document identified by idDoc. These cover reading agreement
 * responses for one or many documents, adding, updating and deleting visas, updating an
 * agreement's status, and listing users who have access. Most methods return a reactive
 * Mono<Result>. Adding an agreement, the deletions by document, and the shell state and DTO
 * queries are plain synchronous calls.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.util.List;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.dto.report.ShellRepAgreementDto;
import ru.ixravik.uc.plugin.conveyor.dto.report.ShellRepAgreementState;
import ru.ixravik.uc.plugin.conveyor.model.Result;

public interface AgreementService {

  public Mono<Result> getAgreementResponse(String idDoc);

  public Mono<Result> getAgreementResponseList(List<String> idDocs);

  public void addAgreement(String idDoc, String srcJSON);

  public Mono<Result> addVisaAgreement(String idDoc, List<String> userIds);

  public Mono<Result> deleteVisaAgreement(Long id);

  public void deleteAllVisaByIdDoc(String idDoc);

  public void deleteAgreementByIdDoc(String idDoc);

  /**
   * Takes the new status, a comment and a flag about opening the shell, all as nullable wrapper
   * types.
   */
  public Mono<Result> updateAgreement(String idDoc, Integer status, String comment, Boolean isOpenDelta);

  public Mono<Result> updateStatusAgreement(String idDoc, int status);

  public Mono<Result> updateVisa(Long id, Integer status, Long userId, String comment);

  public Mono<Result> getUsersListWithAccess(String roles);

  public ShellRepAgreementState getShellRepAgreementState(String idDoc);

  public List<ShellRepAgreementDto> getShellRepAgreementDtoList(String idDoc);

}
