/*
 * Static helpers for running external processes, converting between a fixed +3 offset and the
 * system time zone, and reading whole files. The no-charset overloads pick the output charset from
 * isLinux: UTF-8 on Linux and the charset named 866 elsewhere. executeProcess collects output
 * through temporary files after the process exits. executeProcessWhileAlive reads a merged output
 * stream while the process runs. Both throw ExecutionException on a non-zero exit code, and
 * executeCmd builds on executeProcess.
 */
package ru.ixravik.uc.uccontainer.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SystemUtils {

    public static boolean isLinux() {
        log.debug("OS {}", System.getProperty("os.name"));
        // True only when os.name equals linux, ignoring case; any other value or a missing
        // property counts as non-Linux.
        return System.getProperty("os.name") != null && System.getProperty("os.name").equalsIgnoreCase("linux");
    }

    /**
     * Waits for the process to exit before reading. Standard output and standard error go to
     * temporary files, not pipes, so output of any length cannot block the process, and a process
     * it leaves running cannot hold the read open. Standard output is always read; standard error
     * is read only on a non-zero exit code. It is then appended after stdout and becomes the
     * ExecutionException message.
     */
    public static String executeProcess(ProcessBuilder procBuilder, Charset charset, Boolean logProcess) throws ExecutionException {
        StringBuffer stringBuffer = new StringBuffer();
        Path out = null;
        Path err = null;
        try {
            out = Files.createTempFile("delta_out_", ".txt");
            err = Files.createTempFile("delta_err_", ".txt");
            // The redirects replace the pipes, so the process streams carry nothing and output is
            // only available from the two files.
            Process process = procBuilder.redirectOutput(out.toFile()).redirectError(err.toFile()).start();
            try {
                process.waitFor();
                stringBuffer.append(new String(Files.readAllBytes(out), charset));
                if(process.exitValue() != 0) {
                    stringBuffer.append(new String(Files.readAllBytes(err), charset));
                    log.error("executeProcess error:{}", stringBuffer);
                    throw new ExecutionException(stringBuffer.toString(), null);
                }
                if(logProcess) {
                    log.info("executeProcess success:{}", stringBuffer);
                }
            } catch (InterruptedException e) {
                // If the wait is interrupted, the interrupt flag is restored and no exception is
                // thrown. The method then returns what was collected so far, which is empty
                // because reading happens only after waitFor.
                log.warn("Interrupted!", e);
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            // Failure to create the temporary files or to start the process becomes the cause of
            // the ExecutionException.
            throw new ExecutionException(e);
        } finally {
            // A file still open in a process left running is not deleted on Windows; that is ignored.
            if (out != null) {
                out.toFile().delete();
            }
            if (err != null) {
                err.toFile().delete();
            }
        }
        return stringBuffer.toString();
    }

    public static String executeProcessWhileAlive(ProcessBuilder procBuilder, Charset charset, Boolean logProcess) throws ExecutionException {
        // This changes the caller's ProcessBuilder, so stderr stays merged for any later start of
        // the same builder.
        procBuilder.redirectErrorStream(true);
        StringBuilder stringBuilder = new StringBuilder();
        try {
            Process process = procBuilder.start();
            try (InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream(), charset)) {
                // While the process lives, ready() is polled and one char is read at a time, so
                // the loop never blocks on read but keeps checking until exit.
                while (process.isAlive()) {
                    while (inputStreamReader.ready()) {
                        stringBuilder.append((char) inputStreamReader.read());
                    }
                }
                // After exit, output still buffered in the stream is drained to end of stream;
                // without this, text written just before exit could be lost.
                int c;
                while ((c = inputStreamReader.read()) != -1) {
                    stringBuilder.append((char) c);
                }
            }
            // exitValue cannot fail here because the polling loop ends only once the process is no
            // longer alive; the merged output becomes the exception message.
            if(process.exitValue() != 0) {
                throw new ExecutionException(stringBuilder.toString(), null);
                }
            if(logProcess) {
                log.info(stringBuilder.toString());
            }
        } catch (IOException e) {
            throw new ExecutionException(e);
        }
        return stringBuilder.toString();
    }

    public static String executeProcess(ProcessBuilder procBuilder)
            throws ExecutionException {
        if(isLinux()) {
            return executeProcess(procBuilder, StandardCharsets.UTF_8, true);
        } else {
            return executeProcess(procBuilder, Charset.forName("866"), true);
        }
    }

    public static String executeProcessWhileAlive(ProcessBuilder procBuilder) throws ExecutionException {
        if(isLinux()) {
            return executeProcessWhileAlive(procBuilder, StandardCharsets.UTF_8, true);
        } else {
            return executeProcessWhileAlive(procBuilder, Charset.forName("866"), true);
        }
    }

    /**
     * Runs the arguments through the Windows command interpreter with cmd and /C prepended. The
     * output is discarded, and a non-zero exit raises ExecutionException.
     */
    public static void executeCmd(Charset charset, String... command) throws ExecutionException {
        ArrayList<String> arrcommand = new ArrayList<>();
        arrcommand.add("cmd");
        arrcommand.add("/C");
        Collections.addAll(arrcommand, command);
        executeProcess(new ProcessBuilder(arrcommand), charset, true);
    }

    public static void executeCmdIgnoreException(Charset charset, String... command) {
        try {
            executeCmd(charset, command);
        } catch (ExecutionException e) {
            // Failures, including an IOException on start that executeProcess wraps, are logged as
            // a warning with their message and not rethrown.
            log.warn(e.getLocalizedMessage());
        }
    }

    /**
     * Reads the value as wall-clock time at the fixed offset +03:00 and re-expresses that instant
     * in the system default zone; on a UTC system, 12:00 becomes 09:00. The offset is fixed, so no
     * daylight rules apply to it.
     */
    public static LocalDateTime mskToLocalDateTime(LocalDateTime localDateTime) {
        ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneOffset.of("+3"));
        return LocalDateTime.ofInstant(zonedDateTime.toInstant(), ZoneId.systemDefault());
    }

    /**
     * The inverse of mskToLocalDateTime: on a UTC system, 09:00 becomes 12:00. A local time
     * skipped or repeated by a daylight change in the system zone is resolved by atZone's standard
     * rules.
     */
    public static LocalDateTime localDateTimeToMsk(LocalDateTime localDateTime) {
        ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.systemDefault());
        return LocalDateTime.ofInstant(zonedDateTime.toInstant(), ZoneOffset.of("+3"));
    }
    /** Начало дня date в часовом поясе системы как java.util.Date. */
    public static java.util.Date toDate(java.time.LocalDate date) {
        return DateConvertUtils.asUtilDate(date);
    }

    /**
     * Loads the entire file into memory in 1024-byte chunks; try-with-resources closes both
     * streams even when reading fails.
     */
    public static byte[] readFile(Path file) throws IOException {
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file.toFile()));
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = bis.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }
            return bos.toByteArray();
        }
    }
}
