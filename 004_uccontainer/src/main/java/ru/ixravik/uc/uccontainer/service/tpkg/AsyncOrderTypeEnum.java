/*
 * Enumerates four asynchronous request kinds as bare constants with no fields.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

/**
 * Тип асинк запроса
 */
public enum AsyncOrderTypeEnum {
    CREATE_TPKG_OUT_AND_SEND,
    PACK_TPKG_OUT_AND_SEND,
    SEND,
    RECEIVE_TPKG_IN
}
