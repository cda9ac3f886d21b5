package ru.ixravik.uc.plugin.conveyor.tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

@Service
public class CommonWebClientProvider {

    private static final Logger log = LoggerFactory.getLogger(CommonWebClientProvider.class);

    WebClient webClient;

    public CommonWebClientProvider(WebClient.Builder webClientBuilder) {
        webClient = webClientBuilder
                .build();
    }

    public WebClient getWebClient() {
        return webClient;
    }

}
