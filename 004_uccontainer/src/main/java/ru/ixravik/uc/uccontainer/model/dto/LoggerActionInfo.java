/*
 * Carries the identity of a logged action (its id, name, plugin version and parent action id) as a
 * serializable value that Jackson can read and write as JSON and JAXB maps to XML.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@XmlAccessorType(XmlAccessType.FIELD)
@JsonSerialize
@JsonDeserialize
public class LoggerActionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "action_id")
    private String actionId;

    @XmlElement(name = "action_name")
    private String actionName;

    @XmlElement(name = "plugin_version")
    private String pluginVersion;

    @XmlElement(name = "parent_action_id")
    private String parentActionId;
}
