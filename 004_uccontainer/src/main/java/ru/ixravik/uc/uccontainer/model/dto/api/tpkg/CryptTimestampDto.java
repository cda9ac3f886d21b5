/*
 * Timestamp settings for crypto operations: a use flag, a main and a spare service address, and a
 * default address preset from a constant. The string constructor turns its flag argument into a
 * Boolean. equals, hashCode and toString are written out by hand and compare all four fields,
 * including the default address.
 */
package ru.ixravik.uc.uccontainer.model.dto.api.tpkg;

public class CryptTimestampDto {
    /**
     * Shared fixed default service address, copied into each new instance's timestampUrlDefault.
     */
    public final static String TIMESTAMP_URL_DEFAULT = "http://tsp.timestamp.example:10001/tsp/tsp.srf";

    /**
     * Starts as false, but the setter can later store null.
     */
    Boolean isTimestampUsed = false;
    String timestampUrl;
    String timestampSpareUrl;
    /**
     * A per-instance copy of the constant, so one instance can change it without touching others.
     */
    String timestampUrlDefault = TIMESTAMP_URL_DEFAULT;

    /**
     * Only a case-insensitive "true" gives true. Concatenating with "" turns a null argument into
     * the text "null", so null, "yes" or "1" all give false, and "TRUE" gives true.
     */
    public CryptTimestampDto(String isTimestampUsed, String timestampUrl, String timestampSpareUrl) {
        this.isTimestampUsed = "true".equalsIgnoreCase("" + isTimestampUsed);
        this.timestampUrl = timestampUrl;
        this.timestampSpareUrl = timestampSpareUrl;
    }

    public Boolean getIsTimestampUsed() {
        return isTimestampUsed;
    }

    public String getTimestampUrl() {
        return timestampUrl;
    }

    public String getTimestampSpareUrl() {
        return timestampSpareUrl;
    }

    public String getTimestampUrlDefault() {
        return timestampUrlDefault;
    }

    public void setIsTimestampUsed(Boolean isTimestampUsed) {
        this.isTimestampUsed = isTimestampUsed;
    }

    public void setTimestampUrl(String timestampUrl) {
        this.timestampUrl = timestampUrl;
    }

    public void setTimestampSpareUrl(String timestampSpareUrl) {
        this.timestampSpareUrl = timestampSpareUrl;
    }

    public void setTimestampUrlDefault(String timestampUrlDefault) {
        this.timestampUrlDefault = timestampUrlDefault;
    }

    @Override
    public boolean equals(final Object o) {
        // A subclass can override canEqual to refuse equality with this class, which keeps equals
        // symmetric.
        if (o == this) return true;
        if (!(o instanceof CryptTimestampDto)) return false;
        final CryptTimestampDto other = (CryptTimestampDto) o;
        if (!other.canEqual((Object) this)) return false;
        // Each field pair is compared null-safely: two nulls match, and one null against a value
        // does not.
        final Object this$isTimestampUsed = this.getIsTimestampUsed();
        final Object other$isTimestampUsed = other.getIsTimestampUsed();
        if (this$isTimestampUsed == null ? other$isTimestampUsed != null : !this$isTimestampUsed.equals(other$isTimestampUsed))
            return false;
        final Object this$timestampUrl = this.getTimestampUrl();
        final Object other$timestampUrl = other.getTimestampUrl();
        if (this$timestampUrl == null ? other$timestampUrl != null : !this$timestampUrl.equals(other$timestampUrl))
            return false;
        final Object this$timestampSpareUrl = this.getTimestampSpareUrl();
        final Object other$timestampSpareUrl = other.getTimestampSpareUrl();
        if (this$timestampSpareUrl == null ? other$timestampSpareUrl != null : !this$timestampSpareUrl.equals(other$timestampSpareUrl))
            return false;
        final Object this$timestampUrlDefault = this.getTimestampUrlDefault();
        final Object other$timestampUrlDefault = other.getTimestampUrlDefault();
        if (this$timestampUrlDefault == null ? other$timestampUrlDefault != null : !this$timestampUrlDefault.equals(other$timestampUrlDefault))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof CryptTimestampDto;
    }

    @Override
    public int hashCode() {
        // Folds the four fields in the same order equals checks them, so equal objects get equal
        // hashes. A null field adds 43. If all four fields were null, the result would go 102,
        // 6061, 357642, then 21100921.
        final int PRIME = 59;
        int result = 1;
        final Object $isTimestampUsed = this.getIsTimestampUsed();
        result = result * PRIME + ($isTimestampUsed == null ? 43 : $isTimestampUsed.hashCode());
        final Object $timestampUrl = this.getTimestampUrl();
        result = result * PRIME + ($timestampUrl == null ? 43 : $timestampUrl.hashCode());
        final Object $timestampSpareUrl = this.getTimestampSpareUrl();
        result = result * PRIME + ($timestampSpareUrl == null ? 43 : $timestampSpareUrl.hashCode());
        final Object $timestampUrlDefault = this.getTimestampUrlDefault();
        result = result * PRIME + ($timestampUrlDefault == null ? 43 : $timestampUrlDefault.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Reads the fields through their getters, so a null field prints as "null".
        return "CryptTimestampDto(isTimestampUsed=" + this.getIsTimestampUsed() + ", timestampUrl=" + this.getTimestampUrl() + ", timestampSpareUrl=" + this.getTimestampSpareUrl() + ", timestampUrlDefault=" + this.getTimestampUrlDefault() + ")";
    }

    /**
     * Leaves the defaults in place: the flag is false, both addresses are null, and the default
     * address holds the constant.
     */
    public CryptTimestampDto() {
    }
}
