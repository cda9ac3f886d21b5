package ru.ixravik.uc.uccontainer.model.db;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import ru.ixravik.uc.uccontainer.model.db.tpackage.SignRoleCertificate;

/**
 * Marked for removal, as its repository is: a private certificate kept in the file warehouse
 * (fileId), owning the link to its machine-readable power of attorney.
 */
@Entity
@Table(schema = "uncl_core", name = "private_certificate")
@Getter
@Setter
@NoArgsConstructor
@Deprecated(forRemoval = true)
public class PrivateCertificate {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    private Long fileId;
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "machine_read_poa_id")
    private MachineReadPoa machineReadPoa;
    @OneToOne(mappedBy = "privateCertificate", fetch = FetchType.LAZY)
    private SignRoleCertificate signRoleCertificate;
}
