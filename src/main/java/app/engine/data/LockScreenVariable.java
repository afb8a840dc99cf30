/*
 * A double variable in the global scope; every read first passes its lock-screen type to the
 * shared ThemeHelper instance and then returns the stored value.
 */
package app.engine.data;

import com.vivo.effectengine.resourceloader.ThemeHelper;

public class LockScreenVariable extends DoubleVariable {
    private String lockScreenType;

    public LockScreenVariable(String type, String name, VariableStore store) {
        super(name, store);
        lockScreenType = type;
    }

    @Override
    public Double getValue() {
        ThemeHelper.getInstance().updateLockScreenType(lockScreenType);
        return super.getValue();
    }
}
