/*
 * Builds Report records from OES metadata or conveyor info, and reads that metadata with a StAX
 * streaming reader from an .xml file or from one qualifying .xml inside a .zip. readOesInfo picks
 * the route by file extension. Each route ends in the stream parser, which reads the root element
 * and the "Составитель" element through readOesHeadInfo and then scans the rest of the document
 * for "ИнфФайл" elements to collect attachments. isOesFile reads only the header and checks that
 * the required fields are present, and KodOrg is split on "/" into a registration number and a
 * branch number with length limits. All members are static and share only the logger.
 */
package ru.ixravik.uc.uccontainer.service.report;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.CheckOesFileStructureException;
import ru.ixravik.uc.uccontainer.exception.OesFileException;
import ru.ixravik.uc.uccontainer.model.db.report.Report;
import ru.ixravik.uc.uccontainer.model.tk.OesAttachment;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.service.tpkg.ConveyorInfo;

public class ReportUtils {

    private static final Logger log = LoggerFactory.getLogger(ReportUtils.class);

    /**
     * Maps the parsed header onto a single-report record, with both timestamps set to now and
     * archived set to 0. oesInfo.getKodOrg() must be non-null because both helpers call contains
     * on it, and an over-long KodOrg part aborts the build with OesFileException.
     */
    public static Report getReportByOesInfo(final OesInfo oesInfo) throws OesFileException {
        return Report.builder()
                .countReports(1)
                .dateReport(oesInfo.getReportDate())
                .bic(oesInfo.getBIC())
                .guid(oesInfo.getOesGuid())
                .okud(oesInfo.getOkud())
                .dateCreate(LocalDateTime.now())
                .dateModif(LocalDateTime.now())
                .dateForm(oesInfo.getDateTimeCreate())
                .formCode(oesInfo.getKodForm())
                .regn(getRegnFromKodOrg(oesInfo.getKodOrg()))
                .filn(getFilnFromKodOrg(oesInfo.getKodOrg()))
                .archived(0)
                .build();
    }

    /**
     * The conveyor's OGRN goes into the bic field and its entry point into formCode; guid,
     * dateForm, regn and filn are left unset.
     */
    public static Report getReportByConveyorInfo(final ConveyorInfo conveyorInfo) {
        return Report.builder()
                .countReports(1)
                .dateReport(conveyorInfo.getReportDate())
                .formCode(conveyorInfo.getEntryPoint())
                .bic(conveyorInfo.getOgrn())
                .okud(conveyorInfo.getOkud())
                .dateCreate(LocalDateTime.now())
                .dateModif(LocalDateTime.now())
                .archived(0)
                .build();
    }

    /**
     * The extension check ignores case. A .zip archive is opened once to count qualifying entries,
     * so an archive with none gets its own message, and then opened a second time to parse.
     */
    public static OesInfo readOesInfo(Path filePath) throws CantReadOesFileException {

        if (filePath == null) {
            throw new CantReadOesFileException("Не задан путь к файлу ОЭС");
        }
        log.info("Reading xml-file of OES (report): {} ", filePath.toAbsolutePath());
        String fileName = filePath.getFileName().toString();
        if (fileName.toLowerCase().endsWith(".xml")) {
            return readOesInfoFromXml(filePath);
        } else if (fileName.toLowerCase().endsWith(".zip")) {
            int numberOfXmlInZip = countNumberOfXmlInZip(filePath);
            if (numberOfXmlInZip == 0) {
                throw new CantReadOesFileException("В архиве отсутствует файл отчета");
            }
            return readOesInfoFromZip(filePath);
        } else {
            throw new CantReadOesFileException("Расширение Файла не соответствует ОЭС(не xml или zip).");
        }
    }

    /**
     * Both I/O and StAX parse failures are wrapped with their cause into the same exception.
     */
    private static OesInfo readOesInfoFromXml(Path filePath) throws CantReadOesFileException {
        try (FileInputStream fis = new FileInputStream(filePath.toFile())) {
            return readOesInfo(filePath.getFileName().toString(), fis);
        } catch (IOException | XMLStreamException ex) {
            throw new CantReadOesFileException("Файл не найден или ошибка при парсинге файла.", ex);
        }
    }

    /**
     * An .xml file counts as 1 without being opened, while a .zip is opened and its qualifying
     * entries are counted.
     */
    public static int countNumberOfXml(Path filePath) throws CantReadOesFileException {
        log.debug("eading xml-file of OES (report): {} ", filePath.toAbsolutePath());
        String fileName = filePath.getFileName().toString();
        if (fileName.toLowerCase().endsWith(".xml")) {
            return 1;
        } else if (fileName.toLowerCase().endsWith(".zip")) {
            return countNumberOfXmlInZip(filePath);
        } else {
            throw new CantReadOesFileException("Расширение Файла не соответствует ОЭС(не xml или zip).");
        }
    }

    /**
     * An entry counts when it is not a directory, its full name ends in ".xml", and the name does
     * not start with "service", all checked case-insensitively. The prefix test covers the whole
     * entry path, so "x/service.xml" counts. Example: entries "a.xml", "SERVICE.XML", "docs/" and
     * "b.XML" give 2.
     */
    private static int countNumberOfXmlInZip(Path fileZip) throws CantReadOesFileException {
        int xmls = 0;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(fileZip.toString()))) {
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                log.debug("File name: " + zipEntry.getName());
                if (!zipEntry.isDirectory()
                        && zipEntry.getName().toLowerCase().endsWith(".xml")
                        && !zipEntry.getName().toLowerCase().startsWith("service")) {
                    xmls++;
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
            return xmls;
        } catch (IOException e) {
            throw new CantReadOesFileException("Ошибка чтения архива с отчетом");
        }
    }

    private static OesInfo readOesInfoFromZip(Path fileZip) throws CantReadOesFileException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(fileZip.toString()))) {
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                log.debug("File name: " + zipEntry.getName());
                if (!zipEntry.isDirectory()
                        && zipEntry.getName().toLowerCase().endsWith(".xml")
                        && !zipEntry.getName().toLowerCase().startsWith("service")) {
                    // Reads straight from the archive stream, which ends at this entry's last
                    // byte. Only the first non-directory, non-"service" .xml entry is parsed; any
                    // later ones are never looked at.
                    return readOesInfo(zipEntry.getName(), zis);
                }
                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        } catch (IOException e) {
            throw new CantReadOesFileException("Ошибка чтения архива с отчетом");
        } catch (XMLStreamException e) {
            throw new CantReadOesFileException("Ошибка чтения xml в архиве");
        }
        // Reached only when the archive has no non-directory, non-"service" .xml entry.
        throw new CantReadOesFileException("Файл ОЭС xml не найден в архиве");
    }

    /**
     * fileName becomes both the reader's system id and the OesInfo file name. The stream is closed
     * only by the caller, since XMLStreamReader.close does not close the underlying input.
     */
    private static OesInfo readOesInfo(final String fileName, final InputStream fis) throws XMLStreamException, CantReadOesFileException {
        OesInfo oesInfo = new OesInfo();
        List<OesAttachment> oesAttachments = new ArrayList<>();
        String attFileName = null;
        long attFileSize = 0;

        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Setting an empty string allows no protocols, so the parser fetches no external DTD or
        // schema.
        factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

        XMLStreamReader xmlReader = factory.createXMLStreamReader(fileName, fis);
        oesInfo.setFileName(fileName);
        //Читаем заголовок
        if (xmlReader.hasNext()) {
            readOesHeadInfo(oesInfo, xmlReader);
        }
        //Собираем сведения о вложенных файлах
        while (xmlReader.hasNext()) {
            xmlReader.next();
            if (xmlReader.isStartElement()) {
                // attFileName and attFileSize live outside the loop. An "ИнфФайл" missing one of
                // these attributes therefore carries the value from the previous element, or null
                // and 0 for the first one.
                if (xmlReader.getLocalName().equals("ИнфФайл")) {
                    for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
                        if (xmlReader.getAttributeName(i).toString().equals("ИмяФайла")) {
                            if (xmlReader.getAttributeValue(i).isEmpty()) {
                                throw new CantReadOesFileException("Атрибут 'ИмяФайла' не заполнен.");
                            } else {
                                attFileName = xmlReader.getAttributeValue(i);
                            }
                        } else if (xmlReader.getAttributeName(i).toString().equals("КолБайт")) {
                            if (xmlReader.getAttributeValue(i).isEmpty()) {
                                throw new CantReadOesFileException("Невозможно прочитать атрибут 'КолБайт'.");
                            } else {
                                // A non-numeric value makes Long.parseLong throw
                                // NumberFormatException, which is unchecked and passes through the
                                // callers' catch blocks unchanged.
                                attFileSize = Long.parseLong(xmlReader.getAttributeValue(i));
                            }
                        }
                    }
                    // getExtension returns the text after the last dot, for example "scan.pdf"
                    // gives "pdf" and "readme" gives "". It returns null only for a null name, and
                    // that case falls back to "".
                    String extension = (FilenameUtils.getExtension(attFileName) != null) ?
                            FilenameUtils.getExtension(attFileName) : "";
                    oesAttachments.add(new OesAttachment(attFileName, attFileSize, extension));
                }
            }
        }
        xmlReader.close();
        oesInfo.setAttachments(oesAttachments);
        return oesInfo;
    }

    /**
     * Header-only variant used by isOesFile; attachments are not collected, and reading stops
     * after the second start element.
     */
    private static OesInfo readOesHeadInfo(Path filePath) throws CantReadOesFileException {
        log.info("Reading head of xml-file of OES (report): {} ", filePath.toAbsolutePath());
        String fileName = filePath.getFileName().toString();
        OesInfo oesInfo = new OesInfo();
        try (FileInputStream fis = new FileInputStream(filePath.toFile())) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

            XMLStreamReader xmlReader = factory.createXMLStreamReader(fileName, fis);
            oesInfo.setFileName(filePath.getFileName().toString());
            //Читаем заголовок
            if (xmlReader.hasNext()) {
                readOesHeadInfo(oesInfo, xmlReader);
            }
            xmlReader.close();
        } catch (IOException | XMLStreamException ex) {
            throw new CantReadOesFileException("Файл не найден или ошибка при парсинге файла.", ex);
        }
        return oesInfo;
    }

    /**
     * Expects a reader still at START_DOCUMENT, as a freshly created reader is; otherwise the root
     * attributes are skipped. The first start element is the root, and its local name is stored as
     * KodEs. Attribute names are compared through QName.toString(), which equals the bare local
     * name only for attributes without a namespace.
     */
    private static void readOesHeadInfo(final OesInfo oesInfo, final XMLStreamReader xmlReader) throws XMLStreamException {
        if (xmlReader.getEventType() == XMLStreamConstants.START_DOCUMENT) { //Начало документа
            //Читаем текущий элемент - КодЭС
            do {
                xmlReader.next();
            } while (!xmlReader.isStartElement() && xmlReader.hasNext());
            if (xmlReader.isStartElement()) {
                oesInfo.setKodEs(xmlReader.getLocalName());
                //Читаем информацию по тек.Эл(атрибуты)
                for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
                    switch (xmlReader.getAttributeName(i).toString()) {
                        // Both spellings of the form-code attribute are accepted.
                        case "КодФормы":
                        case "Кодформы":
                            oesInfo.setKodForm(xmlReader.getAttributeValue(i));
                            break;
                        case "УникИдОЭС":
                            oesInfo.setOesGuid(xmlReader.getAttributeValue(i));
                            break;
                        case "ОКУД":
                            oesInfo.setOkud(xmlReader.getAttributeValue(i));
                            break;
                        case "ВидОтчета":
                            oesInfo.setReportType(xmlReader.getAttributeValue(i));
                            break;
                        case "ВидОЭС":
                            oesInfo.setOesType(xmlReader.getAttributeValue(i));
                            break;
                        case "ОтчДата":
                            // ISO_DATE also accepts a trailing offset, and text that does not
                            // parse throws DateTimeParseException out of the reader.
                            oesInfo.setReportDate(LocalDate.parse(xmlReader.getAttributeValue(i), DateTimeFormatter.ISO_DATE));
                            break;
                        case "ДатаВремяФормирования":
                            // The default parse uses ISO_LOCAL_DATE_TIME, so a value with a zone
                            // offset is rejected.
                            oesInfo.setDateTimeCreate(LocalDateTime.parse(xmlReader.getAttributeValue(i)));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        //Промотка до составителя
        while (xmlReader.hasNext()) {
            xmlReader.next();
            if (xmlReader.isStartElement()) {
                break;
            }
        }
        if (xmlReader.isStartElement()) {
            if (xmlReader.getLocalName().equals("Составитель")) {
                for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
                    if (xmlReader.getAttributeName(i).toString().equals("ВидОрг")) {
                        oesInfo.setVidOrg(xmlReader.getAttributeValue(i));
                    } else if (xmlReader.getAttributeName(i).toString().equals("КодОрг")) {
                        oesInfo.setKodOrg(xmlReader.getAttributeValue(i));
                    } else if (xmlReader.getAttributeName(i).toString().equals("БИК")) {
                        oesInfo.setBIC(xmlReader.getAttributeValue(i));
                    }
                }
            }
        }
    }

    /**
     * The name test uses contains rather than endsWith, so "a.xml.bak" goes on to be parsed while
     * any .zip returns false. OKUD and BIC are not required here. Read or parse failures are
     * rethrown as CheckOesFileStructureException, and only a readable header lacking one of the
     * seven listed fields returns false.
     */
    public static boolean isOesFile(Path filePath) throws CheckOesFileStructureException {

        if (!filePath.getFileName().toString().toLowerCase().contains(".xml")) {
            return false;
        }
        try {
            OesInfo oesInfo = readOesHeadInfo(filePath);
            if (oesInfo.getKodForm() == null || oesInfo.getOesGuid() == null ||
                    oesInfo.getReportType() == null || oesInfo.getReportDate() == null ||
                    oesInfo.getDateTimeCreate() == null || oesInfo.getVidOrg() == null ||
                    oesInfo.getKodOrg() == null) {
                return false;
            }
        } catch (CantReadOesFileException e) {
            throw new CheckOesFileStructureException("Ошибка проверки структуры xml ОЭС:" + e.getMessage(), e);
        }
        return true;
    }

    /**
     * Takes the text before the first "/", or the whole value if there is none. For example
     * "1234/56" gives "1234" and "1234" gives "1234". Longer than 10 characters throws, while an
     * empty or blank result is returned without the length check.
     */
    public static String getRegnFromKodOrg(String kodOrg) throws OesFileException {
        String regn;
        if(kodOrg.contains("/")) {
            regn = kodOrg.substring(0, kodOrg.indexOf('/'));
        } else {
            regn = kodOrg;
        }
        if(StringUtils.hasText(regn) && regn.length()>10) {
            throw new OesFileException("Ошибка значения КодОрг КО:" + kodOrg + ". Превышена длинна рег.номера.");
        }
        return regn;
    }

    /**
     * Takes everything after the first "/", so "1234/56" gives "56", "1/2/3" gives "2/3", and
     * "1234/" gives "". No slash returns null, and more than 5 characters throws.
     */
    public static String getFilnFromKodOrg(String kodOrg) throws OesFileException {
        String filn;
        if(kodOrg.contains("/")) {
            filn = kodOrg.substring(kodOrg.indexOf('/')+1);
        } else {
            filn = null;
        }
        if(filn !=null && filn.length()>5) {
            throw new OesFileException("Ошибка значения КодОрг КО:" + kodOrg + ". Превышена длинна номера филиала.");
        }
        return filn;
    }
}
