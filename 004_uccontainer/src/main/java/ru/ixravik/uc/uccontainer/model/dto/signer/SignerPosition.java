/*
 * Holds one signer position (enum code, display name, numeric code) and a fixed table of the five
 * known positions, which static lookups scan linearly to map a code, or its string form, to a name
 * or number.
 */
package ru.ixravik.uc.uccontainer.model.dto.signer;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * ДОлжность направившего сообщение  Signer/PositionCode - группа общего справочника SignPositions    (Справочник кодов типов подписантов)
 *
 * Находится в классе signer, перечислены все возможные должности в подписях
 */
@Data
@AllArgsConstructor
public class SignerPosition {
    public enum CODES {CHIEF, ACCNT, CNTSV, EXEC,ORG}
    /**
     * Lookups return the first entry whose code matches, so this table alone decides what they
     * give.
     */
    public static SignerPosition[] defaultList = {
            new SignerPosition(CODES.CHIEF, "Руководитель",1),
            new SignerPosition(CODES.ACCNT, "Главный бухгалтер",2),
            new SignerPosition(CODES.CNTSV, "Начальник службы контроля",3),
            new SignerPosition(CODES.EXEC, "Исполнитель",4),
            new SignerPosition(CODES.ORG, "Организация",5)
    };
    CODES code; //код
    String name; //наименование
    long numberCode; //код числовой

    /**
     * Null or unmatched codes give null; ACCNT gives "Главный бухгалтер".
     */
    public static String getName(CODES code){
        if (code==null)
            return null;
        for (SignerPosition sp:defaultList)
            if (sp.code == code)
                return sp.name;
        return null;
    }
    public static String getName(String code){
        // valueOf throws for null or any string not exactly an enum constant name.
        return getName(CODES.valueOf(code));
    }

    /**
     * Returns 0, outside the table's 1–5, for null or no match; EXEC gives 4.
     */
    public static long getNumberCode(CODES code){
        if (code==null)
            return 0;
        for (SignerPosition sp:defaultList)
            if (sp.code == code)
                return sp.numberCode;
        return 0;
    }
    public static long getNumberCode(String code){
        // Throws like the string form of getName.
        return getNumberCode(CODES.valueOf(code));
    }

}
