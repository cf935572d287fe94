/* Stand-in for the host's plug-in licensing API (UPM): only the members this project calls. */
package com.atlassian.upm.api.util;

import java.util.Collections;
import java.util.Iterator;

/** A value that may be absent; iterating it gives the value once, or nothing. */
public final class Option<T> implements Iterable<T> {
    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<T>(null);
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new IllegalStateException("no value");
        }
        return value;
    }

    @Override
    public Iterator<T> iterator() {
        return value == null ? Collections.<T>emptyIterator() : Collections.singletonList(value).iterator();
    }
}
