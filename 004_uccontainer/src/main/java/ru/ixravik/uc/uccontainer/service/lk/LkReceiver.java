package ru.ixravik.uc.uccontainer.service.lk;

/**
 *
 * Параметры получателя
 *
 */
public final class LkReceiver {

    /**
     * Identifiers are kept as strings: 12-digit INN and 13-digit OGRN do not fit an int, and a BIK
     * or code may start with a zero.
     */
    public String Inn;     //ИНН получателя
    public String Ogrn;    //ОГРН получателя  
    public String Bik;     //БИК получателя.  
    public String Email;       //Адрес электронной почты получателя.  
    public String RegNum;  //Регистрационный номер в Банке России 
    public String DivisionCode;//Коды подразделений РФ 
    public String Activity;    //Код вида деятельности(OKVED2)/
}
