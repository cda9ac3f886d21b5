/*
 * Response that pairs one report agreement with its list of visa agreements, with accessors and
 * both constructors generated by Lombok.
 */
package ru.ixravik.uc.plugin.conveyor.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.plugin.conveyor.dao.ReportAgreementDto;
import ru.ixravik.uc.plugin.conveyor.dao.VisaAgreementDto;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class AgreementResponseDto {

    ReportAgreementDto reportAgreementDto;
    List<VisaAgreementDto> visaAgreementDtoList;

}
