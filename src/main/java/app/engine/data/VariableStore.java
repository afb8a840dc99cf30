/*
 * Holds the engine's variables in three families (double arrays, doubles and strings), each with
 * its own slot list, next-index counter, name-to-index map and fair read-write lock. Wrapper
 * objects register a name once to get a stable index, then read and write by that index; doubles
 * and strings are keyed by scope and name, and arrays by name alone. Reads return null or 0.0 for
 * unknown or unset slots, and writes to negative indices are ignored, so a failed registration
 * returning -1 never writes. setProperty pushes one value into every scope that declares a name.
 */
package app.engine.data;

import util.EffectEngineLog;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VariableStore {
    public static final List knownKeys = new ArrayList(Arrays.asList("is_music_playing", "music_widget_track_name", "music_widget_artist_name", "music_widget_app_name", "steps_value", "today_step_count", "health_status_tips"));
    /**
     * Next free array index; it grows on every new name, whether or not an array backs it.
     */
    private volatile int arrayCount = 0;
    /**
     * Indexed by array index; slots hold a double[] or null, and only createArray grows the list.
     */
    private volatile ArrayList arrayValues = new ArrayList();
    /**
     * Fair lock guarding arrayValues, arrayVariables and arrayCount; the double and string
     * families below each have the same trio of lock fields.
     */
    private final ReentrantReadWriteLock arrayLock = new ReentrantReadWriteLock(true);
    private final Lock arrayReadLock = arrayLock.readLock();
    private final Lock arrayWriteLock = arrayLock.writeLock();
    /**
     * Flat map from array name to index, unlike the nested scope maps of the other families.
     */
    private final HashMap arrayVariables = new HashMap();
    private volatile int doubleCount = 0;
    /**
     * Indexed by double index; setDoubleValue grows it with nulls, and registration never does.
     */
    private volatile ArrayList doubleValues = new ArrayList();
    private final ReentrantReadWriteLock doubleLock = new ReentrantReadWriteLock(true);
    private final Lock doubleReadLock = doubleLock.readLock();
    private final Lock doubleWriteLock = doubleLock.writeLock();
    /**
     * Maps a scope name to a map of variable name to index; a null scope is stored as __global.
     */
    private final HashMap doubleVariables = new HashMap();
    /**
     * Guarded by no lock, unlike the variable maps.
     */
    private final ArrayList trackedNames = new ArrayList();
    private volatile int stringCount = 0;
    private volatile ArrayList stringValues = new ArrayList();
    private final ReentrantReadWriteLock stringLock = new ReentrantReadWriteLock(true);
    private final Lock stringReadLock = stringLock.readLock();
    private final Lock stringWriteLock = stringLock.writeLock();
    private final HashMap stringVariables = new HashMap();

    /**
     * Used for arrays with the name as the key. An unknown key gets count, and the caller must
     * then increment its counter, because this method only reads it. With count 2, a new name gets
     * 2 and the counter becomes 3, while a repeat returns its stored index.
     */
    private int getOrAssignIndex(HashMap hashMap, String scope, int count) {
        if (scope == null) {
            scope = "__global";
        }
        Integer existing = (Integer) hashMap.get(scope);
        if (existing != null) {
            return existing.intValue();
        }
        hashMap.put(scope, Integer.valueOf(count));
        return count;
    }

    /**
     * Same contract one level deeper: each scope has its own name map but the counter is shared,
     * so with count 0, ("a","x") gets 0 and then ("b","x") gets 1.
     */
    private int getOrAssignNestedIndex(HashMap hashMap, String scope, String name, int count) {
        if (scope == null) {
            scope = "__global";
        }
        HashMap scopeMap = (HashMap) hashMap.get(scope);
        if (scopeMap == null) {
            scopeMap = new HashMap();
            hashMap.put(scope, scopeMap);
        }
        Integer existing = (Integer) scopeMap.get(name);
        if (existing != null) {
            return existing.intValue();
        }
        scopeMap.put(name, Integer.valueOf(count));
        return count;
    }

    public boolean createArray(String name, int size, Class componentType) {
        StringBuilder sb;
        // Rejects a null component type and any size outside 1 to 10000, logging the name and
        // size.
        if (componentType == null || size <= 0 || size > 10000) {
            sb = new StringBuilder();
            sb.append("createArray failed: name= ");
            sb.append(name);
            sb.append("  size=");
            sb.append(size);
            EffectEngineLog.logInfo("Variables", sb.toString());
            return false;
        }
        // Any registered name blocks creation, including one first registered by a NumberVariable,
        // so the array must be created before such wrappers bind its name.
        if (((Integer) arrayVariables.get(name)) != null) {
            return false;
        }
        // Registration takes and releases the write lock on its own before the lock below is taken
        // again.
        int index = registerNumberVariable(name);
        arrayWriteLock.lock();
        try {
            // Names registered without an array (NumberVariable, indexed widgets) also take
            // indices, so the list is padded with nulls up to index before the slot is set.
            while (arrayValues.size() <= index) {
                arrayValues.add(null);
            }
            // The cast needs double.class as the component type; any other type fails here, is
            // caught and returns false, leaving the name registered without an array.
            arrayValues.set(index, (double[]) Array.newInstance(componentType, size));
            EffectEngineLog.logInfo("Variables", "createArray success ");
            return true;
        } catch (Exception e) {
            sb = new StringBuilder();
            sb.append("createArray failed: ");
            sb.append(e);
            EffectEngineLog.logInfo("Variables", sb.toString());
            return false;
        } finally {
            arrayWriteLock.unlock();
        }
    }

    /**
     * Returns null for an index outside the list, for a slot never written and for a stored null.
     */
    public Double getDoubleValue(final int i) {
        Double value = null;
        try {
            this.doubleReadLock.lock();
            if (doubleValues.size() <= i || i < 0) {
                return null;
            }
            DoubleEntry doubleEntry = (DoubleEntry) doubleValues.get(i);
            if (doubleEntry != null) {
                value = doubleEntry.value;
            }
            return value;
        } catch (Exception e) {
            EffectEngineLog.logDebug("Variables", e.getMessage());
            return null;
        } finally {
            this.doubleReadLock.unlock();
        }
    }

    /**
     * Yields 0.0 for a negative index or an empty slot, and when the index or position is out of
     * range, because the resulting exception is caught and logged.
     */
    public double getArrayElement(int i, int position) {
        if (i >= 0) {
            try {
                arrayReadLock.lock();
                Object array = arrayValues.get(i);
                if (array == null) {
                    EffectEngineLog.logInfo("Variables", "getNumArray array == null");
                    return 0.0d;
                }
                return ((double[]) array)[position];
            } catch (Exception e) {
                EffectEngineLog.logInfo("Variables", "getNumArray error  " + e);
            } finally {
                arrayReadLock.unlock();
            }
        }
        return 0.0d;
    }

    public String getStringValue(int i) {
        try {
            this.stringReadLock.lock();
            // Returns null for an out-of-range index or an unset slot, as with doubles.
            if (this.stringValues == null || i >= this.stringValues.size() || i < 0 || this.stringValues.get(i) == null) {
                return null;
            }
            return ((StringEntry) this.stringValues.get(i)).value;
        } catch (Exception e) {
            EffectEngineLog.logDebug("Variables", e.getMessage());
            return null;
        } finally {
            this.stringReadLock.unlock();
        }
    }

    public boolean isTracked(String name) {
        return this.trackedNames.contains(name);
    }

    /**
     * Pads the list with nulls up to index, so index 4 on a two-entry list adds three nulls. An
     * existing entry is updated and its version increments; a new entry starts at version 0.
     */
    public void setDoubleValue(int index, Double value) {
        if (index >= 0) {
            try {
                this.doubleWriteLock.lock();
                while (index > this.doubleValues.size() - 1) {
                    this.doubleValues.add(null);
                }
                DoubleEntry entry = (DoubleEntry)this.doubleValues.get(index);
                if (entry != null) {
                    entry.setValue(value);
                } else {
                    this.doubleValues.set(index, new DoubleEntry(value, 0));
                }
            } catch (Exception e) {
                EffectEngineLog.logError("Variables", e.getMessage());
            } finally {
                this.doubleWriteLock.unlock();
            }
        }
    }

    public void setArrayElement(int i, int position, double value) {
        if (i >= 0) {
            try {
                arrayWriteLock.lock();
                // Unlike the other setters, this never grows the list: a missing index throws and
                // is logged, and an empty slot is skipped.
                Object item = arrayValues.get(i);
                if (item != null) {
                    ((double[]) item)[position] = value;
                    arrayValues.set(i, (double[]) item);
                }
            } catch (Exception e) {
                EffectEngineLog.logError("Variables", e.getMessage());
            } finally {
                arrayWriteLock.unlock();
            }
        }
    }

    /**
     * Same padding and versioning as setDoubleValue, for strings.
     */
    public void setStringValue(int i, String value) {
        if (i >= 0) {
            try {
                stringWriteLock.lock();
                while (i > stringValues.size() - 1) {
                    stringValues.add(null);
                }
                StringEntry stringEntry = (StringEntry) stringValues.get(i);
                if (stringEntry != null) {
                    stringEntry.setValue(value);
                } else {
                    stringValues.set(i, new StringEntry(value, 0));
                }
            } catch (Exception e) {
                EffectEngineLog.logError("Variables", e.getMessage());
            } finally {
                stringWriteLock.unlock();
            }
        }
    }

    /**
     * Gives an index for a name without creating an array; the counter advances only for a new
     * name, and -1 comes back if registration throws.
     */
    public int registerNumberVariable(String name) {
        int index = -1;
        try {
            arrayWriteLock.lock();
            index = getOrAssignIndex(arrayVariables, name, arrayCount);
            if (index == arrayCount) {
                arrayCount++;
            }
            EffectEngineLog.logDebug("Variables", "registerNumberVariable " + name + "  index " + index);
        } catch (Exception e) {
            EffectEngineLog.logError("Variables", e.getMessage());
        } finally {
            arrayWriteLock.unlock();
        }
        return index;
    }

    /**
     * Returns -1 when registration throws, and the setters then ignore that index.
     */
    public int registerDoubleVariable(String scope, String name) {
        try {
            doubleWriteLock.lock();
            int orAssignNestedIndex = getOrAssignNestedIndex(doubleVariables, scope, name, doubleCount);
            if (orAssignNestedIndex == this.doubleCount) {
                this.doubleCount++;
            }
            return orAssignNestedIndex;
        } catch (Exception e) {
            EffectEngineLog.logError("Variables", e.getMessage());
            return -1;
        } finally {
            this.doubleWriteLock.unlock();
        }
    }

    public int registerStringVariable(String scope, String name) {
        int index = -1;
        try {
            this.stringWriteLock.lock();
            index = getOrAssignNestedIndex(this.stringVariables, scope, name, this.stringCount);
            if (index == this.stringCount) {
                this.stringCount++;
            }
            EffectEngineLog.logDebug("Variables", "registerStringVariable " + scope + "." + name + "  index " + index);
        } catch (Exception e) {
            EffectEngineLog.logError("Variables", e.getMessage());
        } finally {
            this.stringWriteLock.unlock();
        }
        return index;
    }

    /**
     * Writes value to the named variable in every scope that has it. Each branch holds the
     * family's write lock across the loop, and the setter takes it again, which the reentrant lock
     * allows on the same thread.
     */
    public void setProperty(String property, Object value) {
        if (value instanceof String) {
            EffectEngineLog.logInfo("Variables", "String property = " + property + " value = " + value.toString());
            stringWriteLock.lock();
            try {
                Iterator it = stringVariables.values().stream().iterator();
                while (it != null && it.hasNext()) {
                    Integer index = (Integer) ((HashMap) it.next()).get(property);
                    if (index != null) {
                        setStringValue(index, (String) value);
                    }
                }
            } finally {
                stringWriteLock.unlock();
            }
        } else if (value instanceof Double) {
            EffectEngineLog.logInfo("Variables", "Double property = " + property + " value = " + value.toString());
            doubleWriteLock.lock();
            try {
                Iterator it = doubleVariables.values().stream().iterator();
                while (it != null && it.hasNext()) {
                    Integer index = (Integer) ((HashMap) it.next()).get(property);
                    if (index != null) {
                        setDoubleValue(index, (Double) value);
                    }
                }
            } finally {
                doubleWriteLock.unlock();
            }
        } else {
            // Any other value type goes to the double slots; for a non-Double the cast fails at
            // the first match, which is caught and logged, so nothing is written.
            EffectEngineLog.logInfo("Variables", "TYPE unknown property = " + property + " value = " + value.toString());
            doubleWriteLock.lock();
            try {
                Iterator it = doubleVariables.values().stream().iterator();
                while (it != null && it.hasNext()) {
                    Integer index = (Integer) ((HashMap) it.next()).get(property);
                    if (index != null) {
                        setDoubleValue(index, (Double) value);
                    }
                }
            } catch (Exception e) {
                EffectEngineLog.logError("Variables", e.getMessage());
            } finally {
                doubleWriteLock.unlock();
            }
        }
    }

    /**
     * Adds each name once; the list keeps insertion order.
     */
    public void trackName(String name) {
        if (!this.trackedNames.contains(name)) {
            this.trackedNames.add(name);
        }
    }

    /**
     * Mutable slot value with a change counter that starts at 0 and increments on each setValue;
     * DoubleEntry below follows the same pattern.
     */
    private static class StringEntry {
        String value;
        int version;

        public StringEntry(String value, int version) {
            this.value = value;
            this.version = version;
        }

        public void setValue(String value) {
            this.value = value;
            version++;
        }

        @Override
        public String toString() {
            return value.toString();
        }
    }

    private static class DoubleEntry {
        Double value;
        int version;

        public DoubleEntry(Double value, int version) {
            this.value = value;
            this.version = version;
        }

        public void setValue(Double value) {
            this.value = value;
            version++;
        }

        @Override
        public String toString() {
            return value.toString();
        }
    }
}
