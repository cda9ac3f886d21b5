package ru.ixravik.uc.uccontainer.service.discspacecleaner;

/**
 * Сравнение двух версий одного вида: отрицательное, если первая старше (меньше) второй.
 */
@FunctionalInterface
public interface VersionComparator {

    int compare(String version1, String version2);
}
