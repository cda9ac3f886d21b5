/*
 * Data carrier for one organization record, bound to both XML through JAXB and JSON through
 * Jackson, with Lombok generating accessors, equals, hashCode, toString and both constructors.
 * Because access is by field, JAXB reads and writes the fields directly and binds every field not
 * marked transient, while each field's Jackson annotation sets its JSON property name. Date fields
 * pass through adapters that convert them to and from XML text.
 */
package ru.ixravik.uc.uccontainer.model.xml.organization;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import ru.ixravik.uc.uccontainer.model.db.organization.LkEpvvConnectionParamsDto;
import ru.ixravik.uc.uccontainer.model.xml.LocalDateAdapter;
import ru.ixravik.uc.uccontainer.model.xml.LocalDateTimeAdapter;

/**
 * The all-args constructor takes parameters in field declaration order, so reordering or inserting
 * fields changes that constructor's signature for every caller.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement(name = "organization")
@XmlAccessorType(XmlAccessType.FIELD)
public class OrganizationXmlDto {

    /**
     * Excluded from XML, so an organization read from XML has a null id, but the id still appears
     * in JSON.
     */
    @XmlTransient
    @JsonProperty("id")
    private Long id;

    @XmlElement(name = "guid")
    @JsonProperty("guid")
    private String guid;

    /**
     * name, inn, okato, okpo and ogrn are flagged required only in the JSON mapping; in XML they
     * are plain elements.
     */
    @XmlElement(name = "name")
    @JsonProperty(value = "name", required = true)
    private String name;

    @XmlElement(name = "inn")
    @JsonProperty(value = "inn", required = true)
    private String inn;

    /**
     * XML names are snake_case and JSON names camelCase, so one value has two spellings, for
     * example reg_num in XML and regNum in JSON.
     */
    @XmlElement(name = "reg_num")
    @JsonProperty("regNum")
    private String regNum;

    @XmlElement(name = "reg_num_payment")
    @JsonProperty("regNumPayment")
    private String regNumPayment;

    @XmlElement(name = "filial")
    @JsonProperty("filial")
    private String filial;

    @XmlElement(name = "bik")
    @JsonProperty("bik")
    private String bik;

    @XmlElement(name = "okato")
    @JsonProperty(value = "okato", required = true)
    private String okato;

    @XmlElement(name = "okpo")
    @JsonProperty(value = "okpo", required = true)
    private String okpo;

    @XmlElement(name = "code_tu")
    @JsonProperty("codeTu")
    private String codeTu;

    @XmlElement(name = "ogrn")
    @JsonProperty(value = "ogrn", required = true)
    private String ogrn;

    @XmlElement(name = "address_legal")
    @JsonProperty("addressLegal")
    private String addressLegal;

    @XmlElement(name = "address_fact")
    @JsonProperty("addressFact")
    private String addressFact;

    @XmlElement(name = "fio_boss")
    @JsonProperty("fioBoss")
    private String fioBoss;

    @XmlElement(name = "job_boss")
    @JsonProperty("jobBoss")
    private String jobBoss;

    @XmlElement(name = "fio_accountant")
    @JsonProperty("fioAccountant")
    private String fioAccountant;

    @XmlElement(name = "job_accountant")
    @JsonProperty("jobAccountant")
    private String jobAccountant;

    @XmlElement(name = "fio_boss_control")
    @JsonProperty("fioBossControl")
    private String fioBossControl;

    @XmlElement(name = "job_boss_control")
    @JsonProperty("jobBossControl")
    private String jobBossControl;

    @XmlElement(name = "okved")
    @JsonProperty("okved")
    private String okved;

    @XmlElement(name = "oktmo")
    @JsonProperty("oktmo")
    private String oktmo;

    /**
     * With no XmlElement here, field access still binds kpp to XML under the default element name
     * kpp; the Column annotation has no effect on either format.
     */
    @Column(name = "kpp")
    @JsonProperty("kpp")
    private String kpp;

    /**
     * JAXB has no built-in LocalDate binding, so the adapter converts between the date and its
     * element text.
     */
    @XmlElement(name = "date_register")
    @XmlJavaTypeAdapter(LocalDateAdapter.class)
    @JsonProperty("dateRegister")
    private LocalDate dateRegister;

    @XmlElement(name = "account")
    @JsonProperty("account")
    private String account;

    @XmlElement(name = "bank_name")
    @JsonProperty("bankName")
    private String bankName;

    @XmlElement(name = "bank_bik")
    @JsonProperty("bankBik")
    private String bankBik;

    @XmlElement(name = "correspondent_account")
    @JsonProperty("correspondentAccount")
    private String correspondentAccount;

    @XmlElement(name = "phone")
    @JsonProperty("phone")
    private String phone;

    @XmlElement(name = "email")
    @JsonProperty("email")
    private String email;

    @XmlElement(name = "code_issuer")
    @JsonProperty("codeIssuer")
    private String codeIssuer;

    /**
     * dateFrom and dateTo use the date-time adapter, so their XML text carries a time as well as a
     * date.
     */
    @XmlElement(name = "date_from")
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    @JsonProperty("dateFrom")
    private LocalDateTime dateFrom;

    @XmlElement(name = "date_to")
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    @JsonProperty("dateTo")
    private LocalDateTime dateTo;

    /**
     * Lombok names the accessors isKgrko() and setKgrko() for this boolean field, and the
     * annotation keeps the JSON name as isKgrko.
     */
    @XmlElement(name = "is_kgrko")
    @JsonProperty("isKgrko")
    private boolean isKgrko;

    /**
     * Primitive booleans stay false when the element or property is absent from the input.
     */
    @XmlElement(name = "used")
    @JsonProperty("used")
    private boolean used;

    @XmlElement(name = "archived")
    @JsonProperty("archived")
    private boolean archived;

    /**
     * Read and written in JSON in both directions; lacking XmlTransient, it also falls under JAXB
     * field binding.
     */
    @JsonProperty(access = JsonProperty.Access.READ_WRITE)
    private LkEpvvConnectionParamsDto lkEpvvConnectionParams;

}
