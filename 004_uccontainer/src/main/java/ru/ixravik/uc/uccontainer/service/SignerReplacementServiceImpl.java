/*
 * Manages signer replacements for each signer role. It reads stored replacement records, groups
 * them by role with their certificates and attached document and signature files, and can mask PIN
 * values before returning them. On save, masked PINs are restored from the stored records and the
 * list is validated. Validation checks certificates reused across roles and rejects certificates
 * for a legal entity with no personal data. Only then is the list passed to the processor for
 * storage. Draft uploads are pushed to the common file store, and leftover drafts are deleted once
 * the application is ready.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.exception.CertificateContentException;
import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;
import ru.ixravik.uc.uccontainer.model.db.signer.APFileCode;
import ru.ixravik.uc.uccontainer.model.db.signer.SignerReplacement;
import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.UserFioActiveProfileDto;
import ru.ixravik.uc.uccontainer.model.dto.profile.FileWarehouseDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.APFileDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.SignerCertDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.SignerReplacementDto;
import ru.ixravik.uc.uccontainer.repo.profiledb.FileWarehouseRepository;
import ru.ixravik.uc.uccontainer.repo.profiledb.ProfileDBProcessor;
import ru.ixravik.uc.uccontainer.repo.signer.SignerReplacementProcessor;
import ru.ixravik.uc.uccontainer.repo.signer.SignerReplacementRepository;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignTypeRoleRepo;
import ru.ixravik.uc.uccontainer.utils.CryptoUtils;

@Service
public class SignerReplacementServiceImpl implements SignerReplacementService {
    private final static Logger log = LoggerFactory.getLogger(SignerReplacementServiceImpl.class);

    /**
     * Placeholder sent to clients instead of a real PIN; savePinMaskedSignerReplacementList treats
     * a PIN equal to it as unchanged and reloads the stored value.
     */
    private static final String MASK = "**********";

    private final ProfileDBService profile;

    private final SignerReplacementRepository signerReplacementRepository;
    private final SignerReplacementProcessor signerReplacementProcessor;
    private final FileWarehouseRepository fileWarehouseRepository;
    private final SignTypeRoleRepo signTypeRoleRepo;
    private final ProfileDBProcessor profileDBProcessor;
    @Autowired
    public SignerReplacementServiceImpl(ProfileDBService profile,
                                        SignerReplacementRepository signerReplacementRepository,
                                        SignerReplacementProcessor signerReplacementProcessor,
                                        FileWarehouseRepository fileWarehouseRepository,
                                        SignTypeRoleRepo signTypeRoleRepo, ProfileDBProcessor profileDBProcessor) {
        this.profile = profile;
        this.signerReplacementRepository = signerReplacementRepository;
        this.signerReplacementProcessor = signerReplacementProcessor;
        this.fileWarehouseRepository = fileWarehouseRepository;
        this.signTypeRoleRepo = signTypeRoleRepo;
        this.profileDBProcessor = profileDBProcessor;
    }

    @Override
    public SignerReplacementDto[] getMaskedPinSignerReplacementList() {
        // The DTOs are built fresh by getSignerReplacementList, so masking them in place does not
        // touch the stored records.
        SignerReplacementDto[] signerReplacementDtos = getSignerReplacementList();
        for (SignerReplacementDto signerReplacementDto : signerReplacementDtos) {
            if (signerReplacementDto != null && signerReplacementDto.getCertificates() != null) {
                signerReplacementDto.getCertificates().forEach(this::maskPinSignerCertDto);
            }
        }
        return signerReplacementDtos;
    }

    private void maskPinSignerCertDto(SignerCertDto signerCertDto) {
        // Blank or missing PINs are left as they are, so the client can still tell that no PIN was
        // set.
        if (signerCertDto != null && StringUtils.hasText(signerCertDto.getPin())) {
            signerCertDto.setPin(MASK);
        }
    }

    @Override
    public SignerReplacementDto[] getSignerReplacementList() {

        // Keyed by sign type role id; each role gets one DTO, and every replacement record for
        // that role adds one certificate entry to it.
        Map<Integer, SignerReplacementDto> resultMap = new HashMap<>();

        DeltaProfiles serviceProfile = profile.getServiceProfile();
        Map<Long, UserFioActiveProfileDto> usersFioMap = profileDBProcessor.getMapUsersFioActiveProfileDto();

        signerReplacementRepository.findAll().forEach(signerReplacement -> {

            SignerReplacementDto signerReplacementDto = resultMap.get(signerReplacement.getSignTypeRoleId());

            // освнов. инфа по замещениям подписанта по данной роли
            if (signerReplacementDto == null) {
                signerReplacementDto = new SignerReplacementDto();
                signerReplacementDto.setSignTypeRoleId(signerReplacement.getSignTypeRoleId());
                signerReplacementDto.setCertificates(new ArrayList<>());
                // If the role row is missing, the name comes from an empty SignTypeRole instead of
                // failing.
                String positionName = signTypeRoleRepo.findById(signerReplacement.getSignTypeRoleId()).orElse(new SignTypeRole()).getName();
                signerReplacementDto.setPositionName(positionName);
                resultMap.put(signerReplacement.getSignTypeRoleId(), signerReplacementDto);
            }

            // признак текущего замещения
            boolean isActive = false;
            // A role is marked used as soon as any of its records has state 1; roles that never
            // see such a record are set to false after the loop.
            if (signerReplacement.getState() != null && signerReplacement.getState() == 1) {

                signerReplacementDto.setIsUsed(true);
                isActive = true;
            }

            // основная инфа по замещению
            SignerCertDto cert = new SignerCertDto();
            cert.setId(signerReplacement.getId());
            cert.setCertPath(signerReplacement.getCertPath());
            cert.setCertName(signerReplacement.getCertName());
            cert.setEmployeeName(signerReplacement.getName());
            cert.setMode(signerReplacement.getMode());
            cert.setIsActive(isActive);
            cert.setPin(signerReplacement.getPin());
            cert.setUserFioActiveProfileDto(usersFioMap.get(signerReplacement.getUserId()));
            signerReplacementDto.getCertificates().add(cert);

            // файлы документа и подписи, сгруппированные по последней части кода
            List<APFileDto> apFileList = new ArrayList<>();
            // Rows are read by position: index 0 is the warehouse id, 1 the attribute code, 2 the
            // file name. The trailing dot in the prefix keeps replacement 1 from matching codes of
            // replacement 12.
            List<List> attributeRows = fileWarehouseRepository.findAttributesByPrefix(serviceProfile, "AP_DOC." + signerReplacement.getId() + ".");
            Map<String, APFileDto> fileMap = new HashMap<>();
            if (!attributeRows.isEmpty()) {
                for (List filesRow : attributeRows) {
                    String code = (String) filesRow.get(1);
                    // The key is the last code segment including its dot, e.g. "AP_DOC.7.abc"
                    // gives ".abc". A document and a signature whose codes end in the same segment
                    // are merged into one APFileDto.
                    String uuid = code.substring(code.lastIndexOf('.'));
                    APFileDto apFileDto = fileMap.get(uuid);
                    if (apFileDto == null) {
                        apFileDto = new APFileDto();
                        fileMap.put(uuid, apFileDto);
                    }
                    // If several document rows share the same last segment, the later row
                    // overwrites the earlier id and name.
                    apFileDto.setApDocId((Long) filesRow.get(0));
                    apFileDto.setApDocName((String) filesRow.get(2));
                }
            }
            // Signature rows reuse fileMap, so a signature joins the document entry created above
            // when their last segments match, or starts a new entry with no document.
            attributeRows = fileWarehouseRepository.findAttributesByPrefix(serviceProfile, "AP_SIG." + signerReplacement.getId() + ".");
            if (!attributeRows.isEmpty()) {
                for (List filesRow : attributeRows) {
                    String code = (String) filesRow.get(1);
                    String uuid = code.substring(code.lastIndexOf('.'));
                    APFileDto apFileDto = fileMap.get(uuid);
                    if (apFileDto == null) {
                        apFileDto = new APFileDto();
                        fileMap.put(uuid, apFileDto);
                    }
                    apFileDto.setApSigId((Long) filesRow.get(0));
                    apFileDto.setApSigName((String) filesRow.get(2));
                }
            }
            fileMap.values().forEach(apFileList::add);
            cert.setApFileList(apFileList);
        });

        List<SignerReplacementDto> result = new ArrayList<>();
        // Output order follows signTypeRoleRepo.findAll(). Replacements whose role id is absent
        // from that list are dropped from the result.
        for (SignTypeRole signTypeRole : signTypeRoleRepo.findAll()) {
            SignerReplacementDto signer = resultMap.get(signTypeRole.getId());
            if (signer != null) {
                if (signer.getIsUsed() == null)
                    signer.setIsUsed(false);
                result.add(signer);
            }
        }
        return result.toArray(new SignerReplacementDto[result.size()]);
    }

    @Override
    public void setSignerReplacementList(SignerReplacementDto[] signerReplacementDtoList) {

        // обновляем список замещений
        signerReplacementProcessor.refreshList(signerReplacementDtoList);
    }

    @Override
    public Long pushApDocDraft(MultipartFile file) throws IOException {

        // The draft code marks the upload as a draft; the returned warehouse id is how the client
        // refers to the file before the list is saved.
        FileWarehouseDto fw = profile.pushCommonFile(APFileCode.getDraftCode("AP_DOC"), file);

        return fw.getId();
    }

    @Override
    public Long pushApSigDraft(MultipartFile file) throws IOException {
        FileWarehouseDto fw = profile.pushCommonFile(APFileCode.getDraftCode("AP_SIG"), file);
        return fw.getId();
    }

    /**
     * Runs once the Spring context is fully started, clearing drafts left unused from an earlier
     * run.
     */
    @EventListener(ApplicationReadyEvent.class)
    private void init() {
        signerReplacementProcessor.deleteDrafts();
    }

    @Override
    public File pullApDoc(Long signerReplacementId) {
        // Looks the file up by "AP_DOC." plus the replacement id. The list view instead searches
        // with a trailing dot and a further code segment.
        return profile.pullCommonFile("AP_DOC." + signerReplacementId);
    }

    @Override
    public File pullApSig(Long signerReplacementId) {
        return profile.pullCommonFile("AP_SIG." + signerReplacementId);
    }

    /**
     * Returns an error message for the first forbidden duplicate, or "" when none is found. Each
     * certificate is compared only with the first role that used it. Example: certificate "A"
     * active in role 3 and then in role 5 calls isDuplicationAllowed(3, 5). A second use inside
     * role 3 itself calls isDuplicationAllowed(3, 3).
     */
    private String checkDouble(SignerReplacementDto[] signerReplacementDtoList) {

        // 1. в свод попадают все активированные сертификаты. при повторе возвращается сообщение об ошибке
        // 2. за исключением ситуации когда дублирование для пары ролей допустимо
        Map<String, Integer> signMap = new HashMap<>(); // пара сертификат - role id
        for (SignerReplacementDto dto : signerReplacementDtoList) {

            if (dto.getCertificates() != null) {
                for (SignerCertDto certDto : dto.getCertificates()) {

                    // учитываются только активированные сертификаты
                    if (certDto.getIsActive()) {

                        String cert = ""; // имя/путь сертификата
                        // The certificate key depends on mode: null or 0 uses the file path, 1
                        // uses the certificate name. Any other mode leaves the key empty, so that
                        // certificate is skipped.
                        if (certDto.getMode() == null || certDto.getMode() == 0)
                            cert = certDto.getCertPath();
                        else if (certDto.getMode() == 1)
                            cert = certDto.getCertName();

                        if (cert != null && !"".equals(cert)) {

                            // вернём сообщение об ошибке, если дублирование запрещено для этой пары (ролей)
                            Integer firstRoleId = signMap.get(cert);
                            if (firstRoleId != null) {
                                if (!signerReplacementProcessor.isDuplicationAllowed(firstRoleId, dto.getSignTypeRoleId())) {
                                    // findById(...).get() expects both role ids to exist in the
                                    // role table.
                                    SignTypeRole firstRole = signTypeRoleRepo.findById(firstRoleId).get();
                                    SignTypeRole overlapRole = signTypeRoleRepo.findById(dto.getSignTypeRoleId()).get();
                                    String errorMsg = "Дублируется сертификат: " + cert + ". Для роли подписанта " +
                                            "\"" + firstRole.getName() + "\"" + " запрещено дублирование сертфикатов" +
                                            " в роли " + "\"" + overlapRole.getName() + "\"" + ".";
                                    return errorMsg;
                                }
                            } else
                                signMap.put(cert, dto.getSignTypeRoleId());
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * The masked entry point for clients that received the list from
     * getMaskedPinSignerReplacementList.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Result savePinMaskedSignerReplacementList(SignerReplacementDto[] signerReplacementDtoList) {
        for (SignerReplacementDto signerReplacementDto : signerReplacementDtoList) {
            if (signerReplacementDto != null && signerReplacementDto.getCertificates() != null) {
                signerReplacementDto.getCertificates().forEach(this::restoreSignerCertPin);
            }
        }
        return saveSignerReplacementList(signerReplacementDtoList);
    }

    private void restoreSignerCertPin(SignerCertDto signerCertDto) {
        // Only exact mask values are replaced. A PIN the user typed is kept, and a masked PIN
        // whose record no longer exists becomes null.
        if (signerCertDto != null && Objects.equals(signerCertDto.getPin(), MASK)) {
            Optional<SignerReplacement> signerReplacement = signerReplacementRepository.findById(signerCertDto.getId());
            if (signerReplacement.isPresent()) {
                signerCertDto.setPin(signerReplacement.get().getPin());
            } else {
                signerCertDto.setPin(null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Result saveSignerReplacementList(SignerReplacementDto[] signerReplacementDtoList) {

        // The duplicate check runs first, but its message is returned only after the certificate
        // check. A certificate error therefore wins when both fail, and nothing is saved in either
        // case. Result code 0 means saved and 1 means rejected.
        String checkDoubleMsg = checkDouble(signerReplacementDtoList);

        try {
            checkActiveCertsIsUl(signerReplacementDtoList);
        } catch (CertificateException e) {
            log.error("Error check cert for cert Ul", e.getMessage());
            return new Result(1, e.getMessage());
        }


        if ("".equals(checkDoubleMsg)) {
            setSignerReplacementList(signerReplacementDtoList);

            return new Result(0, "Успешно сохранен список подписантов");
        } else {
            return new Result(1, checkDoubleMsg);
        }
    }

    /**
     * Checks only active certificates in path mode (mode null or 0) that have a non-blank path.
     * The path is trimmed in place, so the trimmed value is what gets saved. File, path and
     * content errors are turned into CertificateException with a message naming the path and the
     * role's position name.
     */
    private void checkActiveCertsIsUl(SignerReplacementDto[] signerReplacementDtoList) throws CertificateException {
        for (SignerReplacementDto signerReplacementDto : signerReplacementDtoList) {
            for (SignerCertDto signerReplacementDtoCertificate : signerReplacementDto.getCertificates() == null ? List.<SignerCertDto>of() : signerReplacementDto.getCertificates()) {
                if (signerReplacementDtoCertificate.getIsActive() && (signerReplacementDtoCertificate.getMode() == null || signerReplacementDtoCertificate.getMode() == 0) && StringUtils.hasText(signerReplacementDtoCertificate.getCertPath())) {
                    try {
                        signerReplacementDtoCertificate.setCertPath(signerReplacementDtoCertificate.getCertPath().trim());
                        // Reads the certificate file from the server's file system; a certificate
                        // without an individual's personal data is rejected.
                        if (CryptoUtils.isCertNoHavePersonal(Path.of(signerReplacementDtoCertificate.getCertPath()).toFile())) {
                            String errMsg = "Выбранный сертификат является обезличенным сертификатом юридического лица и не может быть использован в ПП Дельта для подписания электронных документов. \nПП Дельта работает с сертификатами физических лиц и сертификатами юридических лиц с реквизитами физического лица, являющегося его владельцем. Проверьте системные настройки для " + signerReplacementDto.getPositionName() + ".";
                            throw new CertificateException(errMsg);
                        }
                    } catch (FileNotFoundException e) {
                        throw new CertificateException("На сервере не найден файл сертификата. " + signerReplacementDtoCertificate.getCertPath() +" " + signerReplacementDto.getPositionName());
                    } catch (InvalidPathException e) {
                        throw new CertificateException("Задан некорректный путь к файлу сертификата. " + signerReplacementDtoCertificate.getCertPath() +" " + signerReplacementDto.getPositionName());
                    } catch (CertificateContentException e) {
                        throw new CertificateException("Заданный сертификат имеет неполный набор реквизитов: " + e.getMessage(), e);
                    }

                }
            }

        }
    }
}
