/*
 * Runs the CryptCP command-line utility as a child process to sign, encrypt, verify and hash
 * files, building each argument list from the stored settings. An instance is made either from a
 * certificate file, whose SHA-1 thumbprint is computed and validity-checked up front, or directly
 * from a thumbprint string; both paths first require the utility path to name an existing file.
 * Signing, encryption, verification and the static hashFile all go through execute, which masks
 * the PIN in the log and turns process failures into CryptoCPException.
 */
package ru.ixravik.uc.uccontainer.service.lk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.uc.uccontainer.exception.CryptoCPException;
import ru.ixravik.uc.uccontainer.model.dto.api.tpkg.CryptTimestampDto;
import ru.ixravik.uc.uccontainer.utils.SystemUtils;
import ru.ixravik.uc.uccontainer.utils.WebUtil;

public class CryptoCP {

	private static final Logger log = LoggerFactory.getLogger(CryptoCP.class);
	
	private final String cryptCP;
	private final String thumbprint;
	/**
	 * Null when the instance was built from a thumbprint; signFile then falls back to the
	 * -thumbprint option.
	 */
	private final File cert;
	
	/**
	 * May be null; null or a disabled flag means signing without a timestamp.
	 */
	private final CryptTimestampDto cryptTimestampDto;
	
	/**
	 * Optional; null or empty means no -pin option is passed to the utility.
	 */
	private final String pin;
	
	/**
	 * Extra certificates and their thumbprints are filled only by the file-based constructor and
	 * stay null otherwise; encryptFile checks for that null.
	 */
	private List<File> certs;
	private List<String> thumbprints;

	/**
	 * Every check runs before cryptCP and cert are assigned, and thumbprint(cert) parses and
	 * validity-checks the certificate, so an expired or unreadable file makes construction fail.
	 * List.of throws if any extra certificate is null; with no extra files both lists are empty.
	 */
	public CryptoCP(String cryptCP, File cert, String pin, CryptTimestampDto cryptTimestampDto, File... certs) throws CryptoCPException {		
		
		this.cryptTimestampDto = cryptTimestampDto;
	
		checkCryptCPFilePath(cryptCP);
		
		if(cert==null) {
			throw new CryptoCPException("Ошибка КриптоПро, не задан файл сертификата");
		}
		if (!cert.exists() || !cert.isFile()) {
			throw new CryptoCPException("Ошибка КриптоПро, указанный файл сертификата не существует");
		} 
		this.cryptCP = cryptCP;
		this.cert = cert;
		this.pin = pin;
		this.thumbprint = thumbprint(this.cert);
		this.certs = List.of(certs);
		this.thumbprints = thumbprints(certs);
	}

	/**
	 * Rejects null, an empty string, a missing path and a path that names a directory.
	 */
	public static void checkCryptCPFilePath(String cryptcpExePath) throws CryptoCPException {
		if (StringUtils.isEmpty(cryptcpExePath)) {
			throw new CryptoCPException("Путь до утилиты CryptCP не задан.");
		}
		File cryptcpFile = new File(cryptcpExePath);
		if(!(cryptcpFile.exists() && cryptcpFile.isFile())) {
			throw new CryptoCPException("Задан ошибочный путь до утилиты CryptCP. Не найдена программа CryptCP.");			
		}
	}
	
	public static CryptoCP of(String cryptcp, File cert, CryptTimestampDto cryptTimestampDto, File... certs) throws CryptoCPException {
		return new CryptoCP(cryptcp, cert, null, cryptTimestampDto, certs);
	}

	public static CryptoCP of(String cryptcp, File cert, String pin, CryptTimestampDto cryptTimestampDto, File... certs) throws CryptoCPException {
		return new CryptoCP(cryptcp, cert, pin, cryptTimestampDto, certs);
	}
	
	/**
	 * The thumbprint is only checked for emptiness, not matched against any certificate.
	 */
	public CryptoCP(String cryptCP, String thumbprint, String pin, CryptTimestampDto cryptTimestampDto) throws CryptoCPException {		
		this.cryptTimestampDto = cryptTimestampDto;
		this.pin = pin;
		checkCryptCPFilePath(cryptCP);
		
		if(StringUtils.isEmpty(thumbprint)) {
			throw new CryptoCPException("Не задан отпечаток сертификата");		
		}		
		this.cryptCP = cryptCP;
		this.thumbprint = thumbprint;
		this.cert = null;
	}
	
	public static CryptoCP of(String cryptcp, String thumbprint,  CryptTimestampDto cryptTimestampDto) throws CryptoCPException {
		return new CryptoCP(cryptcp, thumbprint, null, cryptTimestampDto);
	}
	
	public static CryptoCP of(String cryptcp, String thumbprint, String pin, CryptTimestampDto cryptTimestampDto) throws CryptoCPException {
		return new CryptoCP(cryptcp, thumbprint, pin, cryptTimestampDto);
	}
	
	/**
	 * Example: detached, a certificate file on Windows, timestamp on and PIN 1234 gives: cryptcp
	 * -sign -der -nochain -detached -f /abs/cert.cer source target -xlongtype1 -cadesTSA url -pin
	 * 1234.
	 */
	public void signFile (String source, String target, boolean detached) throws CryptoCPException {

		boolean isTimestamp = cryptTimestampDto!=null
				&& cryptTimestampDto.getIsTimestampUsed();
		
		// Called even when timestamps are off, in which case it returns an empty string; when they
		// are on it probes the servers and can throw before any process starts.
		String urlTimestamp = getUrlTimestamp(cryptTimestampDto);
		String timestamp = isTimestamp ? "-xlongtype1" : ""; //параметр на определение типа подписи (что бы передать время и данные сертификата)
		String cadesTSA = isTimestamp ? "-cadesTSA" : ""; // параметр на отметку времени
		
		boolean isUsePin = !StringUtils.isEmpty(pin);
		String pinCommand = isUsePin ? "-pin" : "";
		String pinValue = isUsePin ? pin : "";
		//Сборка полной команды
		List<String> command = new ArrayList<>();
		command.add(cryptCP);
		command.add("-sign");
		command.add("-der");
		command.add("-nochain");

		if (detached) {
			command.add("-detached");
		} else {
			command.add("-attached");
		}

		// On Linux the thumbprint is used even if a certificate file was given. Elsewhere isFile
		// is checked again because the file may have been removed after construction.
		if (!isLinux() && cert != null) {
			if (!cert.isFile()) {
				log.error("cert is not file:{}", cert.getAbsolutePath());
				throw new CryptoCPException("Не задан файл сертификата для подписания");
			}
			command.add("-f");
			command.add(cert.getAbsolutePath());
		} else {
			//по отпечатку если на линукс или не задан файл сертификата
			command.add("-thumbprint");
			command.add(thumbprint);				
		}

		command.add(source);
		command.add(target);

		// The three timestamp values are appended together and only when isTimestamp is true, so
		// an empty string is never passed as an argument.
		if (isTimestamp) {
			command.add(timestamp);
			command.add(cadesTSA);
			command.add(urlTimestamp);
		}
		
		// The PIN value must directly follow -pin, because execute masks the element right after
		// the first -pin it finds.
		if(isUsePin) {
			command.add(pinCommand);
			command.add(pinValue);
		}
		
		execute(new ProcessBuilder(command));
		
	}

	/**
	 * возвращает ссылку для тайм-штампа
	 */
	private String getUrlTimestamp(CryptTimestampDto cryptTimestampDto) throws CryptoCPException {
		boolean isTimestamp = cryptTimestampDto!=null
				&& cryptTimestampDto.getIsTimestampUsed();
		
		String urlTimestamp = "";
		if(isTimestamp) {
			
			log.debug("timestamp option is set on.");			
			// A null or empty configured URL falls back to the default URL.
			if(cryptTimestampDto.getTimestampUrl()==null || cryptTimestampDto.getTimestampUrl().isEmpty()) {
				urlTimestamp = cryptTimestampDto.getTimestampUrlDefault();
			} else {
				urlTimestamp = cryptTimestampDto.getTimestampUrl();
			}
			
			log.debug("check life urlTimestamp");
			
			// The chosen URL must answer WebUtil.isSiteAlive; otherwise the spare URL is tried,
			// and a missing or unreachable spare ends with an exception.
			if(WebUtil.isSiteAlive(urlTimestamp)) {
				//продолжаем со назначением основным сервером
			} else {
				log.warn("Timestamp url {} is dead, try use reserve...", urlTimestamp);
				if(cryptTimestampDto.getTimestampSpareUrl()!=null && !cryptTimestampDto.getTimestampSpareUrl().isEmpty()) {
					urlTimestamp = cryptTimestampDto.getTimestampSpareUrl();
					if(WebUtil.isSiteAlive(urlTimestamp)) {
						//продолжаем с назначением резервным сервером
					} else {
						log.warn("Reserve timestamp url {} is dead", urlTimestamp);
						throw new CryptoCPException("Включена опция использования штампа времени, но недоступны все настроенные сервера времени(или сервер по-умолчанию), проверьте настройку: Настройки->Системные настройки->Обмен через ЛК ЕПВВ->Штамп времени.");
					}
				} else {
					log.warn("Reserve not set");
					throw new CryptoCPException("Включена опция использования штампа времени, но недоступен сервер времени(или сервер по-умолчанию), проверьте настройку: Настройки->Системные настройки->Обмен через ЛК ЕПВВ->Штамп времени.");
				}
			}
		}
		return urlTimestamp;
	}
		
	public void encryptFile (String source, String target) throws CryptoCPException{
		encryptFile(source, target, null);
	}
		
	
	/**
	 * A null or empty alg omits -encryptionalg. The instance's own thumbprint is always added
	 * first, then one -thumbprint pair for each extra certificate.
	 */
	public void encryptFile (String source, String target, String alg) throws CryptoCPException{
		
		log.info("encryptFile thumbprint:{}", thumbprint);
		List<String> command = new ArrayList<>();
		Collections.addAll(command, cryptCP, "-encr", "-der", "-nochain");
		if(alg!=null && !alg.isEmpty()) {
			Collections.addAll(command, "-encryptionalg",alg);
		}
		Collections.addAll(command, "-thumbprint",thumbprint);
		if (thumbprints != null) {
			// The loop variable shadows the thumbprint field.
			for (String thumbprint : thumbprints) {
				Collections.addAll(command, "-thumbprint", thumbprint);
			}
		}
		Collections.addAll(command, source, target);	
		log.debug("commend: {}", command);
		execute(new ProcessBuilder(command));
	}

	
	
	public void verifySign (String source, String sign) throws CryptoCPException{
		log.info("verifySign thumbprint:{}", thumbprint);
		// Passes the stored thumbprint, while verifySignNoCert leaves it out of the command.
		execute(new ProcessBuilder(cryptCP, "-verify", "-nochain", "-detached", "-thumbprint", thumbprint, source, sign));
	}
	
	/**
	 * Проверка подписи(sign) без проверки сертификата
	 */
	public void verifySignNoCert (String source, String sign) throws CryptoCPException {
		execute(new ProcessBuilder(cryptCP, "-verify", "-nochain", "-detached", source, sign));
	}
	
	
	/**
	 * Only a copy of the argument list is masked, so the real process still receives the PIN. Only
	 * the first -pin is masked.
	 */
	private static void execute(ProcessBuilder procBuilder) throws CryptoCPException {
		try {
			List<String> logged = new ArrayList<>(procBuilder.command());
			int pinIdx = logged.indexOf("-pin");
			if (pinIdx >= 0 && pinIdx + 1 < logged.size()) {
				logged.set(pinIdx + 1, "***");
			}
			log.info("execute cryptcp util {}", logged);
			SystemUtils.executeProcessWhileAlive(procBuilder);
		} catch (ExecutionException e) {
			// Each known error code found in the message appends its own hint, so one message can
			// collect several hints before being rethrown.
			String mes = e.getMessage();
			if(mes.contains("0x80090010")) {
				mes = mes+"Использование ключа обмена запрещено. Срок действия закрытого ключа истек.";
			}
			if(mes.contains("0x8007065B")) {
				mes = mes+"На сервере Дельта отсутствует действующая лицензия на СКЗИ \"КриптоПро CSP\"";
			}
			if(mes.contains("0xC2110140")) {
				mes = mes+"Лицензия на КриптоПро TSP (OCSP) Client истекла или не была введена.";
			}
			throw new CryptoCPException(mes);
		}		
	}
	
	private static boolean isLinux() {
		log.debug("OS {}", System.getProperty("os.name"));
		// Only an os.name that equals linux, ignoring case, counts as Linux.
		return (System.getProperty("os.name")!=null && System.getProperty("os.name").equalsIgnoreCase("linux"));
	}
	
	/**
	 * Returns the SHA-1 hex of the DER-encoded certificate (40 lowercase characters). Expired or
	 * not-yet-valid certificates keep the cause in the exception; other parse failures throw a
	 * message without the cause; a missing file surfaces as a wrapped IOException.
	 */
	public static String thumbprint(File certFileName) throws CryptoCPException {
		
		try (FileInputStream fis = new FileInputStream(certFileName)) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(fis);
			if (cert != null) {
				cert.checkValidity();
				return DigestUtils.sha1Hex(cert.getEncoded());
			} else {
				throw new IOException("Ошибка чтения файла сертификата.");
			}
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			throw new CryptoCPException("Недействующий сертификат:", e);
		} catch (CertificateException e) {
			throw new CryptoCPException(
					"Загруженный файл не является отпечатком сертификата. Загрузите корректный отпечаток сертификата. ");
		} catch (IOException e) {
			throw new CryptoCPException(e);
		}
	}
	
	/**
	 * Thumbprints keep the order of the files, and the first invalid certificate stops the whole
	 * list.
	 */
	private List<String> thumbprints(File[] certs) throws CryptoCPException {
		List<String> thumbprints = new ArrayList<>();
		for (File file : certs) {
			thumbprints.add(thumbprint(file));
		}
		return thumbprints;
	}

	/**
	 * Хэширование файла
	 * @param cryptCP - путь к утилите
	 * @param file - файл, который нужно засхэшировать
	 * @return - файл с хэшем
	 */
	public static Path hashFile(String cryptCP, Path file, String alg) throws CryptoCPException {

		// The utility is told to write into the source file's directory, so /data/a.xml is
		// expected to produce /data/a.xml.hsh; a directory with that name is rejected before
		// running.
		Path hshPath = Path.of(file.toString() + ".hsh");
		if(hshPath.toFile().exists() && !hshPath.toFile().isFile()) {
			throw new CryptoCPException("Ошибка формирования хэш-файла: присутствует одноименная директория");
		}		
		log.info("make hash file:{}", hshPath, alg);
		// A null or empty alg is replaced with a fixed default algorithm identifier.
		if(alg==null || alg.isEmpty()) {
			alg = "1.2.643.7.1.1.2.2";
		}
		
		execute(new ProcessBuilder(cryptCP, "-hash", "-hex", "-dir", file.getParent().toString(), "-hashalg", alg, file.toString()));
		// The utility's success alone is not trusted; the output file must exist afterwards or an
		// exception is thrown.
		if(hshPath.toFile().exists() && hshPath.toFile().isFile()) {
			return hshPath;
		} else {
			throw new CryptoCPException("Ошибка формирования хэш-файла: файл не сформирован");
		}
	}
	
}
