/*
 * Holds an enclosing XML element's repeated column entries as an array. JAXB binds it through the
 * field, and Lombok supplies equality and the string form.
 */
package ru.ixravik.uc.uccontainer.model.xml.nsi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@XmlAccessorType(XmlAccessType.FIELD)
public class Columns {
    public Column[] getColumn() {
        return column;
    }

    public void setColumn(Column[] column) {
        this.column = column;
    }

    /**
     * Each child element named column becomes one array entry.
     */
    @XmlElement(name = "column")
    private Column[] column;
}
