package ru.ixravik.uc.uccontainer.model.foiv;

/**
 * Коды результата извещения ТУ (имя файла IZVTTUB...) с расшифровкой. Неизвестный код дает null,
 * и в квитанции остается текст результата из извещения.
 */
public enum FoivNotice741CodesEnum {

    POSITIVE("01", "Положительный результат проверки"),
    OTHER("99", "В других случаях");

    private final String code;
    private final String name;

    FoivNotice741CodesEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public static FoivNotice741CodesEnum getByCode(String code) {
        for (FoivNotice741CodesEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
