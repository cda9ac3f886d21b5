package ru.ixravik.uc.uccontainer.model.dto.profile;

import org.w3c.dom.Node;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Настройки расширения, параметры которого не разбираются: узел DOM как есть.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class PluginDto extends PluginDtoBase {
    private Node node;
}
