/*
 * Plain row of uncl_core.req_view: it links a package through toIdPak to a required view, with the
 * view's id, name, alias and schema date.
 */
package ru.ixravik.uc.uccontainer.model.db;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Представление (view), требуемое пакетом, как строка uncl_core.req_view.
 */
@Data
@NoArgsConstructor
public class ReqView {
    private Integer id;
    private Integer toIdPak;
    private Integer viewId;
    private String viewName;
    private String alias;
    private Date dateSchema;
}
