// Stand-in for the weather app's client SDK (provider.WeatherProvider): reads the weather app's
// content provider content://com.vivo.weather.provider/weather?filter=F&params=P, one row per
// city, each row's column "weather_info" holding the model.WeatherInfo JSON.
package provider;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import model.WeatherInfo;
import query.RequestFilter;
import query.RequestParams;
import result.WeatherResult;

public class WeatherProvider {
    public static final String AUTHORITY = "com.vivo.weather.provider";
    public static final Uri WEATHER_URI = Uri.parse("content://" + AUTHORITY + "/weather");
    public static final String COLUMN_WEATHER_INFO = "weather_info";
    /** The weather app serves the provider. */
    public static final int VERSION_SUPPORTED = 1;
    /** The weather app is installed without the provider: it must be updated. */
    public static final int VERSION_NEED_UPDATE = 2;

    private final Context context;
    private final Gson gson = new Gson();

    WeatherProvider(Context context) {
        this.context = context;
    }

    public int getVersionState() {
        ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
        if (client == null) {
            return VERSION_NEED_UPDATE;
        }
        client.close();
        return VERSION_SUPPORTED;
    }

    public WeatherResult queryWeather(RequestFilter filter, RequestParams params) {
        Uri uri = WEATHER_URI.buildUpon()
                .appendQueryParameter("filter", String.valueOf(filter.getFilter()))
                .appendQueryParameter("params", String.valueOf(params.getParams()))
                .build();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{COLUMN_WEATHER_INFO}, null, null, null);
        if (cursor == null) {
            return new WeatherResult(WeatherResult.CODE_NO_PROVIDER, null);
        }
        try {
            List<WeatherInfo> data = new ArrayList<>();
            int column = cursor.getColumnIndexOrThrow(COLUMN_WEATHER_INFO);
            while (cursor.moveToNext()) {
                String json = cursor.getString(column);
                data.add(json == null ? null : gson.fromJson(json, WeatherInfo.class));
            }
            return data.isEmpty() ? new WeatherResult(WeatherResult.CODE_NO_DATA, null)
                    : new WeatherResult(WeatherResult.CODE_OK, data);
        } finally {
            cursor.close();
        }
    }
}
