/*
 * Lists the five Delta.Shell roles. Unlike the delta-foiv and delta-ko roles, Root has id 0 here
 * and Reader, with id 4, appears only in this set.
 */
package ru.ixravik.uc.uccontainer.model.dto.security;

public enum DeltaShellRole {
 DELTA_SHELL_ROOT("Delta.Shell.Root", 0),
 DELTA_SHELL_ADMIN("Delta.Shell.Admin", 1),
 DELTA_SHELL_AIB("Delta.Shell.AIB", 2),
 DELTA_SHELL_OPERATOR("Delta.Shell.Operator", 3),
 DELTA_SHELL_READER("Delta.Shell.Reader", 4);

 private final String roleName;
 private final int roleId;

 DeltaShellRole(String roleName, int roleId) {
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
