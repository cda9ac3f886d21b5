/*
 * Maps the metadata of a file attached to a document in uncl_core.rep_attach: position, name,
 * type, length and note, with no file content.
 */
package ru.ixravik.uc.uccontainer.model.db.report;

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
 * Файл, приложенный к документу.
 */
@Entity
@Table(schema = "uncl_core", name = "rep_attach")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class RepAttach {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Lazy, required owning document, excluded from toString and JSON output.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "rep_id")
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    @ToString.Exclude
    private Report report;
    /**
     * Position of the attachment; the entity does not check that numbers are unique or contiguous.
     */
    private Integer npp;
    private String fileName;
    private String fileType;
    /**
     * Long allows lengths beyond the int limit of about 2 GB.
     */
    private Long fileLength;
    private String prim;
}
