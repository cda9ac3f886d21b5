/*
 * Turns uploaded multipart content into text lines or into one InputStream. Every line-producing
 * method joins a part's buffers into a single buffer, decodes it as UTF-8 and splits it into
 * lines, closing the reader when the stream ends. When there are several parts, they are read one
 * after another in order.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.http.codec.multipart.Part;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Чтение загруженных частей multipart: построчно или одним потоком.
 */
@Service
public class FileUploadServiceImpl implements FileUploadService {

	@Override
	public Flux<String> getLines(Flux<FilePart> filePartFlux) {
		// concatMap reads the parts one at a time, so the lines of the second file never
		// interleave with those of the first.
		return filePartFlux.concatMap(this::getLines);
	}

	@Override
	public Flux<String> getLines(Mono<FilePart> filePartFlux) {
		return filePartFlux.flatMapMany(this::getLines);
	}

	@Override
	public Flux<String> getLines(FilePart filePart) {
		return lines(filePart.content());
	}

	@Override
	public Flux<String> getLinesFromMap(Mono<MultiValueMap<String, Part>> filePartFlux) {
		// Flattens every value list of the map, then reads each part in map iteration order,
		// whether it is a file or a plain form field.
		return filePartFlux.flatMapIterable(MultiValueMap::values)
				.flatMapIterable(parts -> parts)
				.concatMap(part -> lines(part.content()));
	}

	/**
	 * Вызывается из обработчиков, не являющихся реактивными, поэтому ожидает данные через Future
	 * (block() в потоке Netty запрещен).
	 */
	@Override
	public InputStream getInputStreamFromFluxDataBuffer(Flux<DataBuffer> buffers) throws IOException {
		try {
			// Joins all buffers into one, then blocks the calling thread on get until the whole
			// upload has been read. asInputStream(true) releases the buffer when the stream is
			// closed, so the caller has to close it.
			return DataBufferUtils.join(buffers)
					.map(buffer -> buffer.asInputStream(true))
					.toFuture().get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IOException("Ошибка чтения файла", e);
		}
	}

	/**
	 * The whole content is held in memory before the first line is emitted. Flux.using closes the
	 * reader, and with it the buffer, on completion, error or cancel. A failure during close is
	 * ignored.
	 */
	private Flux<String> lines(Flux<DataBuffer> content) {
		return DataBufferUtils.join(content).flatMapMany(buffer -> Flux.using(
				() -> new BufferedReader(new InputStreamReader(buffer.asInputStream(true), StandardCharsets.UTF_8)),
				reader -> Flux.fromStream(reader.lines()),
				reader -> {
					try {
						reader.close();
					} catch (IOException ignored) {
					}
				}));
	}
}
