/*
 * Names one array in a VariableStore and reads or writes its elements by position; the store
 * yields 0.0 and skips the write when the array or position is missing.
 */
package app.engine.data;

public class NumberVariable {
    private int index = -1;
    private VariableStore store;

    public NumberVariable(String name, VariableStore store) {
        index = store.registerNumberVariable(name);
        this.store = store;
    }

    public double getValue(int position) {
        return store.getArrayElement(index, position);
    }

    public void setValue(int position, Double v) {
        store.setArrayElement(index, position, v.doubleValue());
    }
}
