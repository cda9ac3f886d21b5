/*
 * Extends Result with a totalCount field, so a response can carry one page of data along with the
 * total number of matching records.
 */
package ru.ixravik.uc.plugin.conveyor.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResultDE extends Result {
    @JsonProperty("totalCount")
    private int totalCount;

    /**
     * Copies the code, data and message from another Result. totalCount is not set here, so it
     * stays 0.
     */
    public ResultDE(Result result) {
        super.setResultCode(result.getResultCode());
        super.setData(result.getData());
        super.setMessage(result.getMessage());
    }

    public ResultDE(int code, String message, Object data, int count) {
        super.setResultCode(code);
        super.setMessage(message);
        super.setData(data);
        this.setTotalCount(count);
    }

}
