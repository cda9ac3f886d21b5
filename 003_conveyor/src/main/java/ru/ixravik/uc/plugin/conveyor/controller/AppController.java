/*
 * Offers administrative endpoints under /conveyor: shutting the plugin down, deleting its stored
 * data, listing operations, and returning the caller's raw JWT. The class implements
 * ApplicationContextAware, so Spring stores the running context in the context field before any
 * request arrives, and shutdownContext depends on that field.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.SwaggerDefinition;
import io.swagger.annotations.Tag;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.service.AppService;
import ru.ixravik.uc.plugin.conveyor.service.PluginService;

@Api(value = "Управление ", tags = "Управление")
@SwaggerDefinition(tags = {
  @Tag(name = "Управление", description = "Расширение Конвейер")
})
@RequestMapping("conveyor")
@RestController
public class AppController implements ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(AppController.class);
	
	private ApplicationContext context;

	@Autowired
	PluginService pluginExampleService;


	@Autowired
	AppService app;

	@ApiOperation(value = "Завершение работы расширения", notes = "До завершения работы выполняется остановка всех процессов расширения", response = Result.class)
	@GetMapping("/stop")
	public void shutdownContext() {
		app.stopComponetns();
		((ConfigurableApplicationContext) context).close();
	}
	
	@DeleteMapping("/delete-database-data")
	public Result deleteDatabaseData() throws IOException {
		// Any IOException from the service propagates to Spring's error handling instead of
		// producing a Result.
		return app.deleteData();
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) throws BeansException {
		context = ctx;
	}

	@GetMapping("/operlist")
	public Result getOperList() {
		return pluginExampleService.getOperList();
	}
	
	
	@GetMapping("/context")
	public Mono<String> getContext() {
		// Reads the reactive security context and returns the encoded token string. With no
		// context the Mono is empty; the cast holds when the request was authenticated by the JWT
		// resource server used in oauth2 mode.
		return ReactiveSecurityContextHolder.getContext()
				.map(sc -> sc.getAuthentication())
				.flatMap(authentication -> Mono.just(((JwtAuthenticationToken) authentication).getToken()
						.getTokenValue()
						.toString()));
	}
}
