/*
 * Contract for saving signer replacement certificates with their document and signature files,
 * purging draft files, checking role overlap, and storing receiver certificates.
 */
package ru.ixravik.uc.uccontainer.repo.signer;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.dto.ReceiverCertDto;
import ru.ixravik.uc.uccontainer.model.dto.signer.SignerReplacementDto;

public interface SignerReplacementProcessor {

    void refreshList(SignerReplacementDto[] signerReplacementDtoList);

    void deleteDrafts();

    boolean isDuplicationAllowed(Integer typeRoleId, Integer overlapTypeRoleId);

    void saveReceiverCertList(List<ReceiverCertDto> receiverCertDtoList);

}
