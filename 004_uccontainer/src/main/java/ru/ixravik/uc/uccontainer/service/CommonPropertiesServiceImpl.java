/*
 * Keeps named settings as CommonProperties records in CommonPropertiesRepo, looked up by name on
 * every read and write.
 */
package ru.ixravik.uc.uccontainer.service;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.uc.uccontainer.model.db.CommonProperties;
import ru.ixravik.uc.uccontainer.repo.CommonPropertiesRepo;
import ru.ixravik.uc.uccontainer.utils.JasyptEncryptor;

@Service
public class CommonPropertiesServiceImpl implements CommonPropertiesService{

    @Autowired
    CommonPropertiesRepo repository;

    @Override
    public void setProperty(String name, String property) {
        setProperty(name, property, false);
    }

    @Override
    public String getProperty(String name) {
        return getProperty(name, null);
    }

    @Override
    public String getProperty(String name, String defaultValue) {
        Optional<CommonProperties> opt = repository.findByName(name);
        // A missing record yields the caller's default, which is null for the one-argument
        // getProperty. A found record returns its getValue() as stored, with no decryption in this
        // method.
        if (opt.isEmpty()){
            return defaultValue;
        }
        return opt.get().getValue();
    }

    @Override
    public void setProperty(String name, String property, boolean encrypted) {
        
        Optional<CommonProperties> opt = repository.findByName(name);
        CommonProperties props = null;
        // Null or empty input never creates a record, and for an existing record it deletes that
        // record, so writing "" clears a setting.
        if (opt.isEmpty()){
            if (property == null || "".equals(property))
                return;
            props = new CommonProperties(name, property, encrypted);
            repository.save(props);
        } else {
            if (property == null || "".equals(property)) {
                repository.deleteByName(name);
                return;
            }

            String val = property;
            // Only the update path encrypts here; the insert path passes the plain text and the
            // flag to the CommonProperties constructor. The flag is stored as 1 or 0.
            if (encrypted)
                val = JasyptEncryptor.encrypt(property);
            repository.updateByName(name, val, encrypted?1:0);
        }
    }
    
}
