package ru.ixravik.uc.uccontainer.service.lk;

/**
 *
 * Параметры получателя
 *
 */
public final class LkReceiver {

    /**
     * int fields hold at most 2147483647. Longer numbers do not fit, and leading zeros are lost.
     */
    public int Inn;     //ИНН получателя
    public int Ogrn;    //ОГРН получателя  
    public int Bik;     //БИК получателя.  
    public String Email;       //Адрес электронной почты получателя.  
    public int RegNum;  //Регистрационный номер в Банке России 
    public int DivisionCode;//Коды подразделений РФ 
    public String Activity;    //Код вида деятельности(OKVED2)/
}
