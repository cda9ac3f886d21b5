/*
 * Attaches MCHD document files and their signature files to an outgoing package's directory, and
 * records each pair in the database against one signature of that package. The two public entry
 * points differ only in where the file list comes from: the matching certificate in the current
 * profile, or the active certificate in the signer-replacement system settings. Both find the
 * package signature by role, then pass the list to a shared copier. The copier pulls each file
 * pair through profileDBService and moves it next to the package's inner zip file. On an I/O or
 * duplicate failure it removes every pair it already added in the same call, then throws
 * AddMCHDException.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.AddMCHDException;
import ru.ixravik.uc.uccontainer.exception.DublicateMCHDException;
import ru.ixravik.uc.uccontainer.model.db.profiledb.CryptoproPrivateCert;
import ru.ixravik.uc.uccontainer.model.db.signer.SignerReplacement;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRoleEnum;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSign;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSignMchd;
import ru.ixravik.uc.uccontainer.model.dto.profile.CryptoproPrivateCertDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.ProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.APFileDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.SignerCertDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.SignerReplacementDto;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignMchdRepo;
import ru.ixravik.uc.uccontainer.repo.tpackage.TpkgOutSignRepo;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.ProfileDBService;
import ru.ixravik.uc.uccontainer.service.SignerReplacementService;
import ru.ixravik.uc.uccontainer.service.logger.EventStates;

@Service
public class MchdServiceImpl implements MchdService {

    private static final Logger log = LoggerFactory.getLogger(MchdServiceImpl.class);

    private final TpkgOutSignRepo tpkgOutSignRepo;

    private final ProfileDBService profileDBService;

    private final LoggerAPIService loggerAPIService;
    private final TpkgOutSignMchdRepo tpkgOutSignMchdRepo;

    private final SignerReplacementService signerReplacementService;


    private final AppSettingsService appSettingsService;

    @Autowired
    public MchdServiceImpl(TpkgOutSignRepo tpkgOutSignRepo,
                           ProfileDBService profileDBService,
                           LoggerAPIService loggerAPIService,
                           TpkgOutSignMchdRepo tpkgOutSignMchdRepo,
                           SignerReplacementService signerReplacementService,
                           AppSettingsService appSettingsService) {
        this.tpkgOutSignRepo = tpkgOutSignRepo;
        this.profileDBService = profileDBService;
        this.loggerAPIService = loggerAPIService;
        this.tpkgOutSignMchdRepo = tpkgOutSignMchdRepo;
        this.signerReplacementService = signerReplacementService;
        this.appSettingsService = appSettingsService;
    }


    /**
     * Scans the profile's cryptopro certificate list and returns the first entry whose role id
     * equals signTypeRoleId, using Objects.equals so a null id matches only a null id. Returns
     * null when nothing matches, and the caller turns that into an AddMCHDException.
     */
    private CryptoproPrivateCertDto getPrivateCertDtoFromProfile(Integer signTypeRoleId) {
        ProfileDto profile = profileDBService.getProfile();
        List<CryptoproPrivateCertDto> certList = profile.getServices().getCryptoproCertList();
        for (CryptoproPrivateCertDto cryptoproPrivateCertDto : certList) {
            if (Objects.equals(cryptoproPrivateCertDto.getSignTypeRoleId(), signTypeRoleId)) {
                return cryptoproPrivateCertDto;
            }
        }
        return null;
    }

    /**
     * get mchd files from profile settings
     *
     * @param operId              oper id
     * @param tpkgOut             tpkgout
     * @param cryptoproPrivateCert cryptoprop private cert
     * @throws AddMCHDException exception
     */
    @Override
    public void addMCHDFromProfileSettings(long operId, TpkgOut tpkgOut, CryptoproPrivateCert cryptoproPrivateCert) throws AddMCHDException {

        // The certificate's role id is passed as the signer argument of the lookup. A missing
        // signature row stops the operation before any file is touched.
        TpkgOutSign tpkgOutSign = tpkgOutSignRepo.findByTpkgOutIdAndSignerId(tpkgOut.getId(), cryptoproPrivateCert.getSignTypeRoleId());
        if (tpkgOutSign == null) {
            log.error("Sign of tpkgOut {} by role {} not found in DB", tpkgOut.getId(), cryptoproPrivateCert.getSignTypeRoleId());
            throw new AddMCHDException("Не найдена подпись с ролью " + SignTypeRoleEnum.getById(cryptoproPrivateCert.getSignTypeRoleId()).getName());
        }
        // Delegates to the overload that works from the signature row, so both entry points share
        // the same directory and profile logic.
        addMCHDFromProfileSettings(operId, tpkgOut, tpkgOutSign);
    }

    /**
     * get mchd files sertificate profile
     *
     * @param operId      oper id
     * @param tpkgOut     tpkgout
     * @param tpkgOutSign signer
     * @throws AddMCHDException exception
     */
    @Override
    public void addMCHDFromProfileSettings(long operId, TpkgOut tpkgOut, TpkgOutSign tpkgOutSign) throws AddMCHDException {
        // The package directory is the storage root plus the package's directory name.
        // innerZipFile is only used later through getParent(), so every MCHD file lands in this
        // directory.
        Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
        Path innerZipFile = Path.of(taLkDirFullPath.toString(), tpkgOut.getFileName());

        CryptoproPrivateCertDto cryptoproPrivateCertDto = getPrivateCertDtoFromProfile(tpkgOutSign.getSignTypeRole().getId());
        if (cryptoproPrivateCertDto == null) {
            log.error("Cryptopro private cert role {} not found in profile", tpkgOutSign.getSignTypeRole().getName());
            throw new AddMCHDException("В профиле не найден сертификат для роли: " + tpkgOutSign.getSignTypeRole().getName());
        }
        // A certificate without AP files is not an error: the method returns without logging an
        // operation event or changing the package.
        if (cryptoproPrivateCertDto.getApFileList() == null || cryptoproPrivateCertDto.getApFileList().isEmpty()) {
            log.info("No MCHD founded.");
            return;
        }

        copyMchFilesFromDbToTpkg(operId, tpkgOutSign, innerZipFile, cryptoproPrivateCertDto.getApFileList());
    }


    /**
     * Processes the list in order, keeping each successfully added pair in tpkgOutSignMchds so
     * that a later failure can undo every earlier pair of this same call. Pairs added by earlier
     * calls are not touched.
     */
    private void copyMchFilesFromDbToTpkg(long operId, TpkgOutSign tpkgOutSign, Path innerZipFile, List<APFileDto> apFileDtos) throws AddMCHDException {
        List<TpkgOutSignMchd> tpkgOutSignMchds = new ArrayList<>();
        for (APFileDto apFileDto : apFileDtos) {
            // Any exception from pullFile propagates without the rollback below, which handles
            // only IOException and DublicateMCHDException.
            File mchdFile = profileDBService.pullFile(apFileDto.getApDocId());
            File mchdFileSig = profileDBService.pullFile(apFileDto.getApSigId());
            try {
                tpkgOutSignMchds.add(addMCHD(innerZipFile, tpkgOutSign, apFileDto.getApDocName(), apFileDto.getApSigName(), mchdFile, mchdFileSig));
                loggerAPIService.logEvent(operId, getClass().getName(), "Добавлена МЧД:" + apFileDto.getApDocName(), EventStates.EXECUTED.Id());
            } catch (IOException | DublicateMCHDException e) {
                loggerAPIService.logEvent(operId, getClass().getName(), e.getMessage(), EventStates.ACTION_ERROR.Id());
                // The failing pair is never in the list: addMCHD either threw before moving
                // anything or removed its own moved document, so only complete pairs need undoing.
                if (tpkgOutSignMchds.size() > 0) {
                    rollbackAddMCHDs(innerZipFile, tpkgOutSignMchds);
                    loggerAPIService.logEvent(operId, getClass().getName(), "При ошибке выполнен откат добавления МЧД", EventStates.EXECUTED.Id());
                }
                // The cause is wrapped, so callers only need to handle AddMCHDException.
                throw new AddMCHDException(e);
            }
        }
    }

    /**
     * For each recorded pair, deletes the document and the signature from the package directory
     * when they exist as regular files, then deletes the database row. A failed file delete is
     * only logged, and it stops neither the row deletion nor the remaining pairs.
     */
    private void rollbackAddMCHDs(Path innerZipFile, List<TpkgOutSignMchd> tpkgOutSignMchds) {
        log.info("rollbackAddMCHDs:{}", tpkgOutSignMchds);
        for (TpkgOutSignMchd tpkgOutSignMchd : tpkgOutSignMchds) {
            File mchdFile = Path.of(innerZipFile.getParent().toString(), tpkgOutSignMchd.getFileName()).toFile();
            if (mchdFile.exists() && mchdFile.isFile()) {
                if (!mchdFile.delete()) log.warn("error rollback add mchd file {}", mchdFile);
            }
            File sigFileName = Path.of(innerZipFile.getParent().toString(), tpkgOutSignMchd.getSigFileName()).toFile();
            if (sigFileName.exists() && sigFileName.isFile()) {
                if (!sigFileName.delete()) log.warn("error rollback add mchd sig file {}", sigFileName);
            }
            tpkgOutSignMchdRepo.delete(tpkgOutSignMchd);
        }
    }

    /**
     * Moves one document and its signature into the package directory, then saves a
     * TpkgOutSignMchd row linking them to the signature. The row is saved only after both moves
     * succeed, so a thrown exception leaves no row behind.
     */
    private TpkgOutSignMchd addMCHD(Path innerZipFile, TpkgOutSign tpkgOutSign, String docName, String sigName, File mchdFile, File mchdFileSig) throws IOException, DublicateMCHDException {
        log.info("add MCHD:{}, .sig:{}", docName, sigName);

        // Both names are checked before anything moves, so one exception reports every clash. For
        // example, if both target names already exist, the message holds two entries, each ending
        // in a semicolon.
        StringBuilder dublicateMCHD = new StringBuilder();
        if (Path.of(innerZipFile.getParent().toString(), docName).toFile().exists()) {
            log.warn("mchd file {} already in tpkgout, cannot add mchd, skip", Path.of(innerZipFile.getParent().toString(), docName));
            dublicateMCHD.append("Дублирование файла МЧД:").append(docName).append(";");
        }

        if (Path.of(innerZipFile.getParent().toString(), sigName).toFile().exists()) {
            log.warn("sig mchd file {} already in tpkgout, cannot add mchd, skip", Path.of(innerZipFile.getParent().toString(), sigName));
            dublicateMCHD.append("Дублирование файла подписи МЧД:").append(sigName).append(";");
        }
        if (dublicateMCHD.length() > 0) throw new DublicateMCHDException(dublicateMCHD.toString());
        // Files.move consumes the pulled source file rather than copying it. REPLACE_EXISTING only
        // matters if the target appears after the existence checks above.
        Files.move(mchdFile.toPath(), Path.of(innerZipFile.getParent().toString(), docName), StandardCopyOption.REPLACE_EXISTING);
        try {
            Files.move(mchdFileSig.toPath(), Path.of(innerZipFile.getParent().toString(), sigName), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Deletes the document that was already moved, so the directory never keeps a document
            // without its signature. The source document is not restored.
            File movedDoc = Path.of(innerZipFile.getParent().toString(), docName).toFile();
            if (!movedDoc.delete()) log.warn("error rollback add mchd file {}", movedDoc);
            throw e;
        }
        TpkgOutSignMchd tpkgOutSignMchd = TpkgOutSignMchd.builder()
                .tpkgOutSign(tpkgOutSign)
                .fileName(docName)
                .sigFileName(sigName)
                .build();
        tpkgOutSignMchdRepo.save(tpkgOutSignMchd);
        return tpkgOutSignMchd;
    }


    /**
     * add mchd from system settings if mchd set up
     *
     * @param operId              oper id
     * @param tpkgOut             tpkgout
     * @param signerReplacement sign system settings
     * @throws AddMCHDException exception
     */
    @Override
    public void addMCHDFromSystemSettings(long operId, TpkgOut tpkgOut, SignerReplacement signerReplacement) throws AddMCHDException {

        // Same lookup as the profile variant, but keyed by the replacement's role id. A missing
        // row fails before any settings are read.
        TpkgOutSign tpkgOutSign = tpkgOutSignRepo.findByTpkgOutIdAndSignerId(tpkgOut.getId(), signerReplacement.getSignTypeRoleId());
        if (tpkgOutSign == null) {
            log.warn("Sign of tpkgOut {} by role {} not set in DB", tpkgOut.getId(), signerReplacement.getSignTypeRoleId());
            throw new AddMCHDException("Не найдена подпись с ролью " + SignTypeRoleEnum.getById(signerReplacement.getSignTypeRoleId()).getName());
        }
        addMCHDFromSystemSettings(operId, tpkgOut, tpkgOutSign);
    }


    /**
     * add mchd from system settings
     *
     * @param operId      oper id
     * @param tpkgOut     tpkgout
     * @param tpkgOutSign tpkgOutSign
     * @throws AddMCHDException exception
     */
    private void addMCHDFromSystemSettings(long operId, TpkgOut tpkgOut, TpkgOutSign tpkgOutSign) throws AddMCHDException {
        // Unlike the profile path, an empty list from the settings is passed on unchecked. The
        // copier then adds nothing and logs no event.
        Path taLkDirFullPath = Path.of(appSettingsService.getStoragePath().toString(), tpkgOut.getDirName());
        Path innerZipFile = Path.of(taLkDirFullPath.toString(), tpkgOut.getFileName());

        List<APFileDto> apFileDtos = getMCHDListFromSystemSettings(tpkgOutSign.getSignTypeRole().getId());
        copyMchFilesFromDbToTpkg(operId, tpkgOutSign, innerZipFile, apFileDtos);
    }


    /**
     * Walks the replacement entries in order, skipping entries of another role and entries with no
     * certificates. Within a matching entry, the first active certificate decides the result: its
     * AP file list, or an empty list when that list is null or empty. If a matching entry has no
     * active certificate, the search moves on to the next entry. When nothing decides, an empty
     * list is returned.
     */
    private List<APFileDto> getMCHDListFromSystemSettings(Integer signTypeRoleId) {
        SignerReplacementDto[] signerReplacementDtos = signerReplacementService.getSignerReplacementList();
        for (SignerReplacementDto signerReplacementDto : signerReplacementDtos) {
            if (Objects.equals(signerReplacementDto.getSignTypeRoleId(), signTypeRoleId)) {
                if (signerReplacementDto.getCertificates() == null || signerReplacementDto.getCertificates().isEmpty())
                    continue;
                for (SignerCertDto certificate : signerReplacementDto.getCertificates()) {
                    if (certificate.getIsActive()) {
                        if (certificate.getApFileList() == null || certificate.getApFileList().isEmpty()) {
                            return new ArrayList<>();
                        }
                        return certificate.getApFileList();
                    }
                }
            }
        }
        return new ArrayList<>();
    }
}
