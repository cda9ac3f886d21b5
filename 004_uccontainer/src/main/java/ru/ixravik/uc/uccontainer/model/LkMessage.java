package ru.ixravik.uc.uccontainer.model;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOut;

/**
 * Сообщение личного кабинета (ЛК), как его отдает портал в JSON (имена полей с заглавной буквы).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LkMessage {

    @JsonProperty("Id")
    private String id;

    @JsonProperty("CorrelationId")
    private String correlationId;

    @JsonProperty("Title")
    private String title;

    @JsonProperty("Status")
    private String status;

    @JsonProperty("Task")
    private String task;

    @JsonProperty("CreationDate")
    private String creationDate;

    @JsonProperty("Files")
    private List<LkFile> files;

    @JsonProperty("Receipts")
    private List<LkReceipt> receipts;

    /** исходящая упаковка, на которую отвечает сообщение (заполняется при отборе, не из ЛК) */
    @JsonIgnore
    private TpkgOut correlatedTpkgOut;
}
