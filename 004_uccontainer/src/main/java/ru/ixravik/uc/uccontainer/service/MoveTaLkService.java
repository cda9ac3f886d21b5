/*
 * Declares downloads of packages for signing on another machine, or as an inner archive, and the
 * uploads that bring them back.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface MoveTaLkService {

    ResponseEntity<Object> downloadTaToSignInOtherMachine(List<Integer> tpkgIds);

    ResponseEntity<Object> downloadTaToSignInnerArchive(Integer tpkgId);

    Result uploadTaToSignInOtherMachine(MultipartFile multipartFile);

    Result uploadTA(MultipartFile multipartFile);
}
