/*
 * Extends the Plugin profile entry with one extra plugin-params element; callSuper=true makes
 * equals and hashCode include Plugin's fields.
 */
package ru.ixravik.uc.uccontainer.model.xml.profile.ko;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.xml.profile.Plugin;

@EqualsAndHashCode(callSuper=true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@XmlType(name = "plugin")
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginKO extends Plugin {

  /**
   * Lombok's all-args constructor takes only this field, so inherited Plugin fields must be set
   * separately.
   */
  @XmlElement(name = "plugin-params")
  private PluginParams pluginParams;
  
}
