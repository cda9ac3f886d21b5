/*
 * Empty interface for the signatura key service; it declares no methods.
 */
package ru.ixravik.uc.uccontainer.service;

public interface SignaturaKeyService {

}
