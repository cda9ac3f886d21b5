/*
 * Carries error details; its fields are public, and Lombok adds accessors, equals, hashCode,
 * toString and a builder.
 */
package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CustomErrorDto {
    public String appName;
    public String message;
    public int code;
    public String url;
    public String feignClient;
    public String classAndMethodName;
}
