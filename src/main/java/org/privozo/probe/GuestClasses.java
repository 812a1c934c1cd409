/*
 * Loads a class from a slash-form internal name through this class's loader, without initializing
 * it.
 */
package org.privozo.probe;

public final class GuestClasses {
    public static Class<?> find(String internalName) throws ClassNotFoundException {
        String name = internalName.replace('/', '.');
        return Class.forName(name, false, GuestClasses.class.getClassLoader());
    }
}
