package ru.ixravik.uc.uccontainer.trayicon.service;

import com.sun.jna.Platform;

import java.awt.Desktop;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;

/**
 * Builds a mailto link with a fixed recipient and a subject that ends with the project version. It
 * then opens it through Desktop or an OS command.
 */
@Service
public class SendEmalService {

	private static final Logger log = LoggerFactory.getLogger(SendEmalService.class);
	private final ConfigProperties configProperties;
	private final String to = "support@mailhost.example";
	private final String subject = "ПП «Дельта»: версия ";
	private final String body = "Здравствуйте" + " " + "Это письмо создано из моего приложения.";
	private final String logPath = "backend/log/app.log"; // Путь к файлу журнала
	public SendEmalService(final ConfigProperties configProperties) {
		this.configProperties = configProperties;
	}

	/**
	 * Создать почтовое сообщение
	 * @return URL-путь к mail.
	 * @throws URISyntaxException
	 * @throws UnsupportedEncodingException
	 */
	private URI getMailtoURI() throws URISyntaxException, UnsupportedEncodingException {

		String currentDir = System.getProperty("user.dir");
		System.out.println("Текущая рабочая директория: " + currentDir);
		new File(logPath);
		String uriStr = "";
		log.error("Файл log не существует: " + logPath);
		// Создаем URI для открытия почтового клиента
		uriStr = String.format("mailto:%s?subject=%s&body=%s", to, URLEncoder.encode(subject + configProperties.getProjectVersion(), "UTF-8").replace("+", "%20"),
				URLEncoder.encode(body, "UTF-8").replace("+", "%20"));

		// The subject and body are percent-encoded in UTF-8. The recipient is inserted without
		// encoding.
		return new URI(uriStr);

	}

	/**
	 * Послать сообщение.
	 */
	public void sendMessage() {

		// Создаем URI для открытия почтового клиента по умолчанию
		try {
			// Any failure, including URI construction, is shown in a modal error dialog with no
			// parent window.
			openMailClient(getMailtoURI());
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, "Ошибка при создании письма: " + ex.getMessage(), "Ошибка",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Создать письмо на почту.
	 */
	private void openMailClient(URI mailtoUri) {

		// Проверка ОС
		String os = System.getProperty("os.name").toLowerCase();
		System.out.println("Обнаружена ОС: " + os);

		// Отправка из приложения через Desktop
		try {

			if (Desktop.isDesktopSupported()) {
				Desktop desktop = Desktop.getDesktop();
				// Without the MAIL action, the same mailto URI is handed to browse, which passes
				// it to the default handler. Both paths return, so the OS commands below run only
				// when Desktop is absent or throws.
				if (desktop.isSupported(Desktop.Action.MAIL)) {
					desktop.mail(mailtoUri);
					return;
				} else {
					desktop.browse(mailtoUri);
					return;
				}

			}

		} catch (Exception ex) {

			System.out.println(
					"Попытка осздания почтового сообщения, Desktop API не поддерживается на этой системе.");
		}

		// Запускаем в зависимости от типа ОС
		Runtime runtime = Runtime.getRuntime();

		// JNA reports a single OS type, so at most one of these independent branches runs. On
		// other systems nothing happens.
		if (Platform.isWindows()) {
			// Если Desktop не поддерживается, используем RUNTIME
			execMailWindows(runtime, mailtoUri.toString());
		}
		if (Platform.isMac()) {
			execMailMac(runtime, mailtoUri.toString());
		}
		if (Platform.isLinux()) {
			execMailLinux(runtime, mailtoUri.toString());
		}
	}

	/**
	 * Создать письмо для Windows.
	 * @param runtime
	 * @param uriStr
	 */
	private void execMailWindows(Runtime runtime, String uriStr) {
		System.out.println("Запуск для Windows...");

		try {
			// start is a cmd built-in, not an executable, so it has to run through cmd /c.
			runtime.exec(new String[] { "cmd", "/c", "start", uriStr.replace("&", "^&") });
		} catch (Exception ex) {
			System.out.println("Не удалось открыть почтовый клиент: " + ex.getMessage());
		}
	}

	/**
	 * Создать письмо для MAC.
	 * @param runtime
	 * @param uriStr
	 */
	private void execMailMac(Runtime runtime, String uriStr) {
		System.out.println("Запуск для macOS...");

		try {
			runtime.exec(new String[] { "open", uriStr.toString() });
		} catch (Exception ex) {
			System.out.println("Не удалось открыть почтовый клиент: " + ex.getMessage());
		}
	}

	/**
	 * Создать письмо для Linux.
	 * @param runtime
	 * @param uriStr
	 */
	private void execMailLinux(Runtime runtime, String uriStr) {
		System.out.println("Запуск для Linux...");

		String[] commands = new String[] { "xdg-email", "xdg-open", "gnome-open", "kde-open", "exo-open" };
		// exec throws when the binary cannot be found, so the first launchable command wins.
		// Success means only that the process started.
		for (String cmd : commands) {
			try {
				runtime.exec(new String[] { cmd, uriStr });
				System.out.println("Удачный запуск: " + cmd + uriStr);
				break;
			} catch (Exception ex) {
				System.out.println("Не удалось открыть почтовый клиент: " + cmd + " - " + ex.getMessage());
			}
		}
	}
}
