/*
 * Lists the four delta-ko roles with ids 0 to 3. toString returns the full dotted role string,
 * whose last segment DefaultRole can translate.
 */
package ru.ixravik.uc.uccontainer.model.dto.security;

public enum DeltaKoRole {
 
 DELTA_KO_ADMIN("Delta.delta-ko.Admin", 0),
 DELTA_KO_AIB("Delta.delta-ko.AIB", 1),
 DELTA_KO_OPERATOR("Delta.delta-ko.Operator", 2),
 DELTA_KO_ROOT("Delta.delta-ko.Root", 3);

 private final String roleName;
 private final int roleId;

 DeltaKoRole(String roleName, int roleId) {
  this.roleName = roleName;
  this.roleId = roleId;
 }

 @Override
 public String toString() {
  return this.roleName;
 }

 public int getId() {
  return this.roleId;
 }

}
