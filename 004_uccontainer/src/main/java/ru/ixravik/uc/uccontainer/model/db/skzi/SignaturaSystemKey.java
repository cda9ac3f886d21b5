/*
 * Maps a system key of the signing facility together with the adapter it connects through and its
 * recipient certificate rows, which both load eagerly with the key. toString leaves out pinCode
 * and the recipientCerts list, so logging a key prints neither.
 */
package ru.ixravik.uc.uccontainer.model.db.skzi;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Системный ключ СКЗИ "Сигнатура" (ключ УЦ): профиль ключа, ПИН (хранится зашифрованным, ENC(...)),
 * сертификаты получателей через ";", адаптер СКЗИ и сроки действия ключа и сертификата.
 */
@Entity
@Table(schema = "uncl_core", name = "signatura_system_key")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class SignaturaSystemKey {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String pluginId;
    private String regNumOrg;
    private String profileName;
    /**
     * Excluded from toString, so a logged key does not print the PIN.
     */
    @ToString.Exclude
    private String pinCode;
    private String recipientsCertificates;
    private LocalDate keyDateTo;
    private LocalDate certDateTo;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "skzi_adapter_id")
    private SkziAdapterConnectionSettings skziAdapter;
    /**
     * This is the inverse side, owned by SignaturaRecipientCert.signaturaSystemKey. Adding a
     * certificate to this list does not set its foreign key; the certificate's own field must be
     * set for the link to be stored.
     */
    @OneToMany(mappedBy = "signaturaSystemKey", fetch = FetchType.EAGER)
    @ToString.Exclude
    private List<SignaturaRecipientCert> recipientCerts;
}
