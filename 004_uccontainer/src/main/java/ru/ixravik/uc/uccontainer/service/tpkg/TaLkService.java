/*
 * Declares one operation that returns an HTTP response for several package ids.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.util.List;

import org.springframework.http.ResponseEntity;

public interface TaLkService {
    ResponseEntity<Object> getNoEncrypted(List<Integer> tpkgOutId);
}
