/*
 * Extends a profile with data about the current user. The constructor copies the base profile
 * fields. It then reads the shell flag, OAuth2 URL, uid, sid and the organization-profile flag
 * from the security service. The authentication type comes from a static config field. The shell
 * function list is picked by the first role the user holds.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import java.util.Arrays;

import lombok.Data;
import ru.ixravik.uc.uccontainer.config.security.DeltaSecurityConfig;
import ru.ixravik.uc.uccontainer.model.dto.security.DeltaShellRole;
import ru.ixravik.uc.uccontainer.service.DeltaSecurityService;

@Data
public class AuthorizedProfileDto extends ProfileDto {
    private Boolean isShellEnabled;
    private String[] functions;
    /**
     * The initializers here and on isOrgProfileEnabled run first, but the only constructor
     * overwrites both with values from the service.
     */
    private String oauth2Url = "";
    private String uid;
    private String sid;
    private DeltaSecurityConfig.DELTA_AUTHENTICATION_TYPE authentication;
    private Boolean isOrgProfileEnabled = false;

    /**
     * Конструктор, который заполняет информацию для авторизованных в приложении
     * пользователей
     *
     * @param profile
     * @param securityService
     */
    public AuthorizedProfileDto(ProfileDto profile, DeltaSecurityService securityService ) {
        // Copies the seven fields of the given profile, so profile must be non-null.
        super(
                profile.getProfileName(),
                profile.getPath(),
                profile.getShell(),
                profile.getServices(),
                profile.getPlugins(),
                profile.getDescription(),
                profile.getOrganization()
        );

        this.isShellEnabled = securityService.isShellEnabled();
        this.oauth2Url = securityService.getOauth2Url();
        this.uid = securityService.getCurrentUID();
        this.sid = securityService.getCurrentSID();
        // Read from a static field of the config class rather than the service, so it holds that
        // field's value when the object is built.
        this.authentication = DeltaSecurityConfig.authentication;
        this.isOrgProfileEnabled = securityService.isOrgProfileEnabled();
        //Каким функциям разрешено обращаться к функциям Delta?
        //Это определяется ролью
        if (securityService.hasRole(DeltaShellRole.DELTA_SHELL_ROOT.toString())) {
            this.functions = securityService.getShellFunctions(DeltaShellRole.DELTA_SHELL_ROOT.toString());
        } else if (securityService.hasRole(DeltaShellRole.DELTA_SHELL_ADMIN.toString())) {
            this.functions = securityService.getShellFunctions(DeltaShellRole.DELTA_SHELL_ADMIN.toString());
        } else if (securityService.hasRole(DeltaShellRole.DELTA_SHELL_AIB.toString())) {
            this.functions = securityService.getShellFunctions(DeltaShellRole.DELTA_SHELL_AIB.toString());
        } else if (securityService.hasRole(DeltaShellRole.DELTA_SHELL_OPERATOR.toString())) {
            this.functions = securityService.getShellFunctions(DeltaShellRole.DELTA_SHELL_OPERATOR.toString());
        } else if (securityService.hasRole(DeltaShellRole.DELTA_SHELL_READER.toString())) {
            this.functions = securityService.getShellFunctions(DeltaShellRole.DELTA_SHELL_READER.toString());
        } else {
            // Without any shell role, functions becomes an empty array instead of staying null.
            this.functions = new String[0];
        }

    }

}
