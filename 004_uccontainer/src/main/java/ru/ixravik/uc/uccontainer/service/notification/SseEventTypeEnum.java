/*
 * Kinds of SSE events; the report broadcaster in this package sends REPORT.
 */
package ru.ixravik.uc.uccontainer.service.notification;

public enum SseEventTypeEnum {
    REPORT,

    TPKG_OUT,

    TPKG_IN;
}
