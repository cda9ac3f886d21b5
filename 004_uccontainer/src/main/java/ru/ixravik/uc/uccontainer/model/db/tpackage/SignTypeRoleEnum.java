/*
 * Lists the roles a signer can hold, each with a numeric id and a display label. getById turns a
 * stored id back into a role.
 */
package ru.ixravik.uc.uccontainer.model.db.tpackage;

/**
 * T_PACKAGE_SIGN_TYPE SIGN_TYPE_ROLE_ID
 */
public enum SignTypeRoleEnum {
    /**
     * The ids run from 0 to 19 in declaration order, but getById matches on the id field and not
     * on the ordinal, so reordering the constants does not change lookups.
     */
    NONE(0, "Нет"),
    BOSS(1, "Руководитель"),
    BUH(2, "Главный бухгалтер"),
    BOSS_INNER_CONTROL(3, "Руководитель службы внутреннего контроля"),
    EXECUTOR(4, "Исполнитель"),
    ORG(5, "Организация"),
    ZAM_BOSS(6, "Заместитель руководителя"),
    HEAD_BOSS(7, "Руководитель головной организации"),
    HEAD_BUH(8, "Главный бухгалтер головной организации"),
    HEAD_ALL_BOSSES(9, "Председатель совета директоров (наблюдательного совета)"),
    SIGNATER(10, "Должностное лицо, уполномоченное подписывать отчет"),
    SIGNATERS_KOP_OP(11, "Сотрудники, подписи которых указаны в КОПиОП"),
    MANAGER(12, "Руководитель подразделения"),
    BOSS_INNER_AUDIT(13, "Руководитель службы внутреннего аудита"),
    CONTROLLER(14, "Контролер"),
    LIQVIDATOR(15, "Председатель ликвидационной комиссии (конкурсный управляющий, ликвидатор)"),
    REP_207(16, "Составитель отчета (ф.0409207)"),
    RISK_MANAGER(17, "Руководитель службы управления рисками"),
    SOLE_EXECUTOR(18, "Единоличный исполнительный орган"),
    DEPUTY_SOLE_EXECUTOR(19, "Заместитель единоличного исполнительного органа");

    private final int id;
    private final String name;

    SignTypeRoleEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Scans the constants in turn, and unknown ids fall back to NONE rather than null. For
     * example, getById(20) returns NONE, the same result as getById(0), so callers cannot tell an
     * unknown id from an explicit none.
     */
    public static SignTypeRoleEnum getById(int id) {
        for (SignTypeRoleEnum signTypeRoleEnum : SignTypeRoleEnum.values()) {
            if (signTypeRoleEnum.getId() == id) {
                return signTypeRoleEnum;
            }
        }
        return NONE;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}
