package ru.ixravik.uc.uccontainer.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Файл сообщения или квитанции, как его описывает портал личного кабинета (ЛК) в JSON.
 * Отправляемые в ЛК файлы описывает {@link ru.ixravik.uc.uccontainer.service.lk.LkFile}.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LkFile {

    @JsonProperty("Id")
    private String id;

    @JsonProperty("Name")
    private String name;

    @JsonProperty("Size")
    private long size;
}
