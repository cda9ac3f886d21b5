/*
 * Mutable pair of strings, sent and receipt, with hand-written accessors; either one is null until
 * its setter runs.
 */
package ru.ixravik.uc.uccontainer.model.dto.api;

import lombok.Data;

@Data
public class PathsDto {
    private String sent;
    private String receipt;

    public String getSent() {
        return sent;
    }

    public String getReceipt() {
        return receipt;
    }

    public void setSent(String sent) {
        this.sent = sent;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }
}
