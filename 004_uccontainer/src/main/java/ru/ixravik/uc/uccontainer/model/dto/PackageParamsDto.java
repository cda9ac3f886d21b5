/*
 * Bundles the option lists a caller needs for building output packages (types, options, report
 * sources, transport states and signing keys) with a size string and a conveyor flag.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutOpt;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutSrc;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutState;
import ru.ixravik.uc.uccontainer.model.db.tpackage.TpkgOutType;
import ru.ixravik.uc.uccontainer.model.dto.profile.skzi.SignaturaKeyDto;

/**
 * Lombok's builder adds an all-arguments constructor and no no-argument one, so instances come
 * from builder().
 */
@Data
@Builder
public class PackageParamsDto {
    private List<TpkgOutType> packageTypes;
    private List<TpkgOutOpt> packageOptions;
    private List<TpkgOutSrc> reportSources;
    private List<TpkgOutState> transportPackageStates;
    private List<SignaturaKeyDto> signaturaKeys;
    private String tomeSize;
    private Boolean enableConveyor;
}
