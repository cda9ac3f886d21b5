/*
 * Maps a shell user row in uncl_core.users, which ProfileHolder links to profiles and RepAccess
 * links to documents.
 */
package ru.ixravik.uc.uccontainer.model.db.profiledb;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Пользователь оболочки: uid (имя входа) и sid (идентификатор безопасности или e-mail).
 */
@Entity
@Table(schema = "uncl_core", name = "users")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DeltaUsers {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The field is called uid but lives in column userid, so native SQL uses userid while JPQL
     * uses uid.
     */
    @Column(name = "userid")
    private String uid;
    private String sid;
    /** 1 - пользователь активен */
    private Integer active = 1;

    /**
     * Field initializers run before this body, so a user built here starts with active = 1; the
     * Lombok all-arguments constructor instead takes active as a parameter and can leave it null.
     */
    public DeltaUsers(String uid, String sid) {
        this.uid = uid;
        this.sid = sid;
    }
}
