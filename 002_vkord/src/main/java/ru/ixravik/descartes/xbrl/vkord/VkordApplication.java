package ru.ixravik.descartes.xbrl.vkord;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * ВКОРД: просмотр и редактирование отчетов XBRL через ядро XBRL (или шлюз), выгрузка в Excel и загрузка из него.
 */
@SpringBootApplication
@EnableFeignClients
@EnableScheduling
public class VkordApplication {

    public static void main(String[] args) {
        SpringApplication.run(VkordApplication.class, args);
    }
}
