/*
 * Publishes Swagger 2 documentation through Springfox for handlers in the
 * ru.ixravik.uc.plugin.conveyor package and its subpackages. apiInfo supplies the title and
 * description shown with the generated specification.
 */
package ru.ixravik.uc.plugin.conveyor.config;

import com.fasterxml.classmate.TypeResolver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.buffer.DataBuffer;

import reactor.core.publisher.Flux;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;

@Configuration
public class WebConfig {
	
	ApiInfo apiInfo() {
	    return new ApiInfoBuilder()
	            .title("Расширение \"Конвейер\"")
	            .description("Спецификация Open API")
	            .termsOfServiceUrl("") 
	            .build();
	}

	@Bean
	public Docket productApi(TypeResolver typeResolver) {
		// Flux and DataBuffer are registered as extra models so the reactive types that appear in
		// handler signatures get schema entries in the generated specification.
		return new Docket(DocumentationType.SWAGGER_2)
				.additionalModels(typeResolver.resolve(Flux.class), typeResolver.resolve(DataBuffer.class)).select()
				.apis(RequestHandlerSelectors.basePackage("ru.ixravik.uc.plugin.conveyor")).build().apiInfo(apiInfo());
	}

}
