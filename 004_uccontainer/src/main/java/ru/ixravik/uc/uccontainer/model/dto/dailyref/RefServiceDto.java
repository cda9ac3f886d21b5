/*
 * A bare holder of package-private fields; period defaults to 'n'.
 */
package ru.ixravik.uc.uccontainer.model.dto.dailyref;

public class RefServiceDto {
    String source;
    char period = 'n';
    String fileName;
    String filter;
}
