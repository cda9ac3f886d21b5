/*
 * Reads an XML file and collects the trimmed text of every element named "archive" into a set of
 * distinct, non-empty names. One SAX parser factory is configured in the constructor and shared,
 * while each call to readArchivesFromXml creates a fresh parser and a fresh ArchiveHandler, so
 * names never carry over between calls. The handler turns start, text and end events into names.
 * Every read or parse failure is logged and returned as an empty set, so callers cannot tell a
 * failed read from a file with no archives.
 */
package ru.ixravik.uc.uccontainer.service.discspacecleaner;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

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
public class XmlArchiveReader {
    
    private static final Logger log = LoggerFactory.getLogger(XmlArchiveReader.class);
    /**
     * Configured once in the constructor; its namespace, validation and entity settings apply to
     * every parser created from it later.
     */
    private final SAXParserFactory saxParserFactory;
    
    public XmlArchiveReader() {
        this.saxParserFactory = SAXParserFactory.newInstance();
        // With namespace awareness off, the handler compares the raw tag name, so a prefixed tag
        // such as "x:archive" does not equal "archive" and is ignored.
        saxParserFactory.setNamespaceAware(false);
        saxParserFactory.setValidating(false);
        
        
        // Защита от XXE атак
        configureXxeProtection();
    }
    
    /**
     * All features are set inside one try, so if an earlier one is rejected the later ones are not
     * attempted; the failure is only logged and the factory is still used as configured so far.
     */
    private void configureXxeProtection() {
        try {
            // Отключаем возможность загрузки внешних сущностей и DTD
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException | ParserConfigurationException e) {
            // Если возникает ошибка при настройке, логируем но не прерываем работу
            log.warn("Не удалось настроить защиту от XXE атак: {}", e.getMessage());
        }
    }
    
    /**
     * A null path throws, but a missing, directory or unreadable path returns an empty set without
     * opening anything.
     */
    public Set<String> readArchivesFromXml(Path xmlFile) {
        if (xmlFile == null) {
            throw new IllegalArgumentException("xmlFile не может быть null");
        }
        
        if (isNotValidXmlFile(xmlFile)) {
            log.info("XML файл не найден или не является файлом: {}", xmlFile);
            return Collections.emptySet();
        }
        
        SAXParser saxParser = null;
        // The parser is created inside the try, so configuration errors from newSAXParser reach
        // the same catch blocks as read errors.
        try (InputStream inputStream = Files.newInputStream(xmlFile)) {
            saxParser = createSaxParser();
            ArchiveHandler handler = new ArchiveHandler();
            saxParser.parse(inputStream, handler);
            
            Set<String> archives = handler.getArchives();
            log.info("Всего архивов в XML: {}", archives.size());
            // A read-only view over the handler's set; the handler is local to this call, so
            // nothing else changes it afterwards.
            return Collections.unmodifiableSet(archives);
            
        } catch (IOException e) {
            log.error("Ошибка ввода-вывода при чтении XML файла: {}", xmlFile, e);
            return Collections.emptySet();
        } catch (SAXException e) {
            log.error("Ошибка парсинга XML файла: {}", xmlFile, e);
            return Collections.emptySet();
        } catch (ParserConfigurationException e) {
            log.error("Ошибка конфигурации парсера: {}", e.getMessage());
            return Collections.emptySet();
        } catch (RuntimeException e) {
            log.error("Непредвиденная ошибка при чтении XML файла: {}", xmlFile, e);
            return Collections.emptySet();
        } finally {
            // Сброс состояния парсера после использования
            if (saxParser != null) {
                try {
                    // Runs on success and failure alike once a parser exists; by this point
                    // try-with-resources has already closed the stream.
                    saxParser.reset();
                } catch (UnsupportedOperationException e) {
                    // Некоторые реализации парсера не поддерживают сброс
                    log.info("Сброс парсера не поддерживается: {}", e.getMessage());
                }
            }
        }
    }
    
    private boolean isNotValidXmlFile(Path xmlFile) {
        return !Files.exists(xmlFile) || Files.isDirectory(xmlFile) || !Files.isReadable(xmlFile);
    }
    
    /**
     * Создает настроенный экземпляр SAXParser
     */
    private SAXParser createSaxParser() throws ParserConfigurationException, SAXException {
        return saxParserFactory.newSAXParser();
    }
    
    /**
     * Обработчик SAX событий для извлечения архивов
     */
    private static final class ArchiveHandler extends DefaultHandler {
        private static final String ARCHIVE_ELEMENT_NAME = "archive";
        
        /**
         * Set semantics collapse duplicates: two archive elements with text "a.zip" give one
         * entry.
         */
        private final Set<String> archives;
        private boolean inArchiveElement;
        private final StringBuilder archiveContent;
        
        public ArchiveHandler() {
            this.archives = Collections.newSetFromMap(new ConcurrentHashMap<>());
            this.inArchiveElement = false;
            this.archiveContent = new StringBuilder();
        }
        
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if (ARCHIVE_ELEMENT_NAME.equals(qName)) {
                inArchiveElement = true;
                // Clearing here discards text left from a previous archive element, so each name
                // starts empty.
                archiveContent.setLength(0);
            }
        }
        
        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may split one text node over several calls, so chunks are appended: "a." then
            // "zip" give "a.zip". Text of child elements is appended too, so
            // <archive>x<n>y</n></archive> gives "xy".
            if (inArchiveElement && ch != null && length > 0) {
                archiveContent.append(ch, start, length);
            }
        }
        
        @Override
        public void endElement(String uri, String localName, String qName) {
            if (ARCHIVE_ELEMENT_NAME.equals(qName) && inArchiveElement) {
                // Trimming turns "  a.zip\n" into "a.zip"; whitespace-only content becomes empty
                // and is skipped.
                String archiveName = archiveContent.toString().trim();
                if (!archiveName.isEmpty()) {
                    archives.add(archiveName);
                    log.debug("Найдено в XML: {}", archiveName);
                }
                inArchiveElement = false;
            }
        }
        
        /**
         * Возвращает набор найденных архивов
         */
        public Set<String> getArchives() {
            return archives;
        }
    }
}
