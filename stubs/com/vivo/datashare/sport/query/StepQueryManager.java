// Stand-in for the step SDK of the sport data app (com.vivo.datashare.sport.query.StepQueryManager):
// reads today's steps from the sport data provider content://com.vivo.datashare.sport/today_step,
// column "step_count" of the first row.
package com.vivo.datashare.sport.query;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.vivo.datashare.sport.query.stepImpl.IStepProvider;

public class StepQueryManager implements IStepProvider {
    public static final Uri TODAY_STEP_URI = Uri.parse("content://com.vivo.datashare.sport/today_step");
    public static final String COLUMN_STEP_COUNT = "step_count";

    private final Context context;

    public StepQueryManager(Context context) {
        this.context = context;
    }

    /**
     * Returns -1 when the provider cannot be reached, 0 when it has no row for today.
     */
    @Override
    public int queryTodayStep() {
        Cursor cursor = context.getContentResolver().query(TODAY_STEP_URI, new String[]{COLUMN_STEP_COUNT}, null, null, null);
        if (cursor == null) {
            return -1;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STEP_COUNT)) : 0;
        } finally {
            cursor.close();
        }
    }
}
