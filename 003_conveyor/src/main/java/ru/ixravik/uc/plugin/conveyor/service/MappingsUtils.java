/*
 * Collects the schema reference named in each regular file of a mappings directory into an
 * unmodifiable set. Subdirectories are skipped, and equal references merge into one entry.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import ru.ixravik.uc.plugin.conveyor.exception.MissingMappingSchemaRef;

@Service
public class MappingsUtils {

	private final static Logger log = LoggerFactory.getLogger(MappingsUtils.class);

	public Set<String> extractEntryPoints(String mappingsPath, boolean includeHttpPrefix) {

		try (Stream<Path> files = Files.list(Paths.get(mappingsPath))) {
			return files.filter(Files::isRegularFile).map(file -> {
				try (Stream<String> lines = Files.lines(file)) {
					return lines.map(String::toLowerCase).filter(line -> line.contains("\"schemaref\""))
							.map(line -> line.substring(
									includeHttpPrefix ? line.indexOf('h', line.indexOf("\"schemaref\"") + 10) : line.lastIndexOf(':') + 3,
									line.lastIndexOf('"')))
							.findFirst()
							.orElseThrow(
									() -> new MissingMappingSchemaRef(String.format("MAPPING %s IS MISSING \"schemaref\" FIELD",
											file.getFileName().toString())));
				} catch (IOException e) {
					throw new RuntimeException(e);
				} catch (MissingMappingSchemaRef e) {
					// A file lacking the key is logged and yields "", which hasText then drops, so
					// one such file does not fail the scan.
					log.error(e.toString());
					return "";
				}
			}).filter(StringUtils::hasText).collect(Collectors.toUnmodifiableSet());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
