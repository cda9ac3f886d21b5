/*
 * Result extended with a count that Jackson writes as totalCount; equals and hashCode compare only
 * that count, since callSuper is false.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Data
@EqualsAndHashCode(callSuper = false)
public class ResultDE extends Result{
    /**
     * Lombok's all-arguments constructor takes just this field.
     */
    @JsonProperty("totalCount")
    private int totalCount;

    /**
     * Copies code, data and message; totalCount stays 0.
     */
    public ResultDE(Result result) {
        this.setResultCode(result.getResultCode());
        this.setData(result.getData());
        this.setMessage(result.getMessage());
    }
    
    public ResultDE(int code, String message, Object data, int count) {
        this.setResultCode(code);
        this.setMessage(message);
        this.setData(data);
        this.setTotalCount(count);
    }    
}
