/*
 * Stores one name-and-value pair that belongs to an interface element through the ui_element_id
 * column.
 */
package ru.ixravik.uc.uccontainer.model.db.ui;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Параметр элемента интерфейса и его значение.
 */
@Entity
@Table(schema = "uncl_core", name = "ui_element_param")
@Getter
@Setter
@NoArgsConstructor
public class UiElementParam {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String value;
    /**
     * Lazy and hidden from JSON, so serialising an element's parameter list does not loop back
     * into the element.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ui_element_id")
    @JsonIgnore
    private UiElement uiElement;

    /**
     * Builds an unsaved parameter that is already tied to its element, so after saving and
     * reloading it appears in that element's list.
     */
    public UiElementParam(String name, String value, UiElement uiElement) {
        this.name = name;
        this.value = value;
        this.uiElement = uiElement;
    }
}
