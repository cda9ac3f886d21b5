/*
 * Fetches organization data through OrganizationsDeltaController and returns it in a Mono. When
 * OAuth2 is on, it passes a bearer token taken from the current JWT authentication; otherwise it
 * passes null. Seven methods only pass through to the controller this way. Three list methods
 * build on getOrgActive: they convert its untyped data into OrganizationDto with Jackson, then
 * filter or flag the organizations using the root role, access records in
 * userStatusMetaRepository, and visa agreements on report documents. All repository queries run
 * inside Reactor operators, so they execute as blocking calls when the Mono is subscribed.
 */
package ru.ixravik.uc.plugin.conveyor.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import ru.ixravik.uc.plugin.conveyor.controller.OrganizationsDeltaController;
import ru.ixravik.uc.plugin.conveyor.dao.KeyValue;
import ru.ixravik.uc.plugin.conveyor.dao.UserDto;
import ru.ixravik.uc.plugin.conveyor.dao.repo.KeyValueRepo;
import ru.ixravik.uc.plugin.conveyor.dao.repo.UserRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.UserStatusMetaRepository;
import ru.ixravik.uc.plugin.conveyor.dao.repo.VisaAgreementRepository;
import ru.ixravik.uc.plugin.conveyor.dto.OrgWithUserMetaStatus;
import ru.ixravik.uc.plugin.conveyor.dto.report.OrganizationDto;
import ru.ixravik.uc.plugin.conveyor.model.ConveyorUserRole;
import ru.ixravik.uc.plugin.conveyor.model.Result;

@Service
public class OrganizationsService {

    private static final Logger log = LoggerFactory.getLogger(OrganizationsService.class);


    /**
     * Decides which mode is used and, in OAuth2 mode, supplies the authentication that carries the
     * JWT.
     */
    @Autowired
    SecurityService security;
    /**
     * The controller is called directly as a Java object; its first argument is the Authorization
     * header value, or null in non-OAuth2 mode.
     */
    @Autowired
    OrganizationsDeltaController organizationsDeltaController;
    @Autowired
    UserStatusMetaRepository userStatusMetaRepository;
    @Autowired
    UserInfoService userInfoService;
    @Autowired
    KeyValueRepo keyValueRepo;
    @Autowired
    VisaAgreementRepository visaAgreementRepository;
    @Autowired
    UserRepository userRepository;

    /**
     * In OAuth2 mode the controller call waits until subscription, and the Mono is empty if
     * getAuthentication emits nothing. The authentication must be a JwtAuthenticationToken, or the
     * cast fails inside the pipeline and the Mono emits an error. A token value abc becomes the
     * header "Bearer abc". In the other mode the controller is called at once, when this method
     * runs, before anyone subscribes.
     */
    public Mono<Result> getOrgByActualNow(String guid){
        Mono<Result> result;
        if(security.isOauth2()){
            result = security.getAuthentication()
                    .map(authentication -> ((JwtAuthenticationToken)authentication).getToken().getTokenValue().toString())
                    .map(token -> "Bearer " + token)
                    .map(token -> organizationsDeltaController.getOrgByActualNow(token, guid));
        }
        else {
            result = Mono.just(organizationsDeltaController.getOrgByActualNow(null, guid));
        }
        return result;
    }

    /**
     * Same token handling as getOrgByActualNow; filial and regNum go to the controller unchanged.
     */
    public Mono<String> getOrgActualNowByRegnum(String filial, String regNum){
        Mono<String> result;
        if(security.isOauth2()){
            result = security.getAuthentication()
                    .map(authentication -> ((JwtAuthenticationToken)authentication).getToken().getTokenValue().toString())
                    .map(token -> "Bearer " + token)
                    .map(token -> organizationsDeltaController.getOrgActualNowByRegnum(token, filial, regNum));
        }
        else {
            result = Mono.just(organizationsDeltaController.getOrgActualNowByRegnum(null, filial, regNum));
        }
        return result;
    }

    /**
     * Same token handling as getOrgByActualNow, with the date string passed through as given.
     */
    public Mono<String> getOrgActualByDate(String date, String guid){
        Mono<String> result;
        if(security.isOauth2()){
            result = security.getAuthentication()
                    .map(authentication -> ((JwtAuthenticationToken)authentication).getToken().getTokenValue().toString())
                    .map(token -> "Bearer " + token)
                    .map(token -> organizationsDeltaController.getOrgActualByDate(token, date, guid));
        }
        else {
            result = Mono.just(organizationsDeltaController.getOrgActualByDate(null, date, guid));
        }
        return result;
    }

    /**
     * Same token handling as getOrgByActualNow, forwarding dateTime, filial and regNum unchanged.
     */
    public Mono<String> getOrgActualOnDateByRegnum(String dateTime, String filial, String regNum){
        Mono<String> result;
        if(security.isOauth2()){
            result = security.getAuthentication()
                    .map(authentication -> ((JwtAuthenticationToken)authentication).getToken().getTokenValue().toString())
                    .map(token -> "Bearer " + token)
                    .map(token -> organizationsDeltaController.getOrgActualOnDateByRegnum(token, dateTime, filial, regNum));
        }
        else {
            result = Mono.just(organizationsDeltaController.getOrgActualOnDateByRegnum(null, dateTime, filial, regNum));
        }
        return result;
    }

    /**
     * Same token handling as getOrgByActualNow, applied to the controller's signOrgUse call.
     */
    public Mono<String> signOrgUse(String guid){
        Mono<String> result;
        if(security.isOauth2()){
            result = security.getAuthentication()
                    .map(authentication -> ((JwtAuthenticationToken)authentication).getToken().getTokenValue().toString())
                    .map(token -> "Bearer " + token)
                    .map(token -> organizationsDeltaController.signOrgUse(token, guid));
        }
        else {
            result = Mono.just(organizationsDeltaController.signOrgUse(null, guid));
        }
        return result;
    }

    /**
     * The list methods below expect this Result's data to be a List whose items Jackson can
     * convert to OrganizationDto.
     */
    public Mono<Result> getOrgActive(){
        Mono<Result> result;
        if(security.isOauth2()){
            result = security.getAuthentication()
                    .map(authentication -> ((JwtAuthenticationToken)authentication).getToken().getTokenValue().toString())
                    .map(token -> "Bearer " + token)
                    .map(token -> organizationsDeltaController.getOrgActive(token));
        }
        else {
            result = Mono.just(organizationsDeltaController.getOrgActive(null));
        }
        return result;
    }

    /**
     * Same token handling as getOrgByActualNow, with no arguments besides the token.
     */
    public Mono<String> getOrgArchive(){
        Mono<String> result;
        if(security.isOauth2()){
            result = security.getAuthentication()
                    .map(authentication -> ((JwtAuthenticationToken)authentication).getToken().getTokenValue().toString())
                    .map(token -> "Bearer " + token)
                    .map(token -> organizationsDeltaController.getOrgArchive(token));
        }
        else {
            result = Mono.just(organizationsDeltaController.getOrgArchive(null));
        }
        return result;
    }

    /**
     * Returns a filtered list and attaches no status to it. Zip emits only when both the user and
     * the organization list emit, so an empty result from either gives an empty Mono. For example,
     * a user without the root role, three active organizations and access records for two of them
     * yields those two.
     */
    public Mono<List<OrganizationDto>> getOrgWithAccessStatus(){
        ObjectMapper mapper = new ObjectMapper();
        Mono<UserDto> currentUser = userInfoService.getUser();

        // Getting a List out depends on getData being a List; a non-list value throws
        // ClassCastException and null throws NullPointerException, both as error signals.
        Mono<List<OrganizationDto>> orgDtoListMono = getOrgActive()
                .map(result -> ((List<?>) result.getData()).stream()
                        .map(item -> mapper.convertValue(item, OrganizationDto.class))
                        .collect(Collectors.toList()));

        return Mono.zip(currentUser,
                orgDtoListMono
        ).map(mono -> mono.getT2().stream().filter(org->{
            if(mono.getT1().getRoles().contains(ConveyorUserRole.DELTA_RKR_ROOT.getRoleName())){
                return true;
            }
            // Runs one repository query per organization for users without the root role.
            return userStatusMetaRepository.existsByUidAndGuid(mono.getT1().getUid(), org.getGuid());
        }).collect(Collectors.toList()));
    }

    /**
     * Unlike getOrgWithAccessStatus, this flags organizations for the uid argument rather than for
     * the current user, and it keeps every active organization. A uid with no user row returns an
     * empty list straight away and never contacts the controller.
     */
    public Mono<List<OrgWithUserMetaStatus>> getOrgListWithUserMetaStatus(String uid){
        if(!userRepository.existsByUid(uid)){
                log.info("Не найден пользователь с uid {} при получении списка организаций, к которым у пользователя есть доступ", uid);
            return Mono.just(new ArrayList<>());
        }
        ObjectMapper mapper = new ObjectMapper();
        Mono<UserDto> currentUser = userInfoService.getUser();

        Mono<List<OrganizationDto>> orgDtoListMono = getOrgActive()
                .map(result -> ((List<?>) result.getData()).stream()
                        .map(item -> mapper.convertValue(item, OrganizationDto.class))
                        .collect(Collectors.toList()));

        return orgDtoListMono.map(orgDtoList ->{
            List<OrgWithUserMetaStatus> orgWithStatusList = new ArrayList<>();

            for (OrganizationDto organizationDto : orgDtoList) {
                OrgWithUserMetaStatus orgWithUserMetaStatus = new OrgWithUserMetaStatus();
                orgWithUserMetaStatus.setOrganizationDto(organizationDto);
                // The flag is true only when an access record exists for this uid and the
                // organization guid; the organization stays in the list either way.
                if(userStatusMetaRepository.existsByUidAndGuid(uid,organizationDto.getGuid())){
                    orgWithUserMetaStatus.setExistUserMetaStatus(true);
                } else orgWithUserMetaStatus.setExistUserMetaStatus(false);
                orgWithStatusList.add(orgWithUserMetaStatus);
            }
            return orgWithStatusList;
        });
    }

    /**
     * A user without the root role keeps an organization if they hold a visa agreement on any
     * report document linked to it. Failing that, the organization is kept when an access record
     * exists, as in getOrgWithAccessStatus.
     */
    public Mono<List<OrganizationDto>> getOrgWithAccessStatusAndAgreement(){
        ObjectMapper mapper = new ObjectMapper();
        Mono<UserDto> currentUser = userInfoService.getUser();

        Mono<List<OrganizationDto>> orgDtoListMono = getOrgActive()
                .map(result -> ((List<?>) result.getData()).stream()
                        .map(item -> mapper.convertValue(item, OrganizationDto.class))
                        .collect(Collectors.toList()));

        return Mono.zip(currentUser,
                orgDtoListMono
        ).map(mono -> mono.getT2().stream().filter(org->{
            if(mono.getT1().getRoles().contains(ConveyorUserRole.DELTA_RKR_ROOT.getRoleName())){
                return true;
            }

            // Each returned row is treated as a child of a report entry, which is loaded below
            // through its parentId.
            List<KeyValue> orgFromReportList = keyValueRepo.selectByStrValue(org.getGuid(), "");

            for(KeyValue keyValue: orgFromReportList){
                log.info("Для организации {} есть документ {}", org.getGuid(), keyValue.getId());

                // A missing parent row throws NoSuchElementException, which aborts the whole
                // stream and makes the returned Mono emit an error.
                KeyValue report = keyValueRepo.findById(keyValue.getParentId()).orElseThrow();
                // Every occurrence of the text is removed, not only a prefix; for example, the key
                // xbrl.42 gives the document id 42.
                String idDoc = report.getKey().replace("xbrl.","");
                log.info("idDoc этого документа: {}", idDoc);

                // The first matching agreement keeps the organization and skips the remaining
                // documents.
                if(visaAgreementRepository.existsByIdDocAndUserId(idDoc, mono.getT1().getUid())){
                    return true;
                }
            }
            return userStatusMetaRepository.existsByUidAndGuid(mono.getT1().getUid(), org.getGuid());
        }).collect(Collectors.toList()));
    }
}
