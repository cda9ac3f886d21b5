/*
 * Joins DailyRefs.CBR_LINK with the fixed path of aud_org_meta.xml to form that file's address.
 */
package ru.ixravik.uc.uccontainer.model.dto.dailyref;

public class AudOrgMetaRefDto {
    public static String getLink() {
        return String.format("%s/vfs/lk_uio/fcsm/aud_org_meta.xml", DailyRefs.CBR_LINK);
    }
}
