package ru.ixravik.uc.uccontainer.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

import ru.ixravik.uc.uccontainer.exception.DetermineEncodingException;
import ru.ixravik.uc.uccontainer.exception.ReadIESException;
import ru.ixravik.uc.uccontainer.model.LkFile;
import ru.ixravik.uc.uccontainer.model.LkReceipt;
import ru.ixravik.uc.uccontainer.model.db.receipt.ReceiptTypeEnum;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ESODReceipt;
import ru.ixravik.uc.uccontainer.model.xml.receipt.ReceiptStatus;

/**
 * Class that provide utility functions to work with IES eq/r receipts
 */
public class ReceiptUtils {

    private final static Logger log = LoggerFactory.getLogger(ReceiptUtils.class);

    private final static String IES1_XML = "IES1.XML";
    private final static String IES2_XML = "IES2.XML";

    // XML element and attribute names of IES receipts
    private final static String IES1 = "ИЭС1";
    private final static String IES2 = "ИЭС2";
    private final static String UNIQ_ID_IES = "УникИдИЭС";
    private final static String RES_CONTROL = "РезКонтроля";
    private final static String CODE_RES_CONTROL = "КодРезКонтроля";
    private final static String DATE_CREATE = "ДатаВремяКонтроля";
    private final static String REQV_EDS = "РеквОЭС";
    private final static String UNIQ_ID_EDS = "УникИдОЭС";
    private final static String OKUD = "ОКУД";
    private final static String CODE_FORM = "КодФормы";
    private final static String DATE_REPORT = "ОтчДата";
    private final static String REGISTRATION = "Регистрация";
    private final static String UNIQ_ID_ISH_TK = "УникИдИсхТК";
    private final static String DANNYE_EDS = "ДанныеОЭС";

    /**
     * Define type of receipt
     *
     * @param lkReceipt    Receipt from LK
     * @param status       Receipt status
     * @param esodResultCode Result code from esodReceipt, used when status is error
     * @return             Type of receipt
     */
    public static ReceiptTypeEnum identifyReceiptType(LkReceipt lkReceipt, String status, String esodResultCode) {

        // Status alone decides these three types, so lkReceipt is not read for them. A null status
        // matches none of the checks and falls through to the file rules.
        if ("delivered".equalsIgnoreCase(status)) {
            return ReceiptTypeEnum.IESZ;
        } else if ("processing".equalsIgnoreCase(status)) {
            return ReceiptTypeEnum.IESR1;
        } else if ("registered".equalsIgnoreCase(status)) {
            return ReceiptTypeEnum.IESR2;
        }

        // Names are lower-cased so every file test below ignores case; a file with a null name
        // makes this loop throw.
        List<String> fileNames = new ArrayList<>();

        for (LkFile file : lkReceipt.getFiles()) {
            fileNames.add(file.getName().toLowerCase());
        }

        // Any name starting with "protocol" and ending in ".html" counts, e.g. "Protocol_01.HTML".
        AtomicBoolean haveProtocolFile = new AtomicBoolean(fileNames.stream().anyMatch(s -> s.startsWith("protocol") && s.endsWith(".html")));
        AtomicBoolean haveStatusFile = new AtomicBoolean(fileNames.contains("status.xml"));
        AtomicBoolean haveEsodReceiptFile = new AtomicBoolean(fileNames.contains("esodreceipt.xml"));
        AtomicBoolean haveIesr2ProtocolFile = new AtomicBoolean(fileNames.contains("iesr2protocol.xml"));
        fileNames.forEach(fn -> {if (fn.startsWith("protocol") && fn.endsWith(".html")) haveProtocolFile.set(true);});

        // Rejected with IESR2 protocol file
        if ("rejected".equalsIgnoreCase(status)  && haveIesr2ProtocolFile.get()) {
            return ReceiptTypeEnum.IESR2;
        }
        // Error status, define by esodResult
        if ("error".equalsIgnoreCase(status)) {
            // Only the first character of the code matters: "1000" and "0000" give IESZ, "2001"
            // gives IESR1. A null, empty or non-digit code falls through to the file rules.
            if (esodResultCode != null && (esodResultCode.startsWith("1") || esodResultCode.startsWith("0"))) {
                return ReceiptTypeEnum.IESZ;
            } else if (esodResultCode != null && (esodResultCode.startsWith("2") || esodResultCode.startsWith("3")
                    || esodResultCode.startsWith("4") || esodResultCode.startsWith("5")
                    || esodResultCode.startsWith("6") || esodResultCode.startsWith("7")
                    || esodResultCode.startsWith("8") || esodResultCode.startsWith("9"))) {
                return ReceiptTypeEnum.IESR1;
            }
        }

        // status.xml plus a protocol HTML gives IESS1. So does status.xml alone, but only while
        // neither esodreceipt.xml nor iesr2protocol.xml is present; every other file set is
        // UNKNOWN.
        if (haveStatusFile.get() && haveProtocolFile.get()) {
            return ReceiptTypeEnum.IESS1;
        } else if (haveStatusFile.get() && !haveEsodReceiptFile.get() && !haveIesr2ProtocolFile.get()) {
            // if smth more simple at the end
            return ReceiptTypeEnum.IESS1;
        } else {
            return ReceiptTypeEnum.UNKNOWN;
        }

    }

    /**
     * Return necessary code of result for IES that I can recognize.
     * @param receiptStatus    Фактический статус квитанции
     * @return                 Код результата
     */
    public static String getCodeResult(ReceiptStatus receiptStatus) {
        // Unlike identifyReceiptType, these comparisons are case-sensitive, and a null status
        // throws. Error gets null here because no esodReceipt is available to read a code from.
        if (receiptStatus.getStatus().equals("delivered") // EQZ
           || receiptStatus.getStatus().equals("processing") // EQR1
           || receiptStatus.getStatus().equals("registered")) // EQR2, no data about errors in the case
           return "0000";
        else if (receiptStatus.getStatus().equals("rejected")) // EQR2 EnvelopMetaData only
           return "1000";
        else
            return null;
    }

    /**
     * Return necessary code of result for IES that I can recognize.
     * @param receiptStatus    Фактический статус квитанции. Если статус error, то код читается из esodReceipt.Header.AcknowledgementInfo
     * @param esodReceipt      Структура esodReceipt квитанции с кодом ошибки
     * @return                 Код результата
     */
    public static String getCodeResult(ReceiptStatus receiptStatus, ESODReceipt esodReceipt) {
        // Without an esodReceipt this gives the same result as the single-argument overload, so an
        // error status yields null.
        if (esodReceipt == null) {
            return getCodeResult(receiptStatus);
        } else if (receiptStatus.getStatus().equals("delivered") // EQZ
                || receiptStatus.getStatus().equals("processing") // EQR1
                || receiptStatus.getStatus().equals("registered")) { // EQR2, no data about errors in the case
            return "0000";
        } else if (receiptStatus.getStatus().equals("rejected")) { // EQR2 EnvelopMetaData only
            return "1000";
        } else if (receiptStatus.getStatus().equals("error") && esodReceipt.getHeader() != null &&
                    esodReceipt.getHeader().getAcknowledgementInfo() != null) {
            // Only an error status takes its code from the receipt, and the code is returned as
            // stored, without a format check.
            return esodReceipt.getHeader().getAcknowledgementInfo().getResultCode();
        } else
            return null;
    }

    /**
     *
     * @param esodReceipt      Структура esodReceipt квитанции с текстом ошибки
     * @param def              Вывод этого текста как ошибки, если она не задана в esodReceipt
     * @return                 Текст ошибки
     */
    public static String getEsodResultText(ESODReceipt esodReceipt, String def) {
        // def is used only when the header or acknowledgement is missing. If the acknowledgement
        // exists, its text is returned even when that text is null.
        String result = def;

        if (esodReceipt != null && esodReceipt.getHeader() != null &&
                esodReceipt.getHeader().getAcknowledgementInfo() != null) {

            result = esodReceipt.getHeader().getAcknowledgementInfo().getResultText();
        }
        return result;
    }

    /**
     * Method detect type of IES receipt by it name:
     *  - IES1: IES1.XML
     *  - IES2: IES2.XML
     *
     * @param iesFilePath Path to file IES1.XML or IES2.XML
     * @return            Type of receipt. UNKNOWN in case file name not equal IES1.XML or IES2.XML
     */
    public static ReceiptTypeEnum receiptTypeByFileName(Path iesFilePath) {
        // Path.getFileName() is null for a path with no name elements, such as a root, and that
        // makes this call throw.
        return receiptTypeByFileName(iesFilePath.getFileName().toString());
    }

    /**
     * Method detect type of IES receipt by it name:
     *  - IES1: IES1.XML
     *  - IES2: IES2.XML
     *
     * @param iesFileName Filename for ameasuring
     * @return            Type of receipt. UNKNOWN in case file name not equal IES1.XML or IES2.XML
     */
    public static ReceiptTypeEnum receiptTypeByFileName(String iesFileName) {
        // This is a suffix test after upper-casing, so "batch_ies1.xml" is IES1 as well. A name
        // cannot end with both suffixes, so the order of checks does not matter.
        if (iesFileName.toUpperCase().endsWith(IES1_XML)) {
            return ReceiptTypeEnum.IES1;
        } else if (iesFileName.toUpperCase().endsWith(IES2_XML)) {
            return ReceiptTypeEnum.IES2;
        } else {
            return ReceiptTypeEnum.UNKNOWN;
        }
    }


    public static boolean validateIesXml(Path iesFilePath) throws DetermineEncodingException, ReadIESException {

        ReceiptTypeEnum receiptType = receiptTypeByFileName(iesFilePath);

        // Encoding is detected before the name is checked, so a file with a non-IES name is still
        // opened before the exception below. Charset.forName throws an unchecked exception for a
        // name it does not know.
        String encoding =  MyFileUtils.determineEncoding(iesFilePath);
        log.debug("encoding {}:{}", iesFilePath.getFileName(), encoding);

        // The receipt type chosen from the file name decides which schema set the content is
        // checked against.
        if (receiptType == ReceiptTypeEnum.IES1) {
            if (validateIes1Xml(iesFilePath.toString(), Charset.forName(encoding))) {return true;}
            else return false;
        } else if (receiptType == ReceiptTypeEnum.IES2) {
            if (validateIes2Xml(iesFilePath.toString(), Charset.forName(encoding))) {return true;}
            else return false;
        } else {
            // Any name other than an IES1 or IES2 suffix is an error here rather than a false
            // result.
            throw new ReadIESException("Имя заданного файла не соответствует имени файла квитанций ИЭС1 или ИЭС2:" + iesFilePath.getFileName().toString());
        }
    }

    /**
     * Method to validate IES1 with versions 1.1, 1.2 and 1.3
     *
     * @param xmlPath  Path to IES1 file
     * @param encoding Encoding of read file
     * @return         True, if file is accepted by one of schema's versions. False otherwise.
     */
    public static boolean validateIes1Xml(String xmlPath, Charset encoding) {

        // All five schemas stay open for the whole validation and are closed on leaving the try
        // block, including on failure.
        List<InputStream> xsdStreams = new ArrayList<>();

        try (InputStream cbrCore10Is = new ClassPathResource("xsd/cbr_core_v1.0.xsd").getInputStream();
             InputStream cbrCore12Is = new ClassPathResource("xsd/cbr_core_v1.2.xsd").getInputStream();
             InputStream cbrIes11Is = new ClassPathResource("xsd/cbr_ies1_v1.1.xsd").getInputStream();
             InputStream cbrIes12Is = new ClassPathResource("xsd/cbr_ies1_v1.2.xsd").getInputStream();
             InputStream cbrIes13Is = new ClassPathResource("xsd/cbr_ies1_v1.3.xsd").getInputStream();) {

            xsdStreams.add(cbrCore12Is);
            xsdStreams.add(cbrCore10Is);
            xsdStreams.add(cbrIes11Is);
            xsdStreams.add(cbrIes12Is);
            xsdStreams.add(cbrIes13Is);

            // A result code of 0 means accepted, and any other code gives false. A classpath
            // schema that fails to open also gives false instead of an exception.
            if (MyFileUtils.validateXmlWithMultipleXsdInputStream(xmlPath,xsdStreams, encoding).getResultCode() == 0) return true;
            else return false;

        } catch (IOException e) {
            log.error("ошибка при чтении cbr_ies1_v1.3.xsd",  e);
            return false;
        }
    }

    /**
     * Method to validate IES1 with version 1.1
     *
     * @param xmlPath  Path to IES1 file
     * @param encoding Encoding of read file
     * @return         True, if file is accepted by one of schema's versions. False otherwise.
     */
    public static boolean validateIes1Xmlv11(String xmlPath, Charset encoding) {
        List<InputStream> xsdStreams = new ArrayList<>();
        // Version 1.1 is paired with core schema 1.0, while versions 1.2 and 1.3 use core 1.2.
        try (InputStream cbrCore10Is = new ClassPathResource("xsd/cbr_core_v1.0.xsd").getInputStream();
             InputStream cbrIes11Is = new ClassPathResource("xsd/cbr_ies1_v1.1.xsd").getInputStream();) {
            xsdStreams.add(cbrCore10Is);
            xsdStreams.add(cbrIes11Is);

            if (MyFileUtils.validateXmlWithMultipleXsdInputStream(xmlPath,xsdStreams, encoding).getResultCode() == 0) return true;
            else return false;
        } catch (IOException e) {
            log.error("ошибка при чтении cbr_ies1_v1.1.xsd",  e);
            return false;
        }
    }

    /**
     * Method to validate IES1 with version 1.2
     *
     * @param xmlPath  Path to IES1 file
     * @param encoding Encoding of read file
     * @return         True, if file is accepted by one of schema's versions. False otherwise.
     */
    public static boolean validateIes1Xmlv12(String xmlPath, Charset encoding) {
        List<InputStream> xsdStreams = new ArrayList<>();
        // Version 1.2 is checked against core schema 1.2 only.
        try (InputStream cbrCore12Is = new ClassPathResource("xsd/cbr_core_v1.2.xsd").getInputStream();
             InputStream cbrIes12Is = new ClassPathResource("xsd/cbr_ies1_v1.2.xsd").getInputStream();) {
            xsdStreams.add(cbrCore12Is);
            xsdStreams.add(cbrIes12Is);
            if (MyFileUtils.validateXmlWithMultipleXsdInputStream(xmlPath,xsdStreams, encoding).getResultCode() == 0) return true;
            else return false;
        } catch (IOException e) {
            log.error("ошибка при чтении cbr_ies1_v1.3.xsd",  e);
            return false;
        }
    }

    /**
     * Method to validate IES1 with version 1.3
     *
     * @param xmlPath  Path to IES1 file
     * @param encoding Encoding of read file
     * @return         True, if file is accepted by one of schema's versions. False otherwise.
     */
    public static boolean validateIes1Xmlv13(String xmlPath, Charset encoding) {
        List<InputStream> xsdStreams = new ArrayList<>();
        // Version 1.3 also uses core schema 1.2; there is no separate core for it.
        try (InputStream cbrCore12Is = new ClassPathResource("xsd/cbr_core_v1.2.xsd").getInputStream();
             InputStream cbrIes13Is = new ClassPathResource("xsd/cbr_ies1_v1.3.xsd").getInputStream();) {
            xsdStreams.add(cbrCore12Is);
            xsdStreams.add(cbrIes13Is);
            if (MyFileUtils.validateXmlWithMultipleXsdInputStream(xmlPath,xsdStreams, encoding).getResultCode() == 0) return true;
            else return false;
        } catch (IOException e) {
            log.error("ошибка при чтении cbr_ies1_v1.3.xsd",  e);
            return false;
        }
    }

    /**
     * Method to validate IES2 with versions 1.1 and 1.2
     *
     * @param xmlPath  Path to IES2 file
     * @param encoding Encoding of read file
     * @return         True, if file is accepted by one of schema's versions. False otherwise.
     */
    public static boolean validateIes2Xml(String xmlPath, Charset encoding) {

        List<InputStream> xsdStreams = new ArrayList<>();

        // This combined set accepts a file valid under either IES2 version, each with its own core
        // schema.
        try (InputStream cbrCore10Is = new ClassPathResource("xsd/cbr_core_v1.0.xsd").getInputStream();
             InputStream cbrCore12Is = new ClassPathResource("xsd/cbr_core_v1.2.xsd").getInputStream();
             InputStream cbrIes211Is = new ClassPathResource("xsd/cbr_ies2_v1.1.xsd").getInputStream();
             InputStream cbrIes212Is = new ClassPathResource("xsd/cbr_ies2_v1.2.xsd").getInputStream();) {

            xsdStreams.add(cbrCore12Is);
            xsdStreams.add(cbrCore10Is);
            xsdStreams.add(cbrIes211Is);
            xsdStreams.add(cbrIes212Is);

            if (MyFileUtils.validateXmlWithMultipleXsdInputStream(xmlPath,xsdStreams, encoding).getResultCode() == 0) return true;
            else return false;

        } catch (IOException e) {
            log.error("ошибка при чтении cbr_ies2_v1.2.xsd",  e);
            return false;
        }
    }

    /**
     * Method to validate IES2 with version 1.1
     *
     * @param xmlPath  Path to IES2 file
     * @param encoding Encoding of read file
     * @return         True, if file is accepted by one of schema's versions. False otherwise.
     */
    public static boolean validateIes2Xmlv11(String xmlPath, Charset encoding) {

        List<InputStream> xsdStreams = new ArrayList<>();

        // IES2 version 1.1 is paired with core schema 1.0.
        try (InputStream cbrCore10Is = new ClassPathResource("xsd/cbr_core_v1.0.xsd").getInputStream();
             InputStream cbrIes211Is = new ClassPathResource("xsd/cbr_ies2_v1.1.xsd").getInputStream();) {

            xsdStreams.add(cbrCore10Is);
            xsdStreams.add(cbrIes211Is);

            if (MyFileUtils.validateXmlWithMultipleXsdInputStream(xmlPath,xsdStreams, encoding).getResultCode() == 0) return true;
            else return false;

        } catch (IOException e) {
            log.error("ошибка при чтении cbr_ies2_v1.1.xsd",  e);
            return false;
        }
    }

    /**
     * Method to validate IES2 with version 1.2
     *
     * @param xmlPath  Path to IES2 file
     * @param encoding Encoding of read file
     * @return         True, if file is accepted by one of schema's versions. False otherwise.
     */
    public static boolean validateIes2Xmlv12(String xmlPath, Charset encoding) {

        List<InputStream> xsdStreams = new ArrayList<>();

        // IES2 version 1.2 is paired with core schema 1.2.
        try (InputStream cbrCore12Is = new ClassPathResource("xsd/cbr_core_v1.2.xsd").getInputStream();
             InputStream cbrIes212Is = new ClassPathResource("xsd/cbr_ies2_v1.2.xsd").getInputStream();) {

            xsdStreams.add(cbrCore12Is);
            xsdStreams.add(cbrIes212Is);

            if (MyFileUtils.validateXmlWithMultipleXsdInputStream(xmlPath,xsdStreams, encoding).getResultCode() == 0) return true;
            else return false;

        } catch (IOException e) {
            log.error("ошибка при чтении cbr_ies2_v1.2.xsd",  e);
            return false;
        }
    }

    /**
     * Method to read some parameters ot IES1:
     * <ul >
     *       <li> guid
     *       <li> result
     *       <li> codeResult
     *       <li> dateCreate
     *       <li> guidMsg
     *       <li> codeForm
     *       <li> okud
     *       <li> reportDate
     *       <li> guidTpkg
     * </ul>
     *
     * @param filePath Path to validated IES1 file
     * @return         Map of values
     */
    public static Map<String, String> readIes1Data(String filePath) throws FileNotFoundException, XMLStreamException {
        XMLStreamReader reader = null;
        FileInputStream inputStream = null;
        Map<String, String> map = new HashMap<>();

        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // This limits which protocols the parser may use to load external DTDs and schemas
            // named inside the receipt.
            inputFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            inputFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
            // A missing file throws here before reader is set, so the finally block has nothing to
            // close.
            inputStream = new FileInputStream(filePath);
            reader = inputFactory.createXMLStreamReader(inputStream);

            while (reader.hasNext()) {
                reader.next();

                // Elements are matched by local name, ignoring case and namespace. If an element
                // repeats, its later values overwrite earlier ones in the map.
                if (reader.isStartElement()
                        && (reader.getLocalName().equalsIgnoreCase(IES1))) {
                    for(int i=0;i<reader.getAttributeCount();i++){
                        // QName.toString() adds "{namespace}" for namespaced attributes, so only
                        // attributes without a namespace match. Attributes that are absent leave
                        // their key out of the map rather than mapping it to null.
                        if (reader.getAttributeName(i).toString().equalsIgnoreCase(UNIQ_ID_IES)) {
                            map.put("guid", reader.getAttributeValue(i));
                        } else if(reader.getAttributeName(i).toString().equalsIgnoreCase(RES_CONTROL)) {
                            map.put("result", reader.getAttributeValue(i));
                        } else if(reader.getAttributeName(i).toString().equalsIgnoreCase(CODE_RES_CONTROL)) {
                            map.put("codeResult", reader.getAttributeValue(i));
                        } else if(reader.getAttributeName(i).toString().equalsIgnoreCase(DATE_CREATE)) {
                            map.put("dateCreate", reader.getAttributeValue(i));
                        }
                    }
                }

                if (reader.isStartElement()
                        && (reader.getLocalName().equalsIgnoreCase(REQV_EDS))) {
                    for(int i=0;i<reader.getAttributeCount();i++){
                        if (reader.getAttributeName(i).toString().equalsIgnoreCase(UNIQ_ID_EDS)) {
                            map.put("guidMsg", reader.getAttributeValue(i));
                        } else if(reader.getAttributeName(i).toString().equalsIgnoreCase(OKUD)) {
                            map.put("okud", reader.getAttributeValue(i));
                        } else if(reader.getAttributeName(i).toString().equalsIgnoreCase(CODE_FORM)) {
                            map.put("codeForm", reader.getAttributeValue(i));
                        } else if(reader.getAttributeName(i).toString().equalsIgnoreCase(DATE_REPORT)) {
                            map.put("reportDate", reader.getAttributeValue(i));
                        }
                    }
                }

                if (reader.isStartElement()
                        && (reader.getLocalName().equalsIgnoreCase(REGISTRATION))) {
                    for(int i=0;i<reader.getAttributeCount();i++){
                        if (reader.getAttributeName(i).toString().equalsIgnoreCase(UNIQ_ID_ISH_TK)) {
                            map.put("guidTpkg", reader.getAttributeValue(i));
                        }
                    }
                }



            }
            reader.close();
        }
        finally {
            closeQuietly(inputStream);
            if (reader != null) {
                reader.close();
            }
        }
        return map;
    }

    /**
     * Method to read some parameters ot IES2:
     * <ul >
     *       <li> guid
     *       <li> result
     *       <li> codeResult
     *       <li> dateCreate
     *       <li> guidMsg
     *       <li> codeForm
     *       <li> okud
     *       <li> reportDate
     *       <li> guidTpkg
     * </ul>
     *
     * @param filePath Path to validated IES2 file
     * @return         Map of values
     */
    public static Map<String, String> readIes2Data(String filePath)  throws FileNotFoundException, XMLStreamException {
        XMLStreamReader reader = null;
        FileInputStream inputStream = null;
        Map<String, String> map = new HashMap<>();

        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            inputFactory.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
            inputStream = new FileInputStream(filePath);
            reader = inputFactory.createXMLStreamReader(inputStream);

            while (reader.hasNext()) {
                reader.next();

                // In IES2 the root element supplies only guid. The result, code and date come from
                // the ДанныеОЭС element further down.
                if (reader.isStartElement()
                        && (reader.getLocalName().equalsIgnoreCase(IES2))) {
                    for(int i=0;i<reader.getAttributeCount();i++){
                        if (reader.getAttributeName(i).toString().equalsIgnoreCase(UNIQ_ID_IES)) {
                            map.put("guid", reader.getAttributeValue(i));
                        }
                    }
                }

                if (reader.isStartElement()
                        && (reader.getLocalName().equalsIgnoreCase(REQV_EDS))) {
                    for(int i=0;i<reader.getAttributeCount();i++){
                        if (reader.getAttributeName(i).toString().equalsIgnoreCase(UNIQ_ID_EDS)) {
                            map.put("guidMsg", reader.getAttributeValue(i));
                        } else if(reader.getAttributeName(i).toString().equalsIgnoreCase(OKUD)) {
                            map.put("okud", reader.getAttributeValue(i));
                        } else if(reader.getAttributeName(i).toString().equalsIgnoreCase(CODE_FORM)) {
                            map.put("codeForm", reader.getAttributeValue(i));
                        } else if(reader.getAttributeName(i).toString().equalsIgnoreCase(DATE_REPORT)) {
                            map.put("reportDate", reader.getAttributeValue(i));
                        }
                    }
                }

                // These keys match the ones readIes1Data fills from its root element, so callers
                // can read both maps the same way.
                if (reader.isStartElement()
                        && (reader.getLocalName().equalsIgnoreCase(DANNYE_EDS))) {
                    for(int i=0;i<reader.getAttributeCount();i++){
                        if (reader.getAttributeName(i).toString().equalsIgnoreCase(RES_CONTROL)) {
                            map.put("result", reader.getAttributeValue(i));
                        } else if(reader.getAttributeName(i).toString().equalsIgnoreCase(CODE_RES_CONTROL)) {
                            map.put("codeResult", reader.getAttributeValue(i));
                        } else if(reader.getAttributeName(i).toString().equalsIgnoreCase(DATE_CREATE)) {
                            map.put("dateCreate", reader.getAttributeValue(i));
                        }
                    }
                }

                if (reader.isStartElement()
                        && (reader.getLocalName().equalsIgnoreCase(REGISTRATION))) {
                    for(int i=0;i<reader.getAttributeCount();i++){
                        if (reader.getAttributeName(i).toString().equalsIgnoreCase(UNIQ_ID_ISH_TK)) {
                            map.put("guidTpkg", reader.getAttributeValue(i));
                        }
                    }
                }
            }
            reader.close();
        }
        finally {
            closeQuietly(inputStream);
            if (reader != null) {
                reader.close();
            }
        }
        return map;
    }

    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            log.warn("ошибка при закрытии файла", e);
        }
    }
}
