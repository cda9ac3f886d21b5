/*
 * Runs the approval workflow of a report document. Each document id has one agreement record and
 * an ordered list of visa (approver) records, and each visa carries a decision code and a
 * visa-status code looked up from reference repositories. Most mutating methods save through the
 * repositories and then rebuild the answer with getResultResponse, which reloads the agreement and
 * its visas and marks the current user's entries as owned. Serial agreements hand consideration
 * from one visa num to the next, while parallel agreements put every pending visa under
 * consideration at once. Whenever the report-level outcome changes, sendUpdateAgreementToShell
 * builds a per-visa summary and pushes it, keyed by a report number from the key-value store,
 * through the delta controller.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.controller.ReportReestrDeltaController;
import ru.ixravik.uc.plugin.conveyor.dao.KeyValue;
import ru.ixravik.uc.plugin.conveyor.dao.NfoTypeDto;
import ru.ixravik.uc.plugin.conveyor.dao.NsiRepStatusAgreement;
import ru.ixravik.uc.plugin.conveyor.dao.NsiRepTypeAgreement;
import ru.ixravik.uc.plugin.conveyor.dao.NsiStatusVisaAgreement;
import ru.ixravik.uc.plugin.conveyor.dao.NsiVisaAgreement;
import ru.ixravik.uc.plugin.conveyor.dao.ReportAgreementDto;
import ru.ixravik.uc.plugin.conveyor.dao.ReportRegister;
import ru.ixravik.uc.plugin.conveyor.dao.ReportTypeDto;
import ru.ixravik.uc.plugin.conveyor.dao.UserDto;
import ru.ixravik.uc.plugin.conveyor.dao.UserStatusMetaDto;
import ru.ixravik.uc.plugin.conveyor.dao.VisaAgreementDto;
import ru.ixravik.uc.plugin.conveyor.dao.repo.KeyValueRepo;
import ru.ixravik.uc.plugin.conveyor.dao.repo.NfoTypeRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.NsiRepStatusAgreementRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.NsiRepTypeAgreementRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.NsiStatusVisaAgreementRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.NsiVisaAgreementRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.ReportAgreementRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.UserStatusMetaRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.VisaAgreementRepository;
import ru.ixravik.uc.plugin.conveyor.dto.AgreementResponseDto;
import ru.ixravik.uc.plugin.conveyor.dto.report.ShellRepAgreementDto;
import ru.ixravik.uc.plugin.conveyor.dto.report.ShellRepAgreementState;
import ru.ixravik.uc.plugin.conveyor.dto.report.ShellReportAgreementsDto;
import ru.ixravik.uc.plugin.conveyor.model.Result;

/**
 * Spring bean with field-injected dependencies. Apart from the static logger, every field is an
 * injected bean, so state shared between calls lives only in the repositories.
 */
@Service
public class AgreementServiceImpl implements AgreementService {

    @Autowired
    ReportAgreementRepository reportAgreementRepository;

    @Autowired
    VisaAgreementRepository visaAgreementRepository;

    @Autowired
    UserInfoService userInfoService;

    /**
     * Used in two ways: ReportRegister reads document metadata through it, and
     * sendUpdateAgreementToShell maps a document id to the shell report number through the key
     * "xbrl." + idDoc.
     */
    @Autowired
    KeyValueRepo keyValueRepo;

    @Autowired
    UserStatusMetaRepository userStatusMetaRepository;
    @Autowired
    NfoTypeRepository nfoTypeRepository;

    /**
     * Called as an ordinary bean, only from sendUpdateAgreementToShell, to deliver agreement
     * updates.
     */
    @Autowired
    ReportReestrDeltaController reportReestrDeltaController;

    /**
     * Decides whether a bearer token is attached to the update sent by sendUpdateAgreementToShell.
     */
    @Autowired
    SecurityService securityService;

    /**
     * This and the next three repositories resolve reference entries by the numeric codes of the
     * nested enums. The setters store the looked-up entity, not the code.
     */
    @Autowired
    NsiRepTypeAgreementRepository nsiRepTypeAgreementRepository;

    @Autowired
    NsiRepStatusAgreementRepository nsiRepStatusAgreementRepository;

    @Autowired
    NsiVisaAgreementRepository nsiVisaAgreementRepository;

    @Autowired
    NsiStatusVisaAgreementRepository nsiStatusVisaAgreementRepository;

    /**
     * Логер
     */
    private static final Logger log = LoggerFactory.getLogger(AgreementServiceImpl.class);


    /**
     * Получить данные по согласованию документа+визирующих
     *
     * @param idDoc - Идентификатор документа (id из URL конкретного репортинга)
     * @return result
     */
    @Override
    public Mono<Result> getAgreementResponse(String idDoc) {
        // Returns code 0 with a single AgreementResponseDto, or code 1 with no data when the
        // document has no agreement record.
        return getResultResponse(idDoc);
    }


    /**
     * Получить данные по списку согласований документ+визирующие
     *
     * @param idDocList - Список идентификаторов документов (id из URL конкретного репортинга)
     * @return result
     */
    @Override
    public Mono<Result> getAgreementResponseList(List<String> idDocList) {
        // All repository work runs inside map, after the current user is emitted. If getUser
        // completes empty, the returned Mono is empty too and nothing is looked up.
        return userInfoService.getUser().map(currentUser -> {

            List<AgreementResponseDto> agreementResponseDtoList = new ArrayList<>();
            // Documents without an agreement record are skipped, so the result can be shorter than
            // idDocList. Otherwise it keeps input order, and a repeated id yields a repeated
            // entry.
            for (String idDoc : idDocList) {

                ReportAgreementDto reportAgreementDto = getAgreementDtoByIdDoc(idDoc);
                if (reportAgreementDto == null) {
                    continue;
                }

                // The owner flag is only ever set to true, and only on the loaded objects; it is
                // not saved. When the current user's uid is null, nothing is marked.
                if (currentUser.getUid() != null && currentUser.getUid().equals(reportAgreementDto.getUserId())) {
                    reportAgreementDto.setOwner(true);
                }

                List<VisaAgreementDto> visaAgreementDtoList = visaAgreementRepository.findAllByIdDoc(idDoc);
                for (VisaAgreementDto visaAgreementDto : visaAgreementDtoList) {
                    if (currentUser.getUid() != null && currentUser.getUid().equals(visaAgreementDto.getUserId())) {
                        visaAgreementDto.setOwner(true);
                    }
                }

                AgreementResponseDto agreementResponseDto = new AgreementResponseDto(reportAgreementDto, visaAgreementDtoList);
                agreementResponseDtoList.add(agreementResponseDto);
            }
            // Code 0 is returned even when every id was skipped and the list is empty.
            return new Result(0, "Успешно", agreementResponseDtoList);
        });
    }


    /**
     * Добавить согласование документу
     * Согласование в момент добавления всегда неопределено
     *
     * @param idDoc  - Идентификатор документа (id из URL конкретного репортинга)
     * @param userId - пользователь, инициировавший согласование)
     */
    @Override
    public void addAgreement(String idDoc, String userId) {
        // A new agreement has no type, and its status entity is looked up by the EMPTY code, so it
        // starts as undefined.
        ReportAgreementDto reportAgreementDto = new ReportAgreementDto(idDoc, userId);
        //Тип согласования при добавлении не задан
        reportAgreementDto.setNsiRepTypeAgreement(null);
        //Статус при добавлении - всегда "Неопределено"
        reportAgreementDto.setNsiRepStatusAgreement(nsiRepStatusAgreementRepository.findByCode(
                NsiRepStatusAgreement.NsiRepStatusEnum.EMPTY.getCode()));
        reportAgreementRepository.save(reportAgreementDto);
    }

    /**
     * Добавить визирующих
     *
     * @param idDoc    - Идентификатор документа (id из URL конкретного репортинга)
     * @param usersId- ИД пользователей для добавления
     * @return Mono (Result)
     */
    @Override
    public Mono<Result> addVisaAgreement(String idDoc, List<String> usersId) {

        // num starts at the current visa count, so new visas go after the existing ones. With 2
        // visas already present and usersId [a, b], a gets num 3 and b gets num 4.
        List<VisaAgreementDto> visaAgreementDtoList = visaAgreementRepository.findAllByIdDoc(idDoc);
        long num = visaAgreementDtoList.size();

        for (String userId : usersId) {
            // A user already on this document is logged and skipped without using up a number.
            if (visaAgreementRepository.existsByIdDocAndUserId(idDoc, userId)) {
                log.error("Пользователь {} уже участвует в согласовании {}", userId, idDoc);
                continue;
            }
            ++num;
            // Each new visa starts with an EMPTY decision and an EMPTY visa-status, and is saved
            // on its own.
            VisaAgreementDto visaAgreementDto = new VisaAgreementDto(idDoc, num, userId);
            //Статус пусто
            visaAgreementDto.setNsiVisaAgreement(nsiVisaAgreementRepository.findByCode(
                    NsiVisaAgreement.NsiVisaEnum.EMPTY.getCode()));

            visaAgreementDto.setNsiStatusVisaAgreement(nsiStatusVisaAgreementRepository.findByCode(
                    NsiStatusVisaAgreement.NsiStatusVisaEnum.EMPTY.getCode()));
            visaAgreementRepository.save(visaAgreementDto);
        }

        // The refreshed response is returned even if every user was skipped. It carries code 1
        // when the document has no agreement record.
        return getResultResponse(idDoc);
    }


    /**
     * Удалить визирующего
     *
     * @param id - Идентификатор визирующего
     * @return Mono (Result)
     */
    @Override
    public Mono<Result> deleteVisaAgreement(Long id) {

        // An unknown id returns code 1 with no data and changes nothing.
        VisaAgreementDto visaDto = visaAgreementRepository.findById(id).orElse(null);

        if (visaDto == null) {
            log.error("Нельзя удалить визирующего с id {}, так как он не найден", id);
            return Mono.just(new Result(1, "Не найден такой визирующий", null));
        }

        // A visa that has already decided, either agreed or not agreed, cannot be removed; the
        // message includes the name of the decision.
        if (visaDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.AGREED.getCode() ||
                visaDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.NOT_AGREED.getCode()) {
            return Mono.just(new Result(1, "Удаление визирующего со статусом \"" +
                    visaDto.getNsiVisaAgreement().getName() + "\" невозможно", null));
        }

        // Only the three pending codes lead to deletion. Any other code deletes nothing but still
        // returns the refreshed response.
        if (visaDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.EMPTY.getCode() ||
                visaDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.CONSIDERATION.getCode() ||
                visaDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.NOT_REVIEWED.getCode()) {
            visaAgreementRepository.delete(visaDto);

            // Visas after the deleted one each move up by one. Deleting num 2 from nums 1..4 turns
            // 3 into 2 and 4 into 3. The query uses idDoc and num from the object just deleted,
            // which stay readable on it.
            List<VisaAgreementDto> visaList =
                    visaAgreementRepository.findAllByIdDocAndNumGreaterThanOrderByNumAsc(visaDto.getIdDoc(),
                            visaDto.getNum());

            for (VisaAgreementDto visaAgreementDto : visaList) {
                visaAgreementDto.setNum(visaAgreementDto.getNum() - 1);
                visaAgreementRepository.save(visaAgreementDto);
            }
        }

        // The response is rebuilt for the document of the visa, whether or not it was deleted.
        return getResultResponse(visaDto.getIdDoc());
    }

    /**
     * Удалить все визирующие по id документа
     *
     * @param idDoc - id документа
     */
    @Override
    public void deleteAllVisaByIdDoc(String idDoc) {
        // Any failure is logged without the exception and swallowed, so the caller gets no signal.
        try {
            List<VisaAgreementDto> visaAgreementDtoList = visaAgreementRepository.findAllByIdDoc(idDoc);
            visaAgreementRepository.deleteAll(visaAgreementDtoList);
        } catch (Exception e) {
            log.error("Не удалось удалить визирующих с idDoc: {}", idDoc);
        }
    }

    /**
     * Удалить согласование отчёта
     *
     * @param idDoc - Идентификатор отчёта (id из URL конкретного репортинга)
     */
    @Override
    public void deleteAgreementByIdDoc(String idDoc) {
        // A missing agreement is a silent no-op, and failures are swallowed the same way as in
        // deleteAllVisaByIdDoc.
        try {
            ReportAgreementDto reportAgreementDto = getAgreementDtoByIdDoc(idDoc);
            if (reportAgreementDto != null) {
                reportAgreementRepository.delete(reportAgreementDto);
            }
        } catch (Exception e) {
            log.error("Не удалось удалить согласование с idDoc: {}", idDoc);
        }
    }


    /**
     * Обновить общую информацию по согласованию
     *
     * @param idDoc           - Идентификатор отчёта (id из URL конкретного репортинга)
     * @param repTypeAgreement-      Тип согласования (код из НСИ)
     * @param userId-         Пользователь, инициировавший согласование
     * @param checkSend Флаг "Проверка перед отправкой"
     * @return Mono (Result)
     */
    @Override
    public Mono<Result> updateAgreement(String idDoc, Integer repTypeAgreement, String userId, Boolean checkSend) {

        // Partial update: each non-null argument overwrites one field and each null leaves its
        // field as it is, so this method cannot clear the type.
        ReportAgreementDto reportAgreementDto = getAgreementDtoByIdDoc(idDoc);
        if (reportAgreementDto == null) {
            return Mono.just(new Result(1, "Не найдено согласование документа с id:" + idDoc, null));
        }

        if (repTypeAgreement != null) {
            reportAgreementDto.setNsiRepTypeAgreement(nsiRepTypeAgreementRepository.findByCode(repTypeAgreement));
        }

        if (userId != null) {
            reportAgreementDto.setUserId(userId);
        }

        if (checkSend != null) {
            reportAgreementDto.setCheckSend(checkSend);
        }

        // The record is saved even when all three arguments are null.
        reportAgreementRepository.save(reportAgreementDto);

        return getResultResponse(idDoc);
    }


    /**
     * Обновить статус согласования
     *
     * @param idDoc              - Идентификатор отчёта (id из URL конкретного репортинга)
     * @param repStatusAgreement - Статус согласования
     * @return Mono (Result)
     */
    @Override
    public Mono<Result> updateStatusAgreement(String idDoc, int repStatusAgreement) {

        // Three status codes are handled, and each branch ends with a return. Any other code ends
        // at the bottom with code 1 and no changes.
        ReportAgreementDto reportAgreementDto = getAgreementDtoByIdDoc(idDoc);
        if (reportAgreementDto == null) {
            return Mono.just(new Result(1, "Не найдено согласование документа с id:" + idDoc, null));
        }

        //TODO проверка прав

        // Обработчик 1) установка статуса "Неопределено"
        if (repStatusAgreement == NsiRepStatusAgreement.NsiRepStatusEnum.EMPTY.getCode()) {
            // Reset: the outcome flag becomes null and the status becomes EMPTY, then every visa
            // is reset to EMPTY/EMPTY so the round can start again. getShellRepAgreementState
            // reads EMPTY with a null outcome as NOT_REQUIRED, but the shell is sent
            // AGREEMENT_PAUSED here.
            reportAgreementDto.setAgreement(null);
            reportAgreementDto.setNsiRepStatusAgreement(nsiRepStatusAgreementRepository.findByCode(repStatusAgreement));
            reportAgreementRepository.save(reportAgreementDto);

            List<VisaAgreementDto> visaDtoList = visaAgreementRepository.findAllByIdDocOrderByNumAsc(idDoc);
            visaDtoList.forEach(visaDto -> {
                //Нужно обнулить статус согласования, что бы можно было заново начать работу с согласованием
                visaDto.setNsiVisaAgreement(nsiVisaAgreementRepository.findByCode(
                        NsiVisaAgreement.NsiVisaEnum.EMPTY.getCode()));
                visaDto.setNsiStatusVisaAgreement(nsiStatusVisaAgreementRepository.findByCode(
                        NsiStatusVisaAgreement.NsiStatusVisaEnum.EMPTY.getCode()));
                visaAgreementRepository.save(visaDto);
            });

            //Оповещение в оболочку (Пауза согласования)
            sendUpdateAgreementToShell(reportAgreementDto, ShellRepAgreementState.AGREEMENT_PAUSED.getId());

            return getResultResponse(idDoc);
        }


        // Обработчик 2) Установка статуса «В процессе»
        if (repStatusAgreement == NsiRepStatusAgreement.NsiRepStatusEnum.IN_PROGRESS.getCode()) {
            // Records whether at least one visa was put under consideration. In serial mode it
            // also switches the loop to queueing every visa that follows.
            boolean firstVisaFlag = false;

            //Устанавливаем статусы последовательного согласования
            if (reportAgreementDto.getNsiRepTypeAgreement() != null &&
                    reportAgreementDto.getNsiRepTypeAgreement().getCode() == NsiRepTypeAgreement.NsiRepTypeEnum.SERIAL.getCode()) {
                // Serial example, nums 1..4 with AGREED, EMPTY, NOT_AGREED, EMPTY: visa 1 is left
                // as it is, visa 2 becomes CONSIDERATION/SENT, and visas 3 and 4 become
                // NOT_REVIEWED/QUEUE. Visa 3 is queued even though it already had a decision,
                // because everything after the first pending visa is queued.
                List<VisaAgreementDto> visaDtoList = visaAgreementRepository.findAllByIdDocOrderByNumAsc(idDoc);
                for (VisaAgreementDto visaDto : visaDtoList) {
                    if (firstVisaFlag) {
                        //Сначала ставим всем "не просмотрено (в очереди)", а при согласовании переходим к следующему
                        visaDto.setNsiVisaAgreement(nsiVisaAgreementRepository.findByCode(
                                NsiVisaAgreement.NsiVisaEnum.NOT_REVIEWED.getCode()));

                        visaDto.setNsiStatusVisaAgreement(nsiStatusVisaAgreementRepository.findByCode(
                                NsiStatusVisaAgreement.NsiStatusVisaEnum.QUEUE.getCode()));
                        visaAgreementRepository.save(visaDto);
                        continue;
                    }
                    // Decided visas ahead of the first pending one are passed over unchanged.
                    if (visaDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.EMPTY.getCode() ||
                            visaDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.CONSIDERATION.getCode() ||
                            visaDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.NOT_REVIEWED.getCode()) {
                        //Ищем первого визирующего не со статусом "Согласовано" и ставим на согласование
                        visaDto.setNsiVisaAgreement(nsiVisaAgreementRepository.findByCode(
                                NsiVisaAgreement.NsiVisaEnum.CONSIDERATION.getCode()));

                        visaDto.setNsiStatusVisaAgreement(nsiStatusVisaAgreementRepository.findByCode(
                                NsiStatusVisaAgreement.NsiStatusVisaEnum.SENT.getCode()));
                        visaAgreementRepository.save(visaDto);
                        //Отработали хотя бы одного согласующего
                        firstVisaFlag = true;
                    }
                }
            }

            //Устанавливаем статусы параллельного согласования
            if (reportAgreementDto.getNsiRepTypeAgreement() != null &&
                    reportAgreementDto.getNsiRepTypeAgreement().getCode() == NsiRepTypeAgreement.NsiRepTypeEnum.PARALLEL.getCode()) {
                // Parallel: every pending visa becomes CONSIDERATION/SENT at once, and decided
                // visas keep their decision.
                List<VisaAgreementDto> visaDtoList = visaAgreementRepository.findAllByIdDocOrderByNumAsc(idDoc);
                for (VisaAgreementDto visaDto : visaDtoList) {
                    if (visaDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.EMPTY.getCode() ||
                            visaDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.CONSIDERATION.getCode() ||
                            visaDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.NOT_REVIEWED.getCode()) {
                        visaDto.setNsiVisaAgreement(nsiVisaAgreementRepository.findByCode(
                                NsiVisaAgreement.NsiVisaEnum.CONSIDERATION.getCode()));

                        visaDto.setNsiStatusVisaAgreement(nsiStatusVisaAgreementRepository.findByCode(
                                NsiStatusVisaAgreement.NsiStatusVisaEnum.SENT.getCode()));
                        visaAgreementRepository.save(visaDto);
                        //Отработали хотя бы одного согласующего
                        firstVisaFlag = true;
                    }
                }
            }

            //Если после проверки на согласование пользователей установлено не было, отправляем сообщение на фронт
            if (!firstVisaFlag) {
                // Reached when the type is null or neither serial nor parallel, when there are no
                // visas, or when every visa has already decided. The report status stays as it was
                // and the shell is not notified. Unlike the other failures, the data field carries
                // idDoc.
                log.error("Нет виз на согласование");
                return Mono.just(new Result(1, "Нет виз на согласование", idDoc));
            }

            //Ставим статус В процессе
            reportAgreementDto.setNsiRepStatusAgreement(nsiRepStatusAgreementRepository.findByCode(
                    NsiRepStatusAgreement.NsiRepStatusEnum.IN_PROGRESS.getCode()));
            // The report becomes IN_PROGRESS only after the visas have been updated.
            reportAgreementRepository.save(reportAgreementDto);

            //Отправляем информацию о согласовании в оболочку
            sendUpdateAgreementToShell(reportAgreementDto, ShellRepAgreementState.UNDER_AGREEMENT.getId());

            return getResultResponse(idDoc);
        }

        //Установка статуса "Пауза"
        if (repStatusAgreement == NsiRepStatusAgreement.NsiRepStatusEnum.PAUSE.getCode()) {
            // Pause changes only the report status and leaves the visas as they are. Setting
            // IN_PROGRESS again re-enters the loops above, so in serial mode the first pending
            // visa is sent again and the rest are queued.
            reportAgreementDto.setNsiRepStatusAgreement(nsiRepStatusAgreementRepository.findByCode(repStatusAgreement));
            reportAgreementRepository.save(reportAgreementDto);

            //Оповещение в оболочку (Пауза согласования)
            sendUpdateAgreementToShell(reportAgreementDto, ShellRepAgreementState.AGREEMENT_PAUSED.getId());

            return getResultResponse(idDoc);
        }

        // Unknown status code: nothing was changed or sent.
        log.info("Нет статуса согласования с кодом {}", repStatusAgreement);
        return Mono.just(new Result(1, "Нет статуса согласования с кодом " + repStatusAgreement, null));
    }


    /**
     * Обновить информацию по визирующему
     *
     * @param id             - Идентификатор визирующего
     * @param visaAgreement      - Статус согласования визирующего (код из НСИ)
     * @param num            - Номер визирующего в списке
     * @param comment        - Комментарий визирующего
     * @return Mono (Result)
     */
    @Override
    public Mono<Result> updateVisa(Long id, Integer visaAgreement, Long num, String comment) {

        // An unknown visa id returns code 1 with no data.
        VisaAgreementDto visaAgreementDto = visaAgreementRepository.findById(id).orElse(null);
        if (visaAgreementDto == null) {
            log.error("Не найдено визирующего с id {}", id);
            return Mono.just(new Result(1, "Не найдено визирующего с id:" + id, null));
        }

        String idDoc = visaAgreementDto.getIdDoc();
        ReportAgreementDto reportAgreementDto = getAgreementDtoByIdDoc(idDoc);

        // A reorder takes priority: when num is given, the visa is moved and the method returns at
        // once, ignoring comment and visaAgreement in the same call.
        if(num != null) {
            // Neighbours are shifted before the moved visa takes its new number. Both filters in
            // updateNumsInVisa leave out the moved visa, because its num equals numFirst.
            updateNumsInVisa(idDoc, visaAgreementDto.getNum(), num);
            visaAgreementDto.setNum(num);
            visaAgreementRepository.save(visaAgreementDto);
            return getResultResponse(idDoc);
        }

        // The comment is saved on its own, so it persists even if the decision logic below ends
        // with code 1.
        if (comment != null) {
            visaAgreementDto.setComment(comment);
            visaAgreementRepository.save(visaAgreementDto);
        }

        // This method never sets CONSIDERATION. Passing that code, or null, skips the decision
        // logic and just returns the response.
        if (visaAgreement != null && visaAgreement != NsiVisaAgreement.NsiVisaEnum.CONSIDERATION.getCode()) {
            visaAgreementDto.setNsiVisaAgreement(nsiVisaAgreementRepository.findByCode(visaAgreement));

            // Any decision accepted here marks the visa as REVIEWED.
            NsiStatusVisaAgreement nsiStatusVisaAgreementReviewed =
                    nsiStatusVisaAgreementRepository.findByCode(NsiStatusVisaAgreement.NsiStatusVisaEnum.REVIEWED.getCode());

            visaAgreementDto.setNsiStatusVisaAgreement(nsiStatusVisaAgreementReviewed);
            visaAgreementRepository.save(visaAgreementDto);

            //Параллельное согласование
            if (reportAgreementDto.getNsiRepTypeAgreement().getCode() == NsiRepTypeAgreement.NsiRepTypeEnum.PARALLEL.getCode()) {
                //Согласовано
                if (visaAgreement == NsiVisaAgreement.NsiVisaEnum.AGREED.getCode()) {
                    //Если есть визы на согласовании, то статус отчёта остаётся "На согласовании"
                    NsiVisaAgreement nsiVisaAgreementConsideration = nsiVisaAgreementRepository.findByCode(
                                    NsiVisaAgreement.NsiVisaEnum.CONSIDERATION.getCode());
                    // Parallel, agreed: while any visa is still in CONSIDERATION, the report
                    // status is left alone and the shell is told UNDER_AGREEMENT.
                    List<VisaAgreementDto> visaConsiderationList =
                            visaAgreementRepository.findAllByIdDocAndNsiVisaAgreement(idDoc, nsiVisaAgreementConsideration);
                    if (!visaConsiderationList.isEmpty()) {
                        //Оповещение в оболочку (На согласовании)
                        sendUpdateAgreementToShell(reportAgreementDto, ShellRepAgreementState.UNDER_AGREEMENT.getId());

                        return getResultResponse(idDoc);
                    }

                    //Если есть визы с "Не согласовно", то статус отчёта "Не согласовано"
                    NsiVisaAgreement nsiVisaAgreementNotAgreed =
                            nsiVisaAgreementRepository.findByCode(NsiVisaAgreement.NsiVisaEnum.NOT_AGREED.getCode());
                    // With nothing under consideration, one NOT_AGREED visa is enough to fail the
                    // report. Example: visas AGREED and NOT_AGREED, plus this one just agreed,
                    // give NOT_AGREED_UPON. Only CONSIDERATION counts as pending, so visas in
                    // EMPTY or NOT_REVIEWED do not hold back the outcome.
                    List<VisaAgreementDto> visaNotAgreedList =
                            visaAgreementRepository.findAllByIdDocAndNsiVisaAgreement(idDoc, nsiVisaAgreementNotAgreed);
                    if (!visaNotAgreedList.isEmpty()) {
                        //Отчёт получает статус "Не согласовано"
                        reportAgreementDto.setNsiRepStatusAgreement(nsiRepStatusAgreementRepository.findByCode(
                                NsiRepStatusAgreement.NsiRepStatusEnum.EMPTY.getCode()));
                        // A finished round sets the report status back to EMPTY and records the
                        // result in the agreement flag. getShellRepAgreementState reads EMPTY with
                        // false as NOT_AGREED_UPON and EMPTY with true as AGREED.
                        reportAgreementDto.setAgreement(false);
                        reportAgreementRepository.save(reportAgreementDto);

                        //Оповещение в оболочку (Не согласовано)
                        sendUpdateAgreementToShell(reportAgreementDto, ShellRepAgreementState.NOT_AGREED_UPON.getId());

                        return getResultResponse(idDoc);
                    }

                    //Если все визы согласованы, отчёт получает статус "Согласовано"
                    reportAgreementDto.setNsiRepStatusAgreement(nsiRepStatusAgreementRepository.findByCode(
                            NsiRepStatusAgreement.NsiRepStatusEnum.EMPTY.getCode()));
                    reportAgreementDto.setAgreement(true);
                    reportAgreementRepository.save(reportAgreementDto);

                    //Оповещение в оболочку (Согласовано)
                    sendUpdateAgreementToShell(reportAgreementDto, ShellRepAgreementState.AGREED.getId());

                    return getResultResponse(idDoc);
                } else if (visaAgreement == NsiVisaAgreement.NsiVisaEnum.NOT_AGREED.getCode()) {
                    //Не согласовано

                    //Если есть визы на согласовании, то статус отчёта остаётся "На согласовании"
                    NsiVisaAgreement nsiVisaAgreementConsideration = nsiVisaAgreementRepository.findByCode(
                            NsiVisaAgreement.NsiVisaEnum.CONSIDERATION.getCode());
                    // Parallel, not agreed: a refusal waits while others are still considering.
                    // Once none are left, the report is not agreed whatever the other visas
                    // decided.
                    List<VisaAgreementDto> visaConsiderationList =
                            visaAgreementRepository.findAllByIdDocAndNsiVisaAgreement(idDoc, nsiVisaAgreementConsideration);
                    if (!visaConsiderationList.isEmpty()) {
                        //Оповещение в оболочку (На согласовании)
                        sendUpdateAgreementToShell(reportAgreementDto, ShellRepAgreementState.UNDER_AGREEMENT.getId());

                        return getResultResponse(idDoc);
                    }

                    //Ставим статус "Неопределено"
                    reportAgreementDto.setNsiRepStatusAgreement(nsiRepStatusAgreementRepository.findByCode(
                            NsiRepStatusAgreement.NsiRepStatusEnum.EMPTY.getCode()));
                    reportAgreementDto.setAgreement(false);
                    reportAgreementRepository.save(reportAgreementDto);

                    //Оповещение в оболочку (Не согласовано)
                    sendUpdateAgreementToShell(reportAgreementDto, ShellRepAgreementState.NOT_AGREED_UPON.getId());

                    return getResultResponse(idDoc);
                }
            }

            //Последовательное согласование
            if (reportAgreementDto.getNsiRepTypeAgreement().getCode() == NsiRepTypeAgreement.NsiRepTypeEnum.SERIAL.getCode()) {
                //Согласовано
                if (visaAgreement == NsiVisaAgreement.NsiVisaEnum.AGREED.getCode()) {

                    //Ищем следующего согласующего и ставим ему статус "На согласовании"
                    VisaAgreementDto visaAgreementNextDto = visaAgreementRepository.findByIdDocAndNum(idDoc,visaAgreementDto.getNum() + 1);

                    //Если этот согласующий был последним, ставим отчёту статус "Согласовано"
                    if (visaAgreementNextDto == null) {
                        // Serial, agreed: the next visa is found by num + 1, which relies on
                        // gap-free numbering. If there is none, this visa was the last and the
                        // report is agreed. Example: agreeing num 3 of 3 gives AGREED, while
                        // agreeing num 2 of 3 sends visa 3 to consideration and the report stays
                        // IN_PROGRESS.
                        reportAgreementDto.setNsiRepStatusAgreement(nsiRepStatusAgreementRepository.findByCode(
                                NsiRepStatusAgreement.NsiRepStatusEnum.EMPTY.getCode()));
                        reportAgreementDto.setAgreement(true);
                        reportAgreementRepository.save(reportAgreementDto);

                        //Оповещение в оболочку (Согласовано)
                        sendUpdateAgreementToShell(reportAgreementDto, ShellRepAgreementState.AGREED.getId());

                        return getResultResponse(idDoc);
                    }
                    // The next visa goes to CONSIDERATION/SENT whatever its previous state was,
                    // and the shell is not notified for this step.
                    visaAgreementNextDto.setNsiVisaAgreement(nsiVisaAgreementRepository.findByCode(
                            NsiVisaAgreement.NsiVisaEnum.CONSIDERATION.getCode()));

                    visaAgreementNextDto.setNsiStatusVisaAgreement(nsiStatusVisaAgreementRepository.findByCode(
                            NsiStatusVisaAgreement.NsiStatusVisaEnum.SENT.getCode()));
                    visaAgreementRepository.save(visaAgreementNextDto);

                    return getResultResponse(idDoc);
                }

                //Не согласовано
                if (visaAgreement == NsiVisaAgreement.NsiVisaEnum.NOT_AGREED.getCode()) {
                    //Всем визам на согласовании ставим "не рассматривалось"
                    NsiVisaAgreement nsiVisaAgreementConsideration = nsiVisaAgreementRepository.findByCode(
                            NsiVisaAgreement.NsiVisaEnum.CONSIDERATION.getCode());
                    // Serial, not agreed: any visa still in CONSIDERATION gets the NOT_REVIEWED
                    // decision while its visa-status stays as it is, and then the report closes as
                    // not agreed.
                    List<VisaAgreementDto> visaAgreementConsiderationList = visaAgreementRepository.findAllByIdDocAndNsiVisaAgreement(idDoc, nsiVisaAgreementConsideration);
                    for (VisaAgreementDto visaDto : visaAgreementConsiderationList) {
                        NsiVisaAgreement nsiVisaAgreementNotReviewed = nsiVisaAgreementRepository.findByCode(
                                NsiVisaAgreement.NsiVisaEnum.NOT_REVIEWED.getCode());
                        visaDto.setNsiVisaAgreement(nsiVisaAgreementNotReviewed);
                        visaAgreementRepository.save(visaDto);
                    }

                    //Ставим отчёту статус "Неопределено"
                    reportAgreementDto.setNsiRepStatusAgreement(nsiRepStatusAgreementRepository.findByCode(
                            NsiRepStatusAgreement.NsiRepStatusEnum.EMPTY.getCode()));
                    reportAgreementDto.setAgreement(false);
                    reportAgreementRepository.save(reportAgreementDto);

                    //Оповещение в оболочку (Не согласовано)
                    sendUpdateAgreementToShell(reportAgreementDto, ShellRepAgreementState.NOT_AGREED_UPON.getId());

                    return getResultResponse(idDoc);
                }
            }

            // Reached for any other decision code, or when the type is neither parallel nor
            // serial. The decision and REVIEWED status saved above are kept.
            log.info("Неверно заполнено поле visaAgreement: {}", visaAgreement);
            return Mono.just(new Result(1, "fail", null));
        }

        // Reached when only the comment changed, or when visaAgreement was null or CONSIDERATION.
        return getResultResponse(idDoc);
    }

    /**
     * Получить список пользователей, имеющих доступ к согласованию документа
     * TODO как-то ограничить поиск
     *
     * @param idDoc - Идентификатор отчёта (id из URL конкретного репортинга)
     * @return result
     */

    @Override
    @SuppressWarnings("unchecked")
    public Mono<Result> getUsersListWithAccess(String idDoc) {

        // ReportRegister supplies the document's organization guid and taxonomy version, which
        // narrow the status lookup, and the Russian names of the NFO type and report type, which
        // are matched below.
        ReportRegister reportRegister = new ReportRegister(keyValueRepo, idDoc);
        String guid = reportRegister.getOrganizationGuid();
        String version = reportRegister.getTaxonomy();
        String nfoTypeNameRus = reportRegister.getNfoRus();
        String reportTypeNameRus = reportRegister.getReportRus();

        List<UserDto> usersWithAccessList = new ArrayList<>();

        //Критерий происходит следующим образом:
        //1. Смотрим права пользователя на данный отчёт по guid и версии таксономии
        //2. В это праве указан Вид ОКУД (nfoType) - по id ОКУД получаем объект nfoType, и если его nameRus равен переданному nfoTypeNameRus, пропускаем пользователя
        //3. В nfoType указан список отчётов reportTypeDtoList. Если в этом списке есть id + guid+ название отчётности, совпадающие с переданными, пользователь имеет доступ
        return userInfoService.getUserListFromShell().doOnNext(result -> {
            // The data of the shell result is cast to a list of UserDto without a check.
            List<UserDto> userDtoList = (List<UserDto>) result.getData();

            for (UserDto userDto : userDtoList) {
                // Status rows are matched on the uid together with the document's guid and
                // version.
                List<UserStatusMetaDto> statusList = userStatusMetaRepository.findAllByUidAndGuidAndVersion(userDto.getUid(), guid, version);
                boolean findStatusFlag = false;
                for (UserStatusMetaDto status : statusList) {
                    // After the first match the user's remaining statuses are skipped, so each
                    // user is added at most once.
                    if (findStatusFlag) break;
                    if (status.getNfoType() != null) {
                        NfoTypeDto nfoTypeDto = nfoTypeRepository.findById(status.getNfoType()).orElse(null);
                        if (nfoTypeDto != null && nfoTypeNameRus.equals(nfoTypeDto.getNameRus())) {
                            List<ReportTypeDto> reportTypeDtoList = nfoTypeDto.getReportTypeDtoList();

                            for (ReportTypeDto reportTypeDto : reportTypeDtoList) {
                                // For each report type of the matched NFO type, the method checks
                                // for a status row with this uid, that report type id and the
                                // guid, without the version. The report type's Russian name must
                                // also equal the document's.
                                if (userStatusMetaRepository.existsByUidAndReportTypeAndGuid(userDto.getUid(), reportTypeDto.getId(), guid)
                                        && reportTypeNameRus.equals(reportTypeDto.getNameRus())) {
                                    // The list is filled as a side effect in doOnNext, and
                                    // thenReturn emits it once the source completes. If the source
                                    // completes without emitting, the result is code 0 with an
                                    // empty list. On error the list is dropped and a code-1 result
                                    // is returned instead.
                                    usersWithAccessList.add(userDto);
                                    findStatusFlag = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }).doOnError(throwable -> log.error("Ошибка при загрузке списка пользователей", throwable))
                .thenReturn(new Result(0, "Успешно", usersWithAccessList))
                .onErrorResume(throwable -> Mono.just(new Result(1, "Ошибка при загрузке списка пользователей", null)));
    }


    /**
     * Получить статус согласования для отправки в оболочку
     *
     * @param idDoc - Идентификатор отчёта (id из URL)
     * @return shellRepAgreementState
     */
    @Override
    public ShellRepAgreementState getShellRepAgreementState(String idDoc) {
        ReportAgreementDto reportAgreementDto = getAgreementDtoByIdDoc(idDoc);

        if (reportAgreementDto != null) {
            // The order of checks matters because three states share the EMPTY status: false gives
            // NOT_AGREED_UPON, true gives AGREED, and null gives NOT_REQUIRED. IN_PROGRESS maps to
            // UNDER_AGREEMENT and PAUSE to AGREEMENT_PAUSED.
            if (reportAgreementDto.getNsiRepStatusAgreement().getCode() == NsiRepStatusAgreement.NsiRepStatusEnum.EMPTY.getCode() &&
                    Boolean.FALSE.equals(reportAgreementDto.getAgreement())) {
                return ShellRepAgreementState.NOT_AGREED_UPON;
            } else if (reportAgreementDto.getNsiRepStatusAgreement().getCode() == NsiRepStatusAgreement.NsiRepStatusEnum.EMPTY.getCode() &&
                    Boolean.TRUE.equals(reportAgreementDto.getAgreement())) {
                return ShellRepAgreementState.AGREED;
            } else if (reportAgreementDto.getNsiRepStatusAgreement().getCode() == NsiRepStatusAgreement.NsiRepStatusEnum.EMPTY.getCode()) {
                return ShellRepAgreementState.NOT_REQUIRED;
            } else if (reportAgreementDto.getNsiRepStatusAgreement().getCode() == NsiRepStatusAgreement.NsiRepStatusEnum.IN_PROGRESS.getCode()) {
                return ShellRepAgreementState.UNDER_AGREEMENT;
            } else if (reportAgreementDto.getNsiRepStatusAgreement().getCode() == NsiRepStatusAgreement.NsiRepStatusEnum.PAUSE.getCode()) {
                return ShellRepAgreementState.AGREEMENT_PAUSED;
            }
        } else {
            log.info("Для документа {} не определен статус согласования", idDoc);
        }

        // Returned both when no agreement exists and when the status code matches none of the
        // branches.
        return ShellRepAgreementState.NOT_PROVIDED;
    }


    /**
     * Получить список данных согласования для оболочки
     *
     * @param idDoc - Идентификатор отчёта (id из URL)
     * @return List<ShellRepAgreementDto>
     */
    @Override
    public List<ShellRepAgreementDto> getShellRepAgreementDtoList(String idDoc) {
        List<ShellRepAgreementDto> shellShellRepAgreementDtoList = new ArrayList<>();

        // Visas are taken in repository order, not sorted by num.
        List<VisaAgreementDto> visaAgreementDtoList = visaAgreementRepository.findAllByIdDoc(idDoc);

        for (VisaAgreementDto visaAgreementDto : visaAgreementDtoList) {
            ShellRepAgreementDto shellRepAgreementDto = new ShellRepAgreementDto();
            shellRepAgreementDto.setUid(visaAgreementDto.getUserId());

            // Each visa maps to one shell state: the three pending codes give UNDER_AGREEMENT,
            // AGREED gives AGREED and NOT_AGREED gives NOT_AGREED_UPON. Any other code leaves
            // repAgreementStateId unset.
            if (visaAgreementDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.EMPTY.getCode() ||
                    visaAgreementDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.CONSIDERATION.getCode() ||
                    visaAgreementDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.NOT_REVIEWED.getCode()) {
                shellRepAgreementDto.setRepAgreementStateId(ShellRepAgreementState.UNDER_AGREEMENT.getId());
            }

            if (visaAgreementDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.AGREED.getCode()) {
                shellRepAgreementDto.setRepAgreementStateId(ShellRepAgreementState.AGREED.getId());
            }

            if (visaAgreementDto.getNsiVisaAgreement().getCode() == NsiVisaAgreement.NsiVisaEnum.NOT_AGREED.getCode()) {
                shellRepAgreementDto.setRepAgreementStateId(ShellRepAgreementState.NOT_AGREED_UPON.getId());
            }

            shellShellRepAgreementDtoList.add(shellRepAgreementDto);
        }

        return shellShellRepAgreementDtoList;
    }

    /**
     *
     * @param numFirst  - Старый номер визирующего
     * @param numSecond - Новый номер визирующего
     */
    public void updateNumsInVisa(String idDoc, Long numFirst, Long numSecond) {
        // Shifts the neighbours of a visa moving from numFirst to numSecond; the caller then
        // assigns numSecond to the visa itself. With nums 1..5, moving 2 to 4 turns 3 and 4 into 2
        // and 3, and moving 4 to 2 turns 2 and 3 into 3 and 4.
        List<VisaAgreementDto> visaAgreementDtoList = visaAgreementRepository.findAllByIdDoc(idDoc);
        // Moving down: visas in (numFirst, numSecond] each step up by one.
        if (numFirst < numSecond) {
            visaAgreementDtoList.stream().filter(visa -> visa.getNum() > numFirst && visa.getNum() <= numSecond).forEach(visa -> {
                visa.setNum(visa.getNum() - 1);
                visaAgreementRepository.save(visa);
            });
        }
        // Moving up: visas in [numSecond, numFirst) each step down by one. Equal numbers change
        // nothing, and numSecond is used as given, so moving 1 to 10 among nums 1..3 leaves nums
        // 1, 2 and 10.
        if (numFirst > numSecond) {
            visaAgreementDtoList.stream().filter(visa -> visa.getNum() < numFirst && visa.getNum() >= numSecond).forEach(visa -> {
                visa.setNum(visa.getNum() + 1);
                visaAgreementRepository.save(visa);
            });
        }
    }

    /**
     * Получить сущность ReportAgreementDto по id отчёта
     *
     * @param idDoc - id отчёта
     * @return reportAgreementDto
     */
    public ReportAgreementDto getAgreementDtoByIdDoc(String idDoc) {
        // orElseGet turns a missing record into null after logging an error, and callers treat
        // null as "no agreement".
        ReportAgreementDto reportAgreementDto = reportAgreementRepository.findByIdDoc(idDoc).orElseGet(() -> {
            log.error("Не найдено согласование документа с idDoc {}", idDoc);
            return null;
        });

        return reportAgreementDto;
    }

    /**
     * Возвращает result, состоящий из информации результата и отчёта
     *
     * @param idDoc - ID документа
     * @return result
     */
    public Mono<Result> getResultResponse(String idDoc) {
        // A missing agreement returns code 1 straight away, without subscribing to getUser.
        ReportAgreementDto reportAgreementDto = getAgreementDtoByIdDoc(idDoc);

        if (reportAgreementDto == null) {
            return Mono.just(new Result(1, "Не найдено согласование документа с id:" + idDoc, null));
        }

        // As in getAgreementResponseList, owner flags are set on the loaded objects only, and the
        // result wraps a single AgreementResponseDto.
        return userInfoService.getUser().map((UserDto currentUser) -> {
            if (currentUser.getUid() != null && currentUser.getUid().equals(reportAgreementDto.getUserId())) {
                reportAgreementDto.setOwner(true);
            }

            List<VisaAgreementDto> visaAgreementDtoList = visaAgreementRepository.findAllByIdDoc(idDoc);
            for (VisaAgreementDto visaAgreementDto : visaAgreementDtoList) {
                if (currentUser.getUid() != null && currentUser.getUid().equals(visaAgreementDto.getUserId())) {
                    visaAgreementDto.setOwner(true);
                }
            }

            AgreementResponseDto agreementResponseDto = new AgreementResponseDto(reportAgreementDto, visaAgreementDtoList);
            return new Result(0, "Успешно", agreementResponseDto);
        });
    }

    /**
     * Отправка обновления согласования в оболочку
     *
     * @param reportAgreementDto         - information about Agreement(report, visas, etc.)
     * @param shellAgreementStatusId - Адаптированный под оболочку статус отчёта после определённого действия
     */
    public void sendUpdateAgreementToShell(ReportAgreementDto reportAgreementDto, Integer shellAgreementStatusId) {

        // The per-visa summary is built first. If the key "xbrl." + idDoc has no entry, the method
        // returns without sending anything.
        List<ShellRepAgreementDto> shellShellRepAgreementDtoList = getShellRepAgreementDtoList(reportAgreementDto.getIdDoc());

        //Поиск id отчёта в оболочке (как num)
        List<KeyValue> keyValueList = keyValueRepo.selectByKeys("xbrl." + reportAgreementDto.getIdDoc());
        if (keyValueList.isEmpty()) {
            log.error("Не найдено отчёта с id {}", reportAgreementDto.getIdDoc());
            return;
        }
        // When several entries match, the num of the first one is used as the shell report id.
        Long shellRepId = keyValueList.get(0).getNum();

        ShellReportAgreementsDto shellReportAgreementsDto = new ShellReportAgreementsDto(shellRepId,
                shellAgreementStatusId, shellShellRepAgreementDtoList);
        // The payload is a map with a single "agreements" entry holding the report id, the shell
        // status and the visa summaries.
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();

        body.add("agreements", shellReportAgreementsDto);

        try {

            Map<String, String> tokenMap = new HashMap<>();
            // A map is used because the subscribe lambda cannot assign a local variable. The token
            // is read right after subscribe returns, and the log line records whether it was
            // present at that point.
            if (securityService.isOauth2()) {
                securityService.getAuthentication().subscribe((Consumer<Authentication>) authentication -> {
                    // The authentication is cast to a JWT token, and its raw value gets the
                    // standard "Bearer " prefix.
                    String token = ((JwtAuthenticationToken) authentication).getToken().getTokenValue().toString();
                    token = "Bearer " + token;
                    log.info("Получился токен");
                    tokenMap.put("token", token);
                });
            } else {
                // Without OAuth2 the controller receives a null token.
                tokenMap.put("token", null);
            }
            log.info("Токен задан: {}", tokenMap.get("token") != null);
            reportReestrDeltaController.updateReportAgreements(tokenMap.get("token"), body);
        } catch (Exception e) {
            // Any exception, including one from the controller call, is logged with the shell id
            // and swallowed. Status changes already saved by the caller remain.
            log.error("Не удалось отправить обновление о согласовании в оболочку с id {}", shellRepId);
        }
    }
}
