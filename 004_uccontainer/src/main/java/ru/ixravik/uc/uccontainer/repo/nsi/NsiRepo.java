/*
 * Declares persistence operations for Nsi records: lookups by id, by ouid, and by ouid with schema
 * and start dates; a filtered search returning NsiDto objects; listing all records; an insert
 * returning a Long; update; deletes by id, by ouid or by a collection of ids; and a list of
 * strings from getExistingSprCategories.
 */
package ru.ixravik.uc.uccontainer.repo.nsi;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.Nsi;
import ru.ixravik.uc.uccontainer.model.dto.NsiDto;

public interface NsiRepo {
    public Nsi findById(Long id);

    public Nsi findByOuid(Integer ouid);

    List<NsiDto> findAllSearch(String ouid, Date dateSchemaFrom, String topic, Date dateStartFrom, String status,
                               String originOuid, String[] nsiStatuses);

    public List<Nsi> findAll();

    public List<Nsi> findByOuidAndDateSchema(Integer ouid, LocalDate dateSchema);

    public List<Nsi> findByOuidAndDateSchemaAndDateStartGreatThan(Integer ouid, LocalDate dateSchema, LocalDate dateStart);

    public List<Nsi> findByOuidAndDateSchemaAndDateStartLessThan(Integer ouid, LocalDate dateSchema, LocalDate dateStart);

    public Long insert(Nsi nsi);

    public int update(Nsi nsi);

    public int deleteById(Long id);

    public int deleteByOuid(Integer ouid);

    int deleteAllByIds(Collection<Long> ids);

    public List<String> getExistingSprCategories();
}
