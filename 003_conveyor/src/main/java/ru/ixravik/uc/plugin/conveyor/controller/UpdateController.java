/*
 * Exposes reactive HTTP endpoints under /update that list, load and delete metadata in the core by
 * passing each request to MetadataUpdater. Load and delete also put the caller's remote host into
 * the Reactor context under REMOTE_HOST_CTX, so the updater's chain can read it. Listing does not
 * add that context. Each handler logs the request and returns the service's Mono unsubscribed,
 * leaving WebFlux to subscribe.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import java.net.URI;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.util.context.Context;

import ru.ixravik.uc.plugin.conveyor.config.SecurityConfig;
import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.service.MetadataUpdater;

/**
 * Запросы по загрузке обновлений ядра
 * 
 *
 */
@RestController
@RequestMapping("/update")
public class UpdateController {

	private static final Logger log = LoggerFactory.getLogger(UpdateController.class);
	
	@Autowired
	MetadataUpdater metadataUpdater;
	

	/**
	 * Context key for the client host string; downstream readers must look it up under this exact
	 * key.
	 */
	public static final String REMOTE_HOST_CTX = "remoteHost";
	
	@GetMapping("/metadata")
	public Mono<Result> getMetadataUpdateList()
	{		
		log.info("запрос установленных метаданных");
		// Built once per request; map copies only the data, so the response always carries code 0
		// and this message, whatever status the service returned.
		Result res = new Result(0, "Успешно");
		
		return metadataUpdater.getMetadataList().map(r -> 
		{
			res.setData(r.getData());
			return res;
		}
				
		);
		
	}
	
	@PostMapping("/metadata")
	public Mono<Result> loadMetadataFile(@RequestParam String path, ServerWebExchange exchange)
	{
		
		log.info("загрузка таксономии в ядро из пакета обновления метаданных, {}", path);
		return metadataUpdater.loadMetadaToXbrlCore(Path.of(URI.create(path)).toFile())
				.contextWrite(Context.of( REMOTE_HOST_CTX,
						SecurityConfig.getRemoteClientHost(exchange.getRequest()).toString() )
				);
	}
	
	@DeleteMapping("/metadata")
	public Mono<Result> deleteMetadata(@RequestParam String version, ServerWebExchange exchange)
	{
		log.info("Удаление таксономии из ядра XBRL версии, {}", version);
		
		return metadataUpdater.deleteMetadata(version).contextWrite(Context.of( REMOTE_HOST_CTX,
						SecurityConfig.getRemoteClientHost(exchange.getRequest()).toString() )
				);
	}
	
	
	
}
