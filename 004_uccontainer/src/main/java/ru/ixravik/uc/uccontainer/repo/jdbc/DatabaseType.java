package ru.ixravik.uc.uccontainer.repo.jdbc;

public enum DatabaseType {
    NONSUPPORT("nonsupport"),
    H2("h2"),
    MSSQL("microsoft"),
    ORACLE("oracle"),
    POSTGRESQL("postgresql");

    private final String driverName;

    DatabaseType(String driverName) {
        this.driverName = driverName;
    }

    /**
     * Получить Database Type по описанию драйвера по базе данных.
     * @param driverName - описание драйвера
     * @return - Database Type
     */
    public static DatabaseType fromDriverName(String driverName) {
        for (DatabaseType type : values()) {
            if (driverName.toLowerCase().contains(type.driverName)) {
                return type;
            }
        }
        return NONSUPPORT;
    }
}
