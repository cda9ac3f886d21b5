/*
 * Maps a file whose content is kept as a byte array in uncl_core.file_warehouse, each row owned by
 * exactly one profile through profile_id.
 */
package ru.ixravik.uc.uccontainer.model.db.profiledb;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Файл, хранимый в БД в профиле (ключи, сертификаты); code - код файла с префиксом владельца.
 */
@Entity
@Table(schema = "uncl_core", name = "file_warehouse")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class FileWarehouse {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The owning profile is mandatory (optional = false and a non-null join column) and loads with
     * the file; WRITE_ONLY lets Jackson read it from incoming JSON but leaves it out of serialized
     * output.
     */
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @JoinColumn(name = "profile_id", nullable = false)
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private DeltaProfiles deltaProfile;
    private String name;
    private String code;
    @ToString.Exclude
    private byte[] body;

    /**
     * Passes null as id so the identity column assigns it on insert; the caller's byte array is
     * kept by reference, not copied.
     */
    public FileWarehouse(DeltaProfiles deltaProfile, String name, String code, byte[] body) {
        this(null, deltaProfile, name, code, body);
    }
}
