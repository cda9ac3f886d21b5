/*
 * Answers GET /ping with Result(0, "ping success") once ScriptManagerServiceImpl reports ready,
 * holding the request until then.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.service.ScriptManagerServiceImpl;

@RequestMapping("/ping")
@RestController
public class PingController {
    private final static Logger log = LoggerFactory.getLogger(PingController.class);

    @GetMapping("")
    public Result getPing() throws InterruptedException {
        // ответ отдается только после готовности ScriptManagerServiceImpl
        while (!ScriptManagerServiceImpl.isReady()) {
            // Readiness is rechecked once per second with no upper bound, so a reply can come up
            // to a second after readiness; an interrupt ends the wait by throwing
            // InterruptedException.
            Thread.sleep(1000);
        }
        return new Result(0, "ping success");
    }
}
