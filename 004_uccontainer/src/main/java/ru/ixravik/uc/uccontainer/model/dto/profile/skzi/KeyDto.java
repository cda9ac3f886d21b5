package ru.ixravik.uc.uccontainer.model.dto.profile.skzi;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ключ СКЗИ из профиля: каким расширениям разрешен, где лежат сертификаты и как подписывать.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KeyDto {
    private List<AllowDto> permissions;
    private PathsSKZIDto paths;
    private boolean useSignatureProfile;
    private String signatureProfileName;
    private String recipientCertificate;
    private String recipientsCertificatesByProfile;
}
