/*
 * Holds one command's outcome: its exit code or negative failure code, error text, and captured
 * output lines.
 */
package ru.ixravik.uc.skzi.utils;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ProcessResult {
	
	private int exitCode;
	private String runError;
	private List<String> conOutput;
	
	ProcessResult(int exitCode, String runError) {
		this.exitCode = exitCode;
		this.runError = runError;
	}
}
