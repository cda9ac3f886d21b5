package ru.ixravik.uc.uccontainer.service;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.dto.Result;

/**
 * Catalog and mail parameter lookups; most wrap their result in Result.
 */
public interface ParamsService {
    Result getEmailParamsClear();

    Result getCatalogParams(String pluginId);

    Result getActiveCatalogsParams(String pluginId);

    Result getROKOCatalogParams();

    List<String> getAllIncommingReceiptsCatalogs();
}
