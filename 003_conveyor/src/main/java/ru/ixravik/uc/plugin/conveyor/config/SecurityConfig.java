package ru.ixravik.uc.plugin.conveyor.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.gateway.filter.factory.TokenRelayGatewayFilterFactory;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.route.builder.RouteLocatorBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.header.ReferrerPolicyServerHttpHeadersWriter;
import org.springframework.security.web.server.header.XFrameOptionsServerHttpHeadersWriter;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.reactive.CorsWebFilter;
import org.springframework.web.cors.reactive.UrlBasedCorsConfigurationSource;

@Configuration
public class SecurityConfig {
	
	private static final Logger log = LoggerFactory.getLogger(SecurityConfig.class);

	/**
	 * Defaults to null when the property is absent; springSecurityFilterChain and myRoutes both
	 * compare it case-insensitively with "oauth2", so null, blank or any other value selects open
	 * mode.
	 */
	@Value("${delta.security.authentication:#{null}}")
    private String auth;
	
	
	/**
	 * Falls back to 1122 through the SpEL default when server.port is not set.
	 */
	@Value("${server.port:#{1122}}")
    private String port;

	/**
	 * Fallback value returned by getRemoteClientHost when the request has no X-Remote-Host header.
	 */
	public static String LOCALHOST = "localhost";
	public static final String REMOTE_HOST_HEADER = "X-Remote-Host";
	
	/**
	 * Has no default, so startup fails when server.port is unset; it is the target port of the
	 * self-forwarding route in myRoutes.
	 */
	@Value("${server.port}")
	private int serverPort;

	@Bean
	public CorsWebFilter corsWebFilter() {
		CorsConfiguration corsConfig = new CorsConfiguration();
		corsConfig.setAllowedOrigins(Collections.singletonList("*"));
		corsConfig.setMaxAge(3600L);
		corsConfig.addAllowedMethod("GET");
		corsConfig.addAllowedMethod("POST");
		corsConfig.addAllowedMethod("PUT");
		corsConfig.addAllowedMethod("DELETE");
		corsConfig.addAllowedHeader("*");
		UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
		source.registerCorsConfiguration("/**", corsConfig);
		return new CorsWebFilter(source);
	}

	@SuppressWarnings("deprecation")
	@Bean
	SecurityWebFilterChain springSecurityFilterChain(ServerHttpSecurity http) throws Exception {
		log.info("Режим аутентификации: {}", auth);
		if (auth !=null && "oauth2".equalsIgnoreCase(auth)) {
			http.csrf().disable().headers(headers -> headers.frameOptions().mode(XFrameOptionsServerHttpHeadersWriter.Mode.SAMEORIGIN)).authorizeExchange()
					.pathMatchers("/ping").permitAll()
					.pathMatchers("/ping/").permitAll()
					.pathMatchers("/assets/**").permitAll()
					.pathMatchers("/api/**").permitAll()
					.pathMatchers("/conveyor/stop/**").permitAll()
					.pathMatchers("/").authenticated().anyExchange().authenticated().and()
					.oauth2ResourceServer().jwt();
		} else {
			// every path is open, no login required
			http.csrf().disable().headers().frameOptions().disable().and().anonymous().and().authorizeExchange()
					.pathMatchers("/**").permitAll()
		            .anyExchange().authenticated();
		}
		return http.build();
	}

	private ReferrerPolicyServerHttpHeadersWriter.ReferrerPolicy referrerPolicyConfig() {
		return ReferrerPolicyServerHttpHeadersWriter.ReferrerPolicy.SAME_ORIGIN;
	}
	
	@Autowired
	private TokenRelayGatewayFilterFactory filterFactory;


	@Bean
    public RouteLocator myRoutes(RouteLocatorBuilder builder) {
		Map<String,String> corsProperties = new HashMap<String,String>();
		corsProperties.put("allowedOrigins", "*");
		corsProperties.put("allowedMethods", "GET,POST");
		corsProperties.put("allowedHeaders", "*");
		corsProperties.put("maxAge", "36000");
		
		CorsConfiguration conf = new CorsConfiguration();
		conf.setAllowedOriginPatterns(List.of("*"));
		conf.setMaxAge(3600L);
		conf.setAllowedOrigins(List.of("*"));
		conf.setAllowedMethods(List.of("OPTIONS","PUT","DELETE","GET","POST"));
		conf.setAllowedHeaders(List.of("*"));
		
		Map<String, Object> corsConf =  new HashMap<String, Object>();
		corsConf.put("cors", conf);
		
		RouteLocatorBuilder.Builder routes = builder.routes();
		
		if (auth ==null || !"oauth2".equalsIgnoreCase(auth)) {
			// без авторизации запросы расширения направляются на собственный порт
			routes.route(p -> p.path("/plugin/conveyor/**")
					.filters(f -> f
							.removeRequestHeader("Origin")
							.filter((exchange, chain) -> {
								ServerHttpRequest req = exchange.getRequest();
								String path = req.getURI().getRawPath();

								// The named group keeps whatever follows the prefix, so
								// "/plugin/conveyor/tasks/list" becomes "/tasks/list" and
								// "/plugin/conveyor" becomes "/".
								String newPath = path.replaceAll(
										"/plugin/conveyor/?(?<segment>.*)",
										"/${segment}");
				
				                log.info(path + ", new path = " + newPath + " # " + "http://localhost:" + serverPort );
				                
								// Only the path is replaced; method, headers and body stay the
								// same, and the host and port come from the route's uri.
								ServerHttpRequest request = req.mutate()
										.path(newPath).build();
								return chain.filter(exchange.mutate().request(request).build());
							})
					)
					.uri("http://localhost:" + serverPort + "/")
				);
		}
		
        // The listed paths go to port 5570 unchanged. The /plugin/conveyor/VKORD.js route rewrites
        // the path to /VKORD.js and uses the token relay filter to pass the caller's OAuth2 access
        // token downstream.
        routes
                .route(p -> p.path("/VKORD.js", "/js/**", "/css/**", "/roles", "/open", "/reports", "/taxonomies", "/update", "/validate", "/entrypoints", "/create")
                        .uri("http://localhost:5570/"))
                .route(r -> r.path("/plugin/conveyor/VKORD.js")
                        .filters(f -> f.rewritePath("/plugin/conveyor/VKORD.js", "/VKORD.js").filters(filterFactory.apply()))
                        .uri("http://localhost:5570/"))
                .route(p -> p.path("/vkord/**")
                		.filters(f -> f
								.removeRequestHeader("Origin")
								.filter((exchange, chain) -> {
									ServerHttpRequest req = exchange.getRequest();
									String path = req.getURI().getRawPath();

									// Strips the leading /vkord segment the same way, so
									// "/vkord/app/main.js" becomes "/app/main.js" on port 5570.
									String newPath = path.replaceAll(
											"/vkord/?(?<segment>.*)",
											"/${segment}");
					
					                
									ServerHttpRequest request = req.mutate()
											.path(newPath).build();
									return chain.filter(exchange.mutate().request(request).build());
								})
						)
                		.uri("http://localhost:5570/"))
                .route(p -> p.path("/api/Document/**")
						.filters(f -> f
								.removeRequestHeader("Origin")
						)
                		.uri("http://localhost:5575/"))

                ;
        return routes.build();
    }
	
	
	
	/*
		* Strategies : MODE_THREADLOCAL,MODE_INHERITABLETHREADLOCAL,MODE_GLOBAL,
		*/ 
		@Bean
		static SecurityContextHolderStrategy securityContextHolderStrategy() {
			// Sets the strategy for SecurityContextHolder across the whole JVM, so threads started
			// from a request thread inherit its security context. The method is static so the bean
			// can be created without first building this configuration class.
			SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
			return SecurityContextHolder.getContextHolderStrategy();
		}
		
		@Bean
		static MethodSecurityExpressionHandler methodSecurityExpressionHandler() {
			return new DefaultMethodSecurityExpressionHandler();
		}

		/**
		 * Получить имя хоста, с которого пришел запрос, по заголовку "X-Remote-Host";
		 * без заголовка возвращается "localhost"
		 */
		public static String getRemoteClientHost(ServerHttpRequest request) {
			// When the header is repeated, only its first value is used, and any value that is
			// present is returned as it is.
			String host = request.getHeaders().getFirst(REMOTE_HOST_HEADER);
			if (host == null) {
				return LOCALHOST;
			}
			return host;
		}

	
}
