/*
 * Declares two envelope builders, one from database file ids returning a List of Integer and one
 * from local paths returning a Result, both throwing CreateTransportEnvelopeException.
 */
package ru.ixravik.uc.uccontainer.service;

import java.nio.file.Path;
import java.util.List;

import ru.ixravik.uc.uccontainer.exception.CreateTransportEnvelopeException;
import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface TransportPackageService {

    List<Integer> makeEnvelopeFromDb(
            Integer[] files, Integer oiv, String user, String[] cipher,
            Integer route) throws CreateTransportEnvelopeException;

    Result makeEnvelopeFromLocalDrive(List<Path> files, Integer oiv, String user, String[] cipher,Integer route, long id) throws CreateTransportEnvelopeException;
}
