/*
 * Maps a shell function node in uncl_core.shell_func; functions form a tree through parent, where
 * a null parent marks a root.
 */
package ru.ixravik.uc.uccontainer.model.db.security;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Функция оболочки, доступ к которой дается ролям; функции образуют дерево через parent.
 */
@Entity
@Table(schema = "uncl_core", name = "shell_func")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ShellFunc {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String description;
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "parent_id")
    private ShellFunc parent;
}
