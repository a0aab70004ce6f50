package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database a model class lives in: the app database (events, users, app settings) or
 * the database of the selected event. A model without the annotation is looked up by its table
 * name (see SyncObject.dbContextTypeFor).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBContext {

    DBContextType value() default DBContextType.EVENT;

    enum DBContextType {
        APP,
        EVENT
    }
}
