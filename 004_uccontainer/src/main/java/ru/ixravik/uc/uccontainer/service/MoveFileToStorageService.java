package ru.ixravik.uc.uccontainer.service;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;

/**
 * Размещение принятых файлов в хранилище.
 */
public interface MoveFileToStorageService {

    /**
     * Копирует файл входящей упаковки в новый подкаталог хранилища и возвращает путь этого
     * подкаталога относительно корня хранилища.
     */
    Path copyTpkgInToStorage(Path file, LocalDateTime dateTimeCreate, String receiveMethod) throws IOException;
}
