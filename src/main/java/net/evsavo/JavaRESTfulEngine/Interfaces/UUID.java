/*
 * Marks a parameter or field that must hold a lowercase, hyphenated UUID (Constants.UUIDRegex).
 */
package net.evsavo.JavaRESTfulEngine.Interfaces;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;
import jakarta.validation.constraints.Pattern;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.evsavo.JavaRESTfulEngine.util.Constants;

@Pattern(regexp = Constants.UUIDRegex)
@Constraint(validatedBy = {})
@Target({ElementType.PARAMETER, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface UUID {
    String message() default "Invalid GUID";

    // An empty groups array puts the check in the Default group.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
