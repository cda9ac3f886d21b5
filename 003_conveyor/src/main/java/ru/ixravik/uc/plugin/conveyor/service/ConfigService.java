/*
 * Empty interface that declares no methods.
 */
package ru.ixravik.uc.plugin.conveyor.service;

public interface ConfigService {
}
