/*
 * Stores and reads string settings by name, with an optional flag marking a value for encryption.
 */
package ru.ixravik.uc.uccontainer.service;

public interface CommonPropertiesService {
    public void setProperty(String name, String property);
    public void setProperty(String name, String property, boolean encrypted);

    public String getProperty(String name);
    public String getProperty(String name, String defaultValue);
}
