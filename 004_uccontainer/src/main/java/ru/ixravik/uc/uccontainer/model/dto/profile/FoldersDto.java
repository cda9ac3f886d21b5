/*
 * Holds the sent and deleted folder names, storing null as an empty string and reporting an empty
 * value back as null.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/*
<folders>
    <sent/>
    <deleted/>
</folders>*/
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FoldersDto {
    private String sent;
    private String deleted;

    /**
     * Null and empty both read as null, so after setSent(null) the field holds an empty string and
     * this returns null.
     */
    public String getSent() {
        if (this.sent==null || this.sent.length()==0){
            return null;
        }
        return this.sent;
    }

    public void setSent(String sent) {
        this.sent = Objects.requireNonNullElse(sent, "");
    }

    public String getDeleted() {
        if (this.deleted==null || this.deleted.length()==0) {
            return null;
        }
        return this.deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = Objects.requireNonNullElse(deleted, "");
    }
}
