/*
 * Deprecated service contract that receives an ies1 id and content and returns a Result.
 */
package ru.ixravik.uc.uccontainer.service.receipt;

import ru.ixravik.uc.uccontainer.model.dto.Result;

@Deprecated
public interface ReceiptsOkoMPSOService {

    @Deprecated
    Result receiveIes1Ies2(long ies1Id, String ies1Content);
    
}
