/*
 * Serves three HTTP endpoints: a health ping, a stop request that shuts down the running Spring
 * application, and a database-data delete request that answers with result code 0 and HTTP 200.
 * Spring passes in the application context through setApplicationContext while initializing the
 * bean, and the stop endpoint closes that stored context.
 */
package ru.ixravik.uc.skzi.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.ixravik.uc.skzi.model.Result;

@RestController
@RequestMapping("")
public class AppController implements ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(AppController.class);
	/**
	 * Assigned by Spring during bean initialization and cast to ConfigurableApplicationContext on
	 * stop.
	 */
	private ApplicationContext context;

	@GetMapping("/ping")
	public Result getPing() {
		return new Result(0, "ping success");
	}

	@GetMapping("/plugin-skzi/stop")
	public void shutdownContext() {
		((ConfigurableApplicationContext) context).close();
	}

	@Override
	public void setApplicationContext(ApplicationContext ctx) {
		context = ctx;
	}
	
	@DeleteMapping("/plugin-skzi/delete-database-data")
	public ResponseEntity<Result> deleteDatabaseData() {
		return new ResponseEntity<>(new Result(0), HttpStatus.OK);
	}
}
