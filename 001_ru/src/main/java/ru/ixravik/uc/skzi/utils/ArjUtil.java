/*
 * Drives an external ARJ archiver through its command line. setArjExecutable picks a name (or the
 * OS default) and verifies it with checkArj. Only a verified name is stored in the shared static
 * state that runArj reads. Until that happens, runArj returns exit code -100 without starting
 * anything. The create, extract and test methods each build an argument array, pass it through
 * runArj to CommandLineUtil.runProcess, and turn any non-zero exit code into an ArjException
 * carrying the ProcessResult text.
 */
package ru.ixravik.uc.skzi.utils;

import java.nio.file.Path;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.uc.skzi.exceptions.ArjException;

public class ArjUtil {

	private static final Logger log = LoggerFactory.getLogger(ArjUtil.class); 
	
	private static final String WINEXEC = "arj32.exe";
	private static final String LINEXEC = "arj";
	
	/**
	 * The verified executable; null means no check has passed, and isArjSet, runArj and
	 * checkArjExecSet all depend on this.
	 */
	private static String arjExecutable = null;
	/**
	 * The last requested name, kept even when verification fails so getArjExecutable can still
	 * report what was tried.
	 */
	private static String arjSetExecutable = "";

	private ArjUtil() {
		throw new IllegalStateException("Utility class");
	}
	
	/**
	 * On an OS that is neither Windows nor Linux this returns an empty string, which
	 * setArjExecutable then passes to checkArj as the command.
	 */
	public static String getDefaultArj() {
	    if( SystemUtils.IS_OS_WINDOWS ) return WINEXEC;
	    if( SystemUtils.IS_OS_LINUX ) return LINEXEC;
	    return "";
	}
	
	public static void setArjExecutable(String arj) {

		String arjname = arj;
		// A null or empty argument falls back to the OS default, so setArjExecutable(null) on
		// Linux checks "arj".
		if( (null == arjname) || arjname.isEmpty() ) arjname = getDefaultArj();
		
		arjSetExecutable = arjname;
		// Verification launches the executable with a 10-second limit, so this call can block for
		// that long.
		arjExecutable = (checkArj(arjname) ? arjname : null);
	}
	
	public static void resetArjExecutable() {
		arjExecutable = null;
		arjSetExecutable = "";
	}

	public static String getArjExecutable() {
		// If the check failed, this returns the requested name instead of null; after
		// resetArjExecutable it returns "".
		return isArjSet() ? arjExecutable : arjSetExecutable;
	}
	
	public static boolean isArjSet() {
		return arjExecutable != null;
	}
	
	public static void checkArjExecSet() throws ArjException {
		if (isArjSet()) {
			return;
		}
		// For callers that want an exception up front rather than the -100 ProcessResult from
		// runArj.
		throw new ArjException("Утилита ARJ не установлена. Необходимо установить утилиту и выполнить перезагрузку адаптера СКЗИ.");
	}

	public static ProcessResult runArj(String... args) {
		if (isArjSet()) {
			return CommandLineUtil.runProcess(arjExecutable, args);
		}
		// No process is started, so the output list stays null and only this message and code are
		// set.
		return new ProcessResult( -100, "Утилита ARJ не установлена. Необходимо установить утилиту и выполнить перезагрузку адаптера СКЗИ.");
	}
	
	public static boolean checkArj(String arj) {
		log.trace("Check Arj: {}", arj);
		// The check passes only if "arj i" exits with 0 within 10 seconds and at least one output
		// line contains "arj" in any letter case. A timeout yields -103 and fails the check.
		ProcessResult res = CommandLineUtil.runProcess(arj, 10, "i");
		if ( res.getExitCode() != 0 ) {
			log.warn("Check Arj ({}): {}", res.getExitCode(), (res.getRunError()!=null ? res.getRunError() : ""));
			return false;	
		}
		log.debug("Check Arj ({}): {}", res.getExitCode(), (res.getRunError()!=null ? res.getRunError() : ""));
		if( null == res.getConOutput() ) log.warn("Check Arj: no output");
		boolean ok = res.getConOutput()!=null ?
				res.getConOutput().stream().anyMatch(s -> s.toLowerCase().contains("arj")) : false;
		if( !ok )
			log.warn("Check Arj: no text");
		return ok;
	}
	
	/**
	 * Создать архив в каталоге archiveDir, используя все пути/файлы из списка paths
	 */
	public static Path createArjArchiveFromFiles(List<Path> paths, Path archiveDir, String archiveName) throws ArjException {

		Path archivePath = Path.of(archiveDir.toString(), archiveName);
		
		String args[];

		// There are four fixed arguments, then one per path. For example, two paths give six
		// arguments: a, -e, -2d, the archive path and both paths. An empty list leaves only the
		// four fixed arguments.
		int arrayLength = 4 + paths.size();
		args = new String[arrayLength];
		
		args[0] = "a";
		args[1] = "-e";
		args[2] = "-2d";
		args[3] = archivePath.toString();
		
		for( int i=4, j=0; i<args.length; i++, j++) {
			args[i] = paths.get(j).toString();
		}

		ProcessResult result = runArj( args );

		// The archive path is returned only on exit code 0. The -100 result from runArj (no
		// verified executable) also ends up as an exception here.
		if (result.getExitCode() == 0) {
			return archivePath;
		} else {
			throw new ArjException(result.toString());
		}
	}
	
	public static Path createArjArchiveFromDir(Path inDir, Path archiveDir, String archiveName) throws ArjException {
	    return createArjArchiveFromDir(inDir, archiveDir, archiveName, null);
	}
	
	public static Path createArjArchiveFromDir(Path inDir, Path archiveDir, String archiveName, CompressionMethod method) throws ArjException {
	    // Linux gets the variant that adds -2d. Windows and every other OS get the Windows
	    // variant.
	    if( SystemUtils.IS_OS_WINDOWS ) return createArjArchiveFromDirWin(inDir, archiveDir, archiveName, method);
        if( SystemUtils.IS_OS_LINUX ) return createArjArchiveFromDirLinux(inDir, archiveDir, archiveName, method);
	    return createArjArchiveFromDirWin(inDir, archiveDir, archiveName, method);
	}
	
    /**
     * Создать архив в каталоге archiveDir из содержимого inDir
     */
    public static Path createArjArchiveFromDirWin(Path inDir, Path archiveDir, String archiveName, CompressionMethod method) throws ArjException {

        Path archivePath = Path.of(archiveDir.toString(), archiveName);

        String args[];
        if( method == null ) {
            int arrayLength = 5;
            args = new String[arrayLength];

            args[0] = "a";
            args[1] = "-e";
            args[2] = archivePath.toString();
            // The literal "..." is passed as its own argument just before the source directory.
            args[3] = "...";
            args[4] = inDir.toString();
        } else {
            int arrayLength = 6;
            args = new String[arrayLength];

            args[0] = "a";
            args[1] = "-e";
            // The enum name is prefixed with a dash, so m3 becomes "-m3", placed before the
            // archive path.
            args[2] = "-" + method;
            args[3] = archivePath.toString();
            args[4] = "...";
            args[5] = inDir.toString();
        }

        ProcessResult result = runArj(args);

        if (result.getExitCode() == 0) {
            return archivePath;
        } else {
            throw new ArjException(result.toString());
        }
    }


    /**
     * Matches the Windows variant except that -2d follows -e. With m1 the arguments are: a, -e,
     * -2d, -m1, archive, ..., inDir.
     */
    public static Path createArjArchiveFromDirLinux(Path inDir, Path archiveDir, String archiveName, CompressionMethod method) throws ArjException {

        Path archivePath = Path.of(archiveDir.toString(), archiveName);

        String args[];
        if( method == null ) {
            int arrayLength = 6;
            args = new String[arrayLength];

            args[0] = "a";
            args[1] = "-e";
            args[2] = "-2d";
            args[3] = archivePath.toString();
            args[4] = "...";
            args[5] = inDir.toString();
        } else {
            int arrayLength = 7;
            args = new String[arrayLength];

            args[0] = "a";
            args[1] = "-e";
            args[2] = "-2d";
            args[3] = "-" + method;
            args[4] = archivePath.toString();
            args[5] = "...";
            args[6] = inDir.toString();
        }

        ProcessResult result = runArj(args);

        if (result.getExitCode() == 0) {
            return archivePath;
        } else {
            throw new ArjException(result.toString());
        }
    }
	
	/**
	 * Распаковывает ARJ архив в каталог dirPath
	 * 
	 * @param archivePath - путь к файлу архива
	 * @param dirPath - путь для извлечения файлов
	 * @throws ArjException
	 */
	public static void extractArjArchive(Path archivePath, Path dirPath) throws ArjException {

		String[] args = new String[3];
		// The arguments are the "e" command, then the archive, then the target directory.
		args[0] = "e";
		args[1] = archivePath.toString();
		args[2] = dirPath.toString();
		
		ProcessResult result = runArj(args);
		
		// The ArjException message is the Lombok-generated toString of the result, so it includes
		// the exit code, error text and output lines.
		if( result.getExitCode() != 0 ) {
			throw new ArjException(result.toString());
		}
	}
	
	/**
	 * Тестирует целостность архива
	 */
    public static void testIntegrityOfArchive(Path archivePath) throws ArjException {

        String[] args = new String[2];
        // The "t" command with only the archive path; a non-zero exit code is reported as an
        // exception.
        args[0] = "t";
        args[1] = archivePath.toString();
        
        ProcessResult result = runArj(args);
        
        if( result.getExitCode() != 0 ) {
            throw new ArjException(result.toString());
        }
    }
}
