/*
 * Declares the operations on reference books (NSI): loading a book from an uploaded file, filtered
 * searches, reading and paging a book's rows, row create, edit and delete, column saving, and
 * category and map lookups. Most methods report their outcome through a Result, and books are
 * identified by numeric id.
 */
package ru.ixravik.uc.uccontainer.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Date;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.xml.nsi.Column;

public interface NsiService {
    Result loadNsi(MultipartFile file);

    /**
     * Both search methods take the same filter set. Dates bound the creation time, and ids
     * restricts the search to the listed books.
     */
    Result getNsis(String name, Date createdFrom, String code, Date createdTo,
                   String status, String type, String[] ids);

    Result getNsisLoadedInPlugins(String name, Date createdFrom, String code, Date createdTo,
                                  String status, String type, String[] ids);

    Result getNsiInfo(Integer nsiId);

    Result getNsiData(Integer nsiId, String limitCondition, String field, String order,
                      Integer skip, Integer limit);

    Result nsiDataFromQuery(String limitCondition, Integer nsiId);

    Result deleteNsis(Long[] idsToDelete);

    Result getNsiCategories();

    /**
     * The row methods take the row or rows as a JSON string. The create and edit variants let
     * Jackson parse failures escape as a checked exception instead of returning them in a Result.
     */
    Result createRow(Integer nsiId, String json) throws JsonProcessingException;

    Result createRowBatch(Integer nsiId, String json) throws JsonProcessingException;

    Result editRow(Integer nsiId, String json) throws JsonProcessingException;

    Result editRowBatch(Integer nsiId, String json) throws JsonProcessingException;

    Result deleteRow(Integer nsiId, String json);

    /**
     * This method returns nothing and keys the book by a Long, while the other methods here use an
     * Integer id.
     */
    void saveNsiColumns(Column[] columns, Long nsiId);

    Result getKlikoNsiData(Integer nsiId, String filterRequest);

    Result getKlikoNsiMap(Integer nsiId, String nsiKey, String nsiValue);
}
