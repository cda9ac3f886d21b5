/*
 * Declares the UI-facing operations on outgoing transport envelopes: filtered, paged listings with
 * matching counts, a single envelope with its files and signers, adding and deleting Mchds,
 * per-user access lists, report lookup and filter options. Most results come back wrapped in
 * Result.
 */
package ru.ixravik.uc.uccontainer.service.tpkg;

import java.time.LocalDateTime;
import java.util.List;

import javassist.NotFoundException;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.UserAccessTpkgOutDto;
import ru.ixravik.uc.uccontainer.model.dto.ui.UiParams;

public interface TpkgOutUiService {

    /**
     * page and pageSize select one slice. getTransportEnvelopesCount takes the same filters
     * without paging, so it should get identical filter arguments for its total to match these
     * pages.
     */
    Result getTransportEnvelopes(final String positionNumber, final String[] statuses,
                                 final LocalDateTime lastModified, final String[] senders,
                                 final String[] destinations, final Integer page, final Integer pageSize);

    Result getTransportEnvelopesCount(final String positionNumber, final String[] statuses,
                                      final LocalDateTime lastModified, final String[] senders,
                                      final String[] destinations);
    Result getTransportEnvelope(final Integer envelopeId);

    Result getTransportEnvelopeFiles(final Integer envelopeId, final Integer page, final Integer pageSize);

    Result getTransportEnvelopeFilesCount(final Integer envelopeId);

    Result checkParameters(Integer[] id, Integer state_id);

    Result getTpkgOutSigners(final Integer tpkg_out_id);

    Result addMchds(final Long envelopeId, final MultipartFile[] files);

    Result deleteMchds(final Long[] ids);
    List<UserAccessTpkgOutDto> getUsersAccessToTpkgOut(final Integer tpkgOutId);

    Result updateUsersAccessToTpkgOut(final Integer tpkgOutId, final List<UserAccessTpkgOutDto> usersAccessTpkgOutDtos);

    /**
     * Signals a missing envelope or report with the checked javassist NotFoundException rather
     * than through Result.
     */
    String seekByReport(Long envelopId) throws NotFoundException;

    Result getFilters(boolean tpkgOut);

    /**
     * Pages by a from/to range instead of page and pageSize, with filters bundled in UiParams;
     * getCountTpkgOut gives the matching total.
     */
    Result getTpkgOutDtoList(Long from, Long to, UiParams uiParams, boolean important);

    Number getCountTpkgOut(final UiParams uiParams, boolean important);
}
