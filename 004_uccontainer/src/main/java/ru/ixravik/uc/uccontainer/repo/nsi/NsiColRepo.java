/*
 * Declares the data-access operations for NsiCol records grouped by their to_id_nsi value.
 */
package ru.ixravik.uc.uccontainer.repo.nsi;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.db.NsiCol;

public interface NsiColRepo {
    public List<NsiCol> findByToIdNsi(Long toIdNsi);

    public Integer insert(NsiCol nsiCol);

    public int[] insertBatch(List<NsiCol> nsiCols);

    public int deleteByToIdNsi(Long toIdNsi);
}
