/*
 * JPA entity for a user profile kept on the file system; each row records a name, a directory path
 * and a file name, and its id is generated by the database.
 */
package ru.ixravik.uc.uccontainer.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Профиль пользователя на файловой системе (uncl_core.profile).
 */
@Entity
@Table(schema = "uncl_core", name = "profile")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProfileInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String uaName;
    private String path;
    private String fileName;
}
