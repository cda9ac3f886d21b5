package ru.ixravik.uc.uccontainer.model.db.organization;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Параметры подключения к личному кабинету (ЕПВВ); receiveReceiptPeriod - период опроса квитанций
 * в минутах, null - опрос не ведется.
 */
@Entity
@Table(schema = "uncl_core", name = "lk_epvv_connection_params")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LkEpvvConnectionParams {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String url;
    private String login;
    private String password;
    private String cryptcp;
    private String receiveReceiptPeriod;
}
