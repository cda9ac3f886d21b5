package ru.ixravik.uc.uccontainer.model.db.logger;

import java.time.LocalDate;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Настройки архивирования журнала: срок хранения в днях, каталог архива, очистка после архивирования
 * и дата последнего архивирования.
 */
@Entity
@Table(schema = "uncl_core", name = "log_arch_settings")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LogArchSettings {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private int periodStore;
    private String dir;
    private String clean;
    private LocalDate lastArchiveDate;
}
