/*
 * Builds one syslog sender from configuration in the constructor, then turns log action and log
 * event records into syslog messages and sends them through it. The sender stays null when syslog
 * is not switched "on" or the protocol is neither UDP nor TCP, and isReady reports whether it was
 * built. The two public send methods use the sender without a null check, so callers depend on
 * isReady being true first. For each record, severity comes from its state id, the app name from
 * the plugin name and version, the hostname from the remote host and the timestamp from the
 * record's times; an IOException is logged and turned into a false result.
 */
package ru.ixravik.uc.uccontainer.service;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.cloudbees.syslog.Severity;
import com.cloudbees.syslog.SyslogMessage;
import com.cloudbees.syslog.sender.AbstractSyslogMessageSender;
import com.cloudbees.syslog.sender.TcpSyslogMessageSender;
import com.cloudbees.syslog.sender.UdpSyslogMessageSender;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.time.ZoneId;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.config.ConfigProperties;
import ru.ixravik.uc.uccontainer.model.db.logger.LogActionExt;
import ru.ixravik.uc.uccontainer.model.db.logger.LogEventExt;

@Service
public class SyslogServiceImpl implements SyslogService {

    @Autowired
    private ConfigProperties config;

    private static final Logger log = LoggerFactory.getLogger(SyslogServiceImpl.class);


    /**
     * Shared by every send path; remains null when the constructor returns early or when the
     * no-argument constructor is used.
     */
    AbstractSyslogMessageSender messageSender = null;

    /**
     * Trims and upper-cases the setting, then accepts the bare number or "RFC" with no separator,
     * "-" or "_": " rfc-5424 " becomes "RFC-5424" and maps to RFC_5424. Any unrecognised value
     * falls back to RFC_3164.
     */
    private MessageFormat getMessageFormat(String rfc) {
        switch (rfc.trim().toUpperCase()) {
            case "3164":
            case "RFC3164":
            case "RFC-3164":
            case "RFC_3164":
                return MessageFormat.RFC_3164;
            case "5424":
            case "RFC5424":
            case "RFC-5424":
            case "RFC_5424":
                return MessageFormat.RFC_5424;
            case "5425":
            case "RFC5425":
            case "RFC-5425":
            case "RFC_5425":
                return MessageFormat.RFC_5425;
            default:
                return MessageFormat.RFC_3164;
        }
    }

    @Autowired
    public SyslogServiceImpl(ConfigProperties config) {
        this.config = config;
        // Compared case-insensitively, so "ON" enables syslog; any other value, including null,
        // leaves the sender unset.
        if (!"on".equalsIgnoreCase(config.getSyslogState())) {
            return;
        }

        // An unknown protocol returns before any host, port or format is applied, so no
        // half-configured sender is kept.
        if ("udp".equalsIgnoreCase(config.getSyslogProtocol())) {
            messageSender = new UdpSyslogMessageSender();
        } else if ("tcp".equalsIgnoreCase(config.getSyslogProtocol())) {
            // SSL is enabled only when the trimmed setting is "yes" or "y" in any letter case.
            messageSender = new TcpSyslogMessageSender();
            ((TcpSyslogMessageSender) messageSender).setSsl(
                    config.getSyslogSSL().trim().equalsIgnoreCase("yes")
                    || config.getSyslogSSL().trim().equalsIgnoreCase("y")
            );
        } else {
            return;
        }
        // These become the sender's defaults, used whenever a message leaves the matching field
        // unset.
        messageSender.setDefaultAppName(config.getSyslogApplication().trim());
        messageSender.setDefaultSeverity(Severity.INFORMATIONAL);
        messageSender.setSyslogServerHostname(config.getSyslogHost().trim());
        // The port text must parse as an integer; otherwise Integer.valueOf throws
        // NumberFormatException and the bean is not created.
        messageSender.setSyslogServerPort(Integer.valueOf(config.getSyslogPort().trim()));
        messageSender.setMessageFormat(getMessageFormat(config.getSyslogRFC().trim()));

        // When set, this value becomes the default hostname stamped on messages that carry no
        // hostname of their own.
        if (config.getSyslogSecret() != null) {
            messageSender.setDefaultMessageHostname(config.getSyslogSecret());
        }
        log.info("Параметры подключения к Syslog-серверу: "
                + config.getSyslogHost()
                + ":"
                + config.getSyslogPort()
                + ", "
                + messageSender.getMessageFormat().toString()
        );
    }

    @EventListener(ApplicationReadyEvent.class)
    private void init() {
    }

    /**
     * The text is copied into a CharArrayWriter because SyslogMessage.setMsg takes a writer. The
     * method returns true once the send call returns, and an IOException reaches the caller.
     */
    private boolean sendMessage(String text, Severity severity) throws IOException {
        SyslogMessage message = new SyslogMessage();
        CharArrayWriter chw = new CharArrayWriter();
        chw.write(text);
        message.setSeverity(severity);
        message.setMsg(chw);
        messageSender.sendMessage(message);
        return true;
    }

    /**
     * Maps a record state to a severity: null gives DEBUG, 0 NOTICE, 1 ERROR, 2 WARNING, and any
     * other value, such as 3, INFORMATIONAL.
     */
    private Severity getSeverityFromInt(Integer msgState) {
        if (msgState == null) {
            return Severity.DEBUG;
        }
        switch (msgState) {
            case 0:
                return Severity.NOTICE;
            case 1:
                return Severity.ERROR;
            case 2:
                return Severity.WARNING;
            default:
                return Severity.INFORMATIONAL;
        }
    }

    /**
     * The app name is "<plugin name> <version>" when the plugin name is known, otherwise the
     * sender's default. The hostname is set only when the remote host is non-null. The timestamp
     * prefers the end time over the start time and reads the local date-time in the JVM's default
     * time zone; when both times are null, no timestamp is set.
     */
    private SyslogMessage createSyslogMessage(LogActionExt logAction) throws IOException {
        SyslogMessage message = new SyslogMessage();
        message.setSeverity(getSeverityFromInt(logAction.getStateId()));
        CharArrayWriter chw = new CharArrayWriter();
        chw.write(logAction.getMsg());
        message.setMsg(chw);
        if (logAction.getPluginNameRus() != null) {
            message.setAppName(logAction.getPluginNameRus() + " " + logAction.getPluginVersion());
        } else {
            message.setAppName(messageSender.getDefaultAppName());
        }

        message.setFacility(Facility.USER);
        String host = logAction.getRemoteHost();
        if (host != null) {
            message.setHostname(host);
        }
        Date timestamp = null;
        if (logAction.getTsend() != null) {
            timestamp = Date.from(logAction.getTsend().atZone(ZoneId.systemDefault()).toInstant());
        } else if (logAction.getTsbeg() != null) {
            timestamp = Date.from(logAction.getTsbeg().atZone(ZoneId.systemDefault()).toInstant());
        }
        if (timestamp != null) {
            message.setTimestamp(timestamp);
        }
        return message;
    }

    /**
     * Unlike the action variant, the app name always comes from the parent action and is joined
     * with ", версия: ", so the event needs a linked action. The timestamp comes only from the
     * event's own time.
     */
    private SyslogMessage createSyslogMessage(LogEventExt logEvent) throws IOException {
        SyslogMessage message = new SyslogMessage();
        message.setSeverity(getSeverityFromInt(logEvent.getStateId()));
        CharArrayWriter chw = new CharArrayWriter();
        chw.write(logEvent.getMsg());
        message.setMsg(chw);

        message.setAppName(logEvent.getLogActionExt().getPluginNameRus() + ", версия: " + logEvent.getLogActionExt().getPluginVersion()
        );
        message.setFacility(Facility.USER);
        String host = logEvent.getRemoteHost();
        if (host != null) {
            message.setHostname(host);
        }
        if (logEvent.getTs() != null) {
            Date timestamp = Date.from(logEvent.getTs().atZone(ZoneId.systemDefault()).toInstant());
            message.setTimestamp(timestamp);
        }
        return message;
    }

    /**
     * These wrappers fix one severity per kind: info is INFORMATIONAL, warning WARNING, error
     * ERROR and process NOTICE.
     */
    private boolean sendInfoMessage(String text) throws IOException {
        return sendMessage(text, Severity.INFORMATIONAL);
    }

    private boolean sendWarningMessage(String text) throws IOException {
        return sendMessage(text, Severity.WARNING);
    }

    private boolean sendErrorMessage(String text) throws IOException {
        return sendMessage(text, Severity.ERROR);
    }

    private boolean sendProcessMessage(String text) throws IOException {
        return sendMessage(text, Severity.NOTICE);
    }

    @Override
    public boolean isReady() {
        return messageSender != null;
    }

    /**
     * Returns false without sending for a null action or a null message. It returns true only
     * after the sender accepts the message.
     */
    @Override
    public boolean sendLogActionExt(LogActionExt logAction) {
        if (logAction == null || logAction.getMsg() == null) {
            return false;
        }
        try {
            SyslogMessage message = createSyslogMessage(logAction);
            messageSender.sendMessage(message);
        } catch (IOException e) {
            log.error("Ошибка отправки сообщения в Syslog", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean sendLogEventExt(LogEventExt logEvent) {
        // The event itself is dereferenced directly; only a null message is rejected up front.
        if (logEvent.getMsg() == null) {
            return false;
        }
        try {
            SyslogMessage message = createSyslogMessage(logEvent);
            messageSender.sendMessage(message);
        } catch (IOException e) {
            log.error("Ошибка отправки сообщения в Syslog", e);
            return false;
        }
        return true;
    }

    /**
     * Leaves both config and sender unset, so an instance built this way reports isReady as false.
     */
    public SyslogServiceImpl() {
    }

}
