/*
 * Contract for two periodic checks that warn about overdue receipts.
 */
package ru.ixravik.uc.uccontainer.service.receipt;

public interface NotificationReceiptsDelayService {
    void notifyDelayReceipts();
    void notifyDelayFoivReceips();
}
