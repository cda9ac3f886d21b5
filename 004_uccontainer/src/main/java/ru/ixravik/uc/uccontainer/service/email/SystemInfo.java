/*
 * Carries the JVM vendor and version and the OS name and version, built through a Lombok builder.
 */
package ru.ixravik.uc.uccontainer.service.email;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SystemInfo {
    private String jvmVendor;
    private String jvmVersion;
    private String osName;
    private String osVersion;
}
