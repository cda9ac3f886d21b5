/*
 * Registers OpenAPI documentation beans that exist only in the dev and debug profiles. The first
 * is a base document with a title, a version and a header API key scheme that every operation
 * requires. The second is a DataController group whose customiser runs over the generated
 * document, adds three display tags and moves DataController operations under them by URL prefix.
 */
package ru.ixravik.descartes.xbrl.vkord.config.swagger;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.tags.Tag;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springdoc.core.GroupedOpenApi;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile({"dev", "debug"})
public class SwaggerConfig {

  private static final Logger log = LoggerFactory.getLogger(SwaggerConfig.class);

  // Created unless springdoc.api-docs.enabled holds something other than true; an absent property
  // counts as true.
  @Bean
  @ConditionalOnProperty(
      name = "springdoc.api-docs.enabled",
      havingValue = "true",
      matchIfMissing = true
  )
  public OpenAPI customOpenAPI() {
    log.info("=== CREATING OpenAPI BEAN ===");
    // The scheme name registered here must match the name given to addList below, or the global
    // requirement refers to no scheme. Clients send the token in a request header named
    // AuthorizationToken.
    return new OpenAPI()
        .info(new Info()
            .title("Vkord XBRL Gateway API")
            .version("1.0")
            .description("REST API для работы с XBRL отчетностью"))
        .components(new Components()
            .addSecuritySchemes("AuthorizationToken",
                new SecurityScheme()
                    .type(SecurityScheme.Type.APIKEY)
                    .in(SecurityScheme.In.HEADER)
                    .name("AuthorizationToken")
                    .description("Токен авторизации. Используйте значение из настройки vkord.authorization_token")))
        .addSecurityItem(new SecurityRequirement().addList("AuthorizationToken"));
  }

  @Bean
  public GroupedOpenApi dataControllerWithSubgroups() {
    // The customiser receives this group's OpenAPI model, so the tag and description changes apply
    // to this group's document.
    return GroupedOpenApi.builder()
        .group("DataController")
        .displayName("DataController")
        .addOpenApiCustomiser(this::prepareForNestedDisplay)
        .build();
  }

  private void prepareForNestedDisplay(OpenAPI openApi) {

    log.info("=== Preparing API for nested display ===");

    // Добавляем дочерние теги
    openApi.addTagsItem(createTag("API", "Основной API (для обращений фронтэнда и ВКОРД.Адаптера)"));
    openApi.addTagsItem(createTag("ExcelController", "Контроллер для операций с Excel"));
    openApi.addTagsItem(createTag("VKORD API", "API для обратной совместимости с federation-сервисами (НИВА) - дублирует Основной API (см.выше)", false));

    // Перебираем все операции
    openApi.getPaths().forEach((path, pathItem) -> {
      pathItem.readOperations().forEach(operation -> {
        // Only the first tag is checked, so an operation that lists DataController second is
        // skipped. For example, /vkord/api/report gets VKORD API, /api/report gets API, and any
        // other path keeps DataController.
        if (operation.getTags().stream().findFirst().filter(tag -> "DataController".equals(tag)).isPresent()) {
          if (path.startsWith("/vkord/api/")) {
            operation.setTags(
                Arrays.asList("VKORD API")
            );
          } else if (path.startsWith("/api/")) {
            operation.setTags(
                Arrays.asList("API")
            );
          }

          // The label depends only on the /vkord/api/ prefix, so every other path is labelled API
          // here. Existing description text is kept, and a blank line separates it from the
          // appended group and path.
          String subgroup = path.startsWith("/vkord/api/") ? "VKORD API" : "API";
          operation.setDescription(
              (operation.getDescription() != null ? operation.getDescription() + "\n\n" : "") +
                  "**Группа:** " + subgroup + "\n" +
                  "**Путь:** " + path
          );

          log.info("Prepared path {} with tag {}", path, operation.getTags());
        }
      });
    });
  }

  private Tag createTag(String name, String description) {
    return createTag(name, description, true);
  }

  // The expand flag is stored as the x-expanded vendor extension on the tag. The two-argument form
  // passes true, so only VKORD API is marked collapsed.
  private Tag createTag(String name, String description, boolean expanded) {
    Tag tag = new Tag().name(name).description(description);
    tag.addExtension("x-expanded", expanded);

    return tag;
  }

}
