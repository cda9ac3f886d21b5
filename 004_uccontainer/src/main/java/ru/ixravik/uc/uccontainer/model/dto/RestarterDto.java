/*
 * Restart settings bean; the field initializers give defaults only through the no-argument
 * constructor, while the all-arguments constructor takes seven values in field order.
 */
package ru.ixravik.uc.uccontainer.model.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class RestarterDto {

    /**
     * Static, so Lombok's constructors and accessors skip it.
     */
    public static final int DEFAULT_DELAY = 60;
    public static final String DEFAULT_TIME = "01:00:00";

    Boolean isUsedAppStartCmd = false;
    String appStartCmd = "";
    
    Boolean isUsedAutorestart = false;
    Boolean isUsedAutorestartAtTime = false;
    Integer autorestartDelay = DEFAULT_DELAY;

    String autorestartTime = DEFAULT_TIME;

    String cbrRuHost = "https://ixravik.ru";
}
