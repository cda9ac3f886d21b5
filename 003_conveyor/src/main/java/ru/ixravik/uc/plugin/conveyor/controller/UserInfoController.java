/*
 * Serves /users endpoints: the current user's info, stored in the database as a side effect, and
 * the shell's user list wrapped in a Result.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.dao.UserDto;
import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.service.UserInfoService;

/**
 * Запросы по информации о пользователе
 * 
 *
 */
@RestController
@RequestMapping("/users")
public class UserInfoController {

	private static final Logger log = LoggerFactory.getLogger(UserInfoController.class);
	
	@Autowired
	UserInfoService userInfoService;
	
	
	@GetMapping("/userinfo")
	@ApiOperation(value = "Получение информации о локальном пользователе", 
	notes = "Получение информации о локальном пользователе")
	public Mono<UserDto> getUserInfo(@RequestParam(name="username", required=false)  String username)
	{
		// saveUserInDb runs inside map, so it only happens once the response is subscribed and a
		// user is emitted; an empty Mono saves nothing, and the user passes through unchanged.
		return userInfoService.getUser()
				.map(user -> {
							userInfoService.saveUserInDb(user.getUid(), user.getSid());
							return user;
						}		
					)
				;

	}
	
	

	@GetMapping("/userList")
	@ApiOperation(value = "Получение списка пользователей из оболочки", 
	notes = "Получение списка пользователей из оболочки")
	public Result getUserList()
	{
		// Unlike getUserInfo, this returns a plain object, so the service call runs directly in
		// the handler and the list is wrapped with success code 0.
		return new Result(0, "Успешно", userInfoService.getUserList() );

	}
}
