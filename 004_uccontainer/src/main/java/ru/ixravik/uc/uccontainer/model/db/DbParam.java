package ru.ixravik.uc.uccontainer.model.db;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Параметры подключения расширения к своей БД; id совпадает с id расширения в uncl_core.plugin.
 */
@Entity
@Table(schema = "uncl_core", name = "db_param")
@Data
@NoArgsConstructor
public class DbParam {
    @Id
    private Long id;
    private String driver;
    private String url;
    private String username;
    private String password;
}
