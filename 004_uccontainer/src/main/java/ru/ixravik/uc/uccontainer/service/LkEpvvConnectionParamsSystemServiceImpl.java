/*
 * A Spring service that reads and saves connection parameter records through their repository,
 * wrapping each result in a Result with code 0. Outgoing passwords are replaced by a fixed mask.
 * When a list comes back with that mask, each masked password is swapped for the stored one before
 * the shared list-save path runs. That path also turns blank receipt periods into null and masks
 * the saved output. Deletion first unlinks every organization that refers to a record, then
 * removes the record, and turns any exception into a code-1 Result. The API form copies fields
 * into DTOs but leaves the password out.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.model.db.organization.LkEpvvConnectionParams;
import ru.ixravik.uc.uccontainer.model.db.organization.LkEpvvConnectionParamsApiDto;
import ru.ixravik.uc.uccontainer.model.db.organization.Organization;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.repo.LkEpvvConnectionSystemRepo;
import ru.ixravik.uc.uccontainer.repo.orgranization.OrganizationRepository;

@Service
public class LkEpvvConnectionParamsSystemServiceImpl implements LkEpvvConnectionParamsSystemService {

    /**
     * Placeholder sent instead of any non-blank password; restoreMaskedPassword treats a password
     * equal to this exact string as unchanged.
     */
    private static final String MASK = "**********";

    private final LkEpvvConnectionSystemRepo lkEpvvConnectionSystemRepo;
    private final OrganizationRepository organizationRepository;


    @Autowired
    public LkEpvvConnectionParamsSystemServiceImpl(
            LkEpvvConnectionSystemRepo lkEpvvConnectionSystemRepo,
            OrganizationRepository organizationRepository) {
        this.lkEpvvConnectionSystemRepo = lkEpvvConnectionSystemRepo;
        this.organizationRepository = organizationRepository;
    }

    @Override
    public Result getLkEpvvConnectionParamsResult() {
        return new Result(0,"",lkEpvvConnectionSystemRepo.findAllByOrderByIdAsc());
    }

    @Override
    public Result getPasswordMaskedLkEpvvConnectionParamsResult() {
        return new Result(0,"", maskPasswords(lkEpvvConnectionSystemRepo.findAllByOrderByIdAsc()));
    }

    /**
     * Overwrites the password of each non-null record in place and returns the same iterable;
     * null, empty or whitespace-only passwords are left as they are, so a blank password still
     * reads as blank.
     */
    private Iterable<LkEpvvConnectionParams> maskPasswords(Iterable<LkEpvvConnectionParams> lkEpvvConnectionParamss) {
        lkEpvvConnectionParamss.forEach(lkEpvvConnectionParams -> {
            if (lkEpvvConnectionParams != null && StringUtils.hasText(lkEpvvConnectionParams.getPassword()))
                lkEpvvConnectionParams.setPassword(MASK);
        });
        return lkEpvvConnectionParamss;
    }

    @Override
    public Result getLkEpvvConnectionParamsApiResult() {
        return new Result(0,"",lkConObjListToApiDtoListConverter(lkEpvvConnectionSystemRepo.findAllByOrderByIdAsc()));
    }

    @Override
    public Iterable<LkEpvvConnectionParams> getLkEpvvConnectionParams() {
        return lkEpvvConnectionSystemRepo.findAllByOrderByIdAsc();
    }

    @Override
    public Result getLkEpvvConnectionParamsResultById(Long id) {
        // A missing id gives a code-0 Result whose data is null, not an error.
        return new Result(0,"",lkEpvvConnectionSystemRepo.findById(id).orElse(null));
    }

    @Override
    public Result saveLkEpvvConnectionParamsList(List<LkEpvvConnectionParams> lkEpvvConnectionParamsList) {
        lkEpvvConnectionParamsList.forEach(lkEpvvConnectionParams -> {
            // An empty or whitespace-only receipt period is stored as null, e.g. " " becomes null;
            // null list elements are skipped by this check.
            if (lkEpvvConnectionParams != null && !StringUtils.hasText(lkEpvvConnectionParams.getReceiveReceiptPeriod())) {
                lkEpvvConnectionParams.setReceiveReceiptPeriod(null);
            }
        });
        // The entities returned by saveAll are masked before going into the Result, so this method
        // hands back no plain non-blank password.
        return new Result(
                0,
                "Параметры подключения к ЛК ЕПВВ успешно сохранены.",
                maskPasswords(lkEpvvConnectionSystemRepo.saveAll(lkEpvvConnectionParamsList)));
    }

    @Override
    public Result savePasswordMaskedLkEpvvConnectionParamsList(List<LkEpvvConnectionParams> lkEpvvConnectionParams) {
        // Masked passwords must be restored before delegating; otherwise the mask string itself
        // would be saved as the password.
        lkEpvvConnectionParams.forEach(this::restoreMaskedPassword);
        return this.saveLkEpvvConnectionParamsList(lkEpvvConnectionParams);
    }

    private void restoreMaskedPassword(LkEpvvConnectionParams lkEpvvConnectionParams) {
        // Only a password exactly equal to MASK counts as unchanged; any other value, including
        // null, is kept as sent.
        if (lkEpvvConnectionParams == null || !Objects.equals(lkEpvvConnectionParams.getPassword(), MASK))
            return;
        Optional<LkEpvvConnectionParams> lkEpvvConnectionSystemRepoById = lkEpvvConnectionSystemRepo.findById(lkEpvvConnectionParams.getId());
        if (lkEpvvConnectionSystemRepoById.isPresent()) {
            LkEpvvConnectionParams dbLkEpvvConnectionParams = lkEpvvConnectionSystemRepoById.get();
            lkEpvvConnectionParams.setPassword(dbLkEpvvConnectionParams.getPassword());
            return;
        }
        // When no stored record has this id, the mask is replaced by null rather than saved as the
        // password.
        lkEpvvConnectionParams.setPassword(null);
    }

    @Override
    public Result saveLkEpvvConnectionParams(LkEpvvConnectionParams lkEpvvConnectionParams) {
        // Unlike the list save, this path neither clears blank receipt periods nor masks the
        // returned password.
        return new Result(
                0,
                "Параметры подключения к ЛК ЕПВВ успешно сохранены.",
                lkEpvvConnectionSystemRepo.save(lkEpvvConnectionParams));
    }

    @Override
    public Result deleteLkEpvvConnectionParamsByIds(Long[] ids) {
        try {
            // Ids are handled in turn: referring organizations are unlinked and saved, then the
            // record is deleted; an exception ends the loop at that id and is reported by the
            // catch below.
            for (Long id : ids) {
                List<Organization> organizationList = organizationRepository.findByLkEpvvConnectionParamsId(id);
                for (Organization organization : organizationList) {
                    organization.setLkEpvvConnectionParams(null);
                    organizationRepository.save(organization);
                }
                lkEpvvConnectionSystemRepo.deleteById(id);
            }
            return new Result(0, "Параметры подключения к ЛК ЕПВВ успешно удалены.");
        } catch(Exception e) {
            // Code 1 marks failure, and the exception message is appended to the fixed error text.
            return new Result(1, "Ошибка при удалении параметров подключения к ЛК ЕПВВ. " + e.getMessage());
        }
    }

    private LkEpvvConnectionParamsApiDto lkConObjToApiDtoConverter(LkEpvvConnectionParams obj) {
        LkEpvvConnectionParamsApiDto apiDto = new LkEpvvConnectionParamsApiDto();
        // The password is not copied, so the API form carries no password value.
        apiDto.setId(obj.getId());
        apiDto.setCryptcp(obj.getCryptcp());
        apiDto.setName(obj.getName());
        apiDto.setReceiveReceiptPeriod(obj.getReceiveReceiptPeriod());
        apiDto.setUrl(obj.getUrl());
        return apiDto;
    }

    private List<LkEpvvConnectionParamsApiDto> lkConObjListToApiDtoListConverter(Iterable<LkEpvvConnectionParams> objList) {
        // Input order is kept, so the ascending id order from the repository carries through to
        // the DTO list.
        List<LkEpvvConnectionParamsApiDto> dtoList = new ArrayList<>();
        for (LkEpvvConnectionParams obj : objList) {
            dtoList.add(lkConObjToApiDtoConverter(obj));
        }
        return dtoList;
    }
}
