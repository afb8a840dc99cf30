// Stand-in for the weather app's client SDK (model.Forecast): one day of the forecast, read from
// the "forecasts" list of the provider's JSON.
package model;

public class Forecast {
    private String highTemp;
    private String lowTemp;

    public String getHighTemp() {
        return highTemp;
    }

    public String getLowTemp() {
        return lowTemp;
    }
}
