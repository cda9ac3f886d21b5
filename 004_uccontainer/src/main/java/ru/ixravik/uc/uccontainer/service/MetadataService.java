package ru.ixravik.uc.uccontainer.service;

import java.util.Date;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.metadata.MetaInfo;
import ru.ixravik.uc.uccontainer.model.xml.metadata.MetaPlugin;

/**
 * None of these methods declare checked exceptions. Every outcome is returned in a Result.
 */
public interface MetadataService  {
    /**
     * Проверяет содержимое подключенного или обновленного пакета метаданных
     */
    Result packsCheck(MultipartFile file);

    /**
     * Добавляет пакет в метаданные программы и обновляет на его основе набор расширений и обновлений
     * @param file Файл пакета
     * @return Результат операции
     */
    Result check(MultipartFile file, long mainPluginId);
    MetaInfo unmarshalMetaInfo();

    /**
     * Ищет в актуальном файле метаданных информацию о плагине
     */
    Result checkInstalledPlugin(MetaPlugin plugin);

    /**
     * packsLoad and packsLoadCancel take no arguments, so which load they act on is decided inside
     * the implementation.
     */
    Result packsLoad();
    Result getPacks( String filename, Date dateFrom, Date dateTo);
    Result getPackById(Integer id);
    Result packsLoadCancel();

    /**
     * Удалить пакет метаданных с указанным id
     */
    Result deletePackById(Integer[] id);
}
