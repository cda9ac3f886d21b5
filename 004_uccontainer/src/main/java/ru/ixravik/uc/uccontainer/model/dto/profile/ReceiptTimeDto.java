/*
 * Holds three strings. The fields are package-private, so code in the same package can reach them
 * without the Lombok accessors.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReceiptTimeDto {

    String cabinet;
    String mail;
    String catalog;

}
