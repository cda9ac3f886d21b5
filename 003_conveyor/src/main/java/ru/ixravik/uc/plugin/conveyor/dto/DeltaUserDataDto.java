/*
 * User data bound from JSON, with unknown properties ignored and accessors plus full and empty
 * constructors generated by Lombok.
 */
package ru.ixravik.uc.plugin.conveyor.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeltaUserDataDto {
    String uid;
    String fullName;
    String[] groups;
    String sid;
    List<String> functionsList;

    /**
     * Sets only uid, sid and functionsList, so fullName and groups stay null.
     */
    public DeltaUserDataDto(String uid, String sid,  List<String> functionsList) {
        this.uid=uid;
        this.sid=sid;
        this.functionsList=functionsList;
    }
}
