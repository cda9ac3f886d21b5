/*
 * Persists one recipient certificate of a system key, with the last dates on which its key and its
 * certificate are valid. Each row points to its owning key through the signatura_system_key_id
 * column.
 */
package ru.ixravik.uc.uccontainer.model.db.skzi;

import java.time.LocalDate;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Сертификат получателя системного ключа со сроками действия ключа и сертификата.
 */
@Entity
@Table(schema = "uncl_core", name = "signatura_recipient_cert")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class SignaturaRecipientCert {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private LocalDate keyDateTo;
    private LocalDate certDateTo;
    /**
     * This reference is lazy and hidden from JSON, so serialising a certificate does not pull in
     * its key and then loop through that key's certificate list back to the certificate.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "signatura_system_key_id")
    @JsonIgnore
    private SignaturaSystemKey signaturaSystemKey;
}
