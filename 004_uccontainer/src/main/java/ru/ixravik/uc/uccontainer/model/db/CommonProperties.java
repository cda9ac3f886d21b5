/*
 * JPA entity for a shell-wide name/value setting in uncl_core.common_properties, whose value may
 * be kept encrypted through JasyptEncryptor. The three-argument constructor encrypts the value
 * when asked and stores the flag as 1 or 0. getValue decrypts only when that flag is 1.
 */
package ru.ixravik.uc.uccontainer.model.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;
import ru.ixravik.uc.uccontainer.utils.JasyptEncryptor;

/**
 * Общая настройка оболочки: имя, значение и признак шифрования значения (1 - зашифровано).
 */
@Entity
@Table(schema = "uncl_core", name = "common_properties")
@Data
@NoArgsConstructor
public class CommonProperties {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String value;
    private Integer encrypted;

    public CommonProperties(String name, String value, boolean encrypted) {
        this.name = name;
        this.value = encrypted ? JasyptEncryptor.encrypt(value) : value;
        this.encrypted = encrypted ? 1 : 0;
    }

    /** The value as set: an encrypted one (encrypted = 1) is decrypted. */
    public String getValue() {
        // Integer.valueOf(1).equals avoids unboxing, so a null flag from the database returns the
        // stored text as is instead of throwing a NullPointerException.
        return Integer.valueOf(1).equals(encrypted) ? JasyptEncryptor.decrypt(value) : value;
    }
}
