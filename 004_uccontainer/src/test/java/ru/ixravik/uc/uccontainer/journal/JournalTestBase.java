package ru.ixravik.uc.uccontainer.journal;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * One shell context for the journal, notification, mail and live-channel tests. The shell connects to its own
 * STOMP endpoint at ws://localhost:${server.port}, so it runs on a fixed free port; a UDP socket stands in for
 * the syslog server and GreenMail for the SMTP server.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
abstract class JournalTestBase {
    static final DatagramSocket SYSLOG;
    static final GreenMail SMTP;
    static final int PORT;

    static {
        try {
            SYSLOG = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            SYSLOG.setSoTimeout(10000);
            try (ServerSocket s = new ServerSocket(0)) {
                PORT = s.getLocalPort();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        SMTP = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        SMTP.start();
        SMTP.setUser("delta@journal.example", "delta", "secret");
    }

    @Autowired
    protected TestRestTemplate rest;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    private ScheduledTaskHolder scheduler;

    @DynamicPropertySource
    static void props(DynamicPropertyRegistry r) throws SocketException {
        r.add("server.port", () -> PORT);
        r.add("delta.syslog", () -> "on");
        r.add("delta.syslog.protocol", () -> "udp");
        r.add("delta.syslog.host", () -> "localhost");
        r.add("delta.syslog.port", () -> SYSLOG.getLocalPort());
    }

    /** What a plug-in does: begin an action, log an event, end it (with a notice if asked). */
    long pluginAction(String plugin, String msg, boolean notice) {
        Long id = rest.getForObject("/logger/api/log-action-begin?actionTypeId=JRN_TEST&msg=begin&extName={p}&version=1.0",
                Long.class, plugin);
        rest.postForEntity("/logger/api/log-event?actionId={id}&source=test&msg={m}&eventStateId=3", null, Void.class,
                id, "event " + msg);
        rest.postForEntity("/logger/api/log-action-end?actionId={id}&msg={m}&actionStateId=3&sendNotice={n}", null,
                Void.class, id, msg, notice);
        return id;
    }

    /** Runs a job of the shell's scheduler now, found among its scheduled tasks by the method's name. */
    void runScheduled(String method) {
        scheduler.getScheduledTasks().stream().map(ScheduledTask::getTask)
                .filter(t -> t.getRunnable().toString().endsWith("." + method)).findFirst().orElseThrow()
                .getRunnable().run();
    }
}
