/*
 * Keeps the application context that Spring passes to this bean in a static field, so code outside
 * the container can look up beans by class. getBean works only after Spring has created this
 * component and called setApplicationContext.
 */
package ru.ixravik.uc.uccontainer.trayicon.object;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Hands the running application context to the Swing dialogs, which are not Spring beans.
 */
@Component
public class SpringContext implements ApplicationContextAware {

    private static ApplicationContext context;

    public static <T> T getBean(Class<T> beanClass) {
        return context.getBean(beanClass);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setContext(applicationContext);
    }

    private static synchronized void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }
}
