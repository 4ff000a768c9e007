/*
 * Guice calls hear once for each type it encounters, since SportsModule binds this listener for
 * any type. For each matching Logger field, hear registers a members injector that sets one
 * logger, named after that class, on every instance after Guice has built it, so the field is
 * still null inside constructors.
 */
package almerix.lib.sports.util;

import com.google.inject.MembersInjector;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets each Logger field marked with InjectLogger, on every object Guice injects.
 */
public class InjectLoggerListener implements TypeListener {
    @Override
    public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
        for (Field field : type.getRawType().getDeclaredFields()) {
            // Only fields declared by the class itself and typed exactly Logger qualify; inherited
            // fields are not seen.
            if (field.getType() == Logger.class && field.isAnnotationPresent(InjectLogger.class)) {
                final Logger logger = LoggerFactory.getLogger(type.getRawType());
                field.setAccessible(true);
                encounter.register((MembersInjector<I>) instance -> {
                    try {
                        field.set(instance, logger);
                    } catch (IllegalAccessException e) {
                        // injectMembers cannot throw checked exceptions, so the failure is
                        // rethrown unchecked.
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
    }
}
