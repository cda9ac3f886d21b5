package ru.ixravik.uc.uccontainer.model.tk;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Вложение электронного сообщения (элемент ИнфФайл ОЭС): имя, размер в байтах и расширение
 * файла. guid - идентификатор вложения в описи транспортного контейнера, новый для каждого
 * разобранного вложения.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OesAttachment {
    private String fileName;
    private long fileSize;
    private String extension;
    private String guid;

    public OesAttachment(String fileName, long fileSize, String extension) {
        this(fileName, fileSize, extension, UUID.randomUUID().toString());
    }
}
