/*
 * Four fixed status values: success, error, warning and unknown.
 */
package ru.ixravik.uc.uccontainer.model.dto.report;

public enum IconStatusEnum {
    SUCCESS, ERROR, WARNING, UNKNOWN
}
