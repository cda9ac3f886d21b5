/*
 * Streams an XML file once through a SAX handler and collects, for each requested plugin name, the
 * set of non-empty location texts from plugin elements whose name_rus text equals that name.
 * findLocationsByPluginNames checks its arguments and the file, then builds a parser from the
 * factory configured in the constructor. It feeds the file to a fresh
 * MultiplePluginsLocationsHandler, logs what was and was not found, and returns an unmodifiable
 * copy of the handler's map. I/O, parse, configuration and runtime failures inside the parse are
 * logged and turned into an empty map, while null arguments raise IllegalArgumentException. The
 * handler keeps a stack of PluginContext objects, so each open plugin element gathers its own name
 * and location.
 */
package ru.ixravik.uc.uccontainer.service.email;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@Component
public class PluginXmlReader {

    private static final Logger log = LoggerFactory.getLogger(PluginXmlReader.class);
    /**
     * Created and configured once in the constructor; each call to createSaxParser derives a new
     * parser from it, so the feature settings are inherited by every parse.
     */
    private final SAXParserFactory saxParserFactory;

    public PluginXmlReader() {
        this.saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setNamespaceAware(false);
        saxParserFactory.setValidating(false);
        configureXxeProtection();
    }

    /**
     * Конфигурация защиты от XXE атак
     */
    private void configureXxeProtection() {
        // All three features share one try, so if setting one fails, the ones after it are
        // skipped; the warning is logged and construction still succeeds with the implementation's
        // defaults.
        try {
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature name is specific to Apache-based parsers; an implementation that does
            // not know it throws here and lands in the catch below.
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException | ParserConfigurationException e) {
            log.warn("Не удалось настроить защиту от XXE атак: {}", e.getMessage());
        }
    }

    /**
     * Находит location для множества плагинов в XML файле.
     * Однопроходный алгоритм для эффективности.
     *
     * @param xmlFile     путь к XML файлу
     * @param pluginNames множество имен плагинов для поиска
     * @return Map где ключ - имя плагина, значение - Set найденных location.
     * Возвращает пустую Map при ошибках или отсутствии данных.
     * @throws IllegalArgumentException если xmlFile == null или pluginNames == null
     */
    public Map<String, Set<String>> findLocationsByPluginNames(Path xmlFile, Set<String> pluginNames) {
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile не может быть null");
        }
        if (pluginNames == null) {
            throw new IllegalArgumentException("pluginNames не может быть null");
        }
        // An empty request returns before the file is touched, so no parser is created.
        if (pluginNames.isEmpty()) {
            log.info("Передан пустой набор имен плагинов");
            return Collections.emptyMap();
        }

        if (isNotValidXmlFile(xmlFile)) {
            log.info("XML файл не найден или не является файлом: {}", xmlFile);
            return Collections.emptyMap();
        }

        // Declared outside the try so the finally block can reset it; it stays null if opening the
        // stream or creating the parser fails.
        SAXParser saxParser = null;
        // try-with-resources closes the stream on every exit path, including the caught exceptions
        // below.
        try (InputStream inputStream = Files.newInputStream(xmlFile)) {
            saxParser = createSaxParser();
            MultiplePluginsLocationsHandler handler = new MultiplePluginsLocationsHandler(pluginNames);

            saxParser.parse(inputStream, handler);

            Map<String, Set<String>> result = handler.getLocationsMap();
            logResults(result, pluginNames);

            // The handler's map is mutable and its sets are concurrent-backed, so callers get a
            // copy they cannot change.
            return makeUnmodifiableDeepCopy(result);

        } catch (IOException e) {
            log.error("Ошибка ввода-вывода при чтении XML файла: {}", xmlFile, e);
            return Collections.emptyMap();
        } catch (SAXException e) {
            log.error("Ошибка парсинга XML файла: {}", xmlFile, e);
            return Collections.emptyMap();
        } catch (ParserConfigurationException e) {
            // Unlike the other branches, only the message is logged, without the stack trace.
            log.error("Ошибка конфигурации парсера: {}", e.getMessage());
            return Collections.emptyMap();
        } catch (RuntimeException e) {
            log.error("Непредвиденная ошибка при чтении XML файла: {}", xmlFile, e);
            return Collections.emptyMap();
        } finally {
            if (saxParser != null) {
                try {
                    // Reset runs after every parse, successful or not; a parser that does not
                    // support it throws UnsupportedOperationException, which is logged at debug
                    // and swallowed.
                    saxParser.reset();
                } catch (UnsupportedOperationException e) {
                    log.debug("Сброс парсера не поддерживается: {}", e.getMessage());
                }
            }
        }
    }

    /**
     * Логирует результаты поиска
     */
    private void logResults(Map<String, Set<String>> result, Set<String> requestedPlugins) {
        // Sums the sizes of all location sets, e.g. plugin A with 2 locations and plugin B with 1
        // gives 3.
        int totalLocations = result.values().stream().mapToInt(Set::size).sum();
        log.info("Всего найдено {} location(ий) для {} запрошенных плагинов", totalLocations, requestedPlugins.size());

        for (Map.Entry<String, Set<String>> entry : result.entrySet()) {
            log.info("Плагин '{}' найден в {} location(ах): {}",
                    entry.getKey(), entry.getValue().size(), entry.getValue());
        }

        // Логируем ненайденные плагины
        Set<String> foundPlugins = result.keySet();
        // A requested plugin that appeared in the XML but had no usable location is never a key in
        // the result, so it is reported here as not found too.
        Set<String> notFoundPlugins = requestedPlugins.stream()
                .filter(plugin -> !foundPlugins.contains(plugin))
                .collect(Collectors.toSet());

        if (!notFoundPlugins.isEmpty()) {
            log.warn("Следующие плагины не найдены в XML: {}", notFoundPlugins);
        }
    }

    /**
     * Создает неизменяемую глубокую копию Map с Set значениями
     */
    private Map<String, Set<String>> makeUnmodifiableDeepCopy(Map<String, Set<String>> original) {
        // Returns the shared immutable empty map rather than wrapping a new one.
        if (original.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, Set<String>> copy = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : original.entrySet()) {
            // Each set is copied into a new HashSet before wrapping, so later changes to the
            // handler's sets cannot show through.
            copy.put(entry.getKey(), Collections.unmodifiableSet(new HashSet<>(entry.getValue())));
        }

        return Collections.unmodifiableMap(copy);
    }

    /**
     * Проверяет валидность файла
     */
    private boolean isNotValidXmlFile(Path xmlFile) {
        // True for a missing path, a directory or an unreadable file; any of these makes the
        // caller return an empty map.
        return !Files.exists(xmlFile) || Files.isDirectory(xmlFile) || !Files.isReadable(xmlFile);
    }

    /**
     * Создает настроенный парсер с дополнительной безопасностью
     */
    private SAXParser createSaxParser() throws ParserConfigurationException, SAXException {
        // A new parser per call; only the factory is shared between calls.
        SAXParser saxParser = saxParserFactory.newSAXParser();

        // Дополнительные настройки безопасности
        try {
            // Repeats the entity settings on the parser's own XMLReader; if this fails the warning
            // is logged and the parser is still returned.
            saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            log.warn("Не удалось настроить защиту на уровне парсера: {}", e.getMessage());
        }

        return saxParser;
    }

    /**
     * Обработчик SAX для поиска location для множества плагинов.
     */
    private static final class MultiplePluginsLocationsHandler extends DefaultHandler {

        /**
         * Matched against qName exactly; with namespace awareness off, qName is the raw tag, so a
         * prefixed tag such as x:plugin would not match.
         */
        private static final String PLUGIN_ELEMENT_NAME = "plugin";
        private static final String NAME_RUS_ELEMENT_NAME = "name_rus";
        private static final String LOCATION_ELEMENT_NAME = "location";

        /**
         * The caller's set, held as given; contains is called on it once per completed plugin that
         * has a name.
         */
        private final Set<String> targetPluginNames;
        /**
         * Only names that are targets and have at least one non-empty location become keys.
         */
        private final Map<String, Set<String>> locationsMap;
        /**
         * The top holds the innermost open plugin element; name_rus and location elements outside
         * any plugin are ignored because the stack is empty then.
         */
        private final Deque<PluginContext> pluginStack;

        public MultiplePluginsLocationsHandler(Set<String> targetPluginNames) {
            this.targetPluginNames = targetPluginNames;
            this.locationsMap = new HashMap<>();
            this.pluginStack = new ArrayDeque<>();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Each plugin start pushes a fresh context, so a nested plugin collects its own name
            // and location without touching the outer one's fields.
            if (PLUGIN_ELEMENT_NAME.equals(qName)) {
                pluginStack.push(new PluginContext());
            } else if (!pluginStack.isEmpty()) {
                PluginContext currentPlugin = pluginStack.peek();
                // Opening name_rus or location marks which text is being gathered and clears the
                // buffer, so text from an earlier child does not leak into this one.
                if (NAME_RUS_ELEMENT_NAME.equals(qName)) {
                    currentPlugin.setCurrentElement(NAME_RUS_ELEMENT_NAME);
                    currentPlugin.clearContent();
                } else if (LOCATION_ELEMENT_NAME.equals(qName)) {
                    currentPlugin.setCurrentElement(LOCATION_ELEMENT_NAME);
                    currentPlugin.clearContent();
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may deliver one element's text in several chunks; they are appended until the
            // matching end tag. Text arriving while no element is marked, such as whitespace
            // between children, is dropped.
            if (!pluginStack.isEmpty() && ch != null && length > 0) {
                PluginContext currentPlugin = pluginStack.peek();
                if (currentPlugin.getCurrentElement() != null) {
                    currentPlugin.appendContent(ch, start, length);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if (PLUGIN_ELEMENT_NAME.equals(qName)) {
                if (!pluginStack.isEmpty()) {
                    // Example: <plugin><name_rus>Mail</name_rus><location>/a</location></plugin>
                    // with targets {Mail} yields {Mail: {/a}}. Two plugin elements with the same
                    // name and location collapse to one entry because the values are sets.
                    PluginContext completedPlugin = pluginStack.pop();
                    String pluginName = completedPlugin.getNameRus();

                    // Проверяем, является ли плагин целевым
                    if (pluginName != null && targetPluginNames.contains(pluginName)) {
                        String location = completedPlugin.getLocation();
                        if (location != null && !location.isEmpty()) {
                            // Sets are created lazily, on the first location found for a name.
                            locationsMap.computeIfAbsent(pluginName, k -> Collections.newSetFromMap(new ConcurrentHashMap<>()))
                                    .add(location);
                            log.debug("Найден плагин '{}' с location: {}", pluginName, location);
                        } else {
                            log.debug("Плагин '{}' найден, но location отсутствует", pluginName);
                        }
                    }
                }
            } else if (!pluginStack.isEmpty()) {
                PluginContext currentPlugin = pluginStack.peek();
                if (NAME_RUS_ELEMENT_NAME.equals(qName) && currentPlugin.getCurrentElement() != null) {
                    // Trimmed, so "  Mail\n" matches the target Mail; clearing the marker stops
                    // later text from being appended until the next name_rus or location starts.
                    currentPlugin.setNameRus(currentPlugin.getContent().trim());
                    currentPlugin.setCurrentElement(null);
                } else if (LOCATION_ELEMENT_NAME.equals(qName) && currentPlugin.getCurrentElement() != null) {
                    // A second location element in the same plugin replaces the earlier one, so
                    // only the last is kept; text that trims to empty is skipped by the check
                    // above.
                    currentPlugin.setLocation(currentPlugin.getContent().trim());
                    currentPlugin.setCurrentElement(null);
                }
            }
        }

        /**
         * Returns the live map, not a copy; the caller wraps it before handing it out.
         */
        public Map<String, Set<String>> getLocationsMap() {
            return locationsMap;
        }

        /**
         * Контекст обработки плагина
         */
        private static class PluginContext {
            private String nameRus;
            private String location;
            /**
             * Names the text element being collected, or null when none is open; characters
             * appends only while it is non-null.
             */
            private String currentElement;
            /**
             * One buffer per plugin, reused for name_rus and location and emptied each time either
             * starts.
             */
            private final StringBuilder contentBuilder = new StringBuilder();

            public PluginContext() {
            }

            public String getNameRus() {
                return nameRus;
            }

            public void setNameRus(String nameRus) {
                this.nameRus = nameRus;
            }

            public String getLocation() {
                return location;
            }

            public void setLocation(String location) {
                this.location = location;
            }

            public String getCurrentElement() {
                return currentElement;
            }

            public void setCurrentElement(String currentElement) {
                this.currentElement = currentElement;
            }

            public void appendContent(char[] ch, int start, int length) {
                contentBuilder.append(ch, start, length);
            }

            public String getContent() {
                return contentBuilder.toString();
            }

            public void clearContent() {
                contentBuilder.setLength(0);
            }
        }
    }
}
