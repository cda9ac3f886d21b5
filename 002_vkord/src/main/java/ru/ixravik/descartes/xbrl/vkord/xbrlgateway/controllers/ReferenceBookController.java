package ru.ixravik.descartes.xbrl.vkord.xbrlgateway.controllers;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ixravik.descartes.xbrl.vkord.config.feign.CustomFeignConfiguration;

/**
 * Контроллер для получения справочников с бэкенда для сверки
 */
@FeignClient(
        name = "xbrlreferencebook",
        url = "${vkord.xbrl-external-dict-url}",
        configuration = {CustomFeignConfiguration.class}
)
public interface ReferenceBookController {

    /**
     * Метод для получения данных из справочника
     * @param requestPath - путь на бэкенде для сверки
     * @param limit - лимит по данным ответов
     * @param actualDate - актуальная дата
     * @return коллекция справочника со всеми полями
     */
    @GetMapping("/{request-path}")
    List<Map<String, String>> getReferenceBook(@PathVariable("request-path") String requestPath,
                                               @RequestParam(name = "limit",
                                                       defaultValue = "-1") int limit,
                                               @RequestParam(name = "actualDate")
                                               @DateTimeFormat(pattern = "yyyy-MM-dd") LocalDate actualDate);

}
