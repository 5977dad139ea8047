/*
 * Holds a mutable list of cached results of any type, initially empty.
 */
package es.zaltaren.sdk.internal;

import java.util.ArrayList;
import java.util.List;

public class ItemHolder {
    public List<CachedResult<?>> items = new ArrayList<>();
}
