package com.daltetra.dip.server;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/** Gives objects made with new (handlers, Quartz jobs) access to the Spring context. */
public class SpringUtils implements ApplicationContextAware {
    private static SpringUtils instance;
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        instance = this;
    }

    public static SpringUtils getInstance() {
        return instance;
    }

    public void autowire(Object o) {
        applicationContext.getAutowireCapableBeanFactory().autowireBean(o);
    }

    public static <T> T getBean(Class<T> clazz) {
        return instance.applicationContext.getBean(clazz);
    }
}
