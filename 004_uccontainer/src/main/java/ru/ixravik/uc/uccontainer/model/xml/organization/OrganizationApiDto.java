/*
 * Carries one organization's registration, banking, contact and validity data between XML and
 * JSON. JAXB reads and writes the fields directly, and Jackson maps them by the names in each
 * field's JsonProperty. Lombok generates the accessors, both constructors, equals/hashCode and
 * toString. No method here holds logic or shared state, so the class can be filled and serialized
 * in any order.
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
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import ru.ixravik.uc.uccontainer.model.db.organization.LkEpvvConnectionParamsApiDto;
import ru.ixravik.uc.uccontainer.model.xml.LocalDateAdapter;
import ru.ixravik.uc.uccontainer.model.xml.LocalDateTimeAdapter;

/**
 * The root element is named organization. Field access means JAXB binds every non-static field
 * without an XmlTransient mark, even a field with no XmlElement on it. The generated equals and
 * hashCode compare every field, including id and the nested connection parameters.
 */
@XmlRootElement(name = "organization")
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
@XmlAccessorType(XmlAccessType.FIELD)
public class OrganizationApiDto {

    /**
     * XmlTransient leaves id out of the XML document. JsonProperty still reads and writes it in
     * JSON.
     */
    @XmlTransient
    @JsonProperty(value = "id")
    private Long id;

    @XmlElement(name = "guid")
    @JsonProperty(value = "guid")
    private String guid;

    @XmlElement(name = "name")
    @JsonProperty(value = "name", required = true)
    private String name;

    @XmlElement(name = "inn")
    @JsonProperty(value = "inn", required = true)
    private String inn;

    /**
     * Each XML element name uses underscores, while the JSON property uses camel case. For
     * example, reg_num in XML becomes regNum in JSON. A renamed field must keep both spellings in
     * step.
     */
    @XmlElement(name = "reg_num")
    @JsonProperty(value = "regNum")
    private String regNum;
    @XmlElement(name = "reg_num_payment")
    @JsonProperty(value = "regNumPayment")
    private String regNumPayment;

    @XmlElement(name = "filial")
    @JsonProperty(value = "filial")
    private String filial;
    @XmlElement(name = "bik")
    @JsonProperty(value = "bik")
    private String bik;

    @XmlElement(name = "okato")
    @JsonProperty(value = "okato", required = true)
    private String okato;

    @XmlElement(name = "okpo")
    @JsonProperty(value = "okpo", required = true)
    private String okpo;

    @XmlElement(name = "code_tu")
    @JsonProperty(value = "codeTu")
    private String codeTu;

    @XmlElement(name = "ogrn")
    @JsonProperty(value = "ogrn", required = true)
    private String ogrn;

    @XmlElement(name = "address_legal")
    @JsonProperty(value = "addressLegal")
    private String addressLegal;
    @XmlElement(name = "address_fact")
    @JsonProperty(value = "addressFact")
    private String addressFact;
    @XmlElement(name = "fio_boss")
    @JsonProperty(value = "fioBoss")
    private String fioBoss;
    @XmlElement(name = "job_boss")
    @JsonProperty(value = "jobBoss")
    private String jobBoss;
    @XmlElement(name = "fio_accountant")
    @JsonProperty(value = "fioAccountant")
    private String fioAccountant;
    @XmlElement(name = "job_accountant")
    @JsonProperty(value = "jobAccountant")
    private String jobAccountant;
    @XmlElement(name = "fio_boss_control")
    @JsonProperty(value = "fioBossControl")
    private String fioBossControl;
    @XmlElement(name = "job_boss_control")
    @JsonProperty(value = "jobBossControl")
    private String jobBossControl;
    @XmlElement(name = "okved")
    @JsonProperty(value = "okved")
    private String okved;
    @XmlElement(name = "oktmo")
    @JsonProperty(value = "oktmo")
    private String oktmo;
    /**
     * This field has no XmlElement. Under field access, JAXB binds it as an element named after
     * the field, kpp. The JPA Column mark plays no part in XML or JSON binding.
     */
    @Column(name = "kpp")
    @JsonProperty(value = "kpp")
    private String kpp;
    /**
     * JAXB has no built-in mapping for java.time types. This adapter turns the LocalDate to and
     * from the element's text.
     */
    @XmlElement(name = "date_register")
    @XmlJavaTypeAdapter(LocalDateAdapter.class)
    @JsonProperty(value = "dateRegister")
    private LocalDate dateRegister;
    @XmlElement(name = "account")
    @JsonProperty(value = "account")
    private String account;
    @XmlElement(name = "bank_name")
    @JsonProperty(value = "bankName")
    private String bankName;
    @XmlElement(name = "bank_bik")
    @JsonProperty(value = "bankBik")
    private String bankBik;
    @XmlElement(name = "correspondent_account")
    @JsonProperty(value = "correspondentAccount")
    private String correspondentAccount;
    @XmlElement(name = "phone")
    @JsonProperty(value = "phone")
    private String phone;
    @XmlElement(name = "email")
    @JsonProperty(value = "email")
    private String email;
    @XmlElement(name = "code_issuer")
    @JsonProperty(value = "codeIssuer")
    private String codeIssuer;
    /**
     * dateFrom and dateTo each go through LocalDateTimeAdapter, so both keep a time part as well
     * as a date.
     */
    @XmlElement(name = "date_from")
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    @JsonProperty(value = "dateFrom")
    private LocalDateTime dateFrom;
    @XmlElement(name = "date_to")
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    @JsonProperty(value = "dateTo")
    private LocalDateTime dateTo;
    /**
     * Lombok names the accessors for a boolean field that starts with "is" isKgrko() and
     * setKgrko(). The JSON name stays isKgrko through JsonProperty. A missing value in either
     * format leaves the primitive at false, and the same holds for used and archived below.
     */
    @XmlElement(name = "is_kgrko")
    @JsonProperty(value = "isKgrko")
    private boolean isKgrko;
    @XmlElement(name = "used")
    @JsonProperty(value = "used")
    private boolean used;
    @XmlElement(name = "archived")
    @JsonProperty(value = "archived")
    private boolean archived;

    /**
     * With no XML annotation, field access writes this nested object as an element named
     * lkEpvvConnectionParams. In JSON, READ_WRITE access means the field is both read and written
     * under the same name.
     */
    @JsonProperty(access = JsonProperty.Access.READ_WRITE)
    private LkEpvvConnectionParamsApiDto lkEpvvConnectionParams;
}
