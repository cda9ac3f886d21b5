/*
 * Root element profile, used when a user profile is exported or imported through JAXB. It nests
 * Shell with the user, properties and database, then services, a wrapped list of plugin settings,
 * a description and an organization block. Mapping goes by field, and any missing element leaves
 * its field null.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.xml.organization.OrganizationXmlDto;

/**
 * Профиль пользователя в виде файла (экспорт и импорт профиля).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@XmlRootElement(name = "profile")
@XmlAccessorType(XmlAccessType.FIELD)
public class Profile {

    @XmlElement(name = "profile-name")
    private String profileName;

    @XmlElement(name = "path")
    private String path;

    @XmlElement(name = "shell")
    private Shell shell;

    @XmlElement(name = "services")
    private Services services;

    /**
     * These are profile.Plugin entries, not the registry Plugin of the plugins package; each keeps
     * its parameters as an untouched DOM node.
     */
    @XmlElementWrapper(name = "plugins")
    @XmlElement(name = "plugin")
    private List<Plugin> plugins;

    @XmlElement(name = "description")
    private String description;

    @XmlElement(name = "organization")
    private OrganizationXmlDto organization;

    /** Настройки оболочки: пользователь, свойства интерфейса, проверка БД. */
    @Data
    @NoArgsConstructor
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Shell {

        /**
         * Shell is a static nested class, so JAXB can create it without an enclosing Profile
         * instance.
         */
        @XmlElement(name = "user")
        private User user;

        @XmlElement(name = "properties")
        private Properties properties;

        @XmlElement(name = "database")
        private Database database;
    }
}
