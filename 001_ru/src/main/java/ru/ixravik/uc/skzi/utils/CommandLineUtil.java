/*
 * Runs an external command and collects its exit code and standard output lines into a
 * ProcessResult. It can wait without limit or up to a number of seconds. Failures never throw;
 * they are reported as negative codes: -101 when starting or reading fails, -102 on interrupt,
 * -103 on timeout. The process is destroyed in every path once waiting ends.
 */
package ru.ixravik.uc.skzi.utils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineUtil {

	private static final Logger log = LoggerFactory.getLogger(CommandLineUtil.class);

	private CommandLineUtil() {
		throw new IllegalStateException("Utility class");
	}

	public static ProcessResult runProcess(String command, String... args) {
		// A limit of 0 means wait with no time limit.
		return runProcess(command, 0, args);
	}
	
	public static ProcessResult runProcess(String command, int maxsec, String... args) {

		ProcessBuilder builder = new ProcessBuilder();

		ProcessResult result = new ProcessResult();
		
		List<String> osCmd = new ArrayList<>();
		
		osCmd.add(command);
		
		if (args != null) {
			osCmd.addAll(Arrays.asList(args));
		}

		builder.command(osCmd);
		// Standard error goes straight to this JVM's own error stream, so it never appears in the
		// result.
		builder.redirectError(ProcessBuilder.Redirect.INHERIT);

		log.debug("Run command ({}сек): {}", maxsec, osCmd.toString());
		
		Process process = null;
		try {

			process = builder.start();

			// Output is read in the background while waiting and decoded with the platform default
			// charset. Error output is not captured here.
			final Process started = process;
			FutureTask<List<String>> output = new FutureTask<>(
					() -> IOUtils.readLines(started.getInputStream(), Charset.defaultCharset().toString()));
			Thread reader = new Thread(output);
			// A daemon thread, so a read that never finishes does not keep the JVM alive.
			reader.setDaemon(true);
			reader.start();

			// The timeout starts when the process is started.
			if( maxsec<=0 ) {
				// Negative limits also take this branch. output.get() blocks until standard output
				// closes.
				result.setExitCode(process.waitFor());
				result.setConOutput(output.get());
			} else {
				boolean ok = process.waitFor(maxsec, TimeUnit.SECONDS);
				if( ok ) {
					result.setExitCode(process.exitValue());
					result.setConOutput(output.get());
				} else {
					// After a timeout no output is collected; the finally block then destroys the
					// still-running process.
					result.setExitCode(-103);
					result.setRunError("Run process timeout");
				}
			}
			
		} catch (IOException e) {
			result.setExitCode(-101);
			result.setRunError(e.getMessage());
		} catch (ExecutionException e) {
			result.setExitCode(-101);
			// An ExecutionException comes from output.get() when reading standard output fails;
			// the underlying cause's message is preferred.
			result.setRunError(e.getCause() != null ? e.getCause().getMessage() : e.getMessage());
		} catch (InterruptedException e) {
			result.setExitCode(-102);
			result.setRunError(e.getMessage());
		} finally {
			if (process != null) {
				process.destroy();
			}
		}

		return result;
	}

}
