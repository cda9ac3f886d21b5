/*
 * Three roles, each with a dotted name string and a numeric id from 0 to 2. The ids are explicit
 * fields, so they do not depend on the order of the constants.
 */
package ru.ixravik.uc.plugin.conveyor.model;

/**
 * Роли пользователей Конвейера.
 */
public enum ConveyorUserRole {
    DELTA_RKR_ROOT("Delta.RKR.Root", 0),
    DELTA_RKR_AIB("Delta.RKR.AIB", 1),
    DELTA_RKR_OPERATOR("Delta.RKR.Operator", 2);

    private final String roleName;
    private final int roleId;

    ConveyorUserRole(String roleName, int roleId) {
        this.roleName = roleName;
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public int getRoleId() {
        return roleId;
    }
}
