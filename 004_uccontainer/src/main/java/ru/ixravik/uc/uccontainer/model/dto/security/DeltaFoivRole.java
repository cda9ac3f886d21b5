/*
 * Lists the four delta-foiv roles with ids 0 to 3. Their last segments match DefaultRole keys, so
 * translateRole can name them.
 */
package ru.ixravik.uc.uccontainer.model.dto.security;

public enum DeltaFoivRole {
 DELTA_FOIV_ADMIN("Delta.delta-foiv.Admin", 0),
 DELTA_FOIV_AIB("Delta.delta-foiv.AIB", 1),
 DELTA_FOIV_OPERATOR("Delta.delta-foiv.Operator", 2),
 DELTA_FOIV_ROOT("Delta.delta-foiv.Root", 3);

 private final String roleName;
 private final int roleId;

 DeltaFoivRole(String roleName, int roleId) {
  this.roleName = roleName;
  this.roleId = roleId;
 }

 @Override
 public String toString() {
  // Gives the full dotted role string rather than the constant name.
  return this.roleName;
 }

 public int getId() {
  return this.roleId;
 }

}
