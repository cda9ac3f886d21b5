package ru.ixravik.uc.uccontainer.model.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Письмо, которое формирует расширение: получатель, тема, текст, организация и файлы вложений.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PluginMailDto {
    private String to;
    private String subject;
    private String text;
    private String orgName;
    private List<String> attachments;
}
