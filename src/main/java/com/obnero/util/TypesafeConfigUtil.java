package com.obnero.util;

import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class TypesafeConfigUtil {

    private TypesafeConfigUtil() {
    }

    /**
     * The values of the object at path, keys ignored; keyed values let one config override another
     * value by value. An absent path gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getValuesAsListIgnoringKey(Config config, String path) {
        if (!config.hasPath(path)) {
            return new ArrayList<>();
        }
        // Unchecked cast: the elements are whatever unwrapped gives, so a wrong T fails only when
        // an element is read. A path that is not an object throws.
        return new ArrayList<>((Collection<T>) config.getObject(path).unwrapped().values());
    }
}
