package ru.ixravik.uc.uccontainer.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Квитанция к сообщению личного кабинета (ЛК), как ее отдает портал в JSON.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LkReceipt {

    @JsonProperty("Id")
    private String id;

    @JsonProperty("StatusTime")
    private String statusTime;

    @JsonProperty("Message")
    private String message;

    @JsonProperty("Files")
    private List<LkFile> files;

    /** идентификатор сообщения, к которому относится квитанция (заполняется при обработке, не из ЛК) */
    @JsonIgnore
    private String guidTpkg;
}
