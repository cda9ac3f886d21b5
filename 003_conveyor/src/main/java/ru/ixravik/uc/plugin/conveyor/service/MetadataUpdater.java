/*
 * Contract for managing XBRL metadata: listing it, loading a file into the XBRL core, deleting by
 * namespace, and fetching taxonomy and entry-point lists. All of these are reactive except the
 * synchronous taxonomy-to-route lookup.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import java.io.File;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.model.Result;
import ru.ixravik.uc.plugin.conveyor.model.metadata.update.ResultMetadataUpdate;

public interface MetadataUpdater {

	public abstract Mono<ResultMetadataUpdate> getMetadataList();

	public abstract Mono<Result> loadMetadaToXbrlCore(File metadata);

	public abstract Mono<Result> deleteMetadata(String namespace);

	public abstract Mono<String> getTaxonomyList();

	public abstract Mono<String> getExtendedEntryPointList(String supplier);

	public abstract String getPcRouteByTaxonomy(String taxonomy);

}
