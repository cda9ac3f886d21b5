/*
 * JPA entity for one version of an organization's details; rows that share a guid are versions of
 * the same organization, and dateFrom and dateTo bound each one. A row holds registration codes,
 * addresses, officials, bank details and contacts, plus an eager link to the personal-cabinet
 * connection parameters. To find the version in force, filter by guid and a null dateTo.
 */
package ru.ixravik.uc.uccontainer.model.db.organization;

import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Версия сведений об организации: все версии одной организации делят guid, действующая имеет
 * dateTo = null. kgrko, used и archived - флаги 0/1.
 */
@Entity
@Table(schema = "uncl_core", name = "organization")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Organization {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Shared by all versions of one organization, unlike id, which is generated for each version
     * row.
     */
    private String guid;
    private String name;
    private String inn;
    private String regNum;
    private String regNumPayment;
    private String filial;
    private String bik;
    private String okato;
    private String okpo;
    private String codeTu;
    private String ogrn;
    private String addressLegal;
    private String addressFact;
    private String fioBoss;
    private String jobBoss;
    private String fioAccountant;
    private String jobAccountant;
    private String fioBossControl;
    private String jobBossControl;
    private String okved;
    private String oktmo;
    private String kpp;
    private LocalDate dateRegister;
    private String account;
    private String bankName;
    private String bankBik;
    private String correspondentAccount;
    private String phone;
    private String email;
    private String codeIssuer;
    private LocalDateTime dateFrom;
    private LocalDateTime dateTo;
    /**
     * The 0/1 flags are stored as Integer, so they can also be null when the column is empty.
     */
    private Integer kgrko;
    private Integer used;
    private Integer archived;
    /**
     * Eager many-to-one link: several organization versions can point to the same
     * connection-parameters row.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "lk_epvv_connection_params_id")
    private LkEpvvConnectionParams lkEpvvConnectionParams;
}
