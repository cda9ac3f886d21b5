package ru.ixravik.uc.skzi;

import com.sun.org.apache.xml.internal.security.Init;
import com.sun.org.apache.xml.internal.security.c14n.Canonicalizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import ru.ixravik.uc.skzi.exceptions.InitException;
import ru.ixravik.uc.skzi.exceptions.SignException;
import ru.ixravik.uc.skzi.model.RepAttachment;
import ru.ixravik.uc.skzi.model.RepInfo;
import ru.ixravik.uc.skzi.model.TKPart;

public class TK {
	
	private static final Logger log = LoggerFactory.getLogger(TK.class);
	private static final String WINDOWS_1251 = "windows-1251";
	private Integer partNum = 1; // TK.ЧастьПакета.НомерЧасти
	private Integer partCnt; // TK.ЧастьПакета.КоличЧастей
	private String tkFileName; // наименование файла ТК
	private String tkFormCode; // код формы для имени файла ТК

	// TK.@*
	private String tkNs = "urn:cbr-ru:tk:v1.3";
	private String tkSender = "КО.912";
	private String tkReceiver = "ТУ.45";
	private String tkTask = "МПСО";
	private String tkDateTime; // @ДатаВремяТК
	// содержимое ЭС кодируется в BASE64 и разбивается на части по 1Мб
	
	private static final int MAX_PART_SIZE = 1024*1024; // 1Mb = 1048576
	private List<TKPart> tkPartList; // список частей ТК для подготовки ТК.Файл
	/**
	 * Путь к файлу из которого будет читаться информация для ТК
	 */
	private String pathFrom;
	
	/**
	 * Путь к файлу в который будет записываться информация из ТК
	 */
	private String pathTo;
	
	/**
	 * Путь к файлу из которого будет читаться информация для ТК
	 * @param value - путь к файлу
	 */
	public void setPathFrom(String value) {
		pathFrom = value;
	}
	
	/**
	 * Путь к файлу в который будет записываться информация из ТК
	 * @param value - путь к файлу
	 */
	public void setPathTo(String value) {
		pathTo = value;
	}

	public String getTkFileName() { return tkFileName; }
	
	/**
	 * Преобразует исходную строку в транслит, заменяя '.' и ':' на '-'
	 * @param input - исходная строка
	 * @return строка в транслите
	 */
	private static String translitRusToEng(String input){
		String toDecode = input;
		String[] rusABC = new String[]{"А","Б","В","Г","Д","Е","Ё","Ж","З","И","Й",
				"К","Л","М","Н","О","П","Р","С","Т","У","Ф","Х","Ц","Ч","Ш","Щ","Ы",
				"Э", "Ю", "Я"
		};
		String[] engABC = new String[]{"A","B","B","G","D","E","YO","ZH","Z","I","J",
				"K","L","M","N","O","P","R","S","T","U","F","KH","C","CH",
				"SH","SCH","Y","E","YU","YA"
		};
		// Only upper-case letters in the table are replaced; other characters pass through
		// unchanged. The '.' and ':' replacements give the same result on every pass.
		for (int i = 0; i < rusABC.length; i++){
			toDecode = toDecode.replace(rusABC[i], engABC[i]);
			toDecode = toDecode.replace(".", "-");
			toDecode = toDecode.replace(":", "-");
			}
		return toDecode;
	}
	
	/**
	 * Создает имя файла TK, если в TK только одна часть
	 * то имя файла формируется без информации о наличии частей
	 * @return имя файла TK
	 */
	public String createTkFileName() {
		//TK_FORMCODE_KO-Num_YYYY-MM-DDThh-mm-ss[_NNN].xml
		String s = "TK_" + tkFormCode + "_" + tkSender + "_" + tkDateTime;
		if (partCnt > 1)
			s += "_" + String.format("%03d", partNum);
		// Transliteration runs after the suffix is added, so "КО.912" in the name becomes "KO-912"
		// and the colons of the time become dashes.
		s = translitRusToEng(s);
		s = s + ".xml";

		return s;
	}

	/**
	 * Заполняет поля RepInfo
	 * Производит проверку полученной информации
	 * @param filePath - Path к файлу
	 * @return RepInfo
	 * @throws Exception Ошибки
	 */
	public RepInfo readRepAttributes(Path filePath) throws Exception {
		log.info("filePath = " + filePath);
		RepInfo repInfo = new RepInfo();
		repInfo.setAttachment(new ArrayList<RepAttachment>(100));
		List<RepAttachment> att = new ArrayList<RepAttachment>(100);

		String attFileName = null;
		long attFileSize = 0;
		boolean hasAttachments = false;
		try (FileInputStream fis = new FileInputStream(pathFrom + filePath.getFileName().toString())) {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// The file is opened as pathFrom + bare file name, so the directory part of filePath
			// is ignored and pathFrom must end with a separator.
			XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(filePath.getFileName().toString(), fis);

			repInfo.setFileName(filePath.getFileName().toString());

			while (xmlReader.hasNext()) {
				// The first event is START_DOCUMENT; stepping once reaches the root element, whose
				// local name is taken as the ES code and whose attributes supply КодФормы.
				if (xmlReader.getEventType() == XMLEvent.START_DOCUMENT) {
					xmlReader.next();
					if (xmlReader.isStartElement()) {
						repInfo.setKodEs(xmlReader.getLocalName());
						if (xmlReader.getAttributeCount() > 0) {
							for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
								if (xmlReader.getAttributeName(i).toString().equals("КодФормы")) {
									repInfo.setKodForm(xmlReader.getAttributeValue(i));
								}
							}
						}
					}
				}
				xmlReader.next();
				if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Составитель")) {
					if (xmlReader.getAttributeCount() > 0) {
						for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
							if (xmlReader.getAttributeName(i).toString().equals("ВидОрг")) {
								repInfo.setVidOrg(xmlReader.getAttributeValue(i));
							} else if (xmlReader.getAttributeName(i).toString().equals("КодОрг")) {
								repInfo.setKodOrg(xmlReader.getAttributeValue(i));
							}
						}
					}
				}
				// An attachment is recorded only when ИнфФайл carries attributes. Its name must be
				// non-empty and stay inside the report directory, and its КолБайт must be
				// non-empty and parse as a long.
				if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("ИнфФайл")) {
					hasAttachments = true;
					if (xmlReader.getAttributeCount() > 0) {
						for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
							if (xmlReader.getAttributeName(i).toString().equals("ИмяФайла")) {
								if (xmlReader.getAttributeValue(i).isEmpty()) {
									throw new Exception("Атрибут 'ИмяФайла' не заполнен.");
								}
								attFileName = xmlReader.getAttributeValue(i);
								if (!isInsideBaseDir(attFileName)) {
									throw new Exception("Недопустимое значение атрибута 'ИмяФайла': " + attFileName);
								}
							} else if (xmlReader.getAttributeName(i).toString().equals("КолБайт")) {
								if (xmlReader.getAttributeValue(i).isEmpty()) {
									throw new Exception("Невозможно прочитать атрибут 'КолБайт'.");
								}
								attFileSize = Long.parseLong(xmlReader.getAttributeValue(i));

							}
						}
						att.add(new RepAttachment(attFileName, attFileSize));
					}
				}
			}
		} catch (FileNotFoundException | XMLStreamException ex) {
			ex.printStackTrace();
			throw ex;
		}
		if (repInfo.getKodForm().isEmpty())
			throw new Exception("Не найден атрибут 'КодФормы' в файле " + filePath.getFileName().toString());
		if (repInfo.getVidOrg().isEmpty() && repInfo.getKodOrg().isEmpty())
			throw new Exception("В файле " + filePath.getFileName().toString() + " не найден тэг 'Составитель'");
		// Attachment files are checked only when at least one ИнфФайл element was seen.
		if (hasAttachments) {
			repInfo.setAttachment(att);
			checkAttachments(repInfo);
		}
		return repInfo;
	}

	/**
	 * Проверяет, что имя файла вложения указывает внутрь каталога отчета
	 * @param name - имя файла вложения
	 * @return true, если путь не выходит за пределы каталога
	 */
	private static boolean isInsideBaseDir(String name) {
		// The name is normalized before testing: "a/../../x" becomes "../x" and is rejected, while
		// "sub/f.xml" passes. A non-null root also rejects rooted names that are not absolute.
		Path p = Paths.get(name).normalize();
		return !p.isAbsolute() && p.getRoot() == null && !p.startsWith("..");
	}

	/**
	 * Проверка вложений в отчете
	 * @param info - структура, содержащая информацию об отчете
	 * @throws Exception Ошибки
	 */
	private void checkAttachments(RepInfo info) throws Exception {
		List<RepAttachment> attachments = info.getAttachment();
		for (RepAttachment repAtt : attachments) {
			if (!Files.exists(Paths.get(pathFrom + repAtt.getFileName())))
				throw new Exception("Файл " + pathFrom + repAtt.getFileName() + " не найден");
			// The size on disk must equal КолБайт exactly.
			if (Files.size(Paths.get(pathFrom + repAtt.getFileName())) != repAtt.getFileSize())
				throw new Exception("Размер файла " + pathFrom + repAtt.getFileName() + " не соответствует ОЭС /"
						+ Files.size(Paths.get(pathFrom + repAtt.getFileName())) + "/"
						+ repAtt.getFileSize());
		}
	}

	/**
	 * Нормализация исходного файла ТК 
	 * @param tmpFile - временный файл для сохранения нормализованного ТК
	 * @throws Exception
	 * @throws NoClassDefFoundError
	 */
	public void normalizeTK(File tmpFile) throws Exception, NoClassDefFoundError {
		// 1. разбор и normalizeDocument
		try {
			File xmlFile = new File(tkFileName);
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setIgnoringElementContentWhitespace(true);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			// The parsed tree is discarded, so this step only makes malformed XML fail early.
			// SAXException is not caught here and reaches the caller.
			Document doc = documentBuilder.parse(xmlFile);
			doc.normalizeDocument();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// 2. Canonicalize
		Init.init();
		Canonicalizer canon = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
		// The canonical form is computed from the file bytes on disk, so the writer must be
		// flushed before this call.
		java.io.ByteArrayOutputStream canonOut = new java.io.ByteArrayOutputStream();
		canon.canonicalize(Files.readAllBytes(Paths.get(tkFileName)), canonOut, false);
		byte[] canonXmlBytes = canonOut.toByteArray();
		// сохраняем нормализованный файл во временном файле
		try (FileOutputStream fos = new FileOutputStream(pathTo + tmpFile.getName())) {
			fos.write(canonXmlBytes);
			fos.flush();
		}
	}

	/**
	 * Вставка в сформированный xml ТК, подпись шифром сигнатуры
	 * @param tmpFileName - путь к нормализованному временному файлу ТК
	 * @throws Exception ошибки
	 */
	public void addSignToTK(String tmpFileName) throws Exception {
		try {
			File xmlFile = new File(tmpFileName);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(xmlFile);
			// The КА element is appended after signing, so the signature covers the canonical
			// document without it.
			Element elem = doc.createElement("КА");
			elem.setAttribute("УстановленКА", "Сигнатура");
			elem.setTextContent(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(tkFileName + ".ca"))));

			doc.getElementsByTagName("ТК").item(0).appendChild(elem);

			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, WINDOWS_1251);
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, new StreamResult(new File(tkFileName)));
		} catch (ParserConfigurationException | SAXException | IOException ex) {
			log.error("", ex);
			throw ex;
		} finally {
			// The .ca file is removed even when embedding fails.
			if (Files.exists(Paths.get(tkFileName + ".ca")))
				Files.delete(Paths.get(tkFileName + ".ca"));
		}
	}
	
	/**
	 * Заполняет структуру Part информацией о файле
	 * @param partFileNameList - список частей ТК
	 * @param fileName - имя файла
	 * @param info - структура RepInfo
	 * @throws IOException
	 */
	public void fillTKPartList(List<String> partFileNameList, String fileName, RepInfo info) throws IOException{
		// All chunks of one source file share one GUID, so the receiver can join them.
		String oesGuid = UUID.randomUUID().toString();
		for (String partFileName : partFileNameList) {
			TKPart tpa = new TKPart();
			tpa.setFileName(fileName);
			tpa.setPartFileName(partFileName);
			tpa.setOesGuid(oesGuid);
			tpa.setRepInfo(info);
			// The size recorded is that of the base64 chunk in pathTo, not of the source file.
			BasicFileAttributes attr = Files.readAttributes(new File(pathTo + partFileName).toPath(), BasicFileAttributes.class);
			tpa.setFileSize(attr.size());
			tkPartList.add(tpa);
		}
	}

	/**
	 * Создание xml ТК файла 
	 * @param infoList - список структур, содержащих информацию об отчетах для включения в ТК
	 * @param sig - ссылка на класс обеспечивающий шифрование
	 */
	public void createTK(List<RepInfo> infoList, Signature sig) {
		tkPartList = new ArrayList<TKPart>(100);
		try {
			// если отчет один, берем его код формы, иначе MULTIFORM
			if (infoList.size() == 1)
				tkFormCode = infoList.get(0).getKodForm();
			else
				tkFormCode = "MULTIFORM";
			
			for (RepInfo info : infoList) {
				// для каждого файла
				List<String> partFileNameList = splitFile(pathTo + info.getFileName(), MAX_PART_SIZE);
				fillTKPartList(partFileNameList, info.getFileName(), info);
				for (RepAttachment fileAtt : info.getAttachment()) {
					partFileNameList = splitFile(pathTo + fileAtt.getFileName(), MAX_PART_SIZE);
					fillTKPartList(partFileNameList, fileAtt.getFileName(), info);
				}
			}
			// определяем partNum для TKPart
			// TK.ЧастьПакета.КоличЧастей - количество частей ТК
			partCnt = 1;
			long sizeCnt = 0;
			for (TKPart tpa : tkPartList) {
				if (sizeCnt + tpa.getFileSize() > MAX_PART_SIZE) {
					sizeCnt = 0;
					partCnt++;
				}
				tpa.setPartNum(partCnt);
				sizeCnt += tpa.getFileSize();
			}

			// The block id is not reset per TK file, so it stays unique across the whole package.
			int dataBlockId = 1; // идентификатор блока данных
			// @УникИдПакета атрибут должен быть одинаковым для всех частей
			String idPackage = UUID.randomUUID().toString();
			// создаем XML файл с частью ТК
			for (int i = 1; i <= partCnt; i++) {
				// TK.ЧастьПакета.НомерЧасти
				partNum = i;
				// время подготовки ТК
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				Date date = new Date(System.currentTimeMillis());
				// The time is taken per part with one-second resolution. Parts written within the
				// same second are still told apart by the _NNN suffix.
				tkDateTime = formatter.format(date);
				// имя самого файла
				tkFileName = pathTo + createTkFileName();
				
				// стартуем XMLStreamWriter
				XMLOutputFactory factory = XMLOutputFactory.newInstance();
				try (FileOutputStream tkOut = new FileOutputStream(new File(tkFileName))) {
				XMLStreamWriter writer = factory.createXMLStreamWriter(tkOut, WINDOWS_1251);
				writer.writeStartDocument(WINDOWS_1251, "1.0");

				// TK
				writer.writeStartElement("ТК");
				writer.writeAttribute("xmlns", tkNs);
				writer.writeAttribute("ОтправительТК", tkSender);
				writer.writeAttribute("ПолучательТК", tkReceiver);
				writer.writeAttribute("ИмяЗадачи", tkTask);
				writer.writeAttribute("ДатаВремяТК", tkDateTime);
				// уникальный идентификатор каждого файла ТК
				String tkGuid = UUID.randomUUID().toString();
				writer.writeAttribute("УникИдТК", tkGuid);
				
					// ЧастьПакета
					writer.writeStartElement("ЧастьПакета");
					writer.writeAttribute("НомерЧасти", partNum.toString());
					// количество частей
					writer.writeAttribute("КоличЧастей", Integer.toString(partCnt));
					// пакет может состоять из нескольких частей
					// каждый ТК файл должен содержать идентичное гуид в дополнение
					// к разным частям информации содержащейся внутри
					// то есть это "номер пакета функциональной задачи"
					writer.writeAttribute("УникИдПакета", idPackage);
					writer.writeEndElement();
				
					for (TKPart tpa : tkPartList) {
						if (tpa.getPartNum() == i) {
							try {
							// для каждой части создаем Данные
							writer.writeStartElement("ДанныеТК"); // ДанныеТК
							writer.writeAttribute("ИдДанныхТК", Integer.toString(dataBlockId++));
							
								// ЭС
								writer.writeStartElement("ЭС");
								// The report's own chunks are marked ОЭС, and chunks of its
								// attachments are marked ЭД.
								if (tpa.getRepInfo().getAttachment().isEmpty() || tpa.getFileName().equals(tpa.getRepInfo().getFileName())) 
									writer.writeAttribute("Содержит", "ОЭС");
								else 
									writer.writeAttribute("Содержит", "ЭД");
								writer.writeAttribute("ВидОрг", tpa.getRepInfo().getVidOrg());
								writer.writeAttribute("КодОрг", tpa.getRepInfo().getKodOrg());
								writer.writeAttribute("КодЭС", tpa.getRepInfo().getKodEs());
								writer.writeAttribute("ФорматЭС", "XML");
								writer.writeAttribute("ШифрованиеЭС", "Сигнатура"); 
								writer.writeAttribute("ИмяФайлаЭС", tpa.getFileName());
								writer.writeAttribute("УникИдЭС", tpa.getOesGuid());
								// Base64 text is pure ASCII. A full chunk of 1048576 characters is
								// a multiple of 4, so it holds whole base64 groups.
								writer.writeCharacters(Files.readString(Paths.get(pathTo + tpa.getPartFileName()), StandardCharsets.US_ASCII));
								writer.writeEndElement(); // ЭС END
								
								// КА
								writer.writeStartElement("КА");
								writer.writeAttribute("УстановленКА", "Сигнатура");
								// This embeds the signature of the whole source file, which must
								// already exist as pathTo + name + ".ca". A failure here is
								// printed and stops building the TK.
								writer.writeCharacters(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(pathTo + tpa.getFileName() + ".ca")))); // подпись всего файла целиком
								writer.writeEndElement(); // КА END
								
							writer.writeEndElement(); // ДанныеТК END
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
								}
						}
					}

		        writer.writeEndElement(); // ТК END
				// Flushing is needed because normalizeTK reads the TK file back from disk.
				writer.flush();
				writer.close();
				}
				// создаем временный файл для нормализации вывода
				File tmpFile = File.createTempFile(tkFileName, ".tmp", new File(pathTo));
				normalizeTK(tmpFile);
				// подписываем нормализованный временный файл, подпись сохраняется в tkFileName.ca
				sig.signFile(pathTo + tmpFile.getName(), tkFileName + ".ca");
				addSignToTK(pathTo + tmpFile.getName());
				Files.delete(tmpFile.toPath());
				}

		} catch (FileNotFoundException e) {
			log.error("файл не найден", e);
		} catch (SAXException e) {
			log.error("ошибка парсинга xml", e);
		} catch (IOException e) {
			log.error("ошибка ввода/вывода", e);
		} catch (InitException e) {
			log.error("ошибка инициализации", e);
		} catch (SignException e) {
			log.error("ошибка ЭЦП", e);
		} catch (ParserConfigurationException e) {
			log.error("", e);
		} catch (XMLStreamException e) {
			log.error("", e);
		} catch (Exception e) {
			log.error("", e);
		} finally {
			// Cleanup runs even on failure. It also deletes the source-file signatures, so another
			// createTK run needs them produced again.
			deleteTempFiles();
		}
	}

	/**
	 * Удаляет вспомогательные файлы 
	 */
	private void deleteTempFiles() {
		try {
			if (Files.exists(Paths.get(tkFileName + ".ca")))
				Files.delete(Paths.get(tkFileName + ".ca"));
			// Only the signature and temp names derived from the last TK file name are covered
			// here. Chunk files and source .ca files are removed through tkPartList.
			if (Files.exists(Paths.get(tkFileName + ".tmp")))
				Files.delete(Paths.get(tkFileName + ".tmp"));
			for (TKPart tpa : tkPartList) {
				if (Files.exists(Paths.get(pathTo + tpa.getPartFileName())))
					Files.delete(Paths.get(pathTo + tpa.getPartFileName()));
				if (Files.exists(Paths.get(pathTo + tpa.getFileName() + ".ca")))
					Files.delete(Paths.get(pathTo + tpa.getFileName() + ".ca"));
				}
		} catch (Exception e) {
			log.error("Ошибка удаления вспомогательных файлов");
		}

		
	}

	/**
	 * Кодирует в BASE64 указанный файл и разбивает его 
	 * на фрагменты указанного размера
	 * Возвращает список имен фрагментов
	 * @param fileName - имя файла
	 * @param maxSize - максимальный размер фрагмента
	 * @return список имен фрагментов
	 * @throws IOException
	 */
	public List<String> splitFile(String fileName, int maxSize)
			throws IOException {
		List<String> parts = new ArrayList<String>(100);
		byte[] buf = new byte[maxSize];
		// кодируем в BASE64
		try (FileWriter nFile = new FileWriter(fileName + ".tmp")) {
			// The whole file is read into memory and written out as one base64 line.
			nFile.write(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(fileName))));
		}
		
		// читаем получившийся файл и разбиваем его на фрагменты
		try (FileInputStream fs = new FileInputStream(fileName + ".tmp")) {
			int n = 0;
			// An empty source file yields no chunks and so no data block in the TK.
			while ((n = fs.read(buf, 0, buf.length)) > 0) {
				// The last four characters of the name are cut off, as for ".xml", giving names
				// such as "report_<uuid>.tmp".
				File partFile = new File(fileName.substring(0, fileName.length() - 4) 
						+ "_" + UUID.randomUUID().toString() + ".tmp");
				String partFileName = partFile.getName();
				// Only bare names are returned, and callers prefix them with pathTo, so fileName
				// must lie in pathTo.
				parts.add(partFileName);
				try (FileOutputStream fsDst = new FileOutputStream(partFile)) {
					fsDst.write(buf, 0, n);
				}
			}
		} finally {
			// The intermediate base64 file is always deleted, including when chunking fails.
			Files.delete(Paths.get(fileName + ".tmp"));
		}
		return parts;
	}

}
