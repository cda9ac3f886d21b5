package ru.ixravik.uc.uccontainer.service;

import org.springframework.stereotype.Component;

/**
 * Публикуемый в delta для oauth2 сервис
 */
@Component
public class DeltaEntryPoint {

}
