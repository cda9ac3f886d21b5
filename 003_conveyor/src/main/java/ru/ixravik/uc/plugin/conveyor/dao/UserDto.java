/*
 * Entity for a Conveyor user that stores only uid and sid. roles and functionsList are transient,
 * so they are filled for each use and never written to the table. Unknown JSON properties are
 * ignored, and a JSON property named groups is read into roles.
 */
package ru.ixravik.uc.plugin.conveyor.dao;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Сущность "Пользователь Конвейера"; также разбор списка пользователей оболочки (/security/users).
 */
@Entity
@Table(schema = "DCONVEYOR", name = "CONVEYOR_USER")
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserDto {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false)
    private Long id;

    @Column(name = "uid")
    private String uid;

    @Column(name = "sid")
    private String sid;

    /**
     * JsonAlias accepts both roles and groups on input; output still uses the roles name from the
     * getter.
     */
    @Transient
    @JsonAlias("groups")
    private List<String> roles;

    @Transient
    private List<String> functionsList;

    /**
     * Leaves id null so that the identity column assigns it on save. The two lists stay null until
     * something sets them.
     */
    public UserDto(String uid, String sid) {
        this.uid = uid;
        this.sid = sid;
    }
}
