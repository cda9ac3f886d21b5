package ru.ixravik.uc.uccontainer.trayicon;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

/**
 * Аннотация для условной загрузки компонентов при наличии GUI
 * Аналог @ConditionalOnClass, но для проверки графического интерфейса
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Conditional(GuiCondition.class)
public @interface ConditionalOnGui {

    // Можно указать классы, которые должны быть доступны дополнительно
    Class<?>[] value() default {};

    boolean checkSystemTray() default false;
}
