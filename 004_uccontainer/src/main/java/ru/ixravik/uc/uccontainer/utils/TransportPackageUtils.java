/*
 * Static helpers for XML transport-package files: they check a ТК file against two bundled XSD
 * schemas, split a КА element whose УстановленКА attribute is Сигнатура out of ТК and ТКвит
 * documents, and rewrite files in place through normalization and C14N canonicalization.
 * Signatures are split in one of two ways. A DOM parse decodes the Base64 text of КА into a
 * separate file and, in some variants, removes the element before reserialising. A raw byte search
 * for windows-1251 files cuts the КА span out of the byte array. Every in-place rewrite parses or
 * reads the whole file into memory before the same path is opened for output, and most failures
 * are logged and wrapped in the project's own checked exceptions.
 */
package ru.ixravik.uc.uccontainer.utils;

import com.sun.org.apache.xml.internal.security.Init;
import com.sun.org.apache.xml.internal.security.c14n.Canonicalizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.core.io.ClassPathResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.ixravik.uc.uccontainer.exception.DetachSignFromTkException;
import ru.ixravik.uc.uccontainer.exception.DetachSignFromTkvitException;
import ru.ixravik.uc.uccontainer.exception.MyCanonicalizationException;
import ru.ixravik.uc.uccontainer.exception.NormalizationException;
import ru.ixravik.uc.uccontainer.exception.CantReadOesFileException;
import ru.ixravik.uc.uccontainer.exception.CheckOesFileStructureException;
import ru.ixravik.uc.uccontainer.model.tk.OesInfo;
import ru.ixravik.uc.uccontainer.service.report.ReportUtils;

@Slf4j
public class TransportPackageUtils {

    /**
     * Throwing here means the class is never instantiated, even through reflection with
     * setAccessible.
     */
    private TransportPackageUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Returns true only when the shared validator reports result code 0 for the file against both
     * schemas. If either schema resource cannot be opened, the IOException is logged and false is
     * returned instead of throwing.
     */
    public static boolean validateTkXml (String xmlFilePath, Charset encoding) {
        List<InputStream> xsdInputStreams = new ArrayList<>();

        // Both schema streams are open only inside this block, so validation must finish here;
        // they close automatically afterwards, even on the return path.
        try (
                InputStream cbrCore12 = (new ClassPathResource("xsd/cbr_core_v1.2.xsd")).getInputStream();
                InputStream cbrTk13 = (new ClassPathResource("xsd/cbr_tk_v1.3.xsd")).getInputStream()
        ) {
            xsdInputStreams.add(cbrCore12);
            xsdInputStreams.add(cbrTk13);
            return MyFileUtils.validateXmlWithMultipleXsdInputStream(xmlFilePath, xsdInputStreams, encoding).getResultCode() == 0;
        } catch (IOException e) {
            log.error("ошибка при чтении cbr_tk.xsd", e);
            return false;
        }
    }

    /**
     * For each КА child of the first ТК element whose УстановленКА equals Сигнатура, ignoring
     * case, the Base64 text is decoded into outCaFilePath, the element is removed, and the
     * document is serialised to outXmlFilePath. When no such КА exists, neither output file is
     * written.
     */
    public static void detachSignFromTk(Path originalTkFilePath, Path outXmlFilePath, Path outCaFilePath) throws DetachSignFromTkException {

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Empty strings for both access properties forbid fetching any external DTD or schema
            // while parsing.
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(originalTkFilePath.toFile());
            doc.setXmlStandalone(true);

            // Only the first ТК element in document order is inspected. If there is none, item(0)
            // is null and getChildNodes throws a NullPointerException, which the catch below does
            // not wrap.
            NodeList nodesTK = doc.getElementsByTagName("ТК");
            Node rootNode = nodesTK.item(0);

            // Only direct children are scanned, so a КА nested deeper is not found.
            NodeList signatures = rootNode.getChildNodes();
            for (int i = 0; i < signatures.getLength(); i++) {
                Node nodeCA = signatures.item(i);
                if (nodeCA.getNodeName().equals("КА")) {
                    Element signature = (Element) nodeCA;
                    // getBytes uses the platform default charset. The basic decoder rejects line
                    // breaks or other non-alphabet characters with IllegalArgumentException, which
                    // also escapes the catch unwrapped.
                    if (signature.getAttribute("УстановленКА").equalsIgnoreCase("Сигнатура")) {
                        //отцепляем Base64 подпись
                        saveArrayToFile(Base64.getDecoder().decode(signature.getTextContent().getBytes()), outCaFilePath.toString());
                        log.info("Файл с кодом аутентификации ТК сохранен.");
                        //удаляем пакет КА из файла транспортного пакета
                        rootNode.removeChild(nodeCA);
                        TransformerFactory transformerFactory = TransformerFactory.newInstance();
                        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                        Transformer transformer = transformerFactory.newTransformer();
                        // The written file reuses the encoding named in the source's XML
                        // declaration.
                        transformer.setOutputProperty(OutputKeys.ENCODING, doc.getXmlEncoding());
                        DOMSource source = new DOMSource(doc);
                        StreamResult result = new StreamResult(outXmlFilePath.toFile());
                        transformer.transform(source, result);
                        log.info("Файл ТК без тэга КА сохранен.");
                    }
                }
            }
        } catch (TransformerException | IOException | ParserConfigurationException | SAXException e) {
            log.error("Ошибка при чтении файла ТК.", e);
            throw new DetachSignFromTkException("Ошибка при чтении файла входного Транспортного Пакета.", e);
        }
    }

    /**
     * Works on a copy. The original is copied over tkvitWithoutCaFile, then the copy is parsed. A
     * КА child of the first ТКвит whose УстановленКА equals Сигнатура exactly has its decoded
     * bytes written to caFile, and the copy is rewritten without that element. Without a match,
     * the copy stays identical to the original.
     */
    public static void detachSignFromTkvit(Path originalFilePath, Path tkvitWithoutCaFile, Path caFile) throws DetachSignFromTkvitException {

        try {
            // REPLACE_EXISTING lets the same target be reused across runs; a copy failure stops
            // the method before any parsing.
            Files.copy(originalFilePath, tkvitWithoutCaFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.error("Ошибка при откреплении КА из Тквит. Ошибка при копировании файла.", e);
            throw new DetachSignFromTkvitException("Ошибка при откреплении КА из Тквит. Ошибка при копировании файла.", e);
        }


        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

            DocumentBuilder db = dbf.newDocumentBuilder();


            // The copy is fully parsed into memory before the same path is reopened for output
            // further down, so overwriting it cannot cut off the source being read.
            Document doc = db.parse(tkvitWithoutCaFile.toFile());
            doc.setXmlStandalone(true);

            NodeList nodesTKvit = doc.getElementsByTagName("ТКвит");
            Node rootNode = nodesTKvit.item(0);

            NodeList signatures = rootNode.getChildNodes();
            for (int i = 0; i < signatures.getLength(); i++) {
                Node nodeCA = signatures.item(i);
                if (nodeCA.getNodeName().equals("КА")) {
                    Element signature = (Element) nodeCA;
                    // Exact, case-sensitive comparison, unlike detachSignFromTk.
                    if (signature.getAttribute("УстановленКА").equals("Сигнатура")) {
                        //отцепляем Base64 подпись
                        saveArrayToFile(Base64.getDecoder().decode(signature.getTextContent().getBytes()), caFile.toString());
                        log.info("Файл с кодом аутентификации Тквит сохранен.");
                        //удаляем пакет КА из файла транспортного пакета
                        rootNode.removeChild(nodeCA);
                        TransformerFactory transformerFactory = TransformerFactory.newInstance();
                        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                        Transformer transformer = transformerFactory.newTransformer();
                        transformer.setOutputProperty(OutputKeys.ENCODING, doc.getXmlEncoding());
                        DOMSource source = new DOMSource(doc);
                        StreamResult result = new StreamResult(tkvitWithoutCaFile.toFile());
                        transformer.transform(source, result);
                        log.info("Файл Тквит без КА сохранен.");
                    }
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException | TransformerException e) {
            log.error("Ошибка при откреплении КА из Тквит.", e);
            throw new DetachSignFromTkvitException("Ошибка при откреплении КА из Тквит.", e);
        }

    }


    /**
     * Extracts the signature from the original first, so a decode or parse failure aborts before
     * any copy exists. The original is then copied and КА is stripped from the copy with a
     * stylesheet instead of DOM removal.
     */
    public static void detachSignFromTkvitUsingXslt(Path originalFilePath, Path tkvitWithoutCaFile, Path caFile) throws DetachSignFromTkvitException {

        detachSignFromTkvitNew(originalFilePath, caFile);

        try {
            // No REPLACE_EXISTING option here, so an existing tkvitWithoutCaFile makes Files.copy
            // throw FileAlreadyExistsException, which is logged and reported as a copy error.
            Files.copy(originalFilePath, tkvitWithoutCaFile);
            log.info("Файл Тквит успешно скопирован.");
        } catch (IOException e) {
            log.error("Ошибка при откреплении КА из Тквит. Ошибка при копировании файла.", e);
            throw new DetachSignFromTkvitException("Ошибка при откреплении КА из Тквит. Ошибка при копировании файла.", e);
        }
        //удаляем пакет КА из файла транспортного пакета

        deleteKaTagFromTkvit(tkvitWithoutCaFile);
    }



    /**
     * Only writes caFile. It runs the same DOM search as detachSignFromTkvit, but the document is
     * never modified or saved. Catching Throwable means decoder errors, a missing ТКвит element
     * and I/O failures all surface as DetachSignFromTkvitException.
     */
    public static void detachSignFromTkvitNew(Path originalFilePath, Path caFile) throws DetachSignFromTkvitException {



        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

            DocumentBuilder db = dbf.newDocumentBuilder();


            Document doc = db.parse(originalFilePath.toFile());
            doc.setXmlStandalone(true);

            NodeList nodesTKvit = doc.getElementsByTagName("ТКвит");
            Node rootNode = nodesTKvit.item(0);

            NodeList signatures = rootNode.getChildNodes();
            for (int i = 0; i < signatures.getLength(); i++) {
                Node nodeCA = signatures.item(i);
                if (nodeCA.getNodeName().equals("КА")) {
                    Element signature = (Element) nodeCA;
                    if (signature.getAttribute("УстановленКА").equals("Сигнатура")) {
                        //отцепляем Base64 подпись
                        saveArrayToFile(Base64.getDecoder().decode(signature.getTextContent().getBytes()), caFile.toString());
                        log.info("Файл с КА Тквит сохранен.");

                    }
                }
            }
        } catch (Throwable e) {
            log.error("Ошибка при откреплении КА из Тквит.", e);
            throw new DetachSignFromTkvitException("Ошибка при откреплении КА из Тквит.", e);
        }

    }

    /**
     * Rewrites filePath with the result of applying the classpath stylesheet strip-ka.xsl to its
     * normalized DOM. Parsing completes before the StreamResult opens the same file, because
     * opening it for output truncates the content.
     */
    public static void deleteKaTagFromTkvit(Path filePath) throws DetachSignFromTkvitException {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setIgnoringElementContentWhitespace(true);
            documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            Document doc = documentBuilder.parse(filePath.toFile());
            doc.setXmlStandalone(true);
            //документ нормализуется
            doc.normalizeDocument();
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

            Transformer transformer;
            // The stylesheet stream is only needed while the Transformer is compiled, so it is
            // closed as soon as newTransformer returns.
            try (InputStream xsl = new ClassPathResource("strip-ka.xsl").getInputStream()) {
                transformer = transformerFactory
                        .newTransformer(new StreamSource(xsl));
            }

            DOMSource source = new DOMSource(doc);
            transformer.transform(source, new StreamResult(filePath.toFile()));
            log.info("Тэг КА успешно уделен из Тквит.");
        } catch (Throwable e) {
            log.error("Ошибка при удалени тэга КА из Тквит", e);
            throw new DetachSignFromTkvitException("Ошибка при удалени тэга КА из Тквит", e);
        }
    }

    /**
     * FileOutputStream creates the file or truncates an existing one, so the array replaces any
     * earlier content; both streams close when the block ends, after the explicit flush.
     */
    private static void saveArrayToFile(byte[] array, String filePath) throws IOException {
        try (
                OutputStream fos = new FileOutputStream(filePath);
                BufferedOutputStream bos = new BufferedOutputStream(fos);
        ) {
            bos.write(array);
            bos.flush();
        }
    }

    //нормализация и канонизация
    public static void normalizeAndCanonicalize(String file) throws NormalizationException, MyCanonicalizationException {
        // A missing or zero-length file is rejected before any parsing, so the parser never
        // receives empty input. Normalization and then canonicalization rewrite the same path in
        // turn, the second reading what the first wrote.
        Path filePath = Paths.get(file);
        if (Files.notExists(filePath))
            throw new NormalizationException("Файл не существует.");
        if (filePath.toFile().length() == 0)
            throw new NormalizationException("Файл не может быть нормализован, так как он пустой.");
        normalizeXml(filePath);
        canonicalizeXml(filePath);
        log.info("Нормализация и каннонизация файла " + filePath.getFileName() + " прошла успешно.");
    }

    /**
     * Parses with DOCTYPE declarations forbidden, so any file containing one fails and is reported
     * as NormalizationException. The normalized tree is then passed through strip-space.xsl and
     * written back over the source path.
     */
    public static void normalizeXml(Path filePath) throws NormalizationException {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setIgnoringElementContentWhitespace(true);
            documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

            //файл для пересохранения
            Document doc = documentBuilder.parse(filePath.toFile());
            doc.setXmlStandalone(true);
            //документ нормализуется
            doc.normalizeDocument();
            //организуем преобразование
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer;
            try (InputStream xsl = new ClassPathResource("strip-space.xsl").getInputStream()) {
                transformer = transformerFactory
                        .newTransformer(new StreamSource(xsl));
            }
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, new StreamResult(filePath.toFile()));
            log.info("Нормализация файла " + filePath.getFileName() + " прошла успешно");
        } catch (Throwable t) {
            log.error("Ошибка при нормализации xml", t);
            throw new NormalizationException("Ошибка при нормализации xml", t);
        }
    }

    /**
     * Reads the file into memory and canonicalizes it into a byte buffer using inclusive C14N
     * without comments. The path is then deleted and rewritten with exactly those bytes, so the
     * source is fully consumed before the file disappears.
     */
    public static void canonicalizeXml(Path filePath) throws MyCanonicalizationException {
        try {
            // Initialises the library's algorithm registry, which getInstance needs to resolve the
            // C14N URI.
            Init.init();
            Canonicalizer canon = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
            java.io.ByteArrayOutputStream canonOut = new java.io.ByteArrayOutputStream();
            canon.canonicalize(Files.readAllBytes(filePath), canonOut, true);
            byte[] canonXmlBytes = canonOut.toByteArray();
            Files.deleteIfExists(filePath);
            try (
                    FileOutputStream fos = new FileOutputStream(filePath.toString())
            ) {
                fos.write(canonXmlBytes);
                fos.flush();
            }
            log.info("Каноникализация файла " + filePath.getFileName() + " прошла успешно");
        } catch (Throwable e) {
            log.error("Ошибка при каноникализации xml", e);
            throw new MyCanonicalizationException("Ошибка при каноникализации xml", e);
        }
    }

    /**
     * Cuts the first КА element out of a windows-1251 ТКвит by byte positions rather than through
     * DOM, so every byte outside that element, whitespace included, is written unchanged. It
     * writes the decoded signature to caFile and the rest of the file to tkvitWithoutCaFile, and
     * returns the still-encoded Base64 text as a String.
     */
    public static String detachSigFromTkvitByteByByteWin1251(Path originalTkvit, Path tkvitWithoutCaFile, Path caFile) throws DetachSignFromTkvitException {
        String startCA = "<КА ";
        String endCA = "</КА>";
        String sgntr = "УстановленКА=\"Сигнатура\">";
        try {
            //парсер нужен для определения кодировки файла
            File xmlFile = new File(originalTkvit.toAbsolutePath().toString());
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

            DocumentBuilder db = dbf.newDocumentBuilder();
            // The DOM is parsed only to read the encoding from the XML declaration. A file without
            // one yields null, and the next call throws a NullPointerException, which the catch
            // wraps.
            Document doc = db.parse(xmlFile);

            String encoding = doc.getXmlEncoding();
            //кодировка файла для чтения. поддерживается только windows-1251
            if (!encoding.equalsIgnoreCase("WINDOWS-1251"))
                throw new DetachSignFromTkvitException("Иная кодировка файла. Поддерживается только windows-1251");

            // windows-1251 is single-byte, so each search string's byte length equals its
            // character count: "<КА " is 4 bytes, the Сигнатура marker 25 and "</КА>" 5.
            byte[] data = Files.readAllBytes(xmlFile.toPath());
            //находим в массиве начало тэга КА
            byte[] search = startCA.getBytes(encoding);
            int iPos1 = bytesIndexOf(data, search, 0);
            // Both -1 and 0 abort here and in the two checks below.
            if (iPos1 <= 0)
                throw new DetachSignFromTkvitException("Не найден тэг КА в Тквит");
            //находим начало КА
            search = sgntr.getBytes(encoding);
            int iPos3 = bytesIndexOf(data, search, iPos1);
            if (iPos3 <= 0)
                throw new DetachSignFromTkvitException("Не найден тэг КА в Тквит");

            //находим конец КА
            search = endCA.getBytes(encoding);
            // The closing tag is searched from the start of КА, not from the marker, so the first
            // </КА> after <КА ends the span.
            int iPos2 = bytesIndexOf(data, search, iPos1);
            if (iPos2 <= 0)
                throw new DetachSignFromTkvitException("Не найден тэг КА в Тквит");

            byte[] ca;
            //отцепляем Base64 подпись
            try (
                    OutputStream os1 = new FileOutputStream(caFile.toString());
                    BufferedOutputStream bs1 = new BufferedOutputStream(os1)
            ) {
                int iOffset; //начало содержимого КА
                iOffset = iPos3 + sgntr.getBytes(encoding).length; //iPos3 указывает на начало атрибута УстановленКА
                // Example: with <КА at 100 and the marker directly after it at 104, content starts
                // at 104 + 25 = 129. If </КА> is at 500, bytes 129 to 499 (371 bytes) are
                // Base64-decoded into caFile.
                ca = Arrays.copyOfRange(data, iOffset, iPos2);
                bs1.write(Base64.getDecoder().decode(ca));
                bs1.flush();
            }
            //удаляем пакет КА из файла транспортного пакета

            try (
                    OutputStream os2 = new FileOutputStream(tkvitWithoutCaFile.toFile());
                    BufferedOutputStream bs2 = new BufferedOutputStream(os2)
            ) {
                // Bytes 0 to 99 and everything from 500 + 5 = 505 onward are joined, dropping the
                // whole element and nothing else.
                bs2.write(data, 0, iPos1);
                int off = iPos2 + endCA.getBytes(encoding).length;
                bs2.write(data, off, data.length - off);
                bs2.flush();
            }

            // The raw Base64 bytes are turned back into text with the file's own encoding.
            return new String(ca, encoding);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new DetachSignFromTkvitException("Ошибка при отсоединении КА от Тквит", e);
        }

    }

    /**
     * Naive search that returns the first start index at or after fromIndex where search matches,
     * or -1. Candidate starts run from fromIndex up to source.length - search.length - 1; for a
     * 10-byte source and 3-byte search from 0, starts 0 to 6 are checked.
     */
    private static int bytesIndexOf(byte[] source, byte[] search, int fromIndex) {

        int i;
        boolean find = false;

        for (i = fromIndex; i < source.length - search.length; i++) {
            // find is set only when the first byte matches and is cleared on the first differing
            // byte, so after this block it is true only for a full match.
            if (source[i] == search[0]) {
                find = true;
                for (int j = 0; j < search.length; j++) {
                    if (source[i + j] != search[j]) {
                        find = false;
                        break;
                    }
                }
            }
            if (find) {
                break;
            }
        }
        if (!find)
            return -1;
        else
            return i;
    }

    /** Сведения из ОЭС (xml или zip); см. {@link ReportUtils#readOesInfo(Path)}. */
    public static OesInfo readOesInfo(Path filePath) throws CantReadOesFileException {
        return ReportUtils.readOesInfo(filePath);
    }

    /** См. {@link ReportUtils#isOesFile(Path)}. */
    public static boolean isOesFile(Path filePath) throws CheckOesFileStructureException {
        return ReportUtils.isOesFile(filePath);
    }

    /**
     * Returns the part before the first slash: "1234/5" gives "1234", and without a slash the
     * whole code comes back. A null kodOrg throws NullPointerException at contains.
     */
    public static String parseRegn(String kodOrg) {

        if (kodOrg.contains("/")) {
            return kodOrg.substring(0, kodOrg.indexOf('/'));
        } else {
            return kodOrg;
        }

    }

    /**
     * Returns everything after the first slash: "1234/5" gives "5", "1/2/3" gives "2/3" and
     * "1234/" an empty string. Without a slash it returns null.
     */
    public static String parseFiln(String kodOrg) {

        if (kodOrg.contains("/")) {
            return kodOrg.substring(kodOrg.indexOf('/') + 1);
        } else {
            return null;
        }
    }

}
