/*
 * Offers debug REST endpoints under /stomp/notification. They send a message through
 * WebSocketService and report the STOMP socket's port and URL, each wrapped in a Result. The
 * services are field-injected and no state is kept between calls.
 */
package ru.ixravik.uc.uccontainer.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.service.NotificationService;
import ru.ixravik.uc.uccontainer.service.WebSocketService;

@SwaggerDefinition(tags = @Tag(name = "Дополнительные функции подсистемы уведомлений", description = "Отладка"))
@Api(value="Дополнительные функции подсистемы уведомлений", tags = "Дополнительные функции подсистемы уведомлений")
@RestController
@RequestMapping("/stomp/notification")
public class WebSocketClientController {
	
	private static final Logger log = LoggerFactory.getLogger(WebSocketClientController.class);

	@Autowired
	WebSocketService socket;

	@Autowired
	NotificationService notificationService;

	@GetMapping("/send")
	@ApiOperation(value="Отправка в web-сокет (JSON или текст)", notes="Проверка работы уведомлений в SWAGGER")
	public ru.ixravik.uc.uccontainer.model.dto.Result sendMessage(@RequestParam(name="msg", required = false) String msg) {
		// msg is optional and may reach the socket as null. The boolean outcome maps to result
		// code 0 for true and 1 for false.
		if (socket.sendMessage(msg)) return new ru.ixravik.uc.uccontainer.model.dto.Result(0);
		return new ru.ixravik.uc.uccontainer.model.dto.Result(1);
	}
	
	@PostConstruct
	public void init() {
   	} 	
	
	@GetMapping("/port")
	@ApiOperation(value="Получение порта stomp-сокета", notes="Получение порта stomp-сокета")	
	public Result getSocketPort() {
		// Code 0 is set without condition, and the port from WebSocketService is placed in data as
		// returned.
		Result result = new Result(0);
		result.setData(socket.getSocketPort());
		return result;
	}	
	
	@GetMapping("/url")
	@ApiOperation(value="Получение адреса stomp-сокета", notes="Получение адреса stomp-сокета")	
	public Result getSocketUrl() {
		// Same shape as the port endpoint, with the URL as data.
		Result result = new Result(0);
		result.setData(socket.getSocketUrl());
		return result;
	}	

}
