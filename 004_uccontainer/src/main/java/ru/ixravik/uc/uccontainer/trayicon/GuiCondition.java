/*
 * Decides, as a Spring condition, whether GUI-dependent beans may load. It fails when AWT reports
 * a headless environment or the system tray is unsupported. It also fails when any class named in
 * the ConditionalOnGui value attribute cannot be loaded, and passes otherwise. Each refusal is
 * logged, so startup continues without the GUI parts.
 */
package ru.ixravik.uc.uccontainer.trayicon;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Условие для проверки доступности графического интерфейса
 */
public class GuiCondition implements Condition {
    private static final Logger log = LoggerFactory.getLogger(GuiCondition.class);

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // 1. Быстрая проверка headless режима
        try {
            if (GraphicsEnvironment.isHeadless()) {
                log.info("Система не поддерживает графический интерфейс. Запуск без поддержки графического интерфейса");
                return false;
            }

            // 2. Проверка System Tray
            if (!isSystemTraySupported()) {
                log.info("Система не поддерживает Tray. Запуск без поддержки графического интерфейса");
                return false;
            }
        } catch (Exception e) {
            log.error("Ошибка приопределении графического интерфейса. Запуск без поддержки графического интерфейса", e);
            return false; // В случае ошибки - отключаем GUI зависимые компоненты
        }

        // 3. Проверка дополнительных требуемых классов
        Map<String, Object> attributes = metadata.getAnnotationAttributes(
                ConditionalOnGui.class.getName());
        // Null attributes mean the metadata carries no ConditionalOnGui annotation, so no extra
        // classes are required.
        Class<?>[] requiredClasses = attributes != null ?
                (Class<?>[]) attributes.get("value") : new Class<?>[0];

        // With the default empty array, passing the headless and tray checks is enough to return
        // true.
        if (requiredClasses.length > 0) {
            return areClassesAvailable(requiredClasses);
        }
        log.info("Запуск c поддержкой графического интерфейса");
        return true;
    }

    /**
     * An exception thrown by SystemTray.isSupported is reported as an unsupported tray.
     */
    private boolean isSystemTraySupported() {
        try {
            return SystemTray.isSupported();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stops at the first class that Class.forName cannot load and returns false; an empty array
     * returns true.
     */
    private boolean areClassesAvailable(Class<?>[] classes) {
        for (Class<?> clazz : classes) {
            try {
                Class.forName(clazz.getName());
            } catch (ClassNotFoundException e) {
                log.info("Класс " + clazz + " не найден");
                log.info("Запуск без поддержки графического интерфейса");
                return false;
            }
        }
        return true;
    }
}
