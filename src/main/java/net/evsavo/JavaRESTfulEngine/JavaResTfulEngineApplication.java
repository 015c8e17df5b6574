/*
 * Starts a Spring web application, either as a standalone process through main or as a deployed
 * servlet through the servlet initializer hook. Database auto-configuration is turned off, and
 * extra settings are read from a classpath properties file if one exists.
 */
package net.evsavo.JavaRESTfulEngine;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.annotation.PropertySource;

@SpringBootApplication(exclude = DataSourceAutoConfiguration.class)
@PropertySource(value = "classpath:EvsavoReports.properties", ignoreResourceNotFound = true)
public class JavaResTfulEngineApplication extends SpringBootServletInitializer {

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application.sources(JavaResTfulEngineApplication.class);
    }

    public static void main(String[] args) {
        SpringApplication.run(JavaResTfulEngineApplication.class, args);
    }
}
