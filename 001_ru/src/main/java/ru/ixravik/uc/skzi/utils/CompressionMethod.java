package ru.ixravik.uc.skzi.utils;

// Passed to ARJ as the "-m<n>" switch
public enum CompressionMethod {
    /**
     * Renaming a constant changes the switch sent to ARJ.
     */
    m0, m1, m2, m3, m4
}
