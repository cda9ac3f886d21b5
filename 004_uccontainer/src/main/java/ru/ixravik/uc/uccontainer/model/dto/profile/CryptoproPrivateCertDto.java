/*
 * Holds one certificate entry: its file, path, name, mode, role, PIN and attached file list, with
 * Lombok generating accessors, equals, hashCode and toString.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import ru.ixravik.uc.uccontainer.model.dto.signer.APFileDto;

@Data
public class CryptoproPrivateCertDto {
    public static final String FILE_CODE = "CRYPTOPRO_CERT";
    public static final String DRAFT_PREFIX = "DRAFT." + FILE_CODE;

    /**
     * Appends a random UUID to DRAFT_PREFIX, giving a code such as DRAFT.CRYPTOPRO_CERT.<uuid>
     * that differs on every call.
     */
    public static String getDraftCode(){
        return DRAFT_PREFIX + "." + UUID.randomUUID().toString();
    }

    Long id;
    Long certFileId;
    String certFileName;
    String certPath;
    String certName;
    Integer mode;
    Integer signTypeRoleId;
    private List<APFileDto> apFileList;
    String pin;
}
