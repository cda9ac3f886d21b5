/*
 * Maps a spr_info XML element to a Java object through JAXB field access. The element name on each
 * field decides which tag fills it. Adapters turn date text into LocalDate and flag text into
 * Boolean. Nested column data goes through Columns, and the complect strings are read from inside
 * a complects wrapper.
 */
package ru.ixravik.uc.uccontainer.model.xml.nsi;

import java.time.LocalDate;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import ru.ixravik.uc.uccontainer.model.xml.LocalDateAdapter;
import ru.ixravik.uc.uccontainer.model.xml.StringBooleanAdapter;

/**
 * Equality and hashing cover every instance field, so two instances match only when all mapped
 * values match.
 */
@ToString
@XmlRootElement(name = "spr_info")
@XmlAccessorType(XmlAccessType.FIELD)
@EqualsAndHashCode
public class SprInfo {
    /**
     * This field has no annotation, but field access still binds it, by default to an element
     * named id.
     */
    private Long id;

    /**
     * JAXB reads and writes the fields directly under field access, so these accessors are for
     * Java callers only and do not change the XML mapping.
     */
    public Long getId() {
        return id;
    }

    public Long getOuid() {
        return ouid;
    }

    public LocalDate getDateStart() {
        return dateStart;
    }

    public String getNameRus() {
        return nameRus;
    }

    public String getDescription() {
        return description;
    }

    public String getAlias() {
        return alias;
    }

    public LocalDate getDateSchema() {
        return dateSchema;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public List<String> getComplects() {
        return complects;
    }

    public Columns getColumns() {
        return columns;
    }

    public String getCategory() {
        return category;
    }

    public String getTblName() {
        return tblName;
    }

    public String getVersion() {
        return version;
    }

    public Boolean getHistoricity() {
        return historicity;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setOuid(Long ouid) {
        this.ouid = ouid;
    }

    public void setDateStart(LocalDate dateStart) {
        this.dateStart = dateStart;
    }

    public void setNameRus(String nameRus) {
        this.nameRus = nameRus;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDateSchema(LocalDate dateSchema) {
        this.dateSchema = dateSchema;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setComplects(List<String> complects) {
        this.complects = complects;
    }

    public void setColumns(Columns columns) {
        this.columns = columns;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setTblName(String tblName) {
        this.tblName = tblName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setHistoricity(Boolean historicity) {
        this.historicity = historicity;
    }

    @XmlElement(name = "ouid")
    private Long ouid;

    /**
     * The date text is converted through LocalDateAdapter, both when reading and when writing.
     */
    @XmlElement(name = "date_start")
    @XmlJavaTypeAdapter(LocalDateAdapter.class)
    private LocalDate dateStart;

    @XmlElement(name = "name_rus")

    private String nameRus;

    @XmlElement(name = "description")
    private String description;

    @XmlElement(name = "alias")
    private String alias;

    @XmlElement(name = "date_schema")
    @XmlJavaTypeAdapter(LocalDateAdapter.class)
    private LocalDate dateSchema;

    /**
     * The XML holds this flag as text, and StringBooleanAdapter turns it into a Boolean.
     */
    @XmlElement(name = "read_only")
    @XmlJavaTypeAdapter(StringBooleanAdapter.class)
    private Boolean readOnly;

    /**
     * The strings sit one per complect element inside a single complects wrapper element, rather
     * than directly under spr_info.
     */
    @XmlElementWrapper(name = "complects")
    @XmlElement(name = "complect")
    private List<String> complects;

    @XmlElement(name = "columns")
    private Columns columns;

    @XmlElement(name = "category")
    private String category;

    /**
     * The Java name differs from the XML tag, so renaming the field does not change the mapping,
     * but changing the annotation does.
     */
    @XmlElement(name = "table_name")
    private String tblName;

    @XmlElement(name = "version")
    private String version;

    /**
     * Like read_only, this flag is text in the XML and is converted through StringBooleanAdapter.
     */
    @XmlElement(name = "historicity")
    @XmlJavaTypeAdapter(StringBooleanAdapter.class)
    private Boolean historicity;
}
