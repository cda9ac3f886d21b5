/*
 * Declares package-building operations that all report through Result: building from uploaded
 * files, building from database ids with a withoutSign flag, and an additional packaging step over
 * the given container ids.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface PrepareTaLkRokoService {
    Result createTaLkFromDisk(MultipartFile[] multipartFiles, final boolean[] isEncrypt, final int signAlgo, boolean multiRecipientEncrypt, Long organizationId, Integer[] cryptoproContainerIds);
    Result createTaLkFromDb(Long[] dbIds, final int signAlgo, boolean multiRecipientEncrypt, Long organizationId, Integer[] cryptoproContainerIds, boolean withoutSign);
    Result additionalPackaging(Integer[] cryptoproContainerIds);
}
