/*
 * Contract for PakInfo records: listing and filtered search, and lookups by id or by ouid and
 * start dates that pick the latest release. It also covers insert, and update and delete by id.
 */
package ru.ixravik.uc.uccontainer.repo;

import java.util.Date;
import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.PakInfo;

public interface PakInfoRepo {
    List<PakInfo> findAll();
    List<PakInfo> findAllSearch(String nameRus, Date dateStart, Date dateRelease);
    PakInfo findById(Integer id);
    PakInfo findByOuidAndDateStartAndMaxDateRelease(Integer ouid, Date dateStart);
    PakInfo findByOuidAndDateStartAndDateStartCtrlAndMaxDateRelease(Integer ouid, Date dateStart, Date dateStartCtrl);
    Integer insert(PakInfo pakInfo);
    int update(PakInfo pakInfo);
    int deleteById(Integer id);
}
