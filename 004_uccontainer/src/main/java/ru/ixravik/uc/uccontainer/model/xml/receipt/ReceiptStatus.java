/*
 * Declares an Instant timestamp and a status string with setters, plus a read-only registration
 * number.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import java.time.Instant;

    public interface ReceiptStatus {

    
    Instant getDateTime(); 
    
    String getStatus();
    
    void setDateTime(Instant dateTime);
    
    void setStatus(String status);
    
    String getRegNum();
}
