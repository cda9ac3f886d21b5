/*
 * Maps one ref_book element: archive, regularity, names, dates, content files, checksums and a
 * period code. Instances can be cloned, and reading the content through its getter gives the
 * Russian reference name to any file that has none.
 */
package ru.ixravik.uc.uccontainer.model.xml.update.nsi;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@XmlRootElement(name="ref_book")
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
public class RefNsi implements Cloneable {

    /**
     * One-letter values for the period element.
     */
    public static final String DAILY_PERIOD = "d";
    
    public static final String MONTLY_PERIOD = "m";
    
    public static final String YEARLY_PERIOD = "y";
    
    public static final String NO_PERIOD = "n";
    
    @XmlElement(name="archive")
    private String archive;
    
    @XmlElement(name="regularity")
    private String regularity;
    
    @XmlElement(name="ref_name")
    private String refName;
    
    @XmlElement(name="ref_name_rus")
    private String refNameRus;
    
    @XmlElement(name="description")
    private String description;
    
    @XmlElement(name="date_version")
    private String dateVersion;
    
    @XmlElement(name="date_start")
    private String dateStart;
    
    @XmlElement(name="content")
    private ContentNsi contentNsi;
    
    @XmlElement(name="md5")
    private String md5;
    
    @XmlElement(name="checksum")
    private String checksum;
    
    /**
     * This field and the next two have no annotation but are still mapped by field access, under
     * their own names.
     */
    private String downloadDate;
    
    private String creationTime;
    
    private StatusNsi status;
    
    @XmlElement(name="period")
    private String period = "n";

    @Override
    public RefNsi clone() throws CloneNotSupportedException {
        return (RefNsi)super.clone();
    }

    // files without a name get the Russian name of the reference book
    public ContentNsi getContentNsi() {
        if((contentNsi!=null) && (contentNsi.refFile!=null)) {
            contentNsi.refFile.forEach(rf->{
                if(rf.name==null) {
                    rf.name = this.refNameRus; 
                }
            });
        }
        return contentNsi;
    }
}
