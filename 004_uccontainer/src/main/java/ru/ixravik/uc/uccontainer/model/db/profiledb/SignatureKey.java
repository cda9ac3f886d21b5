package ru.ixravik.uc.uccontainer.model.db.profiledb;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(schema = "uncl_core",name = "signature_key")
@Data
public class SignatureKey {
    /**
     * IDENTITY leaves id null until the insert is flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id;
    /**
     * Cascade excludes remove, so deleting a key leaves its shared profile in place. The link is written
     * only on insert and ignored on update. JSON may set it but never outputs it.
     */
    @ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH}, fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "profile_id", nullable = false, updatable = false)
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    DeltaProfiles deltaProfile;

    String name;
    @Column(name = "public_file_id")
    Long publicFileId;
    @Column(name = "private_file_id")
    Long privateFileId;
    @Column(name = "network_file_id")
    Long networkFileId;

    @Column(name = "recipient_certificate")
    String recipientCertificate;

    @Column(name = "use_signature_profile")
    private Integer useSignatureProfile;

    @Column(name = "signature_profile_name")
    private String signatureProfileName;

    @Column(name = "recipient_certificate_by_profile")
    private String recipientsCertificatesByProfile;
}
