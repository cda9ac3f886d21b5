/*
 * Holds, through Lombok accessors, the IDs and names of a document and its signature.
 */
package ru.ixravik.uc.uccontainer.model.dto.signer;

import lombok.Data;

@Data
public class APFileDto {
    Long apDocId;
    String apDocName;
    Long apSigId;
    String apSigName;
}
