/*
 * Mutable Lombok @Data bean for one row holding a package reference, a directory id and name, an
 * alias and a schema date.
 */
package ru.ixravik.uc.uccontainer.model.db;

import lombok.Data;

import java.util.Date;

@Data
public class ReqNsi {
    private Integer id;
    private Integer toIdPak;
    private Integer sprId;
    private String sprName;
    private String alias;
    private Date dateSchema;

    public ReqNsi() {
    }

    /**
     * Sets every field except id, which stays null until setId is called.
     */
    public ReqNsi(Integer toIdPak, Integer sprId, String sprName, String alias, Date dateSchema) {
        this.toIdPak = toIdPak;
        this.sprId = sprId;
        this.sprName = sprName;
        this.alias = alias;
        this.dateSchema = dateSchema;
    }
}
