package ru.ixravik.uc.uccontainer.utils;

/**
 * Сравнение версий вида 1.10.2 (части через точку или дефис; числовые части сравниваются как
 * числа, прочие как строки, недостающие части считаются нулем).
 * Пример: Version.compare("1.9").lt("1.10") истинно.
 */
public final class Version {

    private final String version;

    private Version(String version) {
        this.version = version;
    }

    public static Version compare(String version) {
        return new Version(version);
    }

    public boolean lt(String other) {
        return compare(version, other) < 0;
    }

    public boolean le(String other) {
        return compare(version, other) <= 0;
    }

    public boolean eq(String other) {
        return compare(version, other) == 0;
    }

    public boolean ge(String other) {
        return compare(version, other) >= 0;
    }

    public boolean gt(String other) {
        return compare(version, other) > 0;
    }

    /** Отрицательное, если v1 меньше v2; null и пустая строка меньше любой версии. */
    public static int compare(String v1, String v2) {
        if (v1 == null || v1.isBlank()) {
            return v2 == null || v2.isBlank() ? 0 : -1;
        }
        if (v2 == null || v2.isBlank()) {
            return 1;
        }
        String[] p1 = v1.trim().split("[.\\-]");
        String[] p2 = v2.trim().split("[.\\-]");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            String s1 = i < p1.length ? p1[i] : "0";
            String s2 = i < p2.length ? p2[i] : "0";
            int cmp = s1.matches("\\d+") && s2.matches("\\d+")
                    ? new java.math.BigInteger(s1).compareTo(new java.math.BigInteger(s2))
                    : s1.compareToIgnoreCase(s2);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }
}
