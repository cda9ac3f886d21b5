/*
 * Checks and renews a telnet authorization on the SVK host named in the telnet settings. Each
 * check opens a fresh TelnetClient and reads the greeting up to the login or username prompt. The
 * session counts as active when that greeting mentions logout. Otherwise connectSvk sends the
 * login and password and looks for the success phrase in the reply. No client or stream is kept in
 * fields, since connections are made per call. A scheduled method repeats the check and records
 * failures with the action logger, while checkAndAuthenticateTelnet returns the outcome as a
 * Result.
 */
package ru.ixravik.uc.uccontainer.service.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.telnet.TelnetClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.exception.TelnetConnectionException;
import ru.ixravik.uc.uccontainer.exception.TelnetSettingsException;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.profile.TelnetSettings;
import ru.ixravik.uc.uccontainer.service.AppSettingsService;
import ru.ixravik.uc.uccontainer.service.LoggerAPIService;
import ru.ixravik.uc.uccontainer.service.logger.ActionStates;
import ru.ixravik.uc.uccontainer.service.logger.ShellAction;

@Service
public class TelnetSvkClientServiceImpl implements TelnetSvkClientService {
    private static final Logger log = LoggerFactory.getLogger(TelnetSvkClientServiceImpl.class);
    /**
     * Prompts are matched, ignoring case, against the end of the text read so far. All three end
     * in a colon, which the readers use as their trigger character.
     */
    private static final String LOGIN_PATTERN = "login:";
    private static final String USERNAME_PATTERN = "username:";
    private static final String PASSWORD_PATTERN = "password:";
    /**
     * Phrases searched for, ignoring case, in the reply that follows the password or the logout
     * credentials.
     */
    private static final String AUTHENTICATION_SUCCESSFUL = "Authentication Successful";
    private static final String LOGOUT_SUCCESSFUL = "Logout Successful";
    /**
     * Milliseconds, used both as the connect timeout and as the read timeout of every connection,
     * so a silent host makes a blocking read fail after 20 seconds.
     */
    private static final Integer TIMEOUT = 20000;

    @Autowired
    private AppSettingsService appSettingsService;

    @Autowired
    private LoggerAPIService loggerAPIService;

    /**
     * Runs one minute after the previous run ends. Only a disabled flag makes it skip the work.
     * Other setting problems surface as exceptions from the connection attempt and end in the
     * catch below, which logs and records them like a failed login.
     */
    @Scheduled(fixedDelay = 1, timeUnit = TimeUnit.MINUTES)
    @Override
    public void autoCheckAndAuthenticateTelnet() {
        final TelnetSettings telnetSettings = appSettingsService.getTelnetSettings();

        try {
            if (telnetSettings.isUseTelnet()) {
                log.info("Автоматическая проверка Telnet-авторизации.");
                boolean isConnectedSVK = isConnectedSVK(telnetSettings);
                if (isConnectedSVK) {
                    log.info("Telnet сессия активная.");
                } else {
                    log.info("Telnet сессия НЕ активная! Авторизуемся заново ...");
                    boolean connected = connectSvk(telnetSettings);
                    if (!connected) {
                        String msg = "Telnet-авторизация НЕ выполнена. Возможно настроенный порт открыт, " +
                                "но на нем не работает telnet";
                        log.error(msg);
                        // The failure is recorded as an action that is opened and closed at once
                        // with the error state, so it appears in the action log as well as in the
                        // application log.
                        long operId = loggerAPIService.beginAction(ShellAction.SHL_SVK_TELNET.id(), ShellAction.getExtName(), ShellAction.getVersion());
                        loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
                    }
                }
            }
        } catch (Exception e) {
            String msg = "Ошибка при выполнении Telnet-авторизации. " + e.getMessage();
            log.error(msg, e);
            long operId = loggerAPIService.beginAction(ShellAction.SHL_SVK_TELNET.id(), ShellAction.getExtName(), ShellAction.getVersion());
            loggerAPIService.endAction(operId, msg, ActionStates.ACTION_ERROR.Id(), true);
        }
    }

    /**
     * Validates the settings first, so a disabled flag or a missing field comes back as code 1
     * with the validation message, without any connection attempt. Code 0 means the session was
     * already active or the login just succeeded. Every failure, connection errors included,
     * returns code 1 with a message instead of throwing.
     */
    @Override
    public Result checkAndAuthenticateTelnet(TelnetSettings telnetSettings) {
        try {
            log.info("Ручная проверка и выполнение Telnet-авторизации.");
            checkSettings(telnetSettings);
            boolean isConnectedSVK = isConnectedSVK(telnetSettings);
            if (isConnectedSVK) {
                log.info("Telnet сессия активная.");
                return new Result(0, "Telnet сессия активная.");
            } else {
                log.info("Telnet сессия НЕ активная! Авторизуемся заново ...");
                boolean connected = connectSvk(telnetSettings);
                if (connected) {
                    return new Result(0, "Telnet-авторизация прошла успешно.");
                }
                return new Result(1, "Telnet-авторизация НЕ выполнена. Возможно настроенный порт открыт," +
                        " но на нем не работает telnet..");
            }
        } catch (TelnetSettingsException tse) {
            log.warn(tse.getMessage());
            return new Result(1, tse.getMessage());
        } catch (Exception e) {
            String msg = "Ошибка при выполении Telnet-авторизации. " + e.getMessage();
            log.error(msg, e);
            return new Result(1, msg);
        }
    }

    /*
     * Выполняет подключение к СВК по telnet с текущими настройками приложения
     */
    @Override
    public void connectSvk() throws TelnetConnectionException, TelnetSettingsException {
        TelnetSettings telnetSettings = appSettingsService.getTelnetSettings();
        connectSvk(telnetSettings);
    }

    /**
     * Checks the fields in a fixed order and throws only for the first problem found: flag off,
     * then host, port, login, password. A null settings object passes without an exception.
     */
    private void checkSettings(TelnetSettings telnetSettings) throws TelnetSettingsException {
        if (telnetSettings != null) {
            if (!telnetSettings.isUseTelnet()) {
                throw new TelnetSettingsException("Настройка применения Телнет-авторизации отключена!");
            } else if (telnetSettings.getHost() == null || telnetSettings.getHost().isEmpty()) {
                throw new TelnetSettingsException("Не найдены настройки Телнет-авторизации: имя хоста или IP-адрес.");
            } else if (telnetSettings.getPort() == null) {
                throw new TelnetSettingsException("Не найдены настройки Телнет-авторизации: порт.");
            } else if (telnetSettings.getLogin() == null || telnetSettings.getLogin().isEmpty()) {
                throw new TelnetSettingsException("Не найдены настройки Телнет-авторизации: логин.");
            } else if (telnetSettings.getPassword() == null || telnetSettings.getPassword().isEmpty()) {
                throw new TelnetSettingsException("Не найдены настройки Телнет-авторизации: пароль.");
            }
        }
    }

    @Override
    public boolean connectSvk(TelnetSettings telnetSettings) throws TelnetConnectionException, TelnetSettingsException {
        checkSettings(telnetSettings);

        TelnetClient telnet = new TelnetClient();
        try {
            log.info("Telnet connect start");
            // Once connected, the default timeout becomes the socket read timeout, so each
            // blocking read in the dialogue gives up after TIMEOUT milliseconds.
            telnet.setDefaultTimeout(TIMEOUT);
            telnet.setConnectTimeout(TIMEOUT);
            telnet.connect(telnetSettings.getHost(), telnetSettings.getPort());
            InputStream in = telnet.getInputStream();
            PrintStream out = new PrintStream(telnet.getOutputStream());
            return logIn(in, out, telnetSettings.getLogin(), telnetSettings.getPassword());
        } catch (Exception e) {
            log.error("Ошибка при выполнении Telnet-авторизации. " + e.getMessage(), e);
            throw new TelnetConnectionException("Ошибка при выполнении Telnet-авторизации. " + e.getMessage(), e);
        } finally {
            try {
                telnet.disconnect();
            } catch (IOException e) {
                log.warn("Ошибка при закрытии Telnet-соединения. " + e.getMessage(), e);
            }
        }
    }

    /**
     * Follows the prompt sequence in order: wait for a login or username prompt, send the login,
     * wait for the password prompt, send the password, then read the reply. Any step that does not
     * see its prompt ends the dialogue with false. A read error on the reply is logged and also
     * yields false.
     */
    private boolean logIn(final InputStream in, final PrintStream out, final String login, final String password) {
        log.info("Telnet login start");
        boolean loginRequested = readUntil2(in, LOGIN_PATTERN, USERNAME_PATTERN);

        if (loginRequested) {
            write(out, login);
            boolean passwordRequested = readUntil(in, PASSWORD_PATTERN);
            if (passwordRequested) {
                write(out, password);
                try {
                    // At most 200 bytes are read, so the success phrase must arrive within the
                    // first 200 bytes after the password.
                    String outPutText = readOutPutText(in);
                    log.debug("Output text after telnet login: " + outPutText);
                    if (StringUtils.containsIgnoreCase(outPutText, AUTHENTICATION_SUCCESSFUL)) {
                        log.info("Telnet Authentication successful");
                        return true;
                    }
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        log.info("Not authenticated.");
        return false;
    }

    /**
     * Fills a 200-byte buffer until it is full or the stream ends. A read timeout, which is an
     * InterruptedIOException such as SocketTimeoutException, ends reading early. If data was
     * already read, that data is returned; if nothing was read, the exception is rethrown. For
     * example, 60 bytes followed by silence return those 60 bytes once the timeout expires. Bytes
     * are decoded with the platform default charset.
     */
    public String readOutPutText(InputStream input) throws IOException {
        byte[] buffer = new byte[200];
        int total = 0;
        try {
            int n;
            while (total < buffer.length && (n = input.read(buffer, total, buffer.length - total)) != -1) {
                total += n;
            }
        } catch (InterruptedIOException e) {
            if (total == 0) {
                throw e;
            }
        }
        return new String(buffer, 0, total);
    }

    /**
     * Reads one byte at a time, up to 100 bytes, widening each byte to a char, and returns true as
     * soon as the text ends with the pattern, ignoring case. Comparing against the pattern's last
     * character gates the full suffix test. End of stream, 100 bytes without a match, an empty
     * pattern or any exception, including a read timeout, all give false. Example: with the 15
     * bytes "Welcome", CR, LF, "login:" it returns true on the 15th byte, the colon.
     */
    public boolean readUntil(final InputStream in, final String pattern1) {
        try {
            StringBuilder sb = new StringBuilder();
            char lastChar = pattern1.charAt(pattern1.length() - 1);
            int readByte = in.read();
            if (readByte != -1) { // if not end of stream
                // The counter i is a char declared alongside ch and caps the loop at 100 bytes. A
                // -1 from read stops the loop before its widened value is appended.
                for (char ch = (char) readByte, i = 100; i > 0 && readByte != -1; i--) {
                    sb.append(ch);
                    if (ch == lastChar && sb.toString().toLowerCase().endsWith(pattern1.toLowerCase())) {
                        return true;
                    }
                    readByte = in.read();
                    ch = (char) readByte;
                }
            }
            return false;
        } catch (Exception e) {
            log.error("Ошибка чтения потока при выполнении Telnet-авторизации", e);
            return false;
        }
    }

    /**
     * Same scan as readUntil, but it accepts either of two patterns. Only pattern1's last
     * character gates the suffix test, so pattern2 must end with that same character to ever
     * match. Both prompt constants end in a colon.
     */
    public boolean readUntil2(final InputStream in, final String pattern1, final String pattern2) {
        try {
            StringBuilder sb = new StringBuilder();
            char lastChar = pattern1.charAt(pattern1.length() - 1);
            int readByte = in.read();
            if (readByte != -1) { // if not end of stream
                for (char ch = (char) readByte, i = 100; i > 0 && readByte != -1; i--) {
                    sb.append(ch);
                    if (ch == lastChar
                            && (sb.toString().toLowerCase().endsWith(pattern1.toLowerCase())
                            || sb.toString().toLowerCase().endsWith(pattern2.toLowerCase()))) {
                        return true;
                    }
                    readByte = in.read();
                    ch = (char) readByte;
                }
            }
            return false;
        } catch (Exception e) {
            log.error("Ошибка чтения потока при выполнении Telnet-авторизации", e);
            return false;
        }
    }

    /**
     * Same scan as readUntil2. Once either prompt is reached, it returns whether the whole text
     * read up to and including that prompt contains "logout", ignoring case. No prompt within 100
     * bytes, end of stream or any error gives false. isConnectedSVK reads true as an active
     * session, and disconnectSVK reads it as a session that can be logged out.
     */
    public boolean readUntilUsernameContainsLOGOUT(final InputStream in,
                                                   final String pattern1,
                                                   final String pattern2) {
        try {
            StringBuilder sb = new StringBuilder();
            char lastChar = pattern1.charAt(pattern1.length() - 1);
            int readByte = in.read();
            if (readByte != -1) { // if not end of stream
                for (char ch = (char) readByte, i = 100; i > 0 && readByte != -1; i--) {
                    sb.append(ch);
                    if (ch == lastChar) {
                        final String sbLower = sb.toString().toLowerCase();
                        if (sbLower.endsWith(pattern1.toLowerCase()) ||
                                sbLower.endsWith(pattern2.toLowerCase())) {
                            return sbLower.contains("logout");
                        }
                    }
                    readByte = in.read();
                    ch = (char) readByte;
                }
            }

            return false;
        } catch (Exception e) {
            log.error("Ошибка чтения потока при выполенении Telnet-авторизации", e);
            return false;
        }
    }

    /**
     * println ends the value with the platform line separator before flushing. PrintStream reports
     * its own I/O errors through checkError instead of throwing, so this catch only sees runtime
     * exceptions.
     */
    public void write(final PrintStream output, final String value) {
        try {
            output.println(value);
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void disconnectSVK() throws IOException {
        TelnetSettings telnetSettings = appSettingsService.getTelnetSettings();
        disconnectSVK(telnetSettings);
    }

    @Override
    public boolean isConnectedSVK() throws IOException {
        TelnetSettings telnetSettings = appSettingsService.getTelnetSettings();
        return isConnectedSVK(telnetSettings);
    }

    /**
     * Connects without validating the settings, so connection errors propagate as IOException.
     * Nothing is sent. Only the greeting up to the first login or username prompt is read, and the
     * session counts as active when that text mentions logout.
     */
    private boolean isConnectedSVK(TelnetSettings telnetSettings) throws IOException {
        TelnetClient telnet = new TelnetClient();

        telnet.setDefaultTimeout(TIMEOUT);
        telnet.setConnectTimeout(TIMEOUT);
        telnet.connect(telnetSettings.getHost(), telnetSettings.getPort());
        boolean res;

        try (InputStream input = telnet.getInputStream()) {
            res = readUntilUsernameContainsLOGOUT(input, LOGIN_PATTERN, USERNAME_PATTERN);
        }

        return res;
    }

    /**
     * Sends the credentials only when the greeting mentions logout, which is the same case where
     * isConnectedSVK reports an active session. The logout counts as done when the reply contains
     * the logout phrase. The password is written after readUntil returns, whatever that call
     * returned.
     */
    private void disconnectSVK(TelnetSettings telnetSettings) throws IOException {
        log.info("Telnet SVK disconnecting...");
        TelnetClient telnet = new TelnetClient();

        telnet.setDefaultTimeout(TIMEOUT);
        telnet.setConnectTimeout(TIMEOUT);
        telnet.connect(telnetSettings.getHost(), telnetSettings.getPort());

        // Both streams are closed when the block ends, including when readOutPutText throws, and
        // that exception then propagates to the caller.
        try (InputStream input = telnet.getInputStream();
             PrintStream output = new PrintStream(telnet.getOutputStream())) {
            boolean containsLOGOUT = readUntilUsernameContainsLOGOUT(input, LOGIN_PATTERN, USERNAME_PATTERN);
            if (containsLOGOUT) {
                write(output, telnetSettings.getLogin());
                readUntil(input, PASSWORD_PATTERN);
                write(output, telnetSettings.getPassword());
                final String outPutText = readOutPutText(input);
                if (outPutText != null && StringUtils.containsIgnoreCase(outPutText, LOGOUT_SUCCESSFUL)) {
                    log.info("Telnet disconnected successful.");
                } else {
                    log.info("Telnet already disconnected.");
                }
            } else {
                log.info("Telnet already disconnected.");
            }
        }
    }

}
