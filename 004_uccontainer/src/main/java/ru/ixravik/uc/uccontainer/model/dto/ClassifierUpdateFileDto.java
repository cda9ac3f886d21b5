package ru.ixravik.uc.uccontainer.model.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Загруженное обновление классификатора: имя, версия, дата начала, архив, время создания и файлы.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClassifierUpdateFileDto {
    private String refName;
    private String dateVersion;
    private String dateStart;
    private String archive;
    private String creationTime;
    private List<Content> content;

    /** Файл обновления: наименование и имя файла. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Content {
        private String name;
        private String file;
    }
}
