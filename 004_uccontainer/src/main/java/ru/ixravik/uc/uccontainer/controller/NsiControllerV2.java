/*
 * Exposes version 2 upload endpoints under /nsi/v2 that skip NsiService and forward archives to
 * the injected PluginClient together with last-edit timestamps, returning whatever Result the
 * client produces. Like the v1 controller, @ApiIgnore hides it from springfox documentation.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.ApiOperation;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.web.PluginClient;

import springfox.documentation.annotations.ApiIgnore;

@ApiIgnore
@RestController
@RequestMapping("/nsi/v2")
public class NsiControllerV2 {

    private static final Logger log = LoggerFactory.getLogger(NsiControllerV2.class);
    
    @Autowired
    PluginClient pluginClient;

    /**
     * Both arrays are forwarded exactly as received, and no pairing of files to timestamps is done
     * here. Each timestamp must be ISO date-time text, so a malformed value fails binding.
     */
    @ApiOperation(value = "Загрузка множества справочников", hidden = true)
    @PostMapping("/nsis")
    public Result uploadMultipleFiles(@RequestBody MultipartFile[] sprZips,
                                        @RequestParam("lastEditDates") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) LocalDateTime[] lastEditDates) {
        return pluginClient.loadNsis(sprZips,lastEditDates);
    }
    
    /**
     * Single-archive form. lastEditDate is required and parsed as an ISO date-time, so a request
     * with a missing or malformed value is rejected before the client is called.
     */
    @ApiOperation(value = "Загрузка одного справочника", hidden = true)
    @PostMapping("/nsis/load-one")
    public Result uploadOneNsi(@RequestBody MultipartFile sprZip,
            @RequestParam("lastEditDate") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)LocalDateTime lastEditDate) {
        return pluginClient.loadNsi(sprZip,lastEditDate);
    }

}
