/*
 * Holds one receipt from transport exchange, with Lombok-generated accessors, equals/hashCode, and
 * both empty and all-field constructors.
 */
package ru.ixravik.uc.uccontainer.model.tk;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * - Квитанция из транспортного взаимодействия.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class TkvitData
{
   private String tkvitId;
   private String tkId;
   /**
    * Stored as LocalDateTime, so no time zone or offset is kept with the receipt moment.
    */
   private LocalDateTime dateOfReceipt;
   private String explanation;
}
