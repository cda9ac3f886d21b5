/*
 * Adds an x-assertion header with the value jwt to the response of each exchange passing through
 * the gateway filter chain, then passes the exchange on. Order -1 places it ahead of filters with
 * higher order values.
 */
package ru.ixravik.uc.plugin.conveyor.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class CustomGlobalFilter implements GlobalFilter, Ordered {
    private final static Logger log = LoggerFactory.getLogger(CustomGlobalFilter.class);

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        log.info("custom global filter");
        ServerHttpResponse resp = exchange.getResponse();
        // The header is added to the response before the rest of the chain runs, so downstream
        // filters see it already set.
        resp.getHeaders().add("x-assertion", "jwt");

        ServerWebExchange _exchange = exchange.mutate().response(resp).build();
        return chain.filter(_exchange);
    }

    @Override
    public int getOrder() {
        return -1;
    }
}
