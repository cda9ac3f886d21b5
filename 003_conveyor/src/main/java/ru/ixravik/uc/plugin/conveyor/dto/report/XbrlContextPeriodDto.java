/*
 * Carries a reporting period made of an instant date and a start and end date, each mapped to JSON
 * as a year-month-day string, with value-based equals, hashCode and toString over the three dates.
 */
package ru.ixravik.uc.plugin.conveyor.dto.report;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.LocalDate;

/**
 * Nothing here requires durationStart to come before durationEnd, or instant to exclude the
 * duration pair; values are stored exactly as given. No constructor is declared, so Jackson builds
 * instances through the implicit no-argument one and the setters.
 */
public class XbrlContextPeriodDto {

    /**
     * The same pattern also annotates each setter, so writing and reading use one format; change
     * every occurrence together.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    LocalDate instant;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    LocalDate durationStart;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    LocalDate durationEnd;

    public LocalDate getInstant() {
        return this.instant;
    }

    public LocalDate getDurationStart() {
        return this.durationStart;
    }

    public LocalDate getDurationEnd() {
        return this.durationEnd;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public void setInstant(final LocalDate instant) {
        this.instant = instant;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public void setDurationStart(final LocalDate durationStart) {
        this.durationStart = durationStart;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public void setDurationEnd(final LocalDate durationEnd) {
        this.durationEnd = durationEnd;
    }

    /**
     * Equal only when all three dates match, each compared null-safely. A period with only instant
     * set therefore never equals one with only the duration dates set.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof XbrlContextPeriodDto)) return false;
        final XbrlContextPeriodDto other = (XbrlContextPeriodDto) o;
        // Delegating to the other object's canEqual keeps equality symmetric when a subclass
        // overrides canEqual.
        if (!other.canEqual((Object) this)) return false;
        final Object this$instant = this.getInstant();
        final Object other$instant = other.getInstant();
        if (this$instant == null ? other$instant != null : !this$instant.equals(other$instant)) return false;
        final Object this$durationStart = this.getDurationStart();
        final Object other$durationStart = other.getDurationStart();
        if (this$durationStart == null ? other$durationStart != null : !this$durationStart.equals(other$durationStart))
            return false;
        final Object this$durationEnd = this.getDurationEnd();
        final Object other$durationEnd = other.getDurationEnd();
        if (this$durationEnd == null ? other$durationEnd != null : !this$durationEnd.equals(other$durationEnd))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof XbrlContextPeriodDto;
    }

    /**
     * Multiplies by 59 and adds each date's hash, or 43 for null. With all three dates null:
     * 1*59+43=102, then 102*59+43=6061, then 6061*59+43=357642.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $instant = this.getInstant();
        result = result * PRIME + ($instant == null ? 43 : $instant.hashCode());
        final Object $durationStart = this.getDurationStart();
        result = result * PRIME + ($durationStart == null ? 43 : $durationStart.hashCode());
        final Object $durationEnd = this.getDurationEnd();
        result = result * PRIME + ($durationEnd == null ? 43 : $durationEnd.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "XbrlContextPeriodDto(instant=" + this.getInstant() + ", durationStart=" + this.getDurationStart() + ", durationEnd=" + this.getDurationEnd() + ")";
    }
}
