/*
 * One JAXB class serves both the root element plugin of an info.xml and an entry of the
 * installed-extensions registry. Fields map to child elements by field access, and list fields sit
 * under wrapper elements, so routes/route items fill routeList. Three transient fields never reach
 * XML and only carry state at run time. The class is Serializable, and toString gives the name and
 * version joined by a comma.
 */
package ru.ixravik.uc.uccontainer.model.xml.plugins;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.dto.LoggerActionInfo;

/**
 * Описание расширения: файл info.xml из архива расширения и запись реестра установленных
 * расширений (корень plugins). location, active и port хранятся только в реестре.
 */
@Data
@NoArgsConstructor
@XmlRootElement(name = "plugin")
@XmlAccessorType(XmlAccessType.FIELD)
public class Plugin implements Serializable {

    /**
     * Fixed serialization version, so instances written earlier still deserialize while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "id")
    private String id;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "name_rus")
    private String nameRus;

    @XmlElement(name = "version")
    private String version;

    @XmlElement(name = "description")
    private String description;

    @XmlElement(name = "release_date")
    private String releaseDate;

    /** минимальная версия оболочки */
    @XmlElement(name = "delta_version")
    private String deltaVersion;

    @XmlElement(name = "os")
    private String os;

    @XmlElement(name = "backend")
    private String backend;

    @XmlElement(name = "config_url")
    private String configUrl;

    @XmlElement(name = "icon")
    private String icon;

    /**
     * Boolean wrappers here and for role_mode and active stay null when the element is absent,
     * unlike the primitive needDB, which defaults to false.
     */
    @XmlElement(name = "db_required")
    private Boolean dbRequired;

    /** проверять права пользователей на расширение */
    @XmlElement(name = "role_mode")
    private Boolean roleMode;

    @XmlElement(name = "recom_parameters")
    private String recomParameters;

    /**
     * Repeated complect elements inside a complects wrapper; an absent wrapper leaves the list
     * null rather than empty.
     */
    @XmlElementWrapper(name = "complects")
    @XmlElement(name = "complect")
    private List<String> complects;

    @XmlElementWrapper(name = "entrypoints")
    @XmlElement(name = "entrypoint")
    private List<String> entrypointList;

    @XmlElementWrapper(name = "routes")
    @XmlElement(name = "route")
    private List<String> routeList;

    /**
     * Scripts are kept per operating system, and both sets use PluginScript.
     */
    @XmlElement(name = "windows_scripts")
    private PluginScript windowsScripts;

    @XmlElement(name = "linux_scripts")
    private PluginScript linuxScripts;

    /**
     * Each action element inside logger_actions becomes a LoggerActionInfo, mapped by that class's
     * own annotations.
     */
    @XmlElementWrapper(name = "logger_actions")
    @XmlElement(name = "action")
    private List<LoggerActionInfo> loggerActionInfoList;

    @XmlElement(name = "location")
    private String location;

    @XmlElement(name = "active")
    private Boolean active;

    @XmlElement(name = "port")
    private Integer port;

    /**
     * XmlTransient here and on needDB and responseMsg keeps the value out of both reading and
     * writing XML.
     */
    @XmlTransient
    private String state;

    @XmlTransient
    private boolean needDB;

    @XmlTransient
    private String responseMsg;

    /** "name,version": the support mail splits it into the name and the version. */
    @Override
    public String toString() {
        // A null part prints as the text null: name report with version null gives "report,null".
        return name + "," + version;
    }
}
