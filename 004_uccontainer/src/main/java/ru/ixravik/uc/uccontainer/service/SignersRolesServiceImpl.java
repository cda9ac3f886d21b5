/*
 * Read-only access to signer roles. It fetches all roles, the actual roles, or the roles not yet
 * used in a given package, maps each entity to SignTypeRoleDto with ModelMapper, and wraps the
 * list in a Result with code 0 and no message.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.List;
import java.util.stream.Collectors;

import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.model.db.tpackage.SignTypeRole;
import ru.ixravik.uc.uccontainer.model.dto.Result;
import ru.ixravik.uc.uccontainer.model.dto.SignTypeRoleDto;
import ru.ixravik.uc.uccontainer.repo.tpackage.SignTypeRoleRepo;

@Service
public class SignersRolesServiceImpl implements SignersRolesService {
    private static final Logger log = LoggerFactory.getLogger(SignersRolesServiceImpl.class);

    @Autowired
    private SignTypeRoleRepo signTypeRoleRepo;

    @Autowired
    private ModelMapper modelMapper;

    @Override
    public Result getAllSignersRoles() {

        // собираем список всех существующих ролей подписанта
        List<SignTypeRoleDto> list = signTypeRoleRepo.findAll().stream()
                .map(this::convertToDto).collect(Collectors.toList());

        return new Result(0, null, list);
    }

    @Override
    public Result getActualSignersRoles() {

        // собираем список актуальных ролей подписанта
        List<SignTypeRoleDto> list = signTypeRoleRepo.findActual().stream()
                .map(this::convertToDto).collect(Collectors.toList());

        return new Result(0, null, list);
    }

    /**
     * ModelMapper copies matching properties by name, so the DTO's field names must match the
     * entity's.
     */
    private SignTypeRoleDto convertToDto(SignTypeRole signTypeRole) {
        return modelMapper.map(signTypeRole, SignTypeRoleDto.class);
    }

    @Override
    public Result getNewSignersRoles(Integer tpkgId) {
        List<SignTypeRoleDto> list = signTypeRoleRepo.findNewByTpkgId(tpkgId).stream()
                .map(this::convertToDto).collect(Collectors.toList());

        return new Result(0, null, list);
    }
}
