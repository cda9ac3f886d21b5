/*
 * Declares a Feign HTTP client, not a served controller, for the shell's security endpoints on
 * localhost at the port from delta.shell.port; Spring Cloud OpenFeign builds the implementation
 * using FeignConfig.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

import ru.ixravik.uc.plugin.conveyor.config.FeignConfig;
import ru.ixravik.uc.plugin.conveyor.model.Result;

@FeignClient(value="userinfo", 
			url="http://localhost:${delta.shell.port}/security", 
			configuration  = FeignConfig.class)
public interface UserInfoDeltaController {

	/**
	 * The caller supplies the complete Authorization header value, which is sent unchanged.
	 */
	@GetMapping("/users")
	public Result getUsers(@RequestHeader("Authorization") String header );
	
	@GetMapping(value="/userinfo")
	public Result getUserInfo(@RequestParam(name="username", required=false)  String username);
}
