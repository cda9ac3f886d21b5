/*
 * Exposes one POST endpoint under /meta/v2/ that takes an uploaded metadata zip and passes it
 * straight to PluginClient.loadMetadata, returning that Result unchanged. The controller keeps no
 * state apart from the injected client.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.ApiOperation;

import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.web.PluginClient;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Контролер для работы с пакетами маршрутных справочников
 */
@ApiIgnore
@RestController
@RequestMapping("/meta/v2/")
public class MetadataControllerV2 {
    private static final Logger log = LoggerFactory.getLogger(MetadataControllerV2.class);
    /**
     * Filled in by Spring when the bean is created; an instance built with new outside the
     * container leaves it null.
     */
    @Autowired
    PluginClient pluginClient;
    /**
     * Загрузка пакета метаданных
     *
     * @param metadataZip zip архив с метаданными
     * @return результат загрузки пакета
     */
    @ApiOperation(value = "Загрузка метаданных", response = Result.class)
    @PostMapping("/packs/load")
    public Result load(@RequestBody MultipartFile metadataZip) throws URISyntaxException {
        // A URISyntaxException from the client is not caught here but is declared, so it goes to
        // Spring's exception handling.
        return pluginClient.loadMetadata(metadataZip);
    }
}
