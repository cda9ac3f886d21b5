/*
 * Reads the receipt and notification files that come back for bank archive files, in text and XML
 * layouts, and turns each one into a FoivReceiptData holding the archive name, result text, result
 * code, GUIDs and notification or acceptance times. readFoivTuReceipt is the main entry: it picks
 * a parser by extension and file-name prefix, and the XML parsers share one StAX reader left on
 * the root element, so the readers that take root attributes must run before the reader advances.
 * Separate public readers handle CKKI, transfer-notification and ИЭС1/ИЭС2 transfer receipts, and
 * file-name predicates let callers choose among them. Four private helpers turn date and time
 * strings in differing patterns into LocalDateTime, using 00:00:01 when the time is missing. The
 * entry points that create the data object fill the notification time with the current time when
 * the file gives none.
 */
package ru.ixravik.uc.uccontainer.service.foiv;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.FoivNoticeReadException;
import ru.ixravik.uc.uccontainer.model.foiv.FoivReceiptData;

/**
 * Holds only static members and is never instantiated; callers pass in a path or an open
 * XMLStreamReader and get results either as a new FoivReceiptData or through setters on the one
 * they pass.
 */
public class FoivTuReceiptUtils {
    private static final Logger log = LoggerFactory.getLogger(FoivTuReceiptUtils.class);
    /**
     * Throwing here means even a reflective call cannot create an instance.
     */
    private FoivTuReceiptUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Creates the data object, records the bare file name, then sends the file to one of four
     * private readers chosen by extension and prefix. Every failure in those readers reaches the
     * caller as FoivNoticeReadException, and no partly filled object is returned.
     */
    public static FoivReceiptData readFoivTuReceipt(Path receiptPath, String encoding) throws FoivNoticeReadException {
        log.info("Чтение уведомления ТУ о получении архивного файла банка: {} ", receiptPath.toAbsolutePath());
        FoivReceiptData data = new FoivReceiptData();
        String fileName = receiptPath.getFileName().toString();
        data.setFileName(fileName);
        // getExtension returns the text after the last dot, or an empty string, so any file that
        // is not .txt, including one with no extension, goes down the XML branch. The prefix
        // checks below are case-sensitive: OTKAZREGISTRACII_x.txt goes to readTuReceiptTxt, not to
        // the refusal reader.
        if (FilenameUtils.getExtension(fileName).equalsIgnoreCase("txt")) {
            if (fileName.startsWith("OtkazRegistracii")) {
                readOtkazRegistraciiTxt(receiptPath, encoding, data);
            } else {
                readTuReceiptTxt(receiptPath, fileName, data);
            }
        } else { // xml-файл
            if (fileName.startsWith("PodtverzhdenieRegistracii")) {
                readPodtverzhdenieRegistraciiXml(receiptPath, encoding, data);
            } else {
                readTuReceiptXml(receiptPath, encoding, data);
            }
        }
        return data;
    }

    /**
     * The lazy group takes the shortest text between the prefix and the following xml, so
     * PodtverzhdenieRegistracii_abc-1.xml gives abc-1. Only this exact casing or the all-uppercase
     * one is tried; any other name returns null.
     */
    public static String getGuidFromPodtverzhdenieRegistraciiFilename(String fileName) {
        String guid = null;
        Matcher matcher = Pattern.compile("(?<=PodtverzhdenieRegistracii_).*?(?=.xml)").matcher(fileName);
        if (matcher.find()) {
            guid = matcher.group(); // извлекаем GUID из имени файла
        } else {
            matcher = Pattern.compile("(?<=PODTVERZHDENIEREGISTRACII_).*?(?=.XML)").matcher(fileName);
            if (matcher.find()) {
                guid = matcher.group();
            }
        }
        return guid;
    }

    /**
     * Same extraction as for the confirmation name: OtkazRegistracii_abc-1.txt gives abc-1, the
     * all-uppercase form is tried second, and any other casing returns null.
     */
    public static String getGuidFromOtkazRegisraciiFilename(String fileName) {
        String guid = null;
        Matcher matcher = Pattern.compile("(?<=OtkazRegistracii_).*?(?=.txt)").matcher(fileName);
        if (matcher.find()) {
            guid = matcher.group(); // извлекаем GUID из имени файла
        } else {
            matcher = Pattern.compile("(?<=OTKAZREGISTRACII_).*?(?=.TXT)").matcher(fileName);
            if (matcher.find()) {
                guid = matcher.group();
            }
        }
        return guid;
    }

    /**
     * A refusal file carries no structured fields: the GUID comes from its name, the result code
     * is always 1, the time is the moment of reading, and the whole file text becomes the result
     * text.
     */
    private static void readOtkazRegistraciiTxt(Path receiptPath, String encoding, FoivReceiptData data) throws FoivNoticeReadException {
        String guid = getGuidFromOtkazRegisraciiFilename(receiptPath.getFileName().toString()); // извлекаем GUID из имени файла
        data.setGuidArh("Zayavka_" + guid + ".xml"); // задаём guidArh
        data.setRezArhCode("1"); // задаём признак отрицательной квитанции
        data.setDateTimeUv(LocalDateTime.now());
        String text = null;
        try {
            // Commons IO decodes with the charset name passed in; a missing file or an unknown
            // charset name ends in the catch below and is rethrown as FoivNoticeReadException.
            text = FileUtils.readFileToString(receiptPath.toFile(), encoding);
        } catch (Exception e) {
            log.error("Файл не найден или ошибка при чтении файла извещения.", e);
            throw new FoivNoticeReadException("Файл не найден или ошибка при чтении файла извещения.", e);
        }
        data.setRezArh(text);
    }

    /**
     * Mirrors the refusal reader but with result code 0; the result text is taken from the Решение
     * attribute of Результат in the XML body instead of from the whole file.
     */
    private static void readPodtverzhdenieRegistraciiXml(Path receiptPath, String encoding, FoivReceiptData data) throws FoivNoticeReadException {
        String guid = getGuidFromPodtverzhdenieRegistraciiFilename(receiptPath.getFileName().toString()); // извлекаем GUID из имени файла
        data.setGuidArh("Zayavka_" + guid + ".xml"); // задаём guidArh
        data.setRezArhCode("0"); // задаём признак положительной квитанции
        data.setDateTimeUv(LocalDateTime.now());
        try (FileInputStream fis = new FileInputStream(receiptPath.toFile())) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // DTD handling is switched off, so DOCTYPE declarations and the entities they define
            // are not processed by this reader.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xmlReader = factory.createXMLStreamReader(fis, encoding);
            // One next() moves from the document start to the first event, and getLocalName below
            // needs that event to be an element; a comment or processing instruction before the
            // root makes StAX throw IllegalStateException, which the catch wraps.
            xmlReader.next();
            // If the root has another name nothing is read, no exception is raised, and the result
            // text stays unset while the GUID, code and time are already filled.
            if (xmlReader.getLocalName().equalsIgnoreCase("ПодтверждениеРегистрации")) {
                log.info("reading PodtverzhdenieRegistraciiXml: " + receiptPath.getFileName().toString());
                while (xmlReader.hasNext()) {
                    if (xmlReader.isStartElement()) {
                        String localName = xmlReader.getLocalName();
                        if (localName.equalsIgnoreCase("Результат")) {
                            for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
                                // QName.toString yields {namespace}local for a namespaced
                                // attribute, so only an attribute without a namespace matches.
                                // When several Результат elements carry Решение, the last one read
                                // wins.
                                if (xmlReader.getAttributeName(i).toString().equalsIgnoreCase("Решение")) {
                                    if (xmlReader.getAttributeValue(i).isEmpty()) {
                                        // This exception is thrown inside the try and so reaches
                                        // the caller wrapped in FoivNoticeReadException like every
                                        // other failure here.
                                        throw new CantReadOesFileException("Атрибут 'Решение' не заполнен.");
                                    } else {
                                        data.setRezArh(xmlReader.getAttributeValue(i));
                                    }
                                }
                            }
                        }
                    }
                    xmlReader.next();
                }
            }
            // Closing the StAX reader does not close the underlying stream; the try-with-resources
            // closes the file stream after this.
            xmlReader.close();
        } catch (Exception ex) {
            log.error("Файл не найден или ошибка при чтении файла извещения.", ex);
            throw new FoivNoticeReadException("Файл не найден или ошибка при чтении файла извещения.", ex);
        }
    }

    /**
     * Only UVKESDT, UVZ and UVKESSF names, checked in any case, are parsed; any other text file,
     * for example a NOTIFICATION one, gets just the current time as its notification time.
     */
    private static void readTuReceiptTxt(Path receiptPath, String fileName, FoivReceiptData data) throws FoivNoticeReadException {
        try {
            if (fileName.toUpperCase().startsWith("UVKESDT") || fileName.toUpperCase().startsWith("UVZ") || fileName.toUpperCase().startsWith("UVKESSF")) {
                readReceipt1459(data, receiptPath);
            }
            // readReceipt1459 always sets the time from the file, so this fallback applies only to
            // files that skipped it.
            if (data.getDateTimeUv() == null) {
                data.setDateTimeUv(LocalDateTime.now());
            }
        } catch (Exception e) {
            log.error("Ошибка при чтении файла извещения " + receiptPath.getFileName(), e);
            throw new FoivNoticeReadException("Ошибка при чтении файла извещения ", e);
        }
    }

    /**
     * Reads the root element and picks a format from its name and the file name; each branch reads
     * from the same reader, which is still positioned on the root when the branch starts.
     */
    private static void readTuReceiptXml(Path receiptPath, String encoding, FoivReceiptData data) throws FoivNoticeReadException {
        try (FileInputStream fis = new FileInputStream(receiptPath.toFile())) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xmlReader = factory.createXMLStreamReader(fis, encoding);
            xmlReader.next();
            // Root UV goes to readReceipt181; root ФАЙЛ is split by file-name prefix; any other
            // root leaves every field but the fallback time unset.
            if (xmlReader.getLocalName().equalsIgnoreCase("UV")) {
                readReceipt181(data, xmlReader);
            } else if (xmlReader.getLocalName().equalsIgnoreCase("ФАЙЛ")) {
                // The prefixes are compared upper-cased, so izvtub and IZVTUB both select the
                // 440-П reader; a ФАЙЛ root with neither prefix is read as 741-П.
                if (receiptPath.getFileName().toString().toUpperCase().startsWith("IZVTUB")) { // Формат 440-П
                    readReceipt440(data, xmlReader);
                } else if (receiptPath.getFileName().toString().toUpperCase().startsWith("UVTU")) { // квитанция на ТА от ТУ
                    data.setTaReceipt(true);
                    readTuNegativeReceipt(data, xmlReader);
                } else { // Формат 741-П
                    readReceipt741(data, xmlReader);
                }
            }
            xmlReader.close();
            // readReceipt440 and readTuNegativeReceipt never set the notification time, so for
            // them this current-time fallback always applies.
            if (data.getDateTimeUv() == null) {
                data.setDateTimeUv(LocalDateTime.now());
            }
        } catch (Exception ex) {
            log.error("Файл не найден или ошибка при парсинге файла извещения.", ex);
            throw new FoivNoticeReadException("Файл не найден или ошибка при парсинге файла извещения.", ex);
        }
    }

    /**
     * The pattern is anchored at the start only and uses find, so AB_0123456789abcdef.kvt1
     * matches, and so does the same name with more text after it. Two or more letters or digits,
     * an underscore and sixteen or more hex digits must come first.
     */
    public static boolean isTransferKvt1(String filename) {
        return Pattern.compile("^[0-9a-zA-Z]{2,}_[0-9a-fA-F]{16,}.kvt1").matcher(filename).find();
    }

    public static boolean isTransferKvt2(String filename) {
        return Pattern.compile("^[0-9a-zA-Z]{2,}_[0-9a-fA-F]{16,}.kvt2").matcher(filename).find();
    }

    /**
     * A name qualifies as a transfer receipt if either suffix pattern matches; the ИЭС type checks
     * below depend on this before reading the file.
     */
    public static boolean isTransferKvt1OrKvt2(String filename) {
        return isTransferKvt1(filename) || isTransferKvt2(filename);
    }

    /**
     * Returns true only for a kvt1/kvt2-named file whose CP866 text has a line Тип ИЭС: with value
     * ИЭС1 in any case. A read failure is logged and treated as false, as is a file with no such
     * line.
     */
    public static boolean isIes1TransferReceipt(Path receiptPath) {
        String fileName = receiptPath.getFileName().toString();
        if (isTransferKvt1OrKvt2(fileName)) {
            List<String> allLines = null;
            try {
                allLines = Files.readAllLines(receiptPath, Charset.forName("CP866"));
            } catch (IOException e) {
                log.error("Ошибка при чтении файла " + receiptPath, e);
                return false;
            }
            for (String line : allLines) {
                // The line must start with Тип ИЭС: and the value must follow one space, so Тип
                // ИЭС:ИЭС1 passes this check but finds no match and is skipped.
                if (line.startsWith("Тип ИЭС:")) {
                    Matcher matcher = Pattern.compile("(?<=Тип ИЭС: ).*").matcher(line);
                    if (matcher.find()) {
                        log.debug("нашли Тип ИЭС: " + matcher.group());
                        if (matcher.group().equalsIgnoreCase("ИЭС1")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same scan as isIes1TransferReceipt, differing only in the value it accepts; a file is never
     * reported as both types by one line, but a file with both lines makes both methods return
     * true.
     */
    public static boolean isIes2TransferReceipt(Path receiptPath) {
        String fileName = receiptPath.getFileName().toString();
        if (isTransferKvt1OrKvt2(fileName)) {
            List<String> allLines = null;
            try {
                allLines = Files.readAllLines(receiptPath, Charset.forName("CP866"));
            } catch (IOException e) {
                log.error("Ошибка при чтении файла " + receiptPath, e);
                return false;
            }
            for (String line : allLines) {
                if (line.startsWith("Тип ИЭС:")) {
                    Matcher matcher = Pattern.compile("(?<=Тип ИЭС: ).*").matcher(line);
                    if (matcher.find()) {
                        log.debug("нашли Тип ИЭС: " + matcher.group());
                        if (matcher.group().equalsIgnoreCase("ИЭС2")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Takes the shortest text between notification_ and the following txt: notification_abc.txt
     * gives abc. If neither casing of the prefix matches, the result is null.
     */
    public static String getGuidFromNotificationTransferName(String fileName) {
        String guid = null;
        Matcher matcher = Pattern.compile("(?<=notification_).*?(?=.txt)").matcher(fileName);
        if (matcher.find()) {
            guid = matcher.group(); // извлекаем GUID из имени файла
        } else {
            matcher = Pattern.compile("(?<=NOTIFICATION_).*?(?=.txt)").matcher(fileName);
            if (matcher.find()) {
                guid = matcher.group();
            }
        }
        return guid;
    }

    /**
     * The lookbehind requires the name to start with two or more letters or digits and an
     * underscore: AB_0123456789abcdef.kvt1 gives 0123456789abcdef. The kvt2 form is tried only
     * when the kvt1 form found nothing.
     */
    public static String getGuidFromIesTransferName(String fileName) {
        String guid = null;
        Matcher matcher = Pattern.compile("(?<=^[0-9a-zA-Z]{2,}_).*?(?=.kvt1)").matcher(fileName);
        if (matcher.find()) {
            guid = matcher.group(); // извлекаем GUID из имени файла
        }
        if (guid == null) {
            matcher = Pattern.compile("(?<=^[0-9a-zA-Z]{2,}_).*?(?=.kvt2)").matcher(fileName);
            if (matcher.find()) {
                guid = matcher.group();
            }
        }
        return guid;
    }

    /**
     * Because && binds tighter than ||, this reads as: one of the XML prefixes with an xml
     * extension, or one of the text prefixes with a txt extension, or a kvt1/kvt2 transfer name.
     * Prefixes are matched on the upper-cased base name, so case in the name does not matter.
     */
    public static boolean isFoivTuReceipt(Path receiptPath) {
        String fileName = receiptPath.getFileName().toString();
        String baseName = FilenameUtils.getBaseName(fileName);
        String extension = FilenameUtils.getExtension(fileName);
        return ((baseName.toUpperCase().startsWith("UV")
                || baseName.toUpperCase().startsWith("IZV")
                || baseName.toUpperCase().startsWith("KVT")
                || baseName.toUpperCase().startsWith("KWT")
                || baseName.toUpperCase().startsWith("UVTU")
                || baseName.toUpperCase().startsWith("PODTVERZHDENIEREGISTRACII")) && extension.equalsIgnoreCase("xml")
                || (baseName.toUpperCase().startsWith("UVKESDT")
                || baseName.toUpperCase().startsWith("UVKESSF")
                || baseName.toUpperCase().startsWith("UVZ")
                || baseName.toUpperCase().startsWith("NOTIFICATION")
                || baseName.toUpperCase().startsWith("OTKAZREGISTRACII")) && extension.equalsIgnoreCase("txt")
                || FoivTuReceiptUtils.isTransferKvt1OrKvt2(receiptPath.getFileName().toString())
        );
    }

    /**
     * An archive file is recognised only by its arj extension, in any case; the content is not
     * read.
     */
    public static boolean isAF(Path filePath) {
        return FilenameUtils.getExtension(filePath.getFileName().toString()).equalsIgnoreCase("arj");
    }

    /**
     * Unlike the readers, this walks every start element, not just the root, and stops at the
     * first of five accepted names; a later element such as a nested UV also counts.
     */
    public static boolean xmlReceiptTagValidation(String filePath, String encoding) {
        boolean tagFound = false;
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLEventReader reader = null;
        try (InputStream inputStream = new FileInputStream(filePath)) {
            reader = xmlInputFactory.createXMLEventReader(inputStream, encoding);
            while (reader.hasNext()) {
                XMLEvent xmlEvent = reader.nextEvent();
                if (xmlEvent.isStartElement()) {
                    StartElement startElement = xmlEvent.asStartElement();
                    if (startElement.getName().getLocalPart().equalsIgnoreCase("UV")
                            || startElement.getName().getLocalPart().equalsIgnoreCase("ФАЙЛ")
                            || startElement.getName().getLocalPart().equalsIgnoreCase("ИЗВЕЩЕНИЕ")
                            || startElement.getName().getLocalPart().equalsIgnoreCase("KVIT")
                            || startElement.getName().getLocalPart().equalsIgnoreCase("ПодтверждениеРегистрации")) {
                        tagFound = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Missing files, unreadable encodings and malformed XML all land here and return the
            // result found so far instead of propagating.
            return tagFound;
        } finally {
            // The event reader is not managed by the try-with-resources, so it is closed here; a
            // failure to close is only logged and does not change the result.
            try {
                if (reader!=null) {
                    reader.close();
                }
            } catch (XMLStreamException e) {
                log.error("Ошибка при закрытии");
            }
        }
        return tagFound;
    }

    /**
     * Reads the CP866 text line by line: the archive name from the Файл … , размер line, the
     * result from a принят or Не принят line, and date and time from the two notification lines.
     * The date must be present, since a null date makes the parse at the end throw.
     */
    public static void readReceipt1459(FoivReceiptData data, Path receiptPath) throws IOException {
        List<String> allLines = Files.readAllLines(receiptPath, Charset.forName("CP866"));
        Matcher matcher;
        String dateUv = null;
        String timeUv = null;
        for (String line : allLines) {
            if (line.startsWith("Файл")) {
                Pattern pattern = Pattern.compile("(?<=Файл ).*?(?=, размер)");
                matcher = pattern.matcher(line);
                // Only the first Файл line is kept, because the name is set only while the field
                // is still null; a caller that has already set an archive name keeps it.
                if (matcher.find() && data.getArh()==null) {
                    log.debug("нашли файл " + matcher.group());
                    data.setArh(matcher.group());
                }
            } else if (line.equalsIgnoreCase("принят") || line.toUpperCase().startsWith("Не принят".toUpperCase())) {
                // A line equal to принят or starting with не принят, in any case, is stored as it
                // stands; when several appear, the last one wins.
                data.setRezArh(line);
            } else if (line.toUpperCase().startsWith("Дата направления уведомления".toUpperCase())) {
                matcher = Pattern.compile("(?<=Дата направления уведомления ).*").matcher(line);
                if (matcher.find()) {
                    log.debug("нашли дату уведомления " + matcher.group());
                    dateUv = matcher.group();
                }
            } else if (line.toUpperCase().startsWith("Время направления уведомления".toUpperCase())) {
                matcher = Pattern.compile("(?<=Время направления уведомления ).*").matcher(line);
                if (matcher.find()) {
                    log.debug("нашли время уведомления " + matcher.group());
                    timeUv = matcher.group();
                }
            }
        }
        // The notification lines use dots in both parts, dd.MM.yyyy and HH.mm.ss; without a time
        // line the time becomes 00.00.01.
        data.setDateTimeUv(dateTimeArhToLocalDateTime2(dateUv, timeUv));
    }

    /**
     * Fills the caller's object with the acceptance date and time, the result text and the GUID
     * from the file name. Unlike the receipt readers it sets the acceptance time, not the
     * notification time, and the date line must be present or the parse at the end throws.
     */
    public static void readReceiptNotificationTransfer(FoivReceiptData data, Path receiptPath) throws IOException {
        List<String> allLines = Files.readAllLines(receiptPath, Charset.forName("CP866"));
        Matcher matcher;
        String dateArh = null;
        String timeArh = null;
        for (int i = 0; i < allLines.size(); i++) {
            String line = allLines.get(i);
            if (line.startsWith("Дата получения файла")) {
                matcher = Pattern.compile("(?<=Дата получения файла ).*").matcher(line);
                if (matcher.find()) {
                    log.debug("нашли дату получения файла " + matcher.group());
                    dateArh = matcher.group();
                }
            } else if (line.startsWith("Время получения файла")) {
                matcher = Pattern.compile("(?<=Время получения файла ).*").matcher(line);
                if (matcher.find()) {
                    log.debug("нашли время получения файла " + matcher.group());
                    timeArh = matcher.group();
                }
            } else if (line.toUpperCase().startsWith("ПРИНЯТО")) {
                // ПРИНЯТО is tested before НЕ ПРИНЯТО, but a line starting НЕ ПРИНЯТО does not
                // start with ПРИНЯТО, so each goes to its own branch.
                data.setRezArh(line);
            } else if (line.toUpperCase().startsWith("НЕ ПРИНЯТО")) {
                if ((i + 1) < allLines.size()) {
                    // A rejection's reason sits on the following line, so the two are joined with
                    // a space; on the last line of the file the rejection line is stored alone.
                    data.setRezArh(line + " " + allLines.get(i + 1));
                } else {
                    data.setRezArh(line);
                }
            }
        }
        data.setDateTimeArh(dateTimeArhToLocalDateTime3(dateArh, timeArh));
        data.setGuidArh(FoivTuReceiptUtils.getGuidFromNotificationTransferName(receiptPath.getFileName().toString()));
    }

    /**
     * Builds a fresh object from a CKKI text reply: acceptance date and time, result text and code
     * from the line naming the CKKI address, and the archive name from the receipt's own file
     * name. Any failure, including a missing date line, is rethrown as FoivNoticeReadException.
     */
    public static FoivReceiptData readReceiptCkkiEis(Path receiptPath) throws FoivNoticeReadException {
        try {
            FoivReceiptData data = new FoivReceiptData();
            List<String> allLines = Files.readAllLines(receiptPath, Charset.forName("CP866"));
            Matcher matcher;
            String dateArh = null;
            String timeArh = null;
            for (int i = 0; i < allLines.size(); i++) {
                String line = allLines.get(i);
                if (line.startsWith("Дата получения сообщения")) {
                    matcher = Pattern.compile("(?<=Дата получения сообщения ).*").matcher(line);
                    if (matcher.find()) {
                        log.debug("нашли дату получения сообщения " + matcher.group());
                        dateArh = matcher.group();
                    }
                } else if (line.startsWith("Время получения сообщения")) {
                    matcher = Pattern.compile("(?<=Время получения сообщения ).*").matcher(line);
                    if (matcher.find()) {
                        log.debug("нашли время получения сообщения " + matcher.group());
                        timeArh = matcher.group();
                    }
                } else if (line.startsWith("Ваше сообщение, посланное на адрес CKKI")) {
                    // The reply counts as accepted only if the upper-cased line contains ПРИНЯТ
                    // and no НЕ anywhere; a line with НЕ but without НЕ ПРИНЯТ sets neither the
                    // result nor the code.
                    if (line.toUpperCase().contains("ПРИНЯТ") && !line.toUpperCase().contains("НЕ")) {
                        data.setRezArh("Принят");
                        data.setRezArhCode("0");
                    } else if (line.toUpperCase().contains("НЕ ПРИНЯТ")) {
                        if ((i + 1) < allLines.size()) {
                            data.setRezArh(line + " " + allLines.get(i + 1));
                        } else {
                            data.setRezArh(line);
                        }
                        data.setRezArhCode("1");
                    }
                }
            }
            data.setDateTimeArh(dateTimeArhToLocalDateTime3(dateArh, timeArh));
            // The archive name is the receipt's file name without its last extension, not a value
            // from the file text.
            data.setArh(FileNameUtils.getBaseName(receiptPath.getFileName().toString()));
            // The object was created above with no notification time, so this always sets the
            // current time.
            if (data.getDateTimeUv()==null) { // для текстовых файлов не указана дата уведомления
                data.setDateTimeUv(LocalDateTime.now());
            }
            return data;
        } catch (Exception e) {
            log.error("Ошибка при чтении файла извещения " + receiptPath.getFileName(), e);
            throw new FoivNoticeReadException("Ошибка при чтении файла извещения ", e);
        }
    }

    /**
     * Parses only the first line of a windows-1251 reply. A ЗАПРОС line yields the archive name,
     * status text and acceptance date and time; the result code is worked out from that same line
     * whether or not it starts with ЗАПРОС.
     */
    public static FoivReceiptData readReceiptCkkiPsd(Path receiptPath) throws FoivNoticeReadException {
        FoivReceiptData data = new FoivReceiptData();
        try {
            Matcher matcher;
            List<String> lines = Files.readAllLines(receiptPath, Charset.forName("windows-1251"));
            // An empty file is rejected here; this exception is not an IOException, so it passes
            // the catch below unchanged.
            if (lines.isEmpty()) {
                throw new FoivNoticeReadException("Файл квитанции пустой.");
            }
            String line = lines.get(0);
            String lineUpper = line.toUpperCase();
            if (lineUpper.startsWith("ЗАПРОС")) {
                // The upper-cased check above accepts ЗАПРОС in any case, but this lookbehind
                // needs Запрос exactly, so for any other casing the archive name stays unset.
                matcher = Pattern.compile("(?<=Запрос )[^ ]*").matcher(line);
                if (matcher.find()) {
                    log.debug("нашли Запрос: " + matcher.group());
                    data.setArh(matcher.group());
                }
                // The status runs from after the first Latin letter or digit followed by a space
                // to the last space before four digits; for Запрос R1 принят followed by a space
                // and a four-digit year it is принят, as Cyrillic letters do not count for the
                // start.
                matcher = Pattern.compile("(?<=[a-zA-Z0-9] ).*(?= [0-9]{4})").matcher(line);
                if (matcher.find()) {
                    log.debug("нашли статус: " + matcher.group());
                    data.setRezArh(matcher.group());
                }
                String dateArh = null;
                String timeArh=null;
                // The first yyyy-MM-dd and the first HH:mm:ss anywhere in the line are taken.
                matcher = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}").matcher(line);
                if (matcher.find()) {
                    log.debug("нашли статус: " + matcher.group());
                    dateArh = matcher.group();
                }
                matcher =  Pattern.compile("[0-9]{2}[:][0-9]{2}[:][0-9]{2}").matcher(line);
                if (matcher.find()) {
                    log.debug("нашли статус: " + matcher.group());
                    timeArh = matcher.group();
                }
                // A ЗАПРОС line must hold a yyyy-MM-dd date: without one the parse throws on null,
                // and since that is not an IOException it leaves this method unwrapped.
                data.setDateTimeArh(dateTimeArhToLocalDateTime4(dateArh, timeArh));
            }
            // Code 0 only when the line contains ПРИНЯТ and no НЕ at all; every other first line,
            // even one without a status, gets code 1.
            if ((lineUpper.contains("ПРИНЯТ") && !lineUpper.contains("НЕ"))) {
                data.setRezArhCode("0");
            } else {
                data.setRezArhCode("1");
            }
            if (data.getDateTimeUv()==null) { // для текстовых файлов не указана дата уведомления
                data.setDateTimeUv(LocalDateTime.now());
            }
            return data;
        } catch (IOException e) {
            log.error("Ошибка при чтении файла квитанции.", e);
            throw new FoivNoticeReadException("Ошибка при чтении файла квитанции.");
        }
    }

    /**
     * Fills the caller's object from a CP866 ИЭС1 receipt: result text from Результат: and
     * notification time from Дата формирования:, then the GUID from the file name. A later
     * matching line overwrites an earlier one.
     */
    public static void readIes1TransferReceipt(FoivReceiptData data, Path receiptPath) throws IOException {
        List<String> allLines = Files.readAllLines(receiptPath, Charset.forName("CP866"));
        for (String line : allLines) {
            // Обработка строки "Результат:"
            if (line.startsWith("Результат:")) {
                Matcher matcher = Pattern.compile("(?<=Результат: ).*").matcher(line);
                if (matcher.find()) {
                    String rez = matcher.group();
                    log.debug("Результат: " + rez);
                    data.setRezArh(rez);
                }
            }
            // Обработка строки "Дата формирования:"
            if (line.startsWith("Дата формирования:")) {
                Matcher matcher2 = Pattern.compile("(?<=Дата формирования: ).*").matcher(line);
                if (matcher2.find()) {
                    String dateStr = matcher2.group();
                    log.debug("Дата формирования: " + dateStr);

                    // Парсинг даты в формате yyyyMMddHHmmss
                    try {
                        // The value must be exactly fourteen digits, year, month, day, hour,
                        // minute, second; anything else is logged and the notification time is
                        // left as it was.
                        LocalDateTime dateTime = LocalDateTime.parse(
                                dateStr, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                        );
                        data.setDateTimeUv(dateTime);
                    } catch (Exception e) {
                        log.error("Ошибка чтения даты формирования в квитанции Transfer" + e.getMessage());
                    }
                }
            }
        }
        // The GUID comes from the kvt1/kvt2 file name and is null if the name does not fit that
        // pattern.
        data.setGuidArh(FoivTuReceiptUtils.getGuidFromIesTransferName(receiptPath.getFileName().toString()));
    }

    /**
     * Same as readIes1TransferReceipt except that the result text is read from the Результат
     * контроля: line.
     */
    public static void readIes2TransferReceipt(FoivReceiptData data, Path receiptPath) throws IOException {
        List<String> allLines = Files.readAllLines(receiptPath, Charset.forName("CP866"));
        for (String line : allLines) {
            // Обработка строки "Результат контроля:"
            if (line.startsWith("Результат контроля:")) {
                Matcher matcher = Pattern.compile("(?<=Результат контроля: ).*").matcher(line);
                if (matcher.find()) {
                    String rez = matcher.group();
                    log.debug("Результат контроля: " + rez);
                    data.setRezArh(rez);
                }
            }
            // Обработка строки "Дата формирования:"
            if (line.startsWith("Дата формирования:")) {
                Matcher matcher2 = Pattern.compile("(?<=Дата формирования: ).*").matcher(line);
                if (matcher2.find()) {
                    String dateStr = matcher2.group();
                    log.debug("Дата формирования: " + dateStr);

                    // Парсинг даты в формате yyyyMMddHHmmss
                    try {
                        LocalDateTime dateTime = LocalDateTime.parse(
                                dateStr, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                        );
                        data.setDateTimeUv(dateTime);
                    } catch (Exception e) {
                        log.error("Ошибка чтения даты формирования в квитанции Transfer" + e.getMessage());
                    }
                }
            }
        }
        data.setGuidArh(FoivTuReceiptUtils.getGuidFromIesTransferName(receiptPath.getFileName().toString()));
    }

    /**
     * Walks the rest of the document from the UV root and keeps the text of ARH, REZ_ARH, DATE_UV
     * and TIME_UV, matched in any case; repeated elements overwrite earlier values.
     */
    private static void readReceipt181(FoivReceiptData data, XMLStreamReader xmlReader) throws XMLStreamException {
        log.info("Извещение 1-го типа");
        String dateUv = null;
        String timeUv = null;
        while (xmlReader.hasNext()) {
            if (xmlReader.isStartElement()) {
                String localName = xmlReader.getLocalName();
                switch (localName.toUpperCase()) {
                    case "ARH":
                        // getElementText leaves the reader on the element's end tag, so the next()
                        // below moves on correctly; an element holding child elements makes it
                        // throw.
                        data.setArh(xmlReader.getElementText());
                        break;
                    case "REZ_ARH":
                        data.setRezArh(xmlReader.getElementText());
                        break;
                    case "DATE_UV":
                        dateUv = xmlReader.getElementText();
                        break;
                    case "TIME_UV":
                        timeUv = xmlReader.getElementText();
                        break;
                }
            }
            xmlReader.next();
        }
        // DATE_UV must be present in dd/MM/yyyy form or the parse throws; a missing TIME_UV
        // becomes 00:00:01.
        data.setDateTimeUv(FoivTuReceiptUtils.dateTimeArhToLocalDateTime(dateUv, timeUv));
    }

    /**
     * Takes the GUID from the ИдЭС attribute of the root, which is only possible because the
     * reader still sits on it, then scans the body for ИЗВЦБКОНТР elements. An empty ИдЭС,
     * ИмяФайла or КодРезПроверки stops the read with an exception.
     */
    private static void readReceipt440(FoivReceiptData data, XMLStreamReader xmlReader) throws CantReadOesFileException, XMLStreamException {
        log.info("чтение извещения по положению 440-П");
        for (int i = 0; i < xmlReader.getAttributeCount(); i++) { // читаем атрибуты тега 'ФАЙЛ'
            if (xmlReader.getAttributeName(i).toString().equalsIgnoreCase("ИдЭС")) {
                if (xmlReader.getAttributeValue(i).isEmpty()) {
                    throw new CantReadOesFileException("Атрибут 'ИдЭС' не заполнен.");
                } else {
                    data.setGuid(xmlReader.getAttributeValue(i));
                }
            }
        }
        // next() is called before the check here, unlike the other loops, because the root's
        // attributes were already read.
        while (xmlReader.hasNext()) {
            xmlReader.next();
            if (xmlReader.isStartElement()) {
                if (xmlReader.getLocalName().equalsIgnoreCase("ИЗВЦБКОНТР")) {
                    for (int i = 0; i < xmlReader.getAttributeCount(); i++) { // читаем атрибуты тега 'ИЗВЦБКОНТР'
                        // The switch matches attribute names exactly, case included, and Пояснение
                        // is stored even when empty; with several ИЗВЦБКОНТР elements the last
                        // one's values remain.
                        switch (xmlReader.getAttributeName(i).toString()) {
                            case "ИмяФайла":
                                if (xmlReader.getAttributeValue(i).isEmpty()) {
                                    throw new CantReadOesFileException("Атрибут 'ИмяФайла' тэга 'ИЗВЦБКОНТР' не заполнен.");
                                } else {
                                    data.setArh(xmlReader.getAttributeValue(i));
                                }
                                break;
                            case "КодРезПроверки":
                                if (xmlReader.getAttributeValue(i).isEmpty()) {
                                    throw new CantReadOesFileException("Атрибут 'КодРезПроверки' тэга 'ИЗВЦБКОНТР' не заполнен.");
                                } else {
                                    data.setRezArhCode(xmlReader.getAttributeValue(i));
                                }
                                break;
                            case "Пояснение":
                                data.setRezArh(xmlReader.getAttributeValue(i));
                                 break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads only the attributes of the root ФАЙЛ element and does not advance the reader. Names
     * must match exactly; each of the four recognised attributes must be non-empty or the read
     * fails.
     */
    private static void readReceipt741(FoivReceiptData data, XMLStreamReader xmlReader) throws CantReadOesFileException {
        log.info("чтение извещения по положению 741-П");
        for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
            switch (xmlReader.getAttributeName(i).toString()) {
                case "ИмяФайла":
                    if (xmlReader.getAttributeValue(i).isEmpty()) {
                        throw new CantReadOesFileException("Атрибут 'ИмяФайла' не заполнен.");
                    } else {
                        data.setArh(xmlReader.getAttributeValue(i));
                    }
                    break;
                case "ИдИзв": // guid
                    if (xmlReader.getAttributeValue(i).isEmpty()) {
                        throw new CantReadOesFileException("Невозможно прочитать атрибут 'ИдИзв'.");
                    } else {
                        data.setGuid(xmlReader.getAttributeValue(i));
                    }
                    break;
                case "КодРезПроверки": // rezArhCode
                    if (xmlReader.getAttributeValue(i).isEmpty()) {
                        throw new CantReadOesFileException("Невозможно прочитать атрибут 'КодРезПроверки'.");
                    } else {
                        data.setRezArhCode(xmlReader.getAttributeValue(i));
                    }
                    break;
                case "ДатаВремяПроверки": // dateTimeUv
                    if (xmlReader.getAttributeValue(i).isEmpty()) {
                        throw new CantReadOesFileException("Невозможно прочитать атрибут 'ДатаВремяПроверки'.");
                    } else {
                        // The check time is parsed with the ISO date-time format, so a value such
                        // as one with a T between date and time is expected.
                        data.setDateTimeUv(LocalDateTime.parse(xmlReader.getAttributeValue(i), DateTimeFormatter.ISO_DATE_TIME));
                    }
                    break;
            }
        }
    }

    /**
     * Decides from the first Комплекс attribute, named in any case, whether its upper-cased value
     * starts with one of two prefixes; the reader must be on a start element, since StAX throws
     * from getAttributeCount otherwise.
     */
    public static boolean isTuNegativeReceipt(XMLStreamReader xmlReader) {
        for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
            if (xmlReader.getAttributeName(i).toString().equalsIgnoreCase("Комплекс")) {
                String value = xmlReader.getAttributeValue(i).toUpperCase();
                return (value.startsWith("ЕИС ГУ ПО ЦФО") || value.startsWith("АС ПСД"));
            }
        }
        return false;
    }

    /**
     * Reads the root attributes of a ФАЙЛ receipt on a ТА file; all four recognised attributes,
     * Пояснение included, must be non-empty when present, and the reader is not advanced.
     */
    public static void readTuNegativeReceipt(FoivReceiptData data, XMLStreamReader xmlReader) throws CantReadOesFileException {
        log.info("чтение отрицательной квитанции на ТА от ТУ");
        // The file carries no GUID attribute here, so a random one is made and reading the same
        // file twice yields two different GUIDs.
        data.setGuid(UUID.randomUUID().toString());
        for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
            switch (xmlReader.getAttributeName(i).toString()) {
                case "ИмяФайла":
                    if (xmlReader.getAttributeValue(i).isEmpty()) {
                        throw new CantReadOesFileException("Атрибут 'ИмяФайла' не заполнен.");
                    } else {
                        data.setArh(xmlReader.getAttributeValue(i));
                    }
                    break;
                case "КодРезПроверки": // rezArhCode
                    if (xmlReader.getAttributeValue(i).isEmpty()) {
                        throw new CantReadOesFileException("Атрибут 'КодРезПроверки' не заполнен.");
                    } else {
                        data.setRezArhCode(xmlReader.getAttributeValue(i));
                    }
                    break;
                case "Пояснение":
                    if (xmlReader.getAttributeValue(i).isEmpty()) {
                        throw new CantReadOesFileException("Атрибут 'Пояснение' не заполнен.");
                    } else {
                        data.setRezArh(xmlReader.getAttributeValue(i));
                    }
                    break;
                case "ДатаВремяПриема":
                    if (xmlReader.getAttributeValue(i).isEmpty()) {
                        throw new CantReadOesFileException("Атрибут 'ДатаВремяПриема' не заполнен.");
                    } else {
                        // The receipt time goes to the acceptance time; the notification time is
                        // left for readTuReceiptXml to fill with the current time.
                        data.setDateTimeArh(LocalDateTime.parse(xmlReader.getAttributeValue(i), DateTimeFormatter.ISO_DATE_TIME));
                    }
                    break;
            }
        }
    }

    /**
     * Used for UV receipts: date dd/MM/yyyy, time HH:mm:ss. A null time is first formatted from
     * 00:00:01 and parsed back, so the result is that date at 00:00:01; a null date makes
     * LocalDate.parse throw.
     */
    private static LocalDateTime dateTimeArhToLocalDateTime(String dateStr, String timeStr) {
        if (timeStr == null) {
            timeStr = LocalTime.of(0, 0, 1).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        }
        LocalDate date = LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        LocalTime time = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm:ss"));
        return date.atTime(time);
    }

    /**
     * The same as the helper above but with dots: date dd.MM.yyyy and time HH.mm.ss, the
     * missing-time default being 00.00.01.
     */
    private static LocalDateTime dateTimeArhToLocalDateTime2(String dateStr, String timeStr) {
        if (timeStr == null) {
            timeStr = LocalTime.of(0, 0, 1).format(DateTimeFormatter.ofPattern("HH.mm.ss"));
        }
        LocalDate date = LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        LocalTime time = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH.mm.ss"));
        return date.atTime(time);
    }

    /**
     * Dotted date dd.MM.yyyy with a colon time HH:mm:ss, used by the notification-transfer and
     * CKKI readers; a missing time becomes 00:00:01.
     */
    private static LocalDateTime dateTimeArhToLocalDateTime3(String dateStr, String timeStr) {
        if (timeStr == null) {
            timeStr = LocalTime.of(0, 0, 1).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        }
        LocalDate date = LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        LocalTime time = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm:ss"));
        return date.atTime(time);
    }

    /**
     * ISO-style date yyyy-MM-dd with time HH:mm:ss, as found in the first line of the PSD reply; a
     * missing time becomes 00:00:01.
     */
    private static LocalDateTime dateTimeArhToLocalDateTime4(String dateStr, String timeStr) {
        if (timeStr == null) {
            timeStr = LocalTime.of(0, 0, 1).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        }
        LocalDate date = LocalDate.parse(dateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        LocalTime time = LocalTime.parse(timeStr, DateTimeFormatter.ofPattern("HH:mm:ss"));
        return date.atTime(time);
    }
}
