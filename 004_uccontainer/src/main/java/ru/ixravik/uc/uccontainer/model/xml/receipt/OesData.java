/*
 * Holds the control-result payload of a receipt: four attributes read unqualified and two child
 * elements in the v1.2 namespace, one of them a list wrapped in a container element. The date-time
 * attribute passes through LocalDateTimeAdapter, so its text format is defined there rather than
 * here. Both root classes reference this one type. Equals, hashCode and toString cover all six
 * fields, and they compare the message list element by element through List.equals.
 */
package ru.ixravik.uc.uccontainer.model.xml.receipt;

import java.time.LocalDateTime;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.ixravik.uc.uccontainer.model.xml.LocalDateTimeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ДанныеОЭС")
public class OesData {
    
    /**
     * LocalDateTimeAdapter converts this value when it is read and when it is written. An absent
     * attribute leaves the field null.
     */
    @XmlAttribute(name = "ДатаВремяКонтроля")
    @XmlJavaTypeAdapter(LocalDateTimeAdapter.class)
    private LocalDateTime dateTimeControl;
    
    @XmlAttribute(name = "ИдДанныхЭС")
    private String guidEs;
    
    /**
     * The code and the text of the control result are separate attributes. Nothing here checks
     * that they agree, and either one may be null independently of the other.
     */
    @XmlAttribute(name = "КодРезКонтроля")
    private String codeResultControl;
    
    @XmlAttribute(name = "РезКонтроля")
    private String resultControl;

    
    /**
     * A plain text child element; the field is null when the element is absent.
     */
    @XmlElement(name = "Пояснение", namespace = "urn:cbr-ru:ies2:v1.2")
    private String explanation;
    
    /**
     * A sequence of Сообщение elements nested inside a single ПротоколКонтроля wrapper. The list
     * keeps the order the elements have in the document, and that order matters because equals and
     * hashCode depend on it.
     */
    @XmlElementWrapper(name = "ПротоколКонтроля", namespace = "urn:cbr-ru:ies2:v1.2")
    @XmlElement(name = "Сообщение", namespace = "urn:cbr-ru:ies2:v1.2")
    private List<ControlMessage> controlMessages;
    
    
    // <editor-fold defaultstate="collapsed" desc="Generated Code">

    public LocalDateTime getDateTimeControl() {
        return dateTimeControl;
    }

    public String getGuidEs() {
        return guidEs;
    }

    public String getCodeResultControl() {
        return codeResultControl;
    }

    public String getResultControl() {
        return resultControl;
    }

    public String getExplanation() {
        return explanation;
    }

    /**
     * Returns the stored list itself, so any change a caller makes to it also changes this object
     * and its hash.
     */
    public List<ControlMessage> getControlMessages() {
        return controlMessages;
    }

    public void setDateTimeControl(final LocalDateTime dateTimeControl) {
        this.dateTimeControl = dateTimeControl;
    }

    public void setGuidEs(final String guidEs) {
        this.guidEs = guidEs;
    }

    public void setCodeResultControl(final String codeResultControl) {
        this.codeResultControl = codeResultControl;
    }

    public void setResultControl(final String resultControl) {
        this.resultControl = resultControl;
    }

    public void setExplanation(final String explanation) {
        this.explanation = explanation;
    }

    /**
     * Stores the given reference as it is, so later changes to the caller's list show through this
     * object.
     */
    public void setControlMessages(final List<ControlMessage> controlMessages) {
        this.controlMessages = controlMessages;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof OesData)) {
            return false;
        }
        OesData other = (OesData) o;
        // Delegates to the other object's canEqual so that a subclass can refuse the match
        // symmetrically.
        if (!other.canEqual(this)) {
            return false;
        }
        Object this$dateTimeControl = this.getDateTimeControl();
        Object other$dateTimeControl = other.getDateTimeControl();
        if (this$dateTimeControl == null ? other$dateTimeControl != null : !this$dateTimeControl.equals(other$dateTimeControl)) {
            return false;
        }
        Object this$guidEs = this.getGuidEs();
        Object other$guidEs = other.getGuidEs();
        if (this$guidEs == null ? other$guidEs != null : !this$guidEs.equals(other$guidEs)) {
            return false;
        }
        Object this$codeResultControl = this.getCodeResultControl();
        Object other$codeResultControl = other.getCodeResultControl();
        if (this$codeResultControl == null ? other$codeResultControl != null : !this$codeResultControl.equals(other$codeResultControl)) {
            return false;
        }
        Object this$resultControl = this.getResultControl();
        Object other$resultControl = other.getResultControl();
        if (this$resultControl == null ? other$resultControl != null : !this$resultControl.equals(other$resultControl)) {
            return false;
        }
        Object this$explanation = this.getExplanation();
        Object other$explanation = other.getExplanation();
        if (this$explanation == null ? other$explanation != null : !this$explanation.equals(other$explanation)) {
            return false;
        }
        // List equality compares the size and then each ControlMessage in order, so it relies on
        // ControlMessage.equals. A null list and an empty list are not equal.
        Object this$controlMessages = this.getControlMessages();
        Object other$controlMessages = other.getControlMessages();
        if (this$controlMessages == null ? other$controlMessages != null : !this$controlMessages.equals(other$controlMessages)) {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof OesData;
    }

    @Override
    public int hashCode() {
        // Sums six terms of result*59 plus the field hash, with 43 for null. The list contributes
        // List.hashCode, which combines the hashes of all its elements, so a large list costs a
        // full pass.
        int PRIME = 59;
        int result = 1;
        Object $dateTimeControl = this.getDateTimeControl();
        result = result * PRIME + ($dateTimeControl == null ? 43 : $dateTimeControl.hashCode());
        Object $guidEs = this.getGuidEs();
        result = result * PRIME + ($guidEs == null ? 43 : $guidEs.hashCode());
        Object $codeResultControl = this.getCodeResultControl();
        result = result * PRIME + ($codeResultControl == null ? 43 : $codeResultControl.hashCode());
        Object $resultControl = this.getResultControl();
        result = result * PRIME + ($resultControl == null ? 43 : $resultControl.hashCode());
        Object $explanation = this.getExplanation();
        result = result * PRIME + ($explanation == null ? 43 : $explanation.hashCode());
        Object $controlMessages = this.getControlMessages();
        result = result * PRIME + ($controlMessages == null ? 43 : $controlMessages.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The output includes the whole message list through its toString, so its length grows
        // with the number of messages.
        return "OesData(dateTimeControl=" + this.getDateTimeControl() + ", guidEs=" + this.getGuidEs() + ", codeResultControl=" + this.getCodeResultControl() + ", resultControl=" + this.getResultControl() + ", explanation=" + this.getExplanation() + ", controlMessages=" + this.getControlMessages() + ")";
    }
     // </editor-fold>
}
