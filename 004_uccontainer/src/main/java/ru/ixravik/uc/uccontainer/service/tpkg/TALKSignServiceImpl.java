/*
 * Drives the signing of outgoing packages. It records which signature roles each package needs,
 * creates detached signatures on the server from certificates in the caller's profile or in system
 * signer-replacement settings, and stores signatures uploaded by clients. When every role is
 * signed it moves the package from need-sign to need-encrypt. The database carries the shared
 * state: a tpkg_out_sign row per role whose isSigned is 0 (open), 1 (server) or 2 (client), the
 * users assigned per row, and the package state. Signature files sit next to the packaged file as
 * fileName.N.sig, where N is one more than the signatures already counted. Role add/delete, signer
 * assignment and hash download for client-side signing work on the same rows.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javassist.NotFoundException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.AddMCHDException;
import ru.ixravik.uc.uccontainer.exception.CertificateContentException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkException;
import ru.ixravik.uc.uccontainer.exception.CreateTaLkNoSignException;
import ru.ixravik.uc.uccontainer.exception.CryptoCPException;
import ru.ixravik.uc.uccontainer.exception.InputParameterException;
import ru.ixravik.uc.uccontainer.exception.SignFileException;
import ru.ixravik.uc.uccontainer.exception.SignOptionException;
import ru.ixravik.uc.uccontainer.exception.SignTALKException;
import ru.ixravik.uc.uccontainer.exception.TpkgOutException;
import ru.ixravik.uc.uccontainer.model.db.profiledb.CryptoproPrivateCert;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaUsers;
import ru.ixravik.uc.uccontainer.model.db.profiledb.UserSettings;
import ru.ixravik.uc.uccontainer.model.db.signer.SignerReplacement;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRoleEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSignUser;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutStateEnum;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.UserAssignTpkgOutSignDto;
import ru.ixravik.uc.uccontainer.model.dto.UserFioActiveProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.CryptoproPrivateCertDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.repo.profiledb.CryptoproPrivateCertRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.DeltaUsersRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.ProfileDBProcessor;
import ru.ixravik.uc.uccontainer.repo.signer.SignerReplacementRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignTypeRoleRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutRepoCrud;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignUserRepo;
import ru.ixravik.uc.uccontainer.repo.tpkg.TpkgOutUiRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.MassMailNotificationService;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.lk.CryptoCP;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;
import ru.ixravik.uc.uccontainer.utils.CryptoUtils;
import ru.ixravik.uc.uccontainer.utils.MyFileUtils;

/**
 * Spring service bean with a Lombok-generated constructor over the final collaborators below. The
 * class keeps no mutable fields, so all per-call data lives in locals, the database and the files
 * in the storage directory.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TALKSignServiceImpl implements TALKSignService {


    private final TpkgOutService tpkgOutService;
    private final TpkgOutRepoCrud tpkgOutRepoCrud;
    /**
     * Repository of the per-role signature rows of a package; most methods read or change
     * isSigned, fio and fioFromCert through it.
     */
    private final TpkgOutSignRepo tpkgOutSignRepo;
    private final ProfileDBService profileDBService;
    private final SignTypeRoleRepo signTypeRoleRepo;
    private final LoggerAPIService loggerAPIService;
    /**
     * System signer-replacement settings. sign() reads them twice: once for certificates that can
     * sign a role, once for the user who is auto-assigned to a role.
     */
    private final SignerReplacementRepository signerReplacementRepository;
    private final TpkgOutRepo tpkgOutRepo;
    /**
     * Signing-scheme service. Its getArraySigners/getSigners give the role ids of a scheme, and
     * deleteSignersBySignOption is called after a signature and reports by its boolean whether the
     * package's role list changed.
     */
    private final SignOptionService signOptionService;
    private final CryptoproPrivateCertRepository cryptoproPrivateCertRepository;
    private final DeltaUsersRepository deltaUsersRepository;
    private final TpkgOutSignUserRepo tpkgOutSignUserRepo;
    private final MassMailNotificationService massMailNotificationService;
    private final TpkgOutUiRepo tpkgOutUiRepo;
    private final MchdService mchdService;
    private final AppSettingsService appSettingsService;
    /**
     * Resolves a user id to the FIO held in that user's active profile; used both to assign
     * signers and to fill the FIO of server-made signatures.
     */
    private final ProfileDBProcessor profileDBPrcessor;



    /**
     * Signs every still-open role it can on the server, then reports the outcome. With no roles at
     * all the package comes back untouched. When all roles end up signed, the reloaded package is
     * returned in NEED_ENCRYPT state. Otherwise a warning is logged and CreateTaLkNoSignException
     * is thrown, so callers must treat a partly signed package as an exception, not a return
     * value. A role whose signing fails is skipped, not fatal; only a vanished package or one that
     * left NEED_SIGN aborts with CreateTaLkException.
     */
    @Override
    public TpkgOut sign(long operId, TpkgOut tpkgOut) throws CreateTaLkNoSignException, CreateTaLkException {
        log.info("start sign TALK tpkgOut:{}, {} on server...", tpkgOut.getId(), tpkgOut.getGuidTpkg());


        //1. получаем список всех подписей упаковки
        List<TpkgOutSign> allSigners = tpkgOutSignRepo.findByTpkgOutIdOrderById(tpkgOut.getId());
        log.debug("allSigners: {}", allSigners);

        // A package with zero role rows has nothing to collect; it is returned as is, with no
        // state change and no log event.
        if(allSigners.isEmpty()){
            log.info("package no have signs");
            return tpkgOut;
        }


        //get collected signs
        var existingSigns = tpkgOutSignRepo.findByTpkgOutIdAndIsSigned(tpkgOut.getId());
        // existingSigns is the list that numbers signature files: its size plus one gives N in
        // fileName.N.sig. signOne appends each new signature to it, so later roles in the same
        // call get rising numbers without another query.
        log.debug("existingSigns: {}", existingSigns);

        //1.1 get signs on private certificates for profile user making request
        List<CryptoproPrivateCert> cryptoproPrivateCerts =
            cryptoproPrivateCertRepository.getCryptoproPrivateCertsByDeltaProfileAndModeIsNot(profileDBService.getDBProfile(), 0);
        // Role id to profile certificate. When the profile returns two certificates for one role,
        // the later one in the list replaces the earlier, because put overwrites.
        Map<Integer, CryptoproPrivateCert> cryptoproPrivateCertsMap = new HashMap<>();
        cryptoproPrivateCerts.forEach( cert -> {
            // The key is the role id held on the certificate row, and signOne matches it against
            // the open row's role id.
            cryptoproPrivateCertsMap.put(cert.getSignTypeRoleId(), cert);
        });


        //1.2 get signs on signer replacements system settings
        List<SignerReplacement> signerReplacements = signerReplacementRepository.findAllByStateActiveAndCertPathIsNotNullOrCertNameIsNotNull();
        // Only usable replacements get into the map. Mode 1 needs a non-blank certName and mode 0
        // a non-blank certPath; any other mode or a blank field is dropped. This is why the mode-1
        // branch of generateSignBySignerReplacements can skip its own blank check.
        Map<Integer, SignerReplacement> signerReplacementMap = new HashMap<>();
        signerReplacements.forEach(replacement -> {
            // mode 1 - по отпечатку, mode 0 - по файлу сертификата
            if( (replacement.getMode().equals(1) && StringUtils.hasText(replacement.getCertName())) ||
                    (replacement.getMode().equals(0) && StringUtils.hasText(replacement.getCertPath())) )
                signerReplacementMap.put(replacement.getSignTypeRoleId(),replacement);
        });

        //1.3 for all users get role assigns
        List<SignerReplacement> signersForAssign = signerReplacementRepository.findAllByStateEqualsAndUserIdIsNotNull(1);
        // Role id to the replacement entry that carries a user id (state 1). For a duplicate role
        // the last entry wins. assignSignerToTpkgOutSign uses it to pick who is recorded as the
        // role's signer.
        Map<Integer, SignerReplacement> signersForAssignMap = new HashMap<>();
        signersForAssign.forEach(access -> {
            signersForAssignMap.put(access.getSignTypeRoleId(), access);
        });


        //2. от принятого сервером файла берем базовое имя подписываемого файла

        Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
        // Example: storage /data, dirName d1, fileName a.zip gives /data/d1/a.zip, and signatures
        // become /data/d1/a.zip.1.sig, a.zip.2.sig and so on. uploadSignAsArrayOfBytes and
        // getHashFilePath build the same path, so all three must agree.
        Path innerZipFile = Path.of(taLkDirFullPath.toString(), tpkgOut.getFileName()); // файл подписи будет с именем ${fileName}.${number}.sig
        // The same file is signed by every role, so its path is computed once outside the loops.
        log.debug("file to sign: {}", innerZipFile);

        //Если изменился список подписантов , то продолжить разбирать неподписанные подписи с новым списком
        //Цикл, пока список подписантов меняется, продолжать подписывать!
        boolean isChangedSignList = true;
        // Each pass re-reads the open roles. A successful signature can make the signing scheme
        // remove roles, which leaves the needSign list stale. The inner loop then breaks with the
        // flag set and the outer loop starts over on a fresh list. A pass that ends with no change
        // leaves the flag false and the loop exits.
        while (isChangedSignList) {
            isChangedSignList = false;
            //3. цикл. Если есть неподписанные подписи - найти подходящую в нашем закрытыми сертификатами
            List<TpkgOutSign> needSign = tpkgOutSignRepo.findNeedSignByTpkgOutId(tpkgOut.getId());
            // Roles that could not be signed stay in this list on every later pass. They cause no
            // endless loop, because only a successful signature that changes the list sets the
            // flag again.
            log.debug("needSigners: {}", needSign);
            // Order per role: assign the configured user first, then sign, then reload and
            // re-check the package. The reload comes after signing so the state check sees any
            // change made while the signature was recorded.
            for (TpkgOutSign tpkgOutSign : needSign) {


                //4. назначаем подписанта на подпись по системным настройкам
                assignSignerToTpkgOutSign(operId, tpkgOutSign, tpkgOut, signersForAssignMap);


                // false covers two cases: no certificate source configured for the role, and a
                // SignTALKException while signing. Both are already logged inside, and the loop
                // simply moves on to the next role.
                boolean signed = signOne(operId, innerZipFile, tpkgOutSign, existingSigns, tpkgOut, cryptoproPrivateCertsMap, signerReplacementMap);


                // The package is reloaded from the database after every role so the method works
                // on current state. Losing the row or leaving NEED_SIGN state stops the whole run
                // with CreateTaLkException, and signatures already made stay recorded.
                Optional<TpkgOut> tpkgOutOptional = tpkgOutRepoCrud.findById(tpkgOut.getId());
                if(tpkgOutOptional.isEmpty()){
                    throw new CreateTaLkException("Подписываемая упаковка " + tpkgOut.getId() + " не найдена.");
                }
                tpkgOut = tpkgOutOptional.get();
                // Only NEED_SIGN may go on. Any other state, for example a package already
                // switched to NEED_ENCRYPT elsewhere, aborts here.
                if(!TpkgOutStateEnum.NEED_SIGN.getId().equals(tpkgOut.getStateId())){
                    throw new CreateTaLkException("Упаковка " + tpkgOut.getId() + " не требует подписания.");
                }


                //14. проверка, могла подписание изменить список подписи
                if (signed) {
                    // The scheme is re-applied only after a successful signature, since only a new
                    // signature can change which roles the scheme still needs.
                    isChangedSignList = signOptionService.deleteSignersBySignOption(tpkgOut);
                }
                if (isChangedSignList) {
                    log.info("changed Sign List!");
                    // Leaves the inner loop at once so no further role is handled against a role
                    // list the scheme has just changed.
                    break;
                }
            }

            //14. если коллекция подписей собрана, то перевод тпкг в статус "Требуется шифрование"

            if (isAllSignsSet(tpkgOut)) {
                // Checked after every pass, also after a restart, so a scheme that pruned the last
                // open roles also ends here with success.
                log.info("all signs collected, need encrypt");
                try {
                    // A failed state change becomes CreateTaLkException. The signatures already
                    // written stay in the database.
                    tpkgOutService.setTpkgOutState(tpkgOut, TpkgOutStateEnum.NEED_ENCRYPT);
                } catch (TpkgOutException e) {
                    throw new CreateTaLkException(e);
                }
                loggerAPIService.logEvent(operId, this.getClass().getName(), "Все подписи собраны, новый статус ТАЛК: Требуется шифрование ", EventStates.EXECUTED);
                log.info("finished signating TALK tpkgOut:{}, {} on server.", tpkgOut.getId(), tpkgOut.getGuidTpkg());
                // The returned package is the instance reloaded inside the loop, not the argument.
                return tpkgOut;
            }

        }

        // Reached only when a full pass changed nothing and isAllSignsSet was false: roles remain
        // with no working certificate source. The package stays in NEED_SIGN for manual signing.
        final String msg = "Не все подписи ТА ЛК проставлены. Требуется подписание ТА ЛК. id=" + tpkgOut.getId();
        log.warn(msg );
        loggerAPIService.logEvent(operId, this.getClass().getName(),
                msg  , EventStates.WARNING);
        throw new CreateTaLkNoSignException("ТА ЛК сформирован(ы) не до конца. Не все подписи ТА ЛК проставлены (см.Журнал операций)." +
                " Требуется подписание ТА ЛК. Для отправки отчета(ов) в ЛК необходимо завершить формирование ТАЛК в форме Исходящие и " +
                "отправить в соответствии с документацией. ");
    }

    /**
     * назначает подписантом подписи пользователя, заданного в системных настройках для роли подписи
     * @param tpkgOutSign
     * @param tpkgOut
     * @param signerReplacementMap
     */
    private void assignSignerToTpkgOutSign(long operId, TpkgOutSign tpkgOutSign, TpkgOut tpkgOut, Map<Integer, SignerReplacement> signerReplacementMap) {

        // Acts only when the system settings name a user for this role; otherwise the row is left
        // as is. Every failure below is logged as an action error and never thrown, so signing
        // goes on without an assignment.
        if(signerReplacementMap.containsKey(tpkgOutSign.getSignTypeRole().getId())){
            SignerReplacement signerReplacement = signerReplacementMap.get(tpkgOutSign.getSignTypeRole().getId());

            // Empty when the user or their active profile cannot be found; this is reported as a
            // settings problem in the last else branch.
            Optional<UserFioActiveProfileDto> fioOptional = profileDBPrcessor.getUserFioActiveProfileDto(signerReplacement.getUserId());
            if(fioOptional.isPresent()) {
                if(StringUtils.hasText(fioOptional.get().getFio())){
                    // putUserToSign opens and closes its own logger action, and putUsersToSign
                    // removes every assignee not in the new list. Assigning here therefore makes
                    // the configured user the role's only assignee and overwrites the row's fio.
                    Result result = putUserToSign(tpkgOut.getId(), tpkgOutSign.getId(),
                            signerReplacement.getUserId(),
                            fioOptional.get().getFio());
                    // A result code of 0 means success in putUsersToSign; any other code carries a
                    // message, logged here.
                    if(result.getResultCode() == 0 ){
                        final String msg = String.format("%s назначен в качестве подписанта на подпись-роль %s упаковки %s",
                                fioOptional.get().getFio(),
                                tpkgOutSign.getSignTypeRole().getName(),
                                tpkgOut.getGuidTpkg());
                        log.debug(msg);
                        loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.EXECUTED.Id());
                    } else {
                        final String msg = String.format("При назначении подписанта на подпись-роль %s упаковки %s ошибка: %s",
                                tpkgOutSign.getSignTypeRole().getName(),
                                tpkgOut.getGuidTpkg(),  result.getMessage());
                        log.error(msg );
                        loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                    }
                } else {
                    // A profile was found but its FIO is blank; the message names the profile's
                    // uid so the setting can be traced.
                    final String msg = String.format("При назначении подписанта на подпись %s упаковки %s ошибка. В активном профиле пользователя %s не задан ФИО.",
                            tpkgOutSign.getSignTypeRole().getName(),
                            tpkgOut.getGuidTpkg(),
                            fioOptional.get().getUid());
                    log.error(msg );
                    loggerAPIService.logEvent(operId, this.getClass().getName(), msg  , EventStates.ACTION_ERROR.Id());
                }

            } else {
                final String msg = String.format("При назначении подписанта на подпись %s упаковки %s не найден активный профиль пользователя либо сам пользователь. Проверьте системные настройки.",
                        tpkgOutSign.getSignTypeRole().getName(),
                        tpkgOut.getGuidTpkg());
                log.error(msg );
                loggerAPIService.logEvent(operId, this.getClass().getName(), msg  , EventStates.ACTION_ERROR.Id());
            }

        }

    }

    /**
     * функция собственно подписания для одного подписанта
     * @param innerZipFile
     * @param tpkgOutSign
     * @param existingSigns список уже проставленных подписей, мутабельная
     * @param tpkgOut
     * @param cryptoproPrivateCertsMap
     * @param signerReplacementMap
     * @return true если подписание прошло без ошибок
     */
    private boolean signOne(long operId, Path innerZipFile, TpkgOutSign tpkgOutSign,
                            List<TpkgOutSign> existingSigns, TpkgOut tpkgOut,
                            Map<Integer, CryptoproPrivateCert> cryptoproPrivateCertsMap,
                            Map<Integer, SignerReplacement> signerReplacementMap) {

        // A profile certificate takes priority: when both the caller's profile and the system
        // settings cover the role, the profile certificate signs and the system entry is ignored.
        log.debug("start signing {}", tpkgOutSign);
        try{
            if(cryptoproPrivateCertsMap.containsKey(tpkgOutSign.getSignTypeRole().getId())){
                CryptoproPrivateCert cryptoproPrivateCert = cryptoproPrivateCertsMap.get(tpkgOutSign.getSignTypeRole().getId());
                //5. подпись по сертификату из профиля пользователя
                // generate sign for certificate from caller profile
                TpkgOutSign tpkgOutAddSign = generateSignByProfileCert(operId, innerZipFile, existingSigns, tpkgOut, cryptoproPrivateCert);
                // Appending grows the count, so the next role in this call writes
                // fileName.(N+1).sig.
                existingSigns.add(tpkgOutAddSign);
                return true;
            }

            // 6. подпись сертификан из системных настроек
            if(signerReplacementMap.containsKey(tpkgOutSign.getSignTypeRole().getId())){
                SignerReplacement signerReplacement = signerReplacementMap.get(tpkgOutSign.getSignTypeRole().getId());
                // Same contract as the profile branch: the new row is returned and appended so
                // file numbering keeps rising.
                TpkgOutSign tpkgOutAddSign = generateSignBySignerReplacements(operId, innerZipFile, existingSigns, tpkgOut, signerReplacement);
                existingSigns.add(tpkgOutAddSign);
                return true;
            }

        } catch (SignTALKException e){
            log.error("error sign {}", e.getMessage());
            return false;
        }
        // Neither the profile nor the system settings cover this role, so it stays open for
        // client-side signing.
        log.debug("not found settings for sign {}", tpkgOutSign);
        return false;
    }


    /**
     * A package with a signing scheme takes its roles from the scheme, and the passed array is
     * ignored. Without a scheme the passed array is used. Either way one row per id is saved
     * through saveInfoAboutAllRequiredSigners.
     */
    @Override
    public void addSigns(TpkgOut tpkgOut, Integer[] signTypeRoles) throws SignOptionException, CreateTaLkException {

        Integer[] sigIds;
        if(tpkgOut.getSignOptionId() == null ) {
            sigIds = signTypeRoles;
        } else {
            sigIds = signOptionService.getArraySigners(tpkgOut.getSignOptionId());

        }
        // Only a null source is refused; an empty array passes and saves no rows.
        if(sigIds == null){
            throw new CreateTaLkException("Не заданы подписанты для упаковки.");
        }
        saveInfoAboutAllRequiredSigners(sigIds, tpkgOut.getId());
    }

    /**
     * Функция возвращает признак того, что все подписи собраны для заданной упаковки.
     * @param tpkgOut
     * @return
     */
    private boolean isAllSignsSet(TpkgOut tpkgOut){
        // Both lists are read fresh from the database, so the result reflects rows saved earlier
        // in the same call.
        List<TpkgOutSign> collectedSigns = tpkgOutSignRepo.findByTpkgOutIdAndIsSigned(tpkgOut.getId());
        List<TpkgOutSign> needSign = tpkgOutSignRepo.findNeedSignByTpkgOutId(tpkgOut.getId());
        // All roles count as signed only when at least one is signed and none is open. Example:
        // three rows with two signed and one open gives false. A package with no rows also gives
        // false, so it never turns to NEED_ENCRYPT on its own.
        return !collectedSigns.isEmpty() && needSign.isEmpty();
    }

    /**
     * Подписать файл, находящийся на сервере, сертификатом из настроек профиля пользователя.
     * @param innerZipFile
     * @param existingSigns
     * @param tpkgOut
     * @param cryptoproPrivateCert
     * @throws SignTALKException
     */
    private TpkgOutSign generateSignByProfileCert(long operId, Path innerZipFile,
                                                  List<TpkgOutSign> existingSigns,
                                                  TpkgOut tpkgOut,
                                                  CryptoproPrivateCert cryptoproPrivateCert) throws SignTALKException {


        // A null certificate is refused before any file is touched, with a message that points at
        // the profile setting.
        if (cryptoproPrivateCert == null) {
            log.error("Error private cert setting, abort.");
            throw new SignTALKException("Ошибочная настройка сертификата подписанта в профиле пользователя");
        }


        try {
            // Building the CryptoCP checks the mode-specific settings first, so a bad setting
            // fails before an old signature file is deleted.
            CryptoCP cryptoCP = getCryptoCPbySignTypeRole(cryptoproPrivateCert);

            // Example: two signatures already counted gives 3, and the output is fileName.3.sig.
            int nextNumberOfSign = existingSigns.size() + 1;
            log.info("number of the next sign: " + nextNumberOfSign);
            Path sigFilePath = Path.of(innerZipFile + "." + nextNumberOfSign + ".sig");
            // A leftover file of that name, for example from a signature later rejected, is
            // deleted and written again. A directory of that name cannot be replaced and aborts
            // the signing.
            if (sigFilePath.toFile().exists()) {
                if (sigFilePath.toFile().isFile()) {
                    log.warn("sign file already exist and its {} length:{}, deleting...", sigFilePath.toFile().length(), sigFilePath);
                    Files.deleteIfExists(sigFilePath);
                } else if (sigFilePath.toFile().isDirectory()) {
                    log.error("On sign file name already exist dir!");
                    throw new CryptoCPException("Невозможно сформировать подпись, имя файла подписи совпадает с именем директории:"
                            + sigFilePath);
                }
            }

            // The profile is read before signing; its shell user name becomes the row's fio and
            // feeds the log text.
            ProfileDto profileDto = profileDBService.getProfile();

            // Writes a detached signature of the packaged file into sigFilePath.
            cryptoCP.signFile(innerZipFile.toString(), sigFilePath.toString(), true);

            // The produced signature is checked for a certificate without a natural person. On
            // rejection the file stays on disk but the row stays open; the next attempt at this
            // number deletes the file at the existence check above.
            if(CryptoUtils.isSignNoHavePersonal(sigFilePath)){
                final String msg = "Для формирования подписи использован обезличенный сертификат юридического лица, " +
                        "который не может быть применен в ПП Дельта для подписания электронных документов. " +
                        "ПП Дельта работает с сертификатами физических лиц и сертификатами юридических лиц с реквизитами " +
                        "физического лица, являющегося его владельцем. " +
                        "Требуется заменить сертификат в настройках профиля ПП Дельта. Для роли: "
                        + SignTypeRoleEnum.getById(cryptoproPrivateCert.getSignTypeRoleId()).getName();
                log.error( msg );
                loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                // Thrown outside the catch blocks below, which do not list SignTALKException, so
                // it reaches signOne with this message as is.
                throw new SignTALKException(msg );
            }
            // MCHD data is attached before the row is marked signed. If it fails, the
            // AddMCHDException catch turns it into a failure and the role stays open.
            mchdService.addMCHDFromProfileSettings(operId, tpkgOut, cryptoproPrivateCert);

            //8. пометка в БД
            TpkgOutSign tpkgOutSign = setSignIsSetParticipatedSigner(cryptoproPrivateCert
                            .getSignTypeRoleId(),
                    tpkgOut.getId(),
                    profileDto.getShell().getUser().getName(),
                    sigFilePath);

            //8.1 добавление записи в журнал операций
            final String msg = getLoggerTextAboutSignOnServer(tpkgOut,
                    cryptoproPrivateCert.getSignTypeRoleId(),
                    profileDto,
                    sigFilePath);
            // The text is built after the row is saved. An exception while reading the certificate
            // CN from the file still ends in the CertificateException or IOException catch, even
            // though the row already shows as signed.
            log.info(msg);
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.EXECUTED.Id());
            return tpkgOutSign;
        } catch (CryptoCPException | IOException e) {
            final String msg = " Ошибка формирования подписи для роли " +
                    SignTypeRoleEnum.getById(cryptoproPrivateCert.getSignTypeRoleId()).getName() + ":" + e.getMessage();
            log.error(msg, e);
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            throw new SignTALKException(msg, e);
        } catch (AddMCHDException e){
            final String msg = " Ошибка добавления МЧД для роли " +
                    SignTypeRoleEnum.getById(cryptoproPrivateCert.getSignTypeRoleId()).getName() + ":" + e.getMessage();
            log.error(msg, e);
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            throw new SignTALKException(msg, e);
        } catch (CertificateException e) {
            final String msg = " Ошибка чтения информации о сертификате из подготовленной по настройкам профиля подписи для роли " +
                    SignTypeRoleEnum.getById(cryptoproPrivateCert.getSignTypeRoleId()).getName() + ":" + e.getMessage();
            log.error( msg, e);
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            throw new SignTALKException(msg, e);
        } catch (CertificateContentException e) {
            final String msg = " Не полный состав реквизитов сертификата из подготовленной по настройкам профиля подписи для роли " +
                    SignTypeRoleEnum.getById(cryptoproPrivateCert.getSignTypeRoleId()).getName()
                    + ":" + e.getMessage();
            log.error(msg, e);
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            throw new SignTALKException(msg, e);
        }
    }


    /**
     * Uses the session user name as the signer name and falls back to the profile name when that
     * is blank.
     */
    private String getLoggerTextAboutSignOnServer(TpkgOut tpkgOut,
                                               Integer roleId,
                                               ProfileDto profileDto,
                                               Path sigFile) throws CertificateException, IOException {
        String fio = profileDto.getShell().getUser().getName();
        fio = StringUtils.hasText(fio) ? fio : profileDto.getProfileName();
        return getLoggerTextAboutSignOnServer(tpkgOut, roleId, fio, sigFile);
    }

    /**
     * The certificate CN is read from the written signature file. Its CertificateException or
     * IOException goes to the caller, whose catch blocks report it.
     */
    private String getLoggerTextAboutSignOnServer(TpkgOut tpkgOut,
                                               Integer roleId,
                                               String fio,
                                               Path sigFile) throws CertificateException, IOException {
        // When the role id is not in the role table, the text has only signer, file and GUID,
        // without role or certificate.
        Optional<SignTypeRole> signTypeRole = signTypeRoleRepo.findById(roleId);
        String text = "Выполнено подписание " + fio + " упаковки " + tpkgOut.getFileName() +
                    ", GUID " + tpkgOut.getGuidTpkg();
        if(signTypeRole.isPresent()){
            text = text.concat(", должность ").concat(signTypeRole.get().getName())
                    .concat(", сертификат ").concat(CryptoUtils.extractCNFromSign(sigFile))
                    .concat(".");
        }
        return text;
    }

    /**
     * формирование открепленной подписи по сертификату в виде файла, имебтся возможность подключения сертификата по thumbprint
     * и разных режимах
     * @param cryptoproPrivateCert
     * @return
     * @throws CryptoCPException
     */
    private CryptoCP getCryptoCPbySignTypeRole(CryptoproPrivateCert cryptoproPrivateCert) throws CryptoCPException {

        // Only modes 0, 1 and 2 are accepted. A null or out-of-range mode or a null certificate
        // fails here with one generic message.
        if(cryptoproPrivateCert == null
                || cryptoproPrivateCert.getMode() == null
                || cryptoproPrivateCert.getMode() > 2 || cryptoproPrivateCert.getMode() < 0){
            log.error("Illegal cryptoproPrivateCert:{}", cryptoproPrivateCert);
            throw new CryptoCPException("Не заданы или ошибочные настройки сертификата в профиле пользователя");
        }


        // The cryptcp executable path and the timestamp settings are shared by all three modes.
        String cryptcpExePath = profileDBService.getCryptCP();
        CryptTimestampDto cryptTimestampDto = appSettingsService.getCryptTimestampDto();

        // Mode 0: the certificate is a file at certPath on the server. It must be a regular file
        // that exists; a directory or a missing path is refused.
        if(cryptoproPrivateCert.getMode() == 0){
            log.debug("private cert filepath mode");
            if(cryptoproPrivateCert.getCertPath() == null || cryptoproPrivateCert.getCertPath().isEmpty()) {
                log.error("illegal setting for filepath of private cert:{}", cryptoproPrivateCert.getCertName());
                throw new CryptoCPException( "Ошибочная настройка пути файла сертификата в профиле пользователя");
            }
            Path certPath = Path.of(cryptoproPrivateCert.getCertPath());
            if(!certPath.toFile().exists() || !certPath.toFile().isFile()){
                throw new CryptoCPException( "Ошибочная настройка пути файла сертификата в профиле пользователя");
            }

            return CryptoCP.of(cryptcpExePath, certPath.toFile(),
                    cryptoproPrivateCert.getPin(),
                    cryptTimestampDto );
        }

        // Mode 1: certName is passed as a string, which the log here calls a thumbprint. Only null
        // or empty is refused; a blank string passes.
        if(cryptoproPrivateCert.getMode() == 1){
            log.debug("private cert thumbprint mode");
            if(cryptoproPrivateCert.getCertName() == null || cryptoproPrivateCert.getCertName().isEmpty()) {
                log.error("illegal setting for thumbprint of private cert:{}", cryptoproPrivateCert.getCertName());
                throw new CryptoCPException( "Ошибочная настройка отпечатка сертификата в профиле пользователя");
            }
            return CryptoCP.of(cryptcpExePath, cryptoproPrivateCert.getCertName(),
                    cryptoproPrivateCert.getPin(),
                    cryptTimestampDto );
        }

        // Mode 2: the certificate file is kept in the profile itself and is pulled by the row's
        // role id, so the role id must map to a real role.
        if(cryptoproPrivateCert.getMode() == 2){
            log.debug("private cert file mode");
            Integer signTypeRoleId = cryptoproPrivateCert.getSignTypeRoleId();

            // A null role id or one that maps to NONE is refused before the profile is searched.
            if(signTypeRoleId == null || SignTypeRoleEnum.getById(signTypeRoleId).equals(SignTypeRoleEnum.NONE)){
                log.error("Illegal sign type role id:{}", signTypeRoleId);
                throw new CryptoCPException( "Задан ошибочный идентификатор роли подписанта");
            }

            // Null when the profile has no certificate entry for this role or the entry has no
            // file id.
            File privateCertFile = getFileOfPrivateCertFromProfile(cryptoproPrivateCert.getSignTypeRoleId());
            if(privateCertFile == null){
                log.error("No file of cert found.");
                throw new CryptoCPException( "Не получен из настроек файл сертификата роли " +
                        SignTypeRoleEnum.getById(cryptoproPrivateCert.getSignTypeRoleId()).getName() +
                        " в настройке профиля:" + profileDBService.getDBProfile().getProfile_name());
            }
            // проверка на сертификат физического лица
            try {
                // The certificate file is checked before signing. A certificate that names no
                // natural person is refused, and read or content errors each get their own
                // message.
                if (CryptoUtils.isCertNoHavePersonal(privateCertFile)) {
                    log.error("cert from profile is cert of corporation! not allowed!");
                    final String msg = "Cертификат из профиля пользователя является обезличенным сертификатом юридического лица" +
                            " и не может быть использован в ПП Дельта для подписания электронных документов. " +
                            "ПП Дельта работает с сертификатами физических лиц и сертификатами юридических лиц " +
                            "с реквизитами физического лица, являющегося его владельцем. " +
                            "Требуется заменить сертификат в настройках профиля ПП Дельта. Для роли: "
                            + SignTypeRoleEnum.getById(cryptoproPrivateCert.getSignTypeRoleId()).getName();
                    throw  new CryptoCPException(msg);
                }
            } catch (FileNotFoundException | CertificateException e){
                log.error("error read file from profile", e);
                throw new CryptoCPException("Ошибка чтения файла сертификата из профиля пользователя");
            } catch (CertificateContentException e){
                log.error("certificate file from profile have content error.", e);
                throw new CryptoCPException("Файл сертификата из профиля пользователя имеет неполный набор реквизитов:"
                        + e.getMessage(), e);
            }

            return CryptoCP.of(cryptcpExePath, privateCertFile,
                    cryptoproPrivateCert.getPin(),
                    cryptTimestampDto);
        }

        throw new CryptoCPException("Не заданы или ошибочные настройки сертификата в профиле пользователя");
    }

    /**
     * извлекает файл для подписанта в зависимости от заданной в профиле связи между подписантом и файлом закрытого сертификата
     * @param signTypeRoleId
     * @return
     */
    private File getFileOfPrivateCertFromProfile(Integer signTypeRoleId){
        // Returns null in both missing cases so the caller can report one message for them.
        CryptoproPrivateCertDto cryptoproPrivateCertDto = getPrivateCertDtoFromProfile(signTypeRoleId);
        if(cryptoproPrivateCertDto == null || cryptoproPrivateCertDto.getCertFileId() == null){
            return null;
        }
        // The file itself comes from profileDBService by the entry's file id.
        return profileDBService.pullFile(cryptoproPrivateCertDto.getCertFileId());
    }

    /**
     * берет из профиля текущего пользователя
     * DTO, для того чтобы далее через ProfileDBService вытянуть настройки сертификата
     * @param signTypeRoleId
     * @return
     */
    private CryptoproPrivateCertDto getPrivateCertDtoFromProfile(Integer signTypeRoleId){
        // Reads the current user's profile on each call and returns the first certificate entry
        // whose role id matches, or null. Objects.equals makes a null role id on either side
        // compare without an exception.
        ProfileDto profile = profileDBService.getProfile();
        List<CryptoproPrivateCertDto> certList = profile.getServices().getCryptoproCertList();
        for(CryptoproPrivateCertDto cryptoproPrivateCertDto: certList){
            if(Objects.equals(cryptoproPrivateCertDto.getSignTypeRoleId(), signTypeRoleId)){
               return cryptoproPrivateCertDto;
            }
        }
        return null;
    }

    /**
     * сохранение информации в БД о поставленной подписи (в tpkg_out_sign) - mutable
     * метод дергается в момент, когда на сервере проставляется подпись системным сертификатом,
     * @param innerZipFile
     * @param existingSigns
     * @param tpkgOut
     * @param signerReplacement
     * @throws SignTALKException
     */
    private TpkgOutSign generateSignBySignerReplacements(long operId, Path innerZipFile,
                                                         List<TpkgOutSign> existingSigns,
                                                         TpkgOut tpkgOut,
                                                         SignerReplacement signerReplacement)
            throws SignTALKException {
        // Mirrors generateSignByProfileCert, but the certificate comes from a system
        // signer-replacement entry and the row's fio is the FIO of the user named in that entry.
        // Here the CryptoCP is built before the existing-file check, so a bad setting also fails
        // before anything is deleted.
        try {
            CryptoCP cryptoCP;
            String cryptcpExePath = profileDBService.getCryptCP();
            // Same numbering rule: the count of existing signatures plus one, for example 1 when
            // none exist.
            int nextNumberOfSign = existingSigns.size() + 1;
            log.info("number of the next sign: " + nextNumberOfSign);
            Path sigFilePath = Path.of(innerZipFile + "." + nextNumberOfSign + ".sig");

            //9. выбор сертификата по режиму системной настройки

            if (signerReplacement.getMode() != null && signerReplacement.getMode() == 0){
                if(!StringUtils.hasText(signerReplacement.getCertPath())){
                    throw new SignTALKException("Невозможно сформировать подпись, не задан файл сертификата в системных " +
                            "настроках для активированного сертификата:" + signerReplacement.getName());
                }
                File cert = new File(signerReplacement.getCertPath());
                // проверка на сертификат физического лица
                try {
                    if (CryptoUtils.isCertNoHavePersonal(cert)) {
                        log.error("cert from system settings is cert of corporation! not allowed!");
                        final String msg = "Cертификат из системных настроек является обезличенным сертификатом юридического лица" +
                                " и не может быть использован в ПП Дельта для подписания электронных документов. " +
                                "ПП Дельта работает с сертификатами физических лиц и сертификатами юридических лиц " +
                                "с реквизитами физического лица, являющегося его владельцем. " +
                                "Требуется заменить сертификат в системных настройках ПП Дельта. Для роли: "
                                + SignTypeRoleEnum.getById(signerReplacement.getSignTypeRoleId()).getName();
                        throw new CryptoCPException(msg);
                    }
                } catch (FileNotFoundException | CertificateException e){
                    log.error("error read file from profile");
                    throw new CryptoCPException("Ошибка чтения файла сертификата из системных настроек пользователя");
                } catch (CertificateContentException e){
                    log.error("certificate file from profile have content error.", e);
                    throw new CryptoCPException("Файл сертификата из профиля пользователя имеет неполный набор реквизитов:"
                            + e.getMessage(), e);
                }

                cryptoCP = CryptoCP.of(cryptcpExePath,
                        cert,
                        signerReplacement.getPin(),
                        appSettingsService.getCryptTimestampDto());
            } else if (signerReplacement.getMode() != null && signerReplacement.getMode() == 1) {
                cryptoCP = CryptoCP.of(cryptcpExePath
                        , signerReplacement.getCertName(),
                        signerReplacement.getPin(),
                        appSettingsService.getCryptTimestampDto());
            } else {
                log.error("incorrect mode of signer replacement:{}", signerReplacement.getName());
                throw new SignTALKException("Задан ошибочный режим подписания роли подписанта в системной настройке:"
                        + signerReplacement.getName());
            }

            // A stale signature file is deleted before signing; a directory of the same name stops
            // the signing.
            if (sigFilePath.toFile().exists()) {
                if (sigFilePath.toFile().isFile()) {
                    log.warn("sign file already exist and its {} length:{}, deleting...", sigFilePath.toFile().length(), sigFilePath);
                    Files.deleteIfExists(sigFilePath);
                } else if (sigFilePath.toFile().isDirectory()) {
                    log.error("On sign file name already exist dir!");
                    throw new SignTALKException("Невозможно сформировать подпись, имя файла подписи совпадает с именем директории:"
                            + sigFilePath);
                }
            }

            cryptoCP.signFile(innerZipFile.toString(), sigFilePath.toString(), true);
            // Unlike the profile path, this SignTALKException is caught by the multi-catch below,
            // so it is logged as an action error there with the role prefix added.
            if(CryptoUtils.isSignNoHavePersonal(sigFilePath)){
                final String msg = "Для формирования подписи использован обезличенный сертификат юридического лица, " +
                        "который не может быть применен в ПП Дельта для подписания электронных документов. " +
                        "ПП Дельта работает с сертификатами физических лиц и сертификатами юридических лиц с реквизитами " +
                        "физического лица, являющегося его владельцем. " +
                        "Требуется заменить сертификат в системных настройках ПП Дельта. Для роли: "
                        + SignTypeRoleEnum.getById(signerReplacement.getSignTypeRoleId()).getName();
                log.error( msg );
                throw new SignTALKException(msg);
            }


            // MCHD data from the system settings is attached before the row is marked, so an MCHD
            // failure leaves the role open.
            mchdService.addMCHDFromSystemSettings(operId, tpkgOut, signerReplacement);

            // The fio is the assigned user's active-profile FIO, or null when the entry has no
            // user id or that profile has no FIO.
            TpkgOutSign tpkgOutSign = setSignIsSetParticipatedSigner(signerReplacement.getSignTypeRoleId(),
                    tpkgOut.getId(),
                    getSignerReplacementFio(signerReplacement).orElse(null),
                    sigFilePath);

            // The log text names the entry's name, not the FIO stored on the row.
            final String msg = getLoggerTextAboutSignOnServer(tpkgOut, signerReplacement.getSignTypeRoleId(), signerReplacement.getName(), sigFilePath);
            log.info( msg);
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.EXECUTED.Id());
            return tpkgOutSign;
        } catch (CryptoCPException | SignTALKException | IOException e) {
            final String msg = " Ошибка формирования подписи для роли " +  SignTypeRoleEnum.getById(signerReplacement.getSignTypeRoleId()).getName() + ":" + e.getMessage();
            log.error( msg );
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            throw new SignTALKException(msg, e);
        } catch (AddMCHDException e){
            final String msg = " Ошибка добавления МЧД для роли " +
                    SignTypeRoleEnum.getById(signerReplacement.getSignTypeRoleId()).getName() + ":" + e.getMessage();
            log.error(msg, e);
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            throw new SignTALKException(msg, e);
        } catch (CertificateException e) {
            final String msg = " Ошибка чтения информации о сертификате из подготовленной по системным настройкам подписи для роли " +
                    SignTypeRoleEnum.getById(signerReplacement.getSignTypeRoleId()).getName() + ":" + e.getMessage();
            log.error( msg, e);
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            throw new SignTALKException(msg, e);
        } catch (CertificateContentException e) {
            final String msg = " Приложенный сертификат из подготовленной по системным настройкам подписи для роли " +
                    SignTypeRoleEnum.getById(signerReplacement.getSignTypeRoleId()).getName()
                    + " имеет неполный набор реквизитов:" + e.getMessage();
            log.error(msg, e);
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg , EventStates.ACTION_ERROR.Id());
            throw new SignTALKException(msg, e);
        }
    }


    /**
     * ФИО подписанта из активного профиля пользователя, заданного в системной настройке
     *
     * @param signerReplacement
     * @return
     */
    private Optional<String> getSignerReplacementFio(SignerReplacement signerReplacement) {
        // Returns the FIO only when the entry has a user id and that user's active profile holds
        // non-blank FIO text; every other case is empty.
        log.debug("getSignerReplacementFio signerReplacement:{}", signerReplacement);
        if(signerReplacement.getUserId() != null) {
            Optional<UserFioActiveProfileDto> fioOptional  = profileDBPrcessor.getUserFioActiveProfileDto(signerReplacement.getUserId());
            log.debug("getSignerReplacementFio fioOptional:{}", fioOptional);
            if (fioOptional.isPresent() && StringUtils.hasText(fioOptional.get().getFio()))
                return Optional.of(fioOptional.get().getFio());
        }
        return Optional.empty();

    }


    /**
     * отмечает в БД в таблице tpkg_out_sign подпись параметром isSigned ,= 1 = на сервере, = 2 = клиент
     * дополнительно начисляет в качестве участника формирования пакета
     * есть версия метода с параметром Path
     *
     * @param signTypeRole
     * @throws SignTALKException
     */
    private TpkgOutSign setSignIsSetParticipatedSigner(SignTypeRole signTypeRole,
                                                       Integer tpkgOutId, String fio, String fioFromCert) throws SignTALKException {

        // Finds the row by package and role and marks it as signed on the server (isSigned 1),
        // storing both the name given by the caller and the CN read from the certificate. The
        // isSigned test means a row is never signed twice: a second attempt throws, and signOne
        // turns that into false.
        log.info("Сохранение информации о подписанте {} которые уже участвовали в подписании ТА ЛК: {}",
                signTypeRole.getId(), tpkgOutId);

        //5. получаем нашу реализацию TpOutSign - тоесть pojo класс из таблиц tpkg_out_sign на tpkgOutId и
        // signTypeRoleId класс signTypeRole
        TpkgOutSign tos = tpkgOutSignRepo.findByTpkgOutIdAndSignTypeRole(tpkgOutId, signTypeRole);

        //6. нельзя подписать то, что уже подписано
        if(tos.getIsSigned() == 0) // если не подписано
        {
            // 1 marks a server-made signature; uploadSignAsArrayOfBytes writes 2 for client
            // uploads. isAllSignsSet and uploadSignAsArrayOfBytes treat any value above 0 as
            // signed.
            tos.setIsSigned(1); // то подписано на сервере
            tos.setFio(fio);
            tos.setFioFromCert(fioFromCert);
            // The saved row is returned and becomes the element signOne appends to existingSigns.
            tpkgOutSignRepo.save(tos);
            return tos; // назначение в подписанты
        }
        else
            throw new SignTALKException("Подпись с ролью " + signTypeRole.getName() +
                    " для упаковки " + tpkgOutId + " уже проставлена.");
    }



    /**
     * отмечает в БД в таблице tpkg_out_sign подпись параметром isSigned , = 1 = на сервере, = 2 = клиент
     * дополнительно начисляет в качестве участника формирования пакета
     * есть версия метода с параметром SignTypeRole
     * @param signTypeRoleId
     * @throws SignTALKException
     */
    private TpkgOutSign setSignIsSetParticipatedSigner(Integer signTypeRoleId,
                                                       Integer tpkgOutId, String fio, Path sign) throws SignTALKException {

        // Resolves the role row and reads the certificate CN from the signature file. The CN is
        // null when reading fails, because getFioFromSign swallows exceptions, so a bad file does
        // not block the marking.
        Optional<SignTypeRole> signTypeRole = signTypeRoleRepo.findById(signTypeRoleId);
        String fioFromCert = getFioFromSign(sign).orElse(null);

        // An unknown role id throws, and the file already written stays unrecorded.
        if(signTypeRole.isPresent()){
            return setSignIsSetParticipatedSigner(signTypeRole.get(), tpkgOutId, fio, fioFromCert);
        } else {
            throw new SignTALKException("Указанная роль не найдена в справочнике ролей подписантов");
        }
    }

    /**
     * Сохраняет информацию о всех необходимых подписантах упаковки (tpkg_out_sign)
     * @param signers
     * @param tpkgOutId
     */
    @Override
    public void saveInfoAboutAllRequiredSigners(Integer[] signers, Integer tpkgOutId) {
        // Saves one new row per id, with no duplicate check, so an id listed twice gives two rows
        // for the same role. An id missing from the role table is saved with a null role.
        log.info("Сохранение информации о всех необходимых подписантах для данного ТА ЛК.");
        // The rows are saved one by one without a transaction here, so a failure partway through
        // leaves the earlier rows in place.
        for(Integer signer: signers){
            TpkgOutSign tpSign = new TpkgOutSign();
            tpSign.setTpkgOutId(tpkgOutId);
            SignTypeRole signTypeRole = signTypeRoleRepo.findById(signer).orElse(null);
            tpSign.setSignTypeRole(signTypeRole);
            tpkgOutSignRepo.save(tpSign);
        }
    }

    /**
     * add sign from signFile
     * @param tpkgId
     * @param roleId
     * @param sign
     * @return
     */
    @Override
    public Result uploadSignAsFile(Integer tpkgId, Integer roleId, MultipartFile sign) {

        // A missing part is refused before any logger action is opened. Otherwise the bytes go
        // through the byte-array upload.
        if(sign == null) {
            return new Result(1, "Ошибка, подпись не передана");
        }
        try {
            // getBytes can throw IOException while reading the upload; it maps to the same result
            // code 1 as a save failure.
            return uploadSignAsArrayOfBytes(tpkgId, roleId, sign.getBytes());
        } catch (IOException e ) {
            log.error("Ошибка сохранения файла подписи на сервере:", e);
            return new Result(1, "Ошибка сохранения файла подписи на сервере");
        }
    }

    /**
     * add sign from signString
     * @param tpkgId
     * @param roleId
     * @param sign
     * @return
     */
    @Override
    public Result uploadSignAsString(Integer tpkgId, Integer roleId, String sign) {
        if(sign == null) {
            return new Result(1, "Ошибка, подпись не передана");
        }

        // String.getBytes uses the platform default charset, so the text must contain only
        // characters that survive that encoding unchanged.
        return uploadSignAsArrayOfBytes(tpkgId, roleId, sign.getBytes());
    }

    /**
     * add sign from signBytes
     * @param tpkgId
     * @param roleId
     * @param sign
     * @return
     */
    @Override
    public Result uploadSignAsArrayOfBytes(Integer tpkgId, Integer roleId, byte[] sign) {
        // Every return path below closes this logger action with endAction, so a failure result
        // always comes with an error entry in the journal.
        long operId = loggerAPIService.beginAction(ShellAction.SHL_SIGN_TA.id(), ShellAction.getExtName(),  ShellAction.getVersion());

        // Null and zero-length signatures are refused before any certificate check or database
        // read.
        if(sign == null || sign.length == 0) {
            final String msg = "Ошибка файла подписи.";
            log.error(msg);
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
            return new Result(1, msg);
        }



        // проверка на сертификат физического лица
        try {
            log.debug("test sign for type");
            // The certificate inside the signature is checked before the package is looked up, so
            // a certificate with no natural person is refused whatever the ids are.
            if(CryptoUtils.isSignNoHavePersonal(sign)){
                final String msg = "Для формирования подписи использован обезличенный сертификат юридического лица, " +
                        "который не может быть применен в ПП Дельта для подписания электронных документов. " +
                        "ПП Дельта работает с сертификатами физических лиц и сертификатами юридических лиц с реквизитами " +
                        "физического лица, являющегося его владельцем. ";
                log.error( msg );
                loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
                return new Result(1, msg);
            }
        } catch (CertificateException e){
            final String msg = "Ошибка извлечения сертификата из файла подписи. ";
            log.error( msg, e);
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
            return new Result(1, msg + e.getMessage() );
        } catch (CertificateContentException e){
            final String msg = " Приложенный сертификат из подписи имеет неполный набор реквизитов:" + e.getMessage();
            log.error(msg, e);
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id());
            return new Result(1, msg );
        }

        // This repository returns null for a missing package. A null role list is treated the same
        // way.
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgId);
        List<TpkgOutSign> tpkgOutSigns = tpkgOutSignRepo.findByTpkgOutIdOrderBySignTypeRole(tpkgId);
        if(tpkgOut == null || tpkgOutSigns == null){
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Подписание ТАЛК" , EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "ТА не найден в БД", ActionStates.ACTION_ERROR.Id());
            return new Result(1, "ТА с таким идентификатором не найден в БД");
        }

        TpkgOutSign tpkgOutSign = null;
        // Takes the first row whose role id equals roleId. Objects.equals avoids unboxing a null
        // id.
        for (TpkgOutSign tpkg: tpkgOutSigns) {
            if ( Objects.equals(tpkg.getSignTypeRole().getId(), roleId)) {
                tpkgOutSign = tpkg;
                break;
            }
        }


        // Counts rows signed either way (1 or 2). Example: rows with isSigned 1, 0, 2 give signed
        // = 2, so the upload is stored as fileName.3.sig.
        int signed = 0;
        for(TpkgOutSign outSign : tpkgOutSigns){
            if(outSign.getIsSigned() > 0)
                signed++;
        }
        int nextSignIndex = signed + 1;

        // The role must exist on the package and still be open; both checks come before any file
        // is written.
        if(tpkgOutSign == null){
            loggerAPIService.endAction(operId, "Подпись с ролью "+roleId +" не ассоциирована с данным архивом отчета", ActionStates.ACTION_ERROR.Id() );
            return new Result(1, "Подпись с ролью "+roleId+" не ассоциирована с данным архивом отчета");
        } else if(tpkgOutSign.getIsSigned() > 0){
            loggerAPIService.endAction(operId, "Подпись с ролью "+roleId +" уже проставлена", ActionStates.ACTION_ERROR.Id() );
            return new Result(1, "Подпись с ролью "+roleId+" уже проставлена");
        }
        // Same directory and naming as server signing, so the files from both paths share one
        // numbering sequence.
        Path pathSign = Path.of(appSettingsService.getStoragePath().toString(),
                tpkgOut.getDirName(),
                tpkgOut.getFileName() + "." + nextSignIndex + ".sig" );

        // FileOutputStream replaces any file of the same name, and try-with-resources closes the
        // stream on both paths.
        try (FileOutputStream fileOutputStream = new FileOutputStream(pathSign.toFile())) {
            fileOutputStream.write(sign);
            loggerAPIService.logEvent(operId, this.getClass().getName(), "Принят файл подписи:"+ pathSign.getFileName().toString(), EventStates.EXECUTED.Id());
        } catch ( IOException e ) {
            log.error("Ошибка сохранения файла подписи на сервере:", e);
            loggerAPIService.endAction(operId, "Ошибка сохранения файла подписи на сервере", ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Ошибка сохранения файла подписи на сервере");
        }

        //1 на сервере, 2 - клиент
        ProfileDto profileDto = profileDBService.getProfile();

        // 2 marks a client upload, to tell it apart from server signatures (1).
        tpkgOutSign.setIsSigned(2);
        // The fio is the user name of the current session, not the certificate owner; the
        // certificate's CN goes into fioFromCert.
        String fio = profileDto.getShell().getUser().getName(); //ставим то фио, что пришло при входе в ЛК
        tpkgOutSign.setFio(fio);
        Optional<String> fioFromSign = getFioFromSign(sign);
        // fioFromCert is set only for a non-blank CN; otherwise the row keeps whatever value it
        // had.
        if (fioFromSign.isPresent() && StringUtils.hasText(fioFromSign.get())) {
            tpkgOutSign.setFioFromCert(fioFromSign.get());
        }
        tpkgOutSignRepo.save(tpkgOutSign);
        loggerAPIService.logEvent(operId, this.getClass().getName(), "ТА подписан" , EventStates.EXECUTED.Id());

        try {
            // An MCHD failure only warns: the uploaded signature stays recorded and the call still
            // succeeds.
            mchdService.addMCHDFromProfileSettings(operId, tpkgOut, tpkgOutSign);
        } catch (AddMCHDException e) {
            log.warn("Error add mchd: {}", e.getMessage());
        }

        //удаление из сета подписей ненужной
        signOptionService.deleteSignersBySignOption(tpkgOut);

        //если все подписи собраны - новый статус ТАЛК: Требуется шифрование
        if(isAllSignsSet(tpkgOut)){
            // The last open role signed here moves the package to NEED_ENCRYPT.
            log.info("all signs collected, need encrypt");
            try {
                // A failed state change is only logged as a warning; the method still returns
                // success with the signature saved.
                tpkgOutService.setTpkgOutState(tpkgOut, TpkgOutStateEnum.NEED_ENCRYPT);
                loggerAPIService.logEvent(operId, this.getClass().getName(), "Все подписи собраны, новый статус ТАЛК: Требуется шифрование ", EventStates.EXECUTED.Id());
            } catch ( TpkgOutException e ){
                log.error("Все подписи собраны, ошибка изменения статуса упаковки {}:", tpkgOut, e);
                loggerAPIService.logEvent(operId, this.getClass().getName(), "Все подписи собраны, ошибка изменения статуса упаковки:" + e.getMessage(),
                        EventStates.WARNING.Id());
            }
        }
        loggerAPIService.endAction(
                operId,
                getLoggerTextAboutSignPlugin(tpkgOut, roleId, profileDto),
                ActionStates.EXECUTED.Id() );
        // Code 0 with the package's UI view as data, so the caller can refresh the package
        // display.
        return new Result(0, "Подпись сохранена", tpkgOutUiRepo.getById(tpkgId));
    }

    /**
     * get text for logger about sign add by operator
     * @param tpkgOut
     * @param roleId
     * @param profileDto
     * @return
     */
    private String getLoggerTextAboutSignPlugin(TpkgOut tpkgOut,
                                                Integer roleId,
                                                ProfileDto profileDto) {
        // Builds the journal text for an operator upload: session user name (or profile name when
        // blank), file name, GUID, and the role name when it exists.
        Optional<SignTypeRole> signTypeRole = signTypeRoleRepo.findById(roleId);
        String fio = profileDto.getShell().getUser().getName(); //ставим то фио, что пришло при входе в ЛК
        fio = StringUtils.hasText(fio) ? fio : profileDto.getProfileName();
        String text = "Пользователь " + fio + " выполнил подписание упаковки " + tpkgOut.getFileName() +
                ", GUID " + tpkgOut.getGuidTpkg();
        if(signTypeRole.isPresent()){
            text = text.concat(", должность ").concat(signTypeRole.get().getName())
                    .concat(".");
        }
        return text;
    }

    /**
     * Извлечение ФИО из файла подписи в виде массива байтов
     * @param sign
     * @return
     */
    @Override
    public Optional<String> getFioFromSign(byte[] sign) {
        // Returns the CN of the signing certificate. Any exception, whatever its kind, is logged
        // at warn and gives an empty Optional, so callers never have to handle read errors.
        try {
            return Optional.ofNullable(CryptoUtils.extractCNFromSign(sign));
        } catch (Exception e){
            log.warn("getFioFromSign Exception: {}", e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Извлечение ФИО из файла подписи в виде файла
     * @param sign
     * @return
     */
    @Override
    public Optional<String> getFioFromSign(Path sign) {
        // Same as the byte-array form, but it reads the signature from a file path.
        try {
            return Optional.ofNullable(CryptoUtils.extractCNFromSign(sign));
        } catch (Exception e){
            log.warn("getFioFromSign Exception: {}", e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * Wraps the single id in an array and uses the multi-role form.
     */
    @Override
    public Result putSignRoles(Integer tpkgId, Integer roleId) {
        return putSignRoles(tpkgId, new Integer[]{roleId});
    }

    @Override
    public Result putSignRoles(Integer tpkgId, Integer[] roleIds) {
        // The input checks come before beginAction, so invalid input leaves no journal entry.
        log.debug("start putSignRole tpkgId:{}, roleIds:{}", tpkgId, roleIds);
        if(tpkgId == null ) {
            log.error("fail check tpkgId");
            return new Result(1, "Не задан идентификатор ТАЛК");
        }
        if(roleIds == null || roleIds.length < 1 ) {
            log.error("fail check roleIds");
            return new Result(1, "Не задан(ы) идентификатор(ы) ролей подписантов.");
        }
        long operId = loggerAPIService.beginAction(ShellAction.SHL_PUT_SIGNROLE_TALK.id(), ShellAction.getExtName(), ShellAction.getVersion());
        var tpkgOut = tpkgOutRepo.findById(tpkgId);
        if(tpkgOut == null){
            log.error("TpkgOut id:{} not found in DB", tpkgId);
            final String msg = "Добавление роли подписанта в ТАЛК: не найдена" +
                    " упаковка " + tpkgId;
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "ТАЛК с таким идентификатором не найден в БД", ActionStates.ACTION_ERROR.Id());
            return new Result(1, "ТАЛК с таким идентификатором не найден в БД");
        }
        // Roles may be added only while the package is in NEED_SIGN or NEED_ENCRYPT.
        if(!TpkgOutStateEnum.NEED_SIGN.getId().equals(tpkgOut.getStateId()) &&
                !TpkgOutStateEnum.NEED_ENCRYPT.getId().equals(tpkgOut.getStateId())) {
            log.error("error state of TALK, can not add sign-role");
            final String msg = "Добавление роли подписанта в ТАЛК: ошибка статуса упаковки " + tpkgId;
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "в ТАЛК с таким статусом не м.б. добавлены роли для подписания", ActionStates.ACTION_ERROR.Id());
            return new Result(1, "в ТАЛК с таким статусом не м.б. добавлены роли для подписания");
        }
        boolean isWarning = false;
        StringBuilder resultText = new StringBuilder();
        // Ids are handled in order. An unknown id ends the call with code 1, and the rows already
        // added in this loop are kept.
        for(Integer roleId : roleIds) {
            log.debug("get SignTypeRole by id {}", roleId);
            var signTypeRole = signTypeRoleRepo.findById(roleId);
            if(signTypeRole.isEmpty()){
                log.error("SignTypeRole id:{} not found in DB", roleId);
                final String msg = "Добавление роли подписанта в ТАЛК: не найдена" +
                        " роль с идентификатором " + roleId;
                loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                loggerAPIService.endAction(operId, "Роль подписанта с идентификатором " + roleId
                        + " не найден в БД", ActionStates.ACTION_ERROR.Id());
                return new Result(1, "Роль подписанта с идентификатором " + roleId + " не найден в БД");
            }
            log.debug("check for dublicate sign role");
            // A role already on the package is skipped as a warning, and the final result code
            // becomes 2.
            if(tpkgOutSignRepo.existsByTpkgOutIdAndSignTypeRoleId(tpkgId, roleId)){
                log.warn("sing role {} already in TALK", roleId);
                final String msg = "Добавление роли подписанта в ТАЛК - роль уже присутствует на упаковке";
                loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.WARNING.Id());
                isWarning = true;
                resultText.append("Подпись с ролью ").append(signTypeRole.get().getName())
                        .append(" уже присутствует в ТАЛК. ");
            } else {
                log.info("add signTypeRole {} to tpkgOut:{}", signTypeRole.get().getName(), tpkgOut.getGuidTpkg());
                // The new row starts open (isSigned 0) with no signer assigned.
                TpkgOutSign tpkgOutSign = TpkgOutSign.builder().tpkgOutId(tpkgId)
                        .signTypeRole(signTypeRole.get())
                        .isSigned(0)
                        .build();
                tpkgOutSignRepo.save(tpkgOutSign);
                loggerAPIService.logEvent(operId, this.getClass().getName(), "Добавлена роль подписанта в ТАЛК " + signTypeRole.get().getName(), EventStates.EXECUTED.Id());
                resultText.append("Подпись с ролью ").append(signTypeRole.get().getName())
                        .append(" добавлена к ТАЛК. ");
                // A package that was ready for encryption needs signing again once a role is
                // added, so its state goes back to NEED_SIGN.
                if (tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_ENCRYPT.getId())) {
                    tpkgOutRepo.updateState(tpkgOut, TpkgOutStateEnum.NEED_SIGN);
                }
            }

        }
        // Once the role set is edited by hand it no longer matches the signing scheme, so the
        // scheme link is cleared. This happens even when every id was a duplicate.
        if(tpkgOut.getSignOptionId() != null) {
            log.info("clear signOptionId on tpkgOut");
            tpkgOut.setSignOptionId(null);
            tpkgOutRepo.update(tpkgOut);
            final String msg = "Удаление схемы подписания ТАЛК при добавлении произвольной роли подписанта";
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.EXECUTED.Id());
        }

        // Result code 2 marks partial success with warnings; 0 means every role was added. Both
        // return the UI view.
        if( isWarning ){
            loggerAPIService.endAction(operId, resultText.toString(), ActionStates.WARNING.Id());
            return new Result(2, resultText.toString(), tpkgOutUiRepo.getById(tpkgId));
        } else {
            loggerAPIService.endAction(operId, resultText.toString(), ActionStates.EXECUTED.Id());
            return new Result(0, resultText.toString(), tpkgOutUiRepo.getById(tpkgId));
        }
    }

    @Override
    public Result deleteSigns(Integer tpkgId, Long[] signsIds) {
        log.debug("start deleteSigns tpkgId:{}, signsIds:{}", tpkgId, signsIds);
        // Both input checks come before the logger action is opened.
        if(tpkgId == null ) {
            log.error("fail check tpkgId");
            return new Result(1, "Не задан идентификатор ТАЛК");
        }
        if(signsIds == null || signsIds.length < 1 ) {
            log.error("fail check signsIds");
            return new Result(1, "Не задан(ы) идентификатор(ы) подписей.");
        }
        long operId = loggerAPIService.beginAction(ShellAction.SHL_DEL_SIGN_TALK.id(), ShellAction.getExtName(), ShellAction.getVersion());
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgId);
        if(tpkgOut == null){
            log.error("TpkgOut id:{} not found in DB", tpkgId);
            final String msg = "Удаление подписанта ТАЛК: не найдена" +
                    " упаковка " + tpkgId;
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "ТАЛК с таким идентификатором не найден в БД", ActionStates.ACTION_ERROR.Id());
            return new Result(1, "ТАЛК с таким идентификатором не найден в БД");
        }
        boolean isWarning = false;
        StringBuilder resultText = new StringBuilder();
        List<Integer> signRoles = null;
        // The scheme's role ids are loaded once. If loading fails, signRoles stays null and the
        // scheme check below is skipped for every deletion.
        if(tpkgOut.getSignOptionId() != null){
            log.debug("read signRoles ids of option {} ", tpkgOut.getSignOptionId());
            try {
                signRoles = signOptionService.getSigners(tpkgOut.getSignOptionId());
            } catch (SignOptionException e) {
                log.warn("Error get signs of schema {}:{}", tpkgOut.getSignOptionId(), e.getMessage());
            }
        }
        for(Long signId : signsIds) {
            log.debug("get Sign by id {}", signId);
            var tpkgOutSignOptional = tpkgOutSignRepo.findById(signId);
            // A missing signature id ends the call with code 1. Deletions done earlier in the loop
            // are kept.
            if(tpkgOutSignOptional.isEmpty()){
                log.error("TpkgOutSign id:{} not found in DB", signId);
                final String msg = "Удаление подписи ТАЛК: не найдена подпись с идентификатором " + signId;
                loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
                loggerAPIService.endAction(operId, "Подпись с идентификатором " + signId
                        + " не найдена в БД", ActionStates.ACTION_ERROR.Id());
                return new Result(1, "Подпись с идентификатором " + signId +
                        " не найдена в БД", tpkgOutUiRepo.getById(tpkgId));
            }
            log.debug("check for state sign role");
            // Signed rows (isSigned 1 or 2) cannot be deleted. The id is skipped with a warning
            // and the result code becomes 2.
            if (tpkgOutSignOptional.get().getIsSigned() > 0) {
                log.warn("sing {} already signed, can not delete", tpkgOutSignOptional.get());
                final String msg = "Подпись с ролью " + tpkgOutSignOptional.get().getSignTypeRole().getName() +
                        " уже проставлена в ТАЛК, удаление не предусмотрено. ";
                loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.WARNING.Id());
                isWarning = true;
                resultText.append(msg);
            } else {
                // Deleting a role that belongs to the package's scheme clears the scheme. After
                // that the id is null, so later ids skip this check.
                if(tpkgOut.getSignOptionId() != null && signRoles != null) {
                    log.debug("check contains sign in sign option");
                    var tpkgOutSign = tpkgOutSignOptional.get();
                    if (tpkgOutSign.getSignTypeRole() != null &&
                            signRoles.contains(tpkgOutSign.getSignTypeRole().getId())) {
                        log.info("clear signOptionId on tpkgOut");
                        tpkgOut.setSignOptionId(null);
                        tpkgOutRepo.update(tpkgOut);
                        final String msg = "Удаление схемы подписания ТАЛК при удалении роли подписанта, " +
                                "входящего в схему подписания";
                        loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.EXECUTED.Id());
                    }
                }
                log.info("delete sign {} of tpkgOut:{}", tpkgOutSignOptional.get(), tpkgOut.getGuidTpkg());
                final String msg = "Удалена подпись с ролью " + tpkgOutSignOptional.get().getSignTypeRole().getName() + ". ";
                // The row is deleted from the database; no signature file is touched.
                tpkgOutSignRepo.delete(tpkgOutSignOptional.get());
                // Deleting the last open role of a package with at least one signature moves it
                // straight to NEED_ENCRYPT.
                if(isAllSignsSet(tpkgOut)){
                    log.info("all signs collected, need encrypt");
                    tpkgOutRepo.updateState(tpkgOut, TpkgOutStateEnum.NEED_ENCRYPT);
                }
                loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.EXECUTED.Id());
                resultText.append(msg);
            }

        }

        if( isWarning ){
            loggerAPIService.endAction(operId, resultText.toString(), ActionStates.WARNING.Id());
            return new Result(2, resultText.toString(), tpkgOutUiRepo.getById(tpkgId));
        } else {
            loggerAPIService.endAction(operId, resultText.toString(), ActionStates.EXECUTED.Id());
            return new Result(0, resultText.toString(), tpkgOutUiRepo.getById(tpkgId));
        }
    }

    @Override
    public Result checkSignerRole(Integer tpkgId, Integer signTypeRoleId) throws InputParameterException {
        // A role id that maps to NONE is refused with InputParameterException rather than a
        // Result.
        if (SignTypeRoleEnum.NONE.equals(SignTypeRoleEnum.getById(signTypeRoleId))) {
            throw new InputParameterException(
                    "Неизвестная роль-подпись! " +
                            "signTypeRoleId=" + signTypeRoleId
            );
        }
        // A certificate entry in the user's profile for this role means the user can sign it; the
        // answer then only says who is assigned.
        List<CryptoproPrivateCertDto> certDtos = profileDBService.getProfile().getServices().getCryptoproCertList();
        boolean foundInUserProfile = false;
        for (CryptoproPrivateCertDto dto: certDtos) {
            if(signTypeRoleId.equals(dto.getSignTypeRoleId())) {
                foundInUserProfile = true;
                break;
            }
        }
        if(foundInUserProfile) {
            return whoIsAppointedAsSignatory(tpkgId, signTypeRoleId);
        } else {
            // Without a profile certificate, the role must be linked to the current user by a
            // system replacement entry. The user lookup may create the user record, as the method
            // name suggests.
            Optional<DeltaUsers> optionalCurrentUserOpt = profileDBService.getOptionalCurrentDeltaUserWCreate();
            List<SignerReplacement> signerReplacements = List.of();
            if (optionalCurrentUserOpt.isPresent()) {
                DeltaUsers currentUser = optionalCurrentUserOpt.get();
                signerReplacements = signerReplacementRepository.
                        findByUserIdAndSignTypeRoleId(currentUser.getId(), signTypeRoleId);
            }
            // Code 1 only when neither source covers the role; every informational answer from
            // whoIsAppointedAsSignatory has code 0.
            if(signerReplacements.isEmpty()) {
                SignTypeRoleEnum roleLookingFor = SignTypeRoleEnum.getById(signTypeRoleId);
                return new Result(1, "В профиле пользователя и системных настройках отсутствует роль «"
                        + roleLookingFor.getName()
                        + "» для подписания упаковки");
            } else {
                return whoIsAppointedAsSignatory(tpkgId, signTypeRoleId);
            }
        }
    }

    /**
     * Сообщает, кто назначен подписантом заданной роли-подписи упаковки
     * @param tpkgOutId
     * @param signTypeRoleId
     * @return
     * @throws InputParameterException
     */
    private Result whoIsAppointedAsSignatory(Integer tpkgOutId, Integer signTypeRoleId) throws InputParameterException {
        // A missing row for this package and role is an input error, not a Result.
        TpkgOutSign tpkgOutSign = tpkgOutSignRepo.
                findByTpkgOutIdAndSignTypeRoleId(tpkgOutId, signTypeRoleId);
        if(tpkgOutSign == null) {
            throw new InputParameterException(
                    "В БД не найдена роль-подпись с указанным идентификатором");
        }
        List<Long> tpkgOutSignUsersIds = tpkgOutSignUserRepo.getUsersIdByTpkgOutSign(tpkgOutSign);
        if(tpkgOutSignUsersIds.isEmpty()) {
            // With no assignees, the caller is told they will be recorded as signer.
            return new Result(0, "Подписант для данной роли не назначен. При проставлении подписи вы будете указаны в качестве подписанта.");
        } else {
            Optional<DeltaUsers> currentUserOpt = profileDBService.getOptionalCurrentDeltaUserWCreate();
            boolean assignedCurrentUser = false;
            // Compares the current user's id against all assignees. Without a current user the
            // answer is "another signer".
            if(currentUserOpt.isPresent()) {
                Long currentUserId = currentUserOpt.get().getId();
                for(Long tpkgOutSignUsersId : tpkgOutSignUsersIds) {
                    if(tpkgOutSignUsersId.equals(currentUserId)) {
                        assignedCurrentUser = true;
                        break;
                    }
                }
            }
            if(assignedCurrentUser) {
                return new Result(0, "Вы уже назначены подписантом данной упаковки!");
            } else {
                return new Result(0, "На роль назначен другой подписант. При проставлении подписи вы будете указаны в качестве подписанта.");
            }
        }
    }

    /**
     * get sign roles task
     * @return
     */
    @Override
    public Result getSigns(Integer tpkgId) {
        // An unknown package gives code 1; a package with no rows gives code 0 and a count of 0.
        log.debug("begin getTpkgOutSigners {}", tpkgId);
        var tpkgOut = tpkgOutRepo.findById(tpkgId);
        if(tpkgOut == null){
            return new Result(1, "Упаковка с таким идентификатором не найдена");
        }
        List<TpkgOutSign> signers = tpkgOutSignRepo.findByTpkgOutIdOrderById(tpkgId);
        if(signers != null && !signers.isEmpty()) {
            try {
                // A failure to fill the transient flags only warns; the rows are still returned,
                // with flags unset.
                fillTransientFieldsForSigners(tpkgOut, signers);
            } catch (SignOptionException e) {
                log.warn("error while filling transient fields of signs of tpkgOut {}: {}",
                        tpkgOut.getGuidTpkg(), e.getMessage());
            }
        }
        log.debug("end getTransportEnvelopeSigners {}", signers);
        // The message holds the row count, and a null list counts as 0.
        return new Result(0, "подписантов:" + (signers != null ? signers.size() : 0), signers);
    }

    private void fillTransientFieldsForSigners(TpkgOut tpkgOut, List<TpkgOutSign> signers) throws SignOptionException {
        // inSignOption is only ever set to true here, never reset, so rows not in the scheme keep
        // their default.
        if(tpkgOut.getSignOptionId() != null){
            List<Integer> signRoles = signOptionService.getSigners(tpkgOut.getSignOptionId());
            signers.forEach( tpkgOutSign -> {
                if(signRoles.contains(tpkgOutSign.getSignTypeRole().getId())){
                    tpkgOutSign.setInSignOption(true);
                }
            });
        }
        log.debug("set field assigned for user");
        List<TpkgOutSign> tpkgOutSignsByUser =
                tpkgOutSignUserRepo.findAllTpkgOutSignsByUser(profileDBService.getCurrentDeltaUserWCreate());
        signers.forEach( tpkgOutSign -> {
            // assignedForSign is set on every row, true when the current user's assigned rows
            // contain it. This relies on TpkgOutSign equality.
            tpkgOutSign.setAssignedForSign(tpkgOutSignsByUser.contains(tpkgOutSign));
        });
    }

    /**
     * назначить конкретного пользователя подписантом данной упаковки
     *
     * @param tpkgId
     * @param userId
     * @return
     */
    @Override
    public Result putUserToSign(Integer tpkgId, Long signId, Long userId, String fio) {

        // Wraps one user and FIO in a one-element list. The list form replaces all assignees, so
        // this call leaves this user as the only one.
        UserAssignTpkgOutSignDto userAssignTpkgOutSignDto = new UserAssignTpkgOutSignDto();
        userAssignTpkgOutSignDto.setUserId(userId);
        userAssignTpkgOutSignDto.setFio(fio);
        List<UserAssignTpkgOutSignDto> userAssigns = new ArrayList<>();
        userAssigns.add(userAssignTpkgOutSignDto);

        return putUsersToSign(tpkgId, signId, userAssigns);
    }

    /**
     * назначить конкретных пользователей подписантом данной упаковки
     *
     * @param tpkgId
     * @param userAssigns
     * @return
     */

    public Result putUsersToSign(Integer tpkgId, Long signId, List<UserAssignTpkgOutSignDto> userAssigns) {
        // Makes the given users the full set of assignees for one signature row. Assignments not
        // in the list are deleted, only new users are saved and notified, and the row's fio
        // becomes the new names joined with ", ". An empty list deletes all assignments and sets
        // fio to an empty string.
        log.debug("start putUserToSign");
        long operId = loggerAPIService.beginAction(
                ShellAction.SHL_PUT_USER_TO_SIGN_TALK.id(), ShellAction.getExtName(), ShellAction.getVersion());
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgId);
        if (tpkgOut == null) {
            log.error("TpkgOut id:{} not found in DB", tpkgId);
            final String msg = "Не найдена упаковка id:" + tpkgId;
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(operId, "ТАЛК с таким идентификатором не найден в БД", ActionStates.ACTION_ERROR.Id());
            return new Result(1, "ТАЛК с таким идентификатором не найден в БД");
        }
        var tpkgOutSignOptional = tpkgOutSignRepo.findById(signId);
        if (tpkgOutSignOptional.isEmpty()) {
            log.error("TpkgOutSign id:{} not found in DB", signId);
            final String msg = "Не найдена подпись id:" + signId;
            loggerAPIService.logEvent(operId, this.getClass().getName(), msg, EventStates.ACTION_ERROR.Id());
            loggerAPIService.endAction(
                    operId,
                    "Подпись ТАЛК с таким идентификатором не найдена в БД",
                    ActionStates.ACTION_ERROR.Id());
            return new Result(1, "Подпись ТАЛК с таким идентификатором не найдена в БД");
        }
        //проверить userId
        List<Long> usersIdsList = new ArrayList<>();
        StringBuilder newFios = new StringBuilder();
        // Every user id is checked before anything changes, so an unknown id ends the call with
        // the assignments untouched.
        for (UserAssignTpkgOutSignDto userAssign : userAssigns) {
            if (!deltaUsersRepository.existsById(userAssign.getUserId())) {
                log.error("DeltaUsers id:{} not found in DB", userAssign.getUserId());
                loggerAPIService.logEvent(operId, this.getClass().getName(), "Не найден пользователь id:" + userAssign.getUserId(), EventStates.ACTION_ERROR.Id());
                loggerAPIService.endAction(operId, "Пользователь с таким идентификатором не найдена в БД", ActionStates.ACTION_ERROR.Id());
                return new Result(1, "Пользователь с таким идентификатором не найдена в БД");
            }
            usersIdsList.add(userAssign.getUserId());
            // Example: FIOs "A" and "B" give "A, B".
            if (newFios.length() > 0) {
                newFios.append(", ").append(userAssign.getFio());
            } else {
                newFios.append(userAssign.getFio());
            }
        }

        // удаляем назначения пользователей, не вошедших в новый список
        log.debug("del old assign");
        // Assignments of users not in the new list are deleted; the remaining user ids are
        // collected so they are not saved twice.
        List<TpkgOutSignUser> tpkgOutSignUsers = tpkgOutSignUserRepo.findAllByTpkgOutSign(tpkgOutSignOptional.get());
        log.debug("tpkgOutSignUsers: {}", tpkgOutSignUsers.size());
        List<Long> existUserIdsList = new ArrayList<>();
        for (TpkgOutSignUser tpkgOutSignUser : tpkgOutSignUsers) {
            if (!usersIdsList.contains(tpkgOutSignUser.getUser().getId())) {
                log.debug("del tpkgOutSignUser {}", tpkgOutSignUser);
                tpkgOutSignUserRepo.delete(tpkgOutSignUser);
            } else {
                log.debug("exist userId {}", tpkgOutSignUser.getUser().getId());
                existUserIdsList.add(tpkgOutSignUser.getUser().getId());
            }
        }
        log.debug("start assign new users");
        for (Long userId : usersIdsList) {
            // Every id was checked to exist above, so isPresent normally holds. A user removed in
            // between is skipped for new assignments and named by id in the warning.
            Optional<DeltaUsers> optionalDeltaUsers = deltaUsersRepository.findById(userId);
            if (!existUserIdsList.contains(userId)) {
                if(optionalDeltaUsers.isPresent()) {
                    TpkgOutSignUser tpkgOutSignUser =
                            new TpkgOutSignUser(tpkgOutSignOptional.get(), optionalDeltaUsers.get());
                    tpkgOutSignUserRepo.save(tpkgOutSignUser);
                    // Only newly assigned users are notified. Users who were already assigned get
                    // a warning event instead of a second notice.
                    massMailNotificationService.notifyTpkgOutSignUser(tpkgOut, tpkgOutSignUser);
                    loggerAPIService.logEvent(operId, this.getClass().getName(),
                            "Пользователь " + optionalDeltaUsers.get().getUid()
                                    + " назначен подписантом роли " + tpkgOutSignOptional.get().getSignTypeRole().getName(), EventStates.EXECUTED.Id());
                    log.info("User {} assigned to sign {} TALK: {}",
                            optionalDeltaUsers.get().getUid(),
                            tpkgOutSignOptional.get().getSignTypeRole().getName(),
                            tpkgOut.getGuidTpkg());
                }
            } else {
                if(optionalDeltaUsers.isPresent()) {
                    loggerAPIService.logEvent(operId, this.getClass().getName(),
                            "Пользователь " + optionalDeltaUsers.get().getUid()
                                    + " уже назначен подписантом роли " + tpkgOutSignOptional.get().getSignTypeRole().getName(),
                            EventStates.WARNING.Id());
                } else {
                    loggerAPIService.logEvent(operId, this.getClass().getName(),
                            "Пользователь id:" + userId +
                                    " уже назначен подписантом роли " + tpkgOutSignOptional.get().getSignTypeRole().getName() +
                                    ". Пользователь Не найден в БД.",
                            EventStates.WARNING.Id());
                }
            }
        }
        log.debug("set new fios to sign");
        TpkgOutSign tpkgOutSign = tpkgOutSignOptional.get();
        // fio is overwritten with the joined names of the new list, whether or not assignments
        // changed.
        tpkgOutSign.setFio(newFios.toString());
        tpkgOutSignRepo.save(tpkgOutSign);

        loggerAPIService.endAction(operId,
                "Заданный(е) пользователь(и) назначен(ы) подписантами заданной роли.", ActionStates.EXECUTED.Id());

        return new Result(0, "Заданный(е) пользователь(и) назначен(ы) подписантами заданной роли.");
    }

    /**
     * получить список всех пользователей с назначением для подписания упаковки
     *
     * @param tpkgId
     * @param signId
     * @return
     */
    @Override
    public List<UserAssignTpkgOutSignDto> getUsersForSign(Integer tpkgId, Long signId) throws InputParameterException {
        // Returns one entry per user from the profile settings data, marked whether that user is
        // assigned to this row. An unknown row id throws InputParameterException.
        var tpkgOutSignOptional = tpkgOutSignRepo.findById(signId);
        if (tpkgOutSignOptional.isEmpty()) {
            throw new InputParameterException(
                    "В БД не найдена роль-подпись с указанным идентификатором");
        }

        var profileUsersSettings = deltaUsersRepository.getProfileUserSettingsData();
        var tpkgOutSignUsersIds = tpkgOutSignUserRepo.getUsersIdByTpkgOutSign(tpkgOutSignOptional.get());

        List<UserAssignTpkgOutSignDto> result = new ArrayList<>();
        profileUsersSettings.forEach(objects -> {
            UserAssignTpkgOutSignDto userAssignTpkgOutSignDto = new UserAssignTpkgOutSignDto();
            // Each row is an Object array with UserSettings at index 0 and DeltaUsers at index 1;
            // the casts rely on that order.
            UserSettings userSettings = (UserSettings) objects[0];
            DeltaUsers deltaUsers = (DeltaUsers) objects[1];
            userAssignTpkgOutSignDto.setUserId(deltaUsers.getId());
            // The display name is the settings user name with the uid in brackets, for example
            // name(uid), while fio holds the bare name.
            userAssignTpkgOutSignDto.setUserName(userSettings.getUser_name() + "(" + deltaUsers.getUid() + ")");
            userAssignTpkgOutSignDto.setFio(userSettings.getUser_name());
            // Assignment is checked by user id against the ids linked to this row.
            userAssignTpkgOutSignDto.setAssign(tpkgOutSignUsersIds.contains(deltaUsers.getId()));
            result.add(userAssignTpkgOutSignDto);
        });
        return result;
    }

    /**
     * Signs any file with the certificate selected by the thumbprint string, with no pin passed,
     * and writes file + ".sig" next to it. CryptoCPException is wrapped in SignFileException.
     */
    @Override
    public Path signFile(Path file, String thumbprint) throws SignFileException{
        try {
            log.debug("sign file {} by thumbprint:{}", file, thumbprint);
            String cryptcpExePath = profileDBService.getCryptCP();
            CryptoCP cryptoCP = CryptoCP.of(cryptcpExePath, thumbprint, appSettingsService.getCryptTimestampDto());
            Path sigFilePath = Path.of(file + ".sig");
            cryptoCP.signFile(file.toString(), sigFilePath.toString(), true);
            return sigFilePath;
        } catch (CryptoCPException e){
            log.error("error while sign file: ", e );
            throw new SignFileException("Ошибка подписания файла.", e);
        }
    }

    @Override
    public ResponseEntity<Object> getHashFile(Integer tpkgId, String alg) throws CryptoCPException, NotFoundException{
        long operId = loggerAPIService.beginAction(ShellAction.SHL_DOWNLOAD_TO_SIGN_HASH.id(),
                ShellAction.getExtName(),
                ShellAction.getVersion());
        // The hash file is made fresh on each call by getHashFilePath, which also checks that the
        // package exists and is in NEED_SIGN.
        Path hshPath = getHashFilePath(tpkgId, alg);
        if(hshPath.toFile().exists() && hshPath.toFile().isFile()){
            loggerAPIService.endAction(operId, "Выгружен хеш-файл для подписания: "
                    + hshPath.getFileName().toString(), ActionStates.EXECUTED.Id());
            // The existing hash file is streamed back as application/octet-stream.
            return MyFileUtils.getFileResponseEntity(hshPath, MediaType.APPLICATION_OCTET_STREAM );
        } else {
            // Thrown when hashing produced no regular file at the returned path.
            throw new CryptoCPException("Хеш-файл не сформирован");
        }
    }


    private Path getHashFilePath(Integer tpkgId, String alg) throws NotFoundException, CryptoCPException {
        TpkgOut tpkgOut = tpkgOutRepo.findById(tpkgId);
        if(tpkgOut == null){
            throw new NotFoundException("Не найдет заданный ТАЛК");
        }
        // A hash is served only while the package needs signing; other states throw
        // NotFoundException.
        if(!tpkgOut.getStateId().equals(TpkgOutStateEnum.NEED_SIGN.getId())){
            throw new NotFoundException("Статус ТАЛК не требует подписания, т.е. не требуется формировать хэш");
        }
        // Same file path as sign() and the upload, so a client signs exactly the file the server
        // stores.
        Path zipPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName(), tpkgOut.getFileName());
        return CryptoCP.hashFile(profileDBService.getCryptCP(), zipPath, alg);
    }

    @Override
    public String getHash(Integer tpkgId, String alg) throws NotFoundException, CryptoCPException {
        long operId = loggerAPIService.beginAction(ShellAction.SHL_DOWNLOAD_TO_SIGN_HASH.id(),
                ShellAction.getExtName(),
                ShellAction.getVersion());
        // Same checks as getHashFile, but the content comes back as a string instead of a file
        // response.
        Path hshPath = getHashFilePath(tpkgId, alg);
        if(hshPath.toFile().exists() && hshPath.toFile().isFile()){
            try {
                loggerAPIService.endAction(operId,
                        "Выгружен хеш для подписания: " + hshPath.getFileName().toString(), ActionStates.EXECUTED.Id());
                // A read error becomes NotFoundException with the path in the message.
                return MyFileUtils.readFileToString(hshPath);
            } catch (IOException e){
                throw new NotFoundException("Ошибка чтения хэш-файла " + hshPath, e);
            }
        } else {
            throw new CryptoCPException("Хеш-файл не сформирован");
        }
    }

}
