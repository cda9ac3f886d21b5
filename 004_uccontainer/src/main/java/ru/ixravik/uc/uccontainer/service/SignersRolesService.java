package ru.ixravik.uc.uccontainer.service;

import ru.ixravik.uc.uccontainer.model.dto.Result;

public interface SignersRolesService {
    public Result getAllSignersRoles(); // все

    public Result getActualSignersRoles(); // все актуальные

    public Result getNewSignersRoles(Integer tpkgId); // не использованные роли в указанном tpkgId
}
