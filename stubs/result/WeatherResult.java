// Stand-in for the weather app's client SDK (result.WeatherResult): the outcome of one weather
// query, a code and the WeatherInfo rows read from the weather app's content provider.
package result;

import java.util.List;

public class WeatherResult {
    /** Rows were read. */
    public static final int CODE_OK = 0;
    /** The weather app's provider could not be reached. */
    public static final int CODE_NO_PROVIDER = 1;
    /** The provider answered with no rows. */
    public static final int CODE_NO_DATA = 2;

    private final int code;
    private final List data;

    public WeatherResult(int code, List data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    /**
     * The model.WeatherInfo rows, or null when there is no data.
     */
    public List getData() {
        return data;
    }
}
