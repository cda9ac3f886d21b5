/*
 * Jackson maps the capitalized JSON keys Inn, Ogrn, Bik, RegNum and DivisionCode to the five named
 * fields. Any other key goes through the any-setter into a map, and the any-getter writes those
 * entries back as top-level properties, so unknown keys survive a round trip.
 */
package ru.ixravik.uc.uccontainer.model;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class LkSender {
    
	@JsonProperty("Inn")
	private String inn;
	
	@JsonProperty("Ogrn")
    private String ogrn;
	
	@JsonProperty("Bik")
    private String bik;
	
	@JsonProperty("RegNum")
    private String regNum;
	
	@JsonProperty("DivisionCode")
    private String divisionCode;
	
	@JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();
	
	@JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

	@JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
