/*
 * Binds a scoped name to one double slot of a VariableStore; the slot index is registered once in
 * the constructor and used for every read and write.
 */
package app.engine.data;

public class DoubleVariable {
    private int index = -1;
    private VariableStore store;
    private String name;

    public DoubleVariable(String name, VariableStore variableStore) {
        this(null, name, variableStore);
    }

    public DoubleVariable(String scope, String name, VariableStore variableStore) {
        // Registering a scope and name that are already known returns the same index, so such
        // instances share one value.
        this.index = variableStore.registerDoubleVariable(scope, name);
        this.store = variableStore;
        this.name = name;
    }

    public Double getValue() {
        return this.store.getDoubleValue(this.index);
    }

    public String getName() {
        return name;
    }

    public void setValue(double value) {
        assignValue(Double.valueOf(value));
    }

    public void assignValue(Double value) {
        store.setDoubleValue(index, value);
    }
}
