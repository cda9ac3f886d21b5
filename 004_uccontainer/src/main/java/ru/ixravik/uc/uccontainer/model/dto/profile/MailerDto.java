/*
 * Holds the per-profile mailer notification settings: an overall enabled switch plus four groups
 * of boolean flags, one group per notification area, with string prefixes for building the dotted
 * keys of those settings. A new instance from the no-arg constructor already holds one fresh,
 * all-false object for every group, so callers and JSON readers can set single flags without null
 * checks. Each nested group is a static class with its own accessors, equality, hash and text
 * form. The outer equals, hashCode and toString reach each group through its getter and delegate
 * to that group's own methods, so a change to a nested class shows up in the outer results.
 */
package ru.ixravik.uc.uccontainer.model.dto.profile;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class MailerDto {

    /**
     * Unlike the four prefixes below, this key has no trailing dot, so it reads as a whole key; no
     * helper in this class joins it with a suffix.
     */
    public final static String USE_MAILER = "use.mailer";
    /**
     * Each prefix ends with a dot, so appending a property name yields a dotted key with no
     * separator to add by hand.
     */
    public final static String DOC = "mailer.doc.";
    public final static String TA = "mailer.ta.";
    public final static String TAFOIV = "mailer.tafoiv.";
    /**
     * No helper here builds keys from this prefix, so a CryptoPro key is formed by concatenating
     * it with the suffix directly.
     */
    public final static String CRYPTOPRO = "mailer.cryptopro.";

    /**
     * Plain concatenation with no checks: "isCreated" gives "mailer.doc.isCreated", an empty name
     * gives the bare prefix, and null gives "mailer.doc.null".
     */
    public static String getDocCode(String propertyName) {
        return DOC + propertyName;
    }

    /**
     * Same scheme as getDocCode with the TA prefix: "isSent" gives "mailer.ta.isSent".
     */
    public static String getTaCode(String propertyName) {
        return TA + propertyName;
    }

    /**
     * Same scheme with the TAFOIV prefix: "isBuilt" gives "mailer.tafoiv.isBuilt".
     */
    public static String getTaFoivCode(String propertyName) {
        return TAFOIV + propertyName;
    }

    /**
     * Jackson builds instances through this no-arg constructor and then calls setters, so any
     * group or flag missing from the input keeps the defaults set here. The Lombok all-args
     * constructor takes the fields in declaration order (isEnabled, doc, ta, taFoiv, cryptoPro)
     * and stores whatever it is given, nulls included.
     */
    public MailerDto() {

        isEnabled = true;

        doc = new DocNoticeDto();

        ta = new ArchiveNoticeTADto();

        taFoiv = new ArchiveNoticeFoivDto();
        // Building cryptoPro here as well means a default instance has no null group, so equals
        // and hashCode below never fall back to their null branches unless a setter or the
        // all-args constructor puts null in.
        cryptoPro = new CryptoProNoticeDto();
    }

    public boolean isEnabled() {
        return true;
    }

    //Get
    public boolean getIsEnabled() {
        return true;
    }

    /**
     * Returns the live nested object, not a copy, so setting a flag on the result changes this
     * MailerDto and its equals and hashCode.
     */
    public DocNoticeDto getDoc() {
        return doc;
    }

    public ArchiveNoticeTADto getTa() {
        return ta;
    }

    public ArchiveNoticeFoivDto getTaFoiv() {
        return taFoiv;
    }

    /**
     * Признак использования рассылки
     */
    Boolean isEnabled = true;

    /**
     * Необходимость уведомления
     */
    DocNoticeDto doc;


    /**
     * Необходимость уведомления
     */
    ArchiveNoticeTADto ta;

    /**
     * Необходимость уведомления
     */
    ArchiveNoticeFoivDto taFoiv;
    /** Уведомления об истечении сроков ключей КриптоПро. */
    CryptoProNoticeDto cryptoPro;

    /**
     * Признак использования рассылки
     */
    public void setIsEnabled(final Boolean isEnabled) {
        // Stores the Boolean as given; the wrapper type lets null through.
        this.isEnabled = isEnabled;
    }

    /**
     * Keeps the caller's reference; null is accepted, and equals and hashCode below handle a null
     * group.
     */
    public void setDoc(final DocNoticeDto doc) {
        this.doc = doc;
    }

    /**
     * Same reference semantics as setDoc.
     */
    public void setTa(final ArchiveNoticeTADto ta) {
        this.ta = ta;
    }

    /**
     * Same reference semantics as setDoc.
     */
    public void setTaFoiv(final ArchiveNoticeFoivDto taFoiv) {
        this.taFoiv = taFoiv;
    }

    /**
     * Compares the enabled value first, then each group in declaration order, returning false at
     * the first difference; groups are compared with their own equals methods.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MailerDto)) return false;
        final MailerDto other = (MailerDto) o;
        // Asking the other object's canEqual keeps equality symmetric: a subclass that overrides
        // canEqual to reject plain MailerDto makes both directions false instead of only one.
        if (!other.canEqual((Object) this)) return false;
        // The enabled part is read through getIsEnabled as a primitive boolean, so plain != is
        // enough here.
        if (this.getIsEnabled() != other.getIsEnabled()) return false;
        final Object this$doc = this.getDoc();
        final Object other$doc = other.getDoc();
        // Null-safe check: two null groups count as equal, one null against one non-null is a
        // mismatch, otherwise the group's equals decides.
        if (this$doc == null ? other$doc != null : !this$doc.equals(other$doc)) return false;
        final Object this$ta = this.getTa();
        final Object other$ta = other.getTa();
        if (this$ta == null ? other$ta != null : !this$ta.equals(other$ta)) return false;
        final Object this$taFoiv = this.getTaFoiv();
        final Object other$taFoiv = other.getTaFoiv();
        if (this$taFoiv == null ? other$taFoiv != null : !this$taFoiv.equals(other$taFoiv)) return false;
        // getCryptoPro and setCryptoPro are not written here; Lombok @Data generates them because
        // no method of that name exists.
        final Object this$cryptoPro = this.getCryptoPro();
        final Object other$cryptoPro = other.getCryptoPro();
        if (this$cryptoPro == null ? other$cryptoPro != null : !this$cryptoPro.equals(other$cryptoPro)) return false;
        return true;
    }

    /**
     * Subclasses that add state can override this to refuse equality with a plain MailerDto.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MailerDto;
    }

    /**
     * Mixes the same values equals compares, so equal objects always hash alike. Each step
     * multiplies by 59 and adds a term: a true flag adds 79, a false one 97, a null group 43, any
     * other group its own hashCode. Starting from 1 with enabled reading true the first step gives
     * 1*59+79 = 138; int overflow wraps silently in later steps.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.getIsEnabled() ? 79 : 97);
        final Object $doc = this.getDoc();
        // 43 stands in for a null group, so a null and a non-null group almost always hash
        // differently.
        result = result * PRIME + ($doc == null ? 43 : $doc.hashCode());
        final Object $ta = this.getTa();
        result = result * PRIME + ($ta == null ? 43 : $ta.hashCode());
        final Object $taFoiv = this.getTaFoiv();
        result = result * PRIME + ($taFoiv == null ? 43 : $taFoiv.hashCode());
        final Object $cryptoPro = this.getCryptoPro();
        result = result * PRIME + ($cryptoPro == null ? 43 : $cryptoPro.hashCode());
        return result;
    }

    /**
     * Nested groups print through their own toString and a null group prints as "null"; meant for
     * logs, not for parsing back.
     */
    @Override
    public String toString() {
        return "MailerDto(isEnabled=" + this.getIsEnabled() + ", doc=" + this.getDoc() + ", ta=" + this.getTa() + ", taFoiv=" + this.getTaFoiv() + ", cryptoPro=" + this.getCryptoPro() + ")";
    }

    @Data
    public static class DocNoticeDto {

        /**
         * The JSON key comes from the isCreated/setCreated accessor pair, which gives "created";
         * the package-private field itself is not what Jackson reads. The same holds for the other
         * unannotated flags, e.g. "sentToCB" for isSentToCB.
         */
        boolean isCreated = false;
        boolean isEdited = false;
        boolean isVerified = false;
        boolean isBuilt = false;
        boolean isDeleted = false;
        boolean isPacked = false;
        boolean isSent = false;

        boolean isSentToCB = false;
        /**
         * The same name sits on the field and on its setter below, so reading and writing both use
         * "tkAcceptedByCB".
         */
        @JsonProperty("tkAcceptedByCB")
        boolean isTKAcceptedByCB = false;
        @JsonProperty("tkNotAcceptedByCB")
        boolean isTKNotAcceptedByCB = false;

        @JsonProperty("esProcessed")
        boolean isESProcessed = false;
        @JsonProperty("esNotProcessed")
        boolean isESNotProcessed = false;
        @JsonProperty("esAccepted")
        boolean isESAccepted = false;
        @JsonProperty("esNotAccepted")
        boolean isESNotAccepted = false;
        @JsonProperty("esWarning")
        boolean isESWarning = false;

        /**
         * Getters keep the field name with its "is" prefix; because they are written out, Lombok
         * does not generate its own versions of them.
         */
        public boolean isCreated() {
            return isCreated;
        }

        public boolean isEdited() {
            return isEdited;
        }

        public boolean isVerified() {
            return isVerified;
        }

        public boolean isBuilt() {
            return isBuilt;
        }

        public boolean isDeleted() {
            return isDeleted;
        }

        public boolean isPacked() {
            return isPacked;
        }

        public boolean isSent() {
            return isSent;
        }

        public boolean isSentToCB() {
            return isSentToCB;
        }

        public boolean isTKAcceptedByCB() {
            return isTKAcceptedByCB;
        }

        public boolean isTKNotAcceptedByCB() {
            return isTKNotAcceptedByCB;
        }

        public boolean isESProcessed() {
            return isESProcessed;
        }

        public boolean isESNotProcessed() {
            return isESNotProcessed;
        }

        public boolean isESAccepted() {
            return isESAccepted;
        }

        public boolean isESNotAccepted() {
            return isESNotAccepted;
        }

        public boolean isESWarning() {
            return isESWarning;
        }

        /**
         * Setters drop the "is" prefix (setCreated for isCreated), which is the pairing Jackson
         * uses to join a boolean getter with its setter under one JSON key.
         */
        public void setCreated(final boolean isCreated) {
            this.isCreated = isCreated;
        }

        public void setEdited(final boolean isEdited) {
            this.isEdited = isEdited;
        }

        public void setVerified(final boolean isVerified) {
            this.isVerified = isVerified;
        }

        public void setBuilt(final boolean isBuilt) {
            this.isBuilt = isBuilt;
        }

        public void setDeleted(final boolean isDeleted) {
            this.isDeleted = isDeleted;
        }

        public void setPacked(final boolean isPacked) {
            this.isPacked = isPacked;
        }

        public void setSent(final boolean isSent) {
            this.isSent = isSent;
        }

        public void setSentToCB(final boolean isSentToCB) {
            this.isSentToCB = isSentToCB;
        }

        /**
         * Annotating the setter with the same name as the field keeps deserialisation on the key
         * "tkAcceptedByCB"; the other annotated setters below follow this rule, and a renamed key
         * has to change in both places.
         */
        @JsonProperty("tkAcceptedByCB")
        public void setTKAcceptedByCB(final boolean isTKAcceptedByCB) {
            this.isTKAcceptedByCB = isTKAcceptedByCB;
        }

        @JsonProperty("tkNotAcceptedByCB")
        public void setTKNotAcceptedByCB(final boolean isTKNotAcceptedByCB) {
            this.isTKNotAcceptedByCB = isTKNotAcceptedByCB;
        }

        @JsonProperty("esProcessed")
        public void setESProcessed(final boolean isESProcessed) {
            this.isESProcessed = isESProcessed;
        }

        @JsonProperty("esNotProcessed")
        public void setESNotProcessed(final boolean isESNotProcessed) {
            this.isESNotProcessed = isESNotProcessed;
        }

        @JsonProperty("esAccepted")
        public void setESAccepted(final boolean isESAccepted) {
            this.isESAccepted = isESAccepted;
        }

        @JsonProperty("esNotAccepted")
        public void setESNotAccepted(final boolean isESNotAccepted) {
            this.isESNotAccepted = isESNotAccepted;
        }

        @JsonProperty("esWarning")
        public void setESWarning(final boolean isESWarning) {
            this.isESWarning = isESWarning;
        }

        /**
         * Compares all fifteen flags in declaration order and stops at the first mismatch; a flag
         * added to the class has to be added here and in hashCode and toString, since they are
         * written out by hand.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof DocNoticeDto)) return false;
            final DocNoticeDto other = (DocNoticeDto) o;
            // Same symmetry check as in MailerDto.equals.
            if (!other.canEqual((Object) this)) return false;
            if (this.isCreated() != other.isCreated()) return false;
            if (this.isEdited() != other.isEdited()) return false;
            if (this.isVerified() != other.isVerified()) return false;
            if (this.isBuilt() != other.isBuilt()) return false;
            if (this.isDeleted() != other.isDeleted()) return false;
            if (this.isPacked() != other.isPacked()) return false;
            if (this.isSent() != other.isSent()) return false;
            if (this.isSentToCB() != other.isSentToCB()) return false;
            if (this.isTKAcceptedByCB() != other.isTKAcceptedByCB()) return false;
            if (this.isTKNotAcceptedByCB() != other.isTKNotAcceptedByCB()) return false;
            if (this.isESProcessed() != other.isESProcessed()) return false;
            if (this.isESNotProcessed() != other.isESNotProcessed()) return false;
            if (this.isESAccepted() != other.isESAccepted()) return false;
            if (this.isESNotAccepted() != other.isESNotAccepted()) return false;
            if (this.isESWarning() != other.isESWarning()) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof DocNoticeDto;
        }

        /**
         * Same 59-based scheme as the outer hashCode. With every flag false the first two steps
         * give 1*59+97 = 156 and 156*59+97 = 9301; later steps overflow and wrap, which is
         * harmless because only equality of results matters.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isCreated() ? 79 : 97);
            result = result * PRIME + (this.isEdited() ? 79 : 97);
            result = result * PRIME + (this.isVerified() ? 79 : 97);
            result = result * PRIME + (this.isBuilt() ? 79 : 97);
            result = result * PRIME + (this.isDeleted() ? 79 : 97);
            result = result * PRIME + (this.isPacked() ? 79 : 97);
            result = result * PRIME + (this.isSent() ? 79 : 97);
            result = result * PRIME + (this.isSentToCB() ? 79 : 97);
            result = result * PRIME + (this.isTKAcceptedByCB() ? 79 : 97);
            result = result * PRIME + (this.isTKNotAcceptedByCB() ? 79 : 97);
            result = result * PRIME + (this.isESProcessed() ? 79 : 97);
            result = result * PRIME + (this.isESNotProcessed() ? 79 : 97);
            result = result * PRIME + (this.isESAccepted() ? 79 : 97);
            result = result * PRIME + (this.isESNotAccepted() ? 79 : 97);
            result = result * PRIME + (this.isESWarning() ? 79 : 97);
            return result;
        }

        /**
         * Labels here use the field names with their "is" prefix, so they differ from the JSON
         * keys (e.g. "isESWarning" in the text, "esWarning" in JSON).
         */
        @Override
        public String toString() {
            return "MailerDto.DocNoticeDto(isCreated=" + this.isCreated() + ", isEdited=" + this.isEdited() + ", isVerified=" + this.isVerified() + ", isBuilt=" + this.isBuilt() + ", isDeleted=" + this.isDeleted() + ", isPacked=" + this.isPacked() + ", isSent=" + this.isSent() + ", isSentToCB=" + this.isSentToCB() + ", isTKAcceptedByCB=" + this.isTKAcceptedByCB() + ", isTKNotAcceptedByCB=" + this.isTKNotAcceptedByCB() + ", isESProcessed=" + this.isESProcessed() + ", isESNotProcessed=" + this.isESNotProcessed() + ", isESAccepted=" + this.isESAccepted() + ", isESNotAccepted=" + this.isESNotAccepted() + ", isESWarning=" + this.isESWarning() + ")";
        }
    }

    @Data
    public static class ArchiveNoticeTADto {
        /**
         * Объект сформирован
         */
        boolean isBuilt = false;

        /**
         * Объект отправлен
         */
        boolean isSent = false;

        /**
         * Подтверждение получения
         */
        boolean isAccepted = false;
        /**
         * Ошибка - не принят
         */
        boolean isNotAccepted = false;

        /**
         * Объект загружен в ФК
         */
        boolean isLoaded = false;

        /**
         * Ошибка - не загружен в ФК
         */
        boolean isNotLoaded = false;

        /**
         * Объект обработан
         */
        boolean isProcessed = false;

        /**
         * Контейнер не обработан
         */
        boolean isNotProcessed = false;

        /**
         * Документ зарегистрирован
         */
        boolean isRegistered = false;


        /**
         * Документ отклонен
         */
        boolean isRejected = false;

        /**
         * Подписание контейнера
         */
        boolean requiredSign = false;

        /**
         * Шифрование контейнера
         */
        boolean requiredEncrypt = false;

        /**
         * Документ удален
         */
        boolean isDeleted = false;

        /**
         * Written out by hand, so Lombok generates no duplicate getters for this class.
         */
        public boolean isBuilt() {
            return isBuilt;
        }

        public boolean isSent() {
            return isSent;
        }

        public boolean isAccepted() {
            return isAccepted;
        }

        public boolean isNotAccepted() {
            return isNotAccepted;
        }

        public boolean isLoaded() {
            return isLoaded;
        }

        public boolean isNotLoaded() {
            return isNotLoaded;
        }

        public boolean isProcessed() {
            return isProcessed;
        }

        public boolean isNotProcessed() {
            return isNotProcessed;
        }

        public boolean isRegistered() {
            return isRegistered;
        }

        public boolean isRejected() {
            return isRejected;
        }

        /**
         * The getter adds an "is" prefix the field lacks; the setter setRequiredSign pairs with it
         * under the key "requiredSign".
         */
        public boolean isRequiredSign() {
            return requiredSign;
        }

        public boolean isRequiredEncrypt() {
            return requiredEncrypt;
        }

        public boolean isDeleted() {
            return isDeleted;
        }

        /**
         * Setters drop the "is" prefix of the field, matching the getter names above for Jackson.
         */
        public void setBuilt(final boolean isBuilt) {
            this.isBuilt = isBuilt;
        }

        public void setSent(final boolean isSent) {
            this.isSent = isSent;
        }

        public void setAccepted(final boolean isAccepted) {
            this.isAccepted = isAccepted;
        }

        public void setNotAccepted(final boolean isNotAccepted) {
            this.isNotAccepted = isNotAccepted;
        }

        public void setLoaded(final boolean isLoaded) {
            this.isLoaded = isLoaded;
        }

        public void setNotLoaded(final boolean isNotLoaded) {
            this.isNotLoaded = isNotLoaded;
        }

        public void setProcessed(final boolean isProcessed) {
            this.isProcessed = isProcessed;
        }

        public void setNotProcessed(final boolean isNotProcessed) {
            this.isNotProcessed = isNotProcessed;
        }

        public void setRegistered(final boolean isRegistered) {
            this.isRegistered = isRegistered;
        }

        public void setRejected(final boolean isRejected) {
            this.isRejected = isRejected;
        }

        public void setRequiredSign(final boolean requiredSign) {
            this.requiredSign = requiredSign;
        }

        public void setRequiredEncrypt(final boolean requiredEncrypt) {
            this.requiredEncrypt = requiredEncrypt;
        }

        public void setDeleted(final boolean isDeleted) {
            this.isDeleted = isDeleted;
        }

        /**
         * Compares all thirteen flags in declaration order; any flag added to the class needs a
         * line here, in hashCode and in toString.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ArchiveNoticeTADto)) return false;
            final ArchiveNoticeTADto other = (ArchiveNoticeTADto) o;
            // Same symmetry check as in MailerDto.equals.
            if (!other.canEqual((Object) this)) return false;
            if (this.isBuilt() != other.isBuilt()) return false;
            if (this.isSent() != other.isSent()) return false;
            if (this.isAccepted() != other.isAccepted()) return false;
            if (this.isNotAccepted() != other.isNotAccepted()) return false;
            if (this.isLoaded() != other.isLoaded()) return false;
            if (this.isNotLoaded() != other.isNotLoaded()) return false;
            if (this.isProcessed() != other.isProcessed()) return false;
            if (this.isNotProcessed() != other.isNotProcessed()) return false;
            if (this.isRegistered() != other.isRegistered()) return false;
            if (this.isRejected() != other.isRejected()) return false;
            if (this.isRequiredSign() != other.isRequiredSign()) return false;
            if (this.isRequiredEncrypt() != other.isRequiredEncrypt()) return false;
            if (this.isDeleted() != other.isDeleted()) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof ArchiveNoticeTADto;
        }

        /**
         * Same 59-based scheme; with all flags false the first step gives 1*59+97 = 156.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isBuilt() ? 79 : 97);
            result = result * PRIME + (this.isSent() ? 79 : 97);
            result = result * PRIME + (this.isAccepted() ? 79 : 97);
            result = result * PRIME + (this.isNotAccepted() ? 79 : 97);
            result = result * PRIME + (this.isLoaded() ? 79 : 97);
            result = result * PRIME + (this.isNotLoaded() ? 79 : 97);
            result = result * PRIME + (this.isProcessed() ? 79 : 97);
            result = result * PRIME + (this.isNotProcessed() ? 79 : 97);
            result = result * PRIME + (this.isRegistered() ? 79 : 97);
            result = result * PRIME + (this.isRejected() ? 79 : 97);
            result = result * PRIME + (this.isRequiredSign() ? 79 : 97);
            result = result * PRIME + (this.isRequiredEncrypt() ? 79 : 97);
            result = result * PRIME + (this.isDeleted() ? 79 : 97);
            return result;
        }

        /**
         * Labels follow the field names, so the two "required" flags print without an "is" prefix.
         */
        @Override
        public String toString() {
            return "MailerDto.ArchiveNoticeTADto(isBuilt=" + this.isBuilt() + ", isSent=" + this.isSent() + ", isAccepted=" + this.isAccepted() + ", isNotAccepted=" + this.isNotAccepted() + ", isLoaded=" + this.isLoaded() + ", isNotLoaded=" + this.isNotLoaded() + ", isProcessed=" + this.isProcessed() + ", isNotProcessed=" + this.isNotProcessed() + ", isRegistered=" + this.isRegistered() + ", isRejected=" + this.isRejected() + ", requiredSign=" + this.isRequiredSign() + ", requiredEncrypt=" + this.isRequiredEncrypt() + ", isDeleted=" + this.isDeleted() + ")";
        }
    }

    /**
     * Holds the same first twelve flags as ArchiveNoticeTADto, but ends with sendingError where
     * that class has isDeleted; the two classes are separate types, so a TA object never equals a
     * FOIV object even with matching flags.
     */
    @Data
    public static class ArchiveNoticeFoivDto {
        /**
         * Объект сформирован
         */
        boolean isBuilt = false;

        /**
         * Объект отправлен
         */
        boolean isSent = false;

        /**
         * Подтверждение получения
         */
        boolean isAccepted = false;
        /**
         * Ошибка - не принят
         */
        boolean isNotAccepted = false;

        /**
         * Объект загружен в ФК
         */
        boolean isLoaded = false;

        /**
         * Ошибка - не загружен в ФК
         */
        boolean isNotLoaded = false;

        /**
         * Объект обработан
         */
        boolean isProcessed = false;

        /**
         * Контейнер не обработан
         */
        boolean isNotProcessed = false;

        /**
         * Документ зарегистрирован
         */
        boolean isRegistered = false;


        /**
         * Документ отклонен
         */
        boolean isRejected = false;

        /**
         * Подписание контейнера
         */
        boolean requiredSign = false;

        /**
         * Шифрование контейнера
         */
        boolean requiredEncrypt = false;

        /**
         * Ошибка отправки в ФК
         */
        boolean sendingError = false;

        /**
         * Written out by hand, so Lombok generates no duplicate getters for this class.
         */
        public boolean isBuilt() {
            return isBuilt;
        }

        public boolean isSent() {
            return isSent;
        }

        public boolean isAccepted() {
            return isAccepted;
        }

        public boolean isNotAccepted() {
            return isNotAccepted;
        }

        public boolean isLoaded() {
            return isLoaded;
        }

        public boolean isNotLoaded() {
            return isNotLoaded;
        }

        public boolean isProcessed() {
            return isProcessed;
        }

        public boolean isNotProcessed() {
            return isNotProcessed;
        }

        public boolean isRegistered() {
            return isRegistered;
        }

        public boolean isRejected() {
            return isRejected;
        }

        public boolean isRequiredSign() {
            return requiredSign;
        }

        public boolean isRequiredEncrypt() {
            return requiredEncrypt;
        }

        /**
         * The getter adds an "is" prefix that the field lacks; with setSendingError it forms the
         * JSON key "sendingError".
         */
        public boolean isSendingError() {
            return sendingError;
        }

        /**
         * Setters drop the "is" prefix of the field, matching the getter names above for Jackson.
         */
        public void setBuilt(final boolean isBuilt) {
            this.isBuilt = isBuilt;
        }

        public void setSent(final boolean isSent) {
            this.isSent = isSent;
        }

        public void setAccepted(final boolean isAccepted) {
            this.isAccepted = isAccepted;
        }

        public void setNotAccepted(final boolean isNotAccepted) {
            this.isNotAccepted = isNotAccepted;
        }

        public void setLoaded(final boolean isLoaded) {
            this.isLoaded = isLoaded;
        }

        public void setNotLoaded(final boolean isNotLoaded) {
            this.isNotLoaded = isNotLoaded;
        }

        public void setProcessed(final boolean isProcessed) {
            this.isProcessed = isProcessed;
        }

        public void setNotProcessed(final boolean isNotProcessed) {
            this.isNotProcessed = isNotProcessed;
        }

        public void setRegistered(final boolean isRegistered) {
            this.isRegistered = isRegistered;
        }

        public void setRejected(final boolean isRejected) {
            this.isRejected = isRejected;
        }

        public void setRequiredSign(final boolean requiredSign) {
            this.requiredSign = requiredSign;
        }

        public void setRequiredEncrypt(final boolean requiredEncrypt) {
            this.requiredEncrypt = requiredEncrypt;
        }

        /**
         * The only flag not shared with ArchiveNoticeTADto; it has no counterpart there.
         */
        public void setSendingError(final boolean sendingError) {
            this.sendingError = sendingError;
        }

        /**
         * Compares all thirteen flags in declaration order, ending with sendingError instead of
         * isDeleted.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof ArchiveNoticeFoivDto)) return false;
            final ArchiveNoticeFoivDto other = (ArchiveNoticeFoivDto) o;
            // Same symmetry check as in MailerDto.equals.
            if (!other.canEqual((Object) this)) return false;
            if (this.isBuilt() != other.isBuilt()) return false;
            if (this.isSent() != other.isSent()) return false;
            if (this.isAccepted() != other.isAccepted()) return false;
            if (this.isNotAccepted() != other.isNotAccepted()) return false;
            if (this.isLoaded() != other.isLoaded()) return false;
            if (this.isNotLoaded() != other.isNotLoaded()) return false;
            if (this.isProcessed() != other.isProcessed()) return false;
            if (this.isNotProcessed() != other.isNotProcessed()) return false;
            if (this.isRegistered() != other.isRegistered()) return false;
            if (this.isRejected() != other.isRejected()) return false;
            if (this.isRequiredSign() != other.isRequiredSign()) return false;
            if (this.isRequiredEncrypt() != other.isRequiredEncrypt()) return false;
            if (this.isSendingError() != other.isSendingError()) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof ArchiveNoticeFoivDto;
        }

        /**
         * Same 59-based scheme as ArchiveNoticeTADto.hashCode, with the last term taken from
         * sendingError.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isBuilt() ? 79 : 97);
            result = result * PRIME + (this.isSent() ? 79 : 97);
            result = result * PRIME + (this.isAccepted() ? 79 : 97);
            result = result * PRIME + (this.isNotAccepted() ? 79 : 97);
            result = result * PRIME + (this.isLoaded() ? 79 : 97);
            result = result * PRIME + (this.isNotLoaded() ? 79 : 97);
            result = result * PRIME + (this.isProcessed() ? 79 : 97);
            result = result * PRIME + (this.isNotProcessed() ? 79 : 97);
            result = result * PRIME + (this.isRegistered() ? 79 : 97);
            result = result * PRIME + (this.isRejected() ? 79 : 97);
            result = result * PRIME + (this.isRequiredSign() ? 79 : 97);
            result = result * PRIME + (this.isRequiredEncrypt() ? 79 : 97);
            result = result * PRIME + (this.isSendingError() ? 79 : 97);
            return result;
        }

        /**
         * Labels follow the field names, so sendingError and the two "required" flags print
         * without an "is" prefix.
         */
        @Override
        public String toString() {
            return "MailerDto.ArchiveNoticeFoivDto(isBuilt=" + this.isBuilt() + ", isSent=" + this.isSent() + ", isAccepted=" + this.isAccepted() + ", isNotAccepted=" + this.isNotAccepted() + ", isLoaded=" + this.isLoaded() + ", isNotLoaded=" + this.isNotLoaded() + ", isProcessed=" + this.isProcessed() + ", isNotProcessed=" + this.isNotProcessed() + ", isRegistered=" + this.isRegistered() + ", isRejected=" + this.isRejected() + ", requiredSign=" + this.isRequiredSign() + ", requiredEncrypt=" + this.isRequiredEncrypt() + ", sendingError=" + this.isSendingError() + ")";
        }
    }

    @Data
    public static class CryptoProNoticeDto {
        /**
         * Defaults to false, so a default MailerDto carries this notice switched off.
         */
        boolean isKeyExpiration = false;

        /**
         * Written by hand under the field's own name; Lombok's generated equals, hashCode and
         * toString read this flag as well.
         */
        public boolean isKeyExpiration() {
            return isKeyExpiration;
        }
    }
}
