package ru.ixravik.uc.plugin.conveyor.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.plugin.conveyor.dto.report.OrganizationDto;

/**
 * Организация и признак наличия у пользователя прав доступа к типам отчетов по ней.
 */
@Data
@NoArgsConstructor
public class OrgWithUserMetaStatus {
    private OrganizationDto organizationDto;
    private boolean existUserMetaStatus;
}
