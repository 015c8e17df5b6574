/*
 * Lets code that Spring does not inject reach the Spring-managed FluentManagerClient. Spring calls
 * setApplicationContext when it creates this component, which stores the context in a static
 * field. Calling getFluentManagerClient before that point throws IllegalStateException.
 */
package net.evsavo.JavaRESTfulEngine.config;

import net.evsavo.JavaRESTfulEngine.service.FluentManagerClient;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** Helper class to access Spring beans from contexts where they're not directly injected.
 */
@Component
public class SpringBeanProvider implements ApplicationContextAware {

    /**
     * Static, so callers without an instance can use it; it stays null until Spring initializes
     * this component.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /**
     * Gets the FluentManagerClient, allowing spring to construct it and its dependencies
     * @return configured FluentManagerClient
     */
    public static FluentManagerClient getFluentManagerClient() {
        if (context == null) {
            throw new IllegalStateException(
                "Spring ApplicationContext has not been initialized yet. Ensure that Spring has called setApplicationContext() before invoking getFluentManagerClient().");
        }
        // Looks the bean up by type, so Spring builds the client with its own injected
        // dependencies.
        return context.getBean(FluentManagerClient.class);
    }
}
