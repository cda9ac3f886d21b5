/*
 * Declares operations on signer replacement entries in plain and PIN-masked forms, and push and
 * pull of document and signature drafts, where push methods take an uploaded file and return a
 * Long, and pull methods take a Long id and return a File.
 */
package ru.ixravik.uc.uccontainer.service;

import java.io.File;
import java.io.IOException;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.signer.SignerReplacementDto;

public interface SignerReplacementService {
    SignerReplacementDto[] getMaskedPinSignerReplacementList();

    SignerReplacementDto[] getSignerReplacementList();

    void setSignerReplacementList(SignerReplacementDto[] signerReplacementDto);

    Result saveSignerReplacementList(SignerReplacementDto[] signerReplacementDto);

    Result savePinMaskedSignerReplacementList(SignerReplacementDto[] signerReplacementDto);

    Long pushApDocDraft(MultipartFile file) throws IOException;

    Long pushApSigDraft(MultipartFile file) throws IOException;

    File pullApDoc(Long id);

    File pullApSig(Long id);
}
