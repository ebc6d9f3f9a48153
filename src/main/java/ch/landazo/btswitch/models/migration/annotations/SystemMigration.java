package ch.landazo.btswitch.models.migration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for migration classes, assigning a version number to them.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SystemMigration {
    /**
     * Version number for the annotated migration; a class annotated without a value gets 0.
     */
    int version() default 0;
}
