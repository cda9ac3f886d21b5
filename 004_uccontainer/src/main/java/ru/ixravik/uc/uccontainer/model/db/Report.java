package ru.ixravik.uc.uccontainer.model.db;

import java.util.Date;

import lombok.Data;

/**
 * Таблица, содержащая информацию об экземплярах отчетов.
 *
 * Id - системный идентификатор строки
 * DateReport - дата отчета
 * DateCreate - время фактического создания экземпляра отчета
 * DateModif - время изменения экземпляра отчета
 * pluginId - код плагина
 * pluginVersion - версия плагина
 * statusReport - статус отчета
 * fileName - имя отчета
 * FileDir - путь к отчету
 * formCode - код формы
 */
@Data
public class Report {

    /**
     * Declaring the other constructor removes Java's implicit no-arg one, so this keeps it
     * available.
     */
    public Report() {
    }

    /**
     * id is not a parameter and stays null. fileDir comes before fileName here, the reverse of
     * field order; both are String, so swapped arguments compile silently.
     */
    public Report(Date dateReport, Date dateCreate, Date dateModif, String pluginId, String pluginVersion, Integer statusReport, String fileDir, String fileName, String formCode) {
        this.dateReport = dateReport;
        this.dateCreate = dateCreate;
        this.dateModif = dateModif;
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
        this.statusReport = statusReport;
        this.fileDir = fileDir;
        this.fileName = fileName;
        this.formCode = formCode;
    }

    private Long id;
    private Date dateReport;
    private Date dateCreate;
    private Date dateModif;
    private String pluginId;
    private String pluginVersion;
    private Integer statusReport;
    private String fileName;
    private String fileDir;
    private String formCode;


}
