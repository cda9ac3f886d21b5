/*
 * Declares a paged lookup of one incoming package's files and a matching count.
 */
package ru.ixravik.uc.uccontainer.repo.tpkg;

import java.util.List;

import ru.ixravik.uc.uccontainer.model.dto.TpkgInFileDto;

public interface TpkgInFileUiRepo {

    List<TpkgInFileDto> findDtoByTpkgInId(Integer id, Integer start, Integer limit);

    Integer findByTpkgInIdCount(Integer id);

}
