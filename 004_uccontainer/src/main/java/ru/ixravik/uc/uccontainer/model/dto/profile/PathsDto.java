/*
 * Holds a list of consumers plus sent and receipt path strings. The setters store null as an empty
 * string, and the getters turn null or empty back into null. For example, setSent(null) stores ""
 * and getSent() then returns null.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PathsDto {
    @Getter
    private List<ConsumerDto> consumers;
    private String sent;
    private String receipt;

    public String getSent() {
        if (this.sent == null || this.sent.length() == 0)
            return null;
        else
            return sent;
    }

    /**
     * Because the stored value is never null after this call, getSent is the only place that has
     * to treat emptiness as "not set".
     */
    public void setSent(final String sent) {
        this.sent = Objects.requireNonNullElse(sent, "");
    }
    
    public String getReceipt() {
        if (this.receipt == null || this.receipt.length() == 0)
            return null;
        else
            return receipt;
    }
    
    public void setReceipt(final String receipt) {
        this.receipt = Objects.requireNonNullElse(receipt, "");
    }
    
    public void setConsumers(final List<ConsumerDto> consumers) {
        this.consumers = consumers;
    }
}
