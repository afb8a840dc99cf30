package com.cymerio.secure.screentimeusagestats;

/**
 * A row of the time-manager app's app type table (columns package, app_type_name, app_type_id,
 * app_top).
 */
public class AppTypeData {
    public String pkgName;
    public String typeName;
    public int typeId;
    public int top;
}
