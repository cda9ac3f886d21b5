/*
 * Fetches plugin parameters from a shell service on localhost and turns their XML text into a
 * PluginParams object. Each getPluginParams call runs setPluginParams, which requests a Result
 * from the shell. On result code 0 it unmarshals the Result's data string, or reads
 * plugin-params.xml from the working directory when the data is null. Failures are only logged, so
 * the pluginParams field keeps its earlier value, which is null before the first success.
 */
package ru.ixravik.uc.skzi.web;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

import ru.ixravik.uc.skzi.config.ConfigProperties;
import ru.ixravik.uc.skzi.exceptions.UnmarshalPluginParamsException;
import ru.ixravik.uc.skzi.model.Result;
import ru.ixravik.uc.skzi.model.xml.PluginParams;

@Component
public class ShellClient {

    private static final Logger log = LoggerFactory.getLogger(ShellClient.class);

    private static final String LOCALHOST = "http://localhost:";
    private static final String SHELL_REQUEST_ERROR = "Ошибка при вызове Оболочки. Ошибка при запросе параметров СКЗИ.";

    private RestTemplate restTemplate;
    private ConfigProperties configProp;

    private PluginParams pluginParams;

    @Autowired
    public ShellClient(RestTemplateBuilder builder, ConfigProperties configProp) {
        this.restTemplate = builder.build();
        this.configProp = configProp;
    }

    private void setPluginParams() {

        Result result = getSkziParamsFromProfile();

        // Only code 0 counts as success; any other code, such as the 1 built in
        // getSkziParamsFromProfile, leaves pluginParams unchanged.
        if (result.getResultCode() == 0) {
            try {
                    if (result.getData() != null) {
                        log.info((String) result.getData());

                        // The data is cast to String; a ClassCastException here is not among the
                        // caught types and propagates to the caller.
                        pluginParams = unmarshalPluginParams((String) result.getData());
                    } else {
                        // no data from the shell: fall back to the local params file
                        pluginParams = unmarshalPluginParams(Files.readString(Paths.get("plugin-params.xml")));
                    }

            } catch (UnmarshalPluginParamsException | IOException e) {
                // The exception is neither rethrown nor logged here, and the old pluginParams
                // value stays in place.
                log.error("Ошибка при установке параметров СКЗИ.");
            }
        }


    }

    public Result getSkziParamsFromProfile() {

        try {
            String url = LOCALHOST + configProp.getShellPort() + "/params/" + configProp.getPluginId();
            URI uri = new URI(url);

            // RestTemplate failures such as a refused connection or an HTTP error status are
            // runtime exceptions that are not caught here, so they reach callers of
            // getPluginParams.
            return restTemplate.getForObject(uri, Result.class);
        } catch (URISyntaxException e) {
            log.error(SHELL_REQUEST_ERROR, e);
            return new Result(1, SHELL_REQUEST_ERROR);
        }
    }

    public PluginParams unmarshalPluginParams(String paramsStr) throws UnmarshalPluginParamsException {

        JAXBContext jaxbContext = null;
        Unmarshaller unmarshaller = null;
        PluginParams pluginParams = null;
        StringReader reader = null;

        try {

            // A new context and unmarshaller are built on every call; nothing is cached.
            jaxbContext = JAXBContext.newInstance(PluginParams.class);
            unmarshaller = jaxbContext.createUnmarshaller();

            reader = new StringReader(paramsStr);

            // DTDs and external entities are disabled to prevent XXE
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // Unmarshalling goes through the StAX reader so that the factory settings above apply
            // to the parse.
            pluginParams = (PluginParams) unmarshaller.unmarshal(xmlInputFactory.createXMLStreamReader(reader));

            reader.close();

            return pluginParams;

        } catch (JAXBException | XMLStreamException e) {
            if (reader != null) reader.close();
            log.error("", e);
            // The cause is logged just above but not attached to the thrown exception.
            throw new UnmarshalPluginParamsException("Ошибка при анмаршалинге параметров расширения СКЗИ.");
        }

    }

    public PluginParams getPluginParams() {
        // Every call makes a new HTTP request and parse.
        setPluginParams();
        return pluginParams;
    }

}
