package ru.ixravik.uc.skzi.service;

import org.springframework.http.ResponseEntity;

import ru.ixravik.uc.skzi.model.CryptOperEnum;

public interface QueueService {
    void addOper(String guid, CryptOperEnum operName, String file, String file2, boolean useSignaturaProfile, String profileName,
                 String localPse, String localGdbm, String pinCode);

    void addOper(String guid, CryptOperEnum operName, String file, String file2, boolean useSignaturaProfile, String profileName,
                 String localPse, String localGdbm, String[] abonents, boolean gzip, String pinCode);

    /**
     * In this overload three booleans (sign, sigAtt, encFirst) follow abonents. Arguments copied
     * from the other overloads must be checked, because mixed-up booleans still compile.
     */
    void addOper(String guid, CryptOperEnum operName, String file, String file2, boolean useSignaturaProfile, String profileName,
                 String localPse, String localGdbm, String[] abonents, boolean sign, boolean sigAtt, boolean encFirst,
                 String pinCode);

    ResponseEntity<byte[]> getResultRE(String guid);
}
