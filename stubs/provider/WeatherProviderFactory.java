// Stand-in for the weather app's client SDK (provider.WeatherProviderFactory): makes the
// WeatherProvider that reads the weather app's content provider.
package provider;

import android.content.Context;

public class WeatherProviderFactory {
    public static WeatherProvider create(Context context) {
        return new WeatherProvider(context);
    }
}
