/*
 * Contract for reading uploaded multipart files reactively. Overloads turn a single part, a Mono
 * or Flux of parts, or a multipart map into a Flux of text lines, and one method turns a
 * DataBuffer stream into an InputStream, possibly throwing IOException.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.http.codec.multipart.Part;
import org.springframework.util.MultiValueMap;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface FileUploadService {

	public abstract Flux<String> getLines(Flux<FilePart> filePartFlux);

	public abstract Flux<String> getLines(Mono<FilePart> filePartFlux);

	public abstract Flux<String> getLines(FilePart filePart);

	public abstract Flux<String> getLinesFromMap(Mono<MultiValueMap<String, Part>> filePartFlux);

	public abstract InputStream getInputStreamFromFluxDataBuffer(Flux<DataBuffer> buffers) throws IOException;

}
