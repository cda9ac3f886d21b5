/*
 * Stores a named interface element owned by a profile, with its parameters kept as child rows. The
 * parameters load with the element, while the owning profile loads lazily and is left out of JSON.
 */
package ru.ixravik.uc.uccontainer.model.db.ui;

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

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import ru.ixravik.uc.uccontainer.model.db.profiledb.DeltaProfiles;

/**
 * Элемент интерфейса, параметры которого хранятся в профиле.
 */
@Entity
@Table(schema = "uncl_core", name = "ui_element")
@Getter
@Setter
@NoArgsConstructor
public class UiElement {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "profile_id")
    @JsonIgnore
    private DeltaProfiles deltaProfile;
    /**
     * This is the inverse of UiElementParam.uiElement. A parameter is saved under this element
     * only when its own uiElement field is set, which the UiElementParam constructor does.
     */
    @OneToMany(mappedBy = "uiElement", fetch = FetchType.EAGER)
    private List<UiElementParam> uiElementParams;

    public UiElement(String name) {
        this.name = name;
    }
}
