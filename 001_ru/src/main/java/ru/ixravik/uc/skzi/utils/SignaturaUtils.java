/*
 * Static helpers around the LocalIface signature library: listing profiles, logging or printing
 * certificate fields, formatting timestamps and hex, and moving files to and from mem_blk_t
 * blocks. getAllProfiles must bracket its profile queries between VCERT_InitMinimal and
 * VCERT_Uninitialize on the same LocalIface instance. The print and println pair writes either to
 * the given stream or, when a file name is given, appends CP1251 bytes to that file; every dump
 * method sends its output through them. Times are seconds since the epoch, shown in Moscow time.
 */
package ru.ixravik.uc.skzi.utils;

import Pki1.LocalIface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.uc.skzi.exceptions.InitException;
import ru.ixravik.uc.skzi.exceptions.UninitException;
import ru.ixravik.uc.skzi.model.CertificateDto;

public class SignaturaUtils {

	private final static Logger log = LoggerFactory.getLogger(SignaturaUtils.class);

	/**
	 * Throws even when called through reflection; every member is static.
	 */
	private SignaturaUtils() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Возвращает список всех доступных профилей Сигнатуры.
	 * 
	 * @return список всех доступных профилей в Сигнатуре
	 * @throws InitException   при проблемах с инициализацией
	 * @throws UninitException при проблемах с разламыванием (освобождением ресурсов
	 *                         инициализации)
	 */
	public static List<String> getAllProfiles() throws InitException, UninitException {
		// получение доступных профилей, необходима минимальная инициализация
		LocalIface signatureLibrary = new LocalIface();
		// A non-zero return code is a failure; its text and an 8-digit hex code go into the
		// exception, so 255 reads as 0x000000FF.
		int uiRetCode = signatureLibrary.VCERT_InitMinimal();
		if (uiRetCode != 0) {
			String err = "Ошибка при получении списка всех доступных профилей Сигнатуры. Ошибка инициализации (InitMinimal): "+ signatureLibrary.VCERT_GetErrorText(uiRetCode)+" (0x"+SignaturaUtils.dumpHex(uiRetCode, 8)+")";
			log.error(err);
			throw new InitException(err);
		}

		// One-element array used as an out-parameter: each query fills slot 0 with the profile at
		// that index, or null when no profile is left.
		String[] sProfiles = new String[1];
		List<String> list = new ArrayList<String>();
		int index = 0;
		// Indexes count up from 0 and the loop stops at the first null, so an empty registry
		// yields an empty list.
		do {
			signatureLibrary.VCERT_QueryRegistryProfile(sProfiles, 1000,
					index);
			if (sProfiles[0] != null) {
				list.add(sProfiles[0]);
				index++;
			}
		} while (sProfiles[0] != null);

		// Releases what InitMinimal set up; it is reached only when initialization succeeded.
		uiRetCode = signatureLibrary.VCERT_Uninitialize();
		if (uiRetCode != 0) {
			String err = "Ошибка при получении списка всех доступных профилей Сигнатуры. Ошибка инициализации (InitMinimal): "+ signatureLibrary.VCERT_GetErrorText(uiRetCode)+" (0x"+SignaturaUtils.dumpHex(uiRetCode, 8)+")";
			log.error(err);
			throw new UninitException(err);
		}
		
		log.info("Найденные профили: {}",list);
		return list;
	}

	public static void compress(String fileData, String fileOut) throws IOException {
		try (FileInputStream fis = new FileInputStream(fileData);
				FileOutputStream fos = new FileOutputStream(fileOut); GZIPOutputStream gzipOS = new GZIPOutputStream(fos)) {
			byte[] buffer = new byte[32 * 1024];
			int len;
			while ((len = fis.read(buffer)) != -1) {
				gzipOS.write(buffer, 0, len);
			}
		}
	}

	/**
	 * Logs only non-null fields and non-zero timestamps; a zero is skipped because convertDateTime
	 * would turn it into the current time. A null certificate logs nothing.
	 */
	public static void dumpCertificate(LocalIface.certificate_t pcert) {
		if (pcert != null) {
			if (pcert.serialNumber != null) {
				log.info("Серийный номер..............: "+pcert.serialNumber);
			}
			if (pcert.issuer != null) {
				log.info("Издатель....................: "+pcert.issuer);
			}
			if (pcert.subject != null) {
				log.info("Владелец....................: "+pcert.subject);
			}
			if (pcert.notBeforeEx != 0) {
				log.info("Действителен с..............: "+convertDateTime(pcert.notBeforeEx,""));
			}
			if (pcert.notAfterEx != 0) {
				log.info("Действителен по..............: "+convertDateTime(pcert.notAfterEx,""));
			}
			if (pcert.subjectAltName != null && pcert.subjectAltName.organizationName != null) {
				log.info("  Организация...............: "+pcert.subjectAltName.organizationName);

			}
			if (pcert.keyId != null) {
				log.info("Идентификатор ключа.........: "+ pcert.keyId);
			}
			if (pcert.notBeforePrivateEx != 0) {
				log.info("Ключ действителен с..............: "+convertDateTime(pcert.notBeforePrivateEx,""));
			}
			if (pcert.notAfterPrivateEx != 0) {
				log.info("Ключ действителен по.............: "+convertDateTime(pcert.notAfterPrivateEx,""));
			}
			if (pcert.algorithm != null) {
				log.info("Алгоритм ключа проверки ЭП..: "+pcert.algorithm);
			}
			log.info("");
		}
	}

	public static void println(PrintStream stream, String str, String file) throws IOException {
		if (file == null)
			stream.println(str);
		else
			try (FileOutputStream fio = new FileOutputStream(new File(file), true)) {
				// Appends CRLF and encodes in CP1251; the file is opened in append mode and closed
				// on each call.
				str += "\r\n";
				fio.write(str.getBytes("CP1251"));
			}
	}

	public static void dumpTime(PrintStream stream, long time, String format, String text, String file)
			throws IOException {
		// The time is in seconds, so it is multiplied by 1000 for Date; 0 stands for the current
		// moment.
		Date date = new Date(time * 1000);
		if (time == 0)
			date = new Date();
		else
			date = new Date(time * 1000);
		SimpleDateFormat f = null;
		// The format must not be null; an empty one selects the default pattern, whose day and
		// month names follow the default locale.
		if (format.isEmpty())
			f = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");
		else
			f = new SimpleDateFormat(format);
		TimeZone timeZone = TimeZone.getTimeZone("Europe/Moscow");
		f.setTimeZone(timeZone);
		// Output is the optional text prefix, then the date, then CRLF.
		if (text.isEmpty()) {
			print(stream, f.format(date), file);
			print(stream, "\r\n", file);
		} else {
			print(stream, text + f.format(date), file);
			print(stream, "\r\n", file);
		}
	}

	public static String convertDateTime(long time) {
		return convertDateTime(time, "");
	}

	/**
	 * Seconds since the epoch are rendered in Moscow time; an empty format gives dd.MM.yyyy
	 * HH:mm:ss, and a time of 0 gives the current moment.
	 */
	public static String convertDateTime(long time, String format) {
		Date date = new Date(time * 1000);
		if (time == 0)
			date = new Date();
		else
			date = new Date(time * 1000);
		SimpleDateFormat f = null;
		if (format.isEmpty())
			f = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		else
			f = new SimpleDateFormat(format);
		TimeZone timeZone = TimeZone.getTimeZone("Europe/Moscow");
		f.setTimeZone(timeZone);
		return f.format(date);
	}

	/**
	 * Same output as dumpTime, but uses convertDateTime, so the default pattern is the numeric
	 * dd.MM.yyyy HH:mm:ss.
	 */
	public static void dumpTimeClassic(PrintStream stream, long time, String format, String text, String file)
			throws IOException {
		if (text.isEmpty()) {
			print(stream, convertDateTime(time, format), file);
			print(stream, "\r\n", file);
		} else {
			print(stream, text + convertDateTime(time, format), file);
			print(stream, "\r\n", file);
		}
	}

	/**
	 * Short form: only organization and description, each line prefixed by identStr; a null name
	 * prints nothing.
	 */
	public static void dumpAlternativeName(PrintStream stream, String identStr, LocalIface.altname_t paltname,
			String file) throws IOException {
		if (paltname != null) {
			if (paltname.organizationName != null) {
				println(stream, identStr + "  Организация...............: " + paltname.organizationName, file);
			}
			if (paltname.description != null) {
				println(stream, identStr + "  Описание..................: " + paltname.description, file);
			}
		}
	}

	/**
	 * Prints each non-null alternative-name field on its own line, in a fixed order.
	 */
	public static void dumpAlternativeNameFull(PrintStream stream, String identStr, LocalIface.altname_t paltname,
			String file) throws IOException {
		if (paltname != null) {
			if (paltname.emailAddress != null)
				println(stream,
						identStr + "  Почтовый адрес RFC822.....: " + paltname.emailAddress, file);
			if (paltname.DNS != null)
				println(stream, identStr + "  DNS имя...................: " + paltname.DNS, file);
			if (paltname.URI != null)
				println(stream, identStr + "  Ссылка URL................: " + paltname.URI, file);
			if (paltname.IP != null)
				println(stream, identStr + "  IP адрес..................: " + paltname.IP, file);
			if (paltname.organizationName != null)
				println(stream,
						identStr + "  Организация...............: " + paltname.organizationName, file);
			if (paltname.registredAddress != null)
				println(stream,
						identStr + "  Название улицы, номер дома: " + paltname.registredAddress, file);
			if (paltname.surname != null)
				println(stream, identStr + "  Фамилия...................: " + paltname.surname, file);
			if (paltname.businessCategory != null)
				println(stream,
						identStr + "  Должность.................: " + paltname.businessCategory, file);
			if (paltname.telephoneNumber != null)
				println(stream,
						identStr + "  Номер телефона............: " + paltname.telephoneNumber, file);
			if (paltname.description != null)
				println(stream, identStr + "  Описание..................: " + paltname.description, file);

			if (paltname.account_number != null)
				println(stream,
						identStr + "  Номер расчетного счета....: " + paltname.account_number, file);
			if (paltname.bank_id != null)
				println(stream,
						identStr + "  Банковский идентиф. код...: " + paltname.bank_id, file);
			if (paltname.physicalDelivery != null)
				println(stream,
						identStr + "  Почтовый адрес............: " + paltname.physicalDelivery, file);
			if (paltname.exchange_address != null)
				println(stream,
						identStr + "  Адрес Exchange............: " + paltname.exchange_address, file);
			if (paltname.notes_address != null)
				println(stream,
						identStr + "  Адрес Notes...............: " + paltname.notes_address, file);
		}
	}

	/**
	 * Метод для отладочного вывода содержимого field
	 * 
	 * @param stream stream for dump
	 * @param field  field to dump
	 * @param length lenght
	 * @param file   file name
	 * @throws IOException .
	 */
	public static void dumpBuffer(PrintStream stream, byte[] field, int length, String file) throws IOException {
		int i = 0;
		// length must not exceed field.length; a null field prints nothing, not even a newline.
		while (field != null && i < length) {
			String buf = SignaturaUtils.dumpHex(field[i] & 0xFF, 2);
			print(stream, buf, file);
			// Every byte but the last is followed by a colon, so the bytes {0x01, 0xAB, 0x10}
			// print as 01:AB:10 then CRLF.
			if (i != length - 1)
				print(stream, ":", file);
			i++;
			// Breaks the line after every 32 bytes; at such a break the colon stays before the
			// CRLF.
			if (i % 32 == 0) {
				print(stream, "\r\n", file);
			}
		}
		// Ends a partial final line; a full 32-byte line already ended with CRLF.
		if (i % 32 != 0) {
			print(stream, "\r\n", file);
		}
	}

	/**
	 * Метод для отображения числового параметра в виде шестнадцатиричной цифры
	 * 
	 * @param value value to dump
	 * @param count numeric format
	 * @return Dumped string
	 */
	public static String dumpHex(int value, int count) {
		String buffer;
		// Negative values give all eight hex digits of their two's complement, so -1 yields
		// FFFFFFFF.
		buffer = Integer.toHexString(value).toUpperCase();
		// Pads on the left with zeros to count digits: dumpHex(255, 4) gives 00FF; longer values
		// are not cut.
		while (buffer.length() < count)
			buffer = "0" + buffer;
		return buffer;
	}

	public static void print(PrintStream stream, String str, String file) throws IOException {
		if (file == null)
			stream.print(str);
		else
			try (FileOutputStream fio = new FileOutputStream(new File(file), true)) {
				fio.write(str.getBytes("CP1251"));
			}
	}

	/**
	 * pcert must not be null. Each timestamp is formatted in Moscow time and parsed back, keeping
	 * only the calendar day, so a time of 0 becomes today's date.
	 */
	public static CertificateDto convertCertToDto(LocalIface.certificate_t pcert) {
		CertificateDto dto = new CertificateDto();
		dto.setKeyId(pcert.keyId);
		dto.setCertName(pcert.subject);
		dto.setOrgName(pcert.subjectAltName != null ? pcert.subjectAltName.organizationName : null);
		dto.setIssuer(pcert.issuer);
		DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
		String stringDate = SignaturaUtils.convertDateTime(pcert.notBeforeEx);
		LocalDate date = LocalDate.parse(stringDate, dateFormat);
		dto.setCertDateFrom(date);
		stringDate = SignaturaUtils.convertDateTime(pcert.notAfterEx);
		date = LocalDate.parse(stringDate, dateFormat);
		dto.setCertDateTo(date);
		stringDate = SignaturaUtils.convertDateTime(pcert.notBeforePrivateEx);
		date = LocalDate.parse(stringDate, dateFormat);
		dto.setKeyDateFrom(date);
		stringDate = SignaturaUtils.convertDateTime(pcert.notAfterPrivateEx);
		date = LocalDate.parse(stringDate, dateFormat);
		dto.setKeyDateTo(date);
		return dto;
	}

	public static void mapFile(String path, LocalIface.mem_blk_t mem) throws IOException {
		File file = new File(path);
		try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
				FileChannel channel = randomAccessFile.getChannel();) {
			// Maps the whole file read-only; a file over Integer.MAX_VALUE bytes cannot be mapped
			// in one piece.
			MappedByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
			buf.rewind();
			// Copies the mapping into a new array, so mem.len equals the file size and mem.buf no
			// longer depends on the mapping.
			mem.buf = new byte[buf.remaining()];
			mem.len = buf.remaining();
			buf.get(mem.buf);
		}
	}

	public static void writeMemToFile(String outPath, LocalIface.mem_blk_t mem) throws IOException {
		try (FileOutputStream file = new FileOutputStream(outPath);) {
			// Writes all of mem.buf whatever mem.len says, and overwrites any existing file.
			file.write(mem.buf);
		}
	}

	public static String memBlkToString(LocalIface.mem_blk_t blk, boolean utf) {
		// Decodes the first len - 1 bytes, so the last byte counted in len is left out; a length
		// of 0 or 1, or a null buffer, gives an empty string.
		if (blk.len > 1 && blk.buf != null) {
			
			return new String(blk.buf, 0, blk.len - 1, Charset.forName(utf ? "UTF-8" : "CP1251"));
		}
		return "";
	}

}
