/*
 * Picks the ordering for file versions from one sample version. A dotted number other than exactly
 * eight digits gets numeric, part-by-part comparison whenever both values are dotted numbers;
 * otherwise, including a null sample, versions are compared as text with null first.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner;

import java.util.Comparator;

import org.springframework.stereotype.Component;

/**
 * Выбор способа сравнения по виду версии: дата из восьми цифр (20240131) сравнивается как
 * строка, версия из чисел через точку (1.10.2) - по числам слева направо, иное - как строка.
 */
@Component
public class VersionComparatorFactory {

    private static final VersionComparator STRING =
            (v1, v2) -> Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(v1, v2);

    private static final VersionComparator NUMERIC = (v1, v2) -> {
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        // A missing part counts as zero, so 1.2 equals 1.2.0, and 1.10 follows 1.9 because 10 > 9.
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            long n1 = i < p1.length ? Long.parseLong(p1[i]) : 0;
            long n2 = i < p2.length ? Long.parseLong(p2[i]) : 0;
            if (n1 != n2) {
                return Long.compare(n1, n2);
            }
        }
        return 0;
    };

    public VersionComparator getComparator(String pureVersion) {
        if (pureVersion != null && pureVersion.matches("\\d+(\\.\\d+)*") && !pureVersion.matches("\\d{8}")) {
            return (v1, v2) -> v1 != null && v2 != null && v1.matches("\\d+(\\.\\d+)*") && v2.matches("\\d+(\\.\\d+)*")
                    ? NUMERIC.compare(v1, v2) : STRING.compare(v1, v2);
        }
        return STRING;
    }
}
