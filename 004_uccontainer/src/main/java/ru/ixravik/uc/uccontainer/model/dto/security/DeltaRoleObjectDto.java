/*
 * Lombok-generated holder pairing a role string with an object string; its constructor takes role,
 * then obj.
 */
package ru.ixravik.uc.uccontainer.model.dto.security;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DeltaRoleObjectDto {


    String role;
    String obj;


}
