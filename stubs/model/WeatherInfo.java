// Stand-in for the weather app's client SDK (model.WeatherInfo): the weather of one city, parsed
// with Gson from the JSON column "weather_info" of the weather app's content provider. Field names
// are the JSON keys; absent parts stay empty objects, an absent "forecasts" list stays null.
package model;

import java.util.List;

public class WeatherInfo {
    private Condition condition = new Condition();
    private List<Forecast> forecasts;
    private Detail detail = new Detail();
    private CityInfo cityInfo = new CityInfo();
    private Air air = new Air();

    public Condition getCondition() {
        return condition;
    }

    public List<Forecast> getForecasts() {
        return forecasts;
    }

    public Detail getDetail() {
        return detail;
    }

    public CityInfo getCityInfo() {
        return cityInfo;
    }

    public Air getAir() {
        return air;
    }

    public static class Condition {
        private String text;
        private String code;
        private String temperature;
        private int icon;
        private int backgroundCode;

        public String getText() {
            return text;
        }

        public String getCode() {
            return code;
        }

        public String getTemperature() {
            return temperature;
        }

        public int getIcon() {
            return icon;
        }

        public int getBackgroundCode() {
            return backgroundCode;
        }
    }

    public static class Detail {
        private String windDirection;
        private String windPower;
        /** "yyyy-MM-dd HH:mm" */
        private String sunrise;
        /** "yyyy-MM-dd HH:mm" */
        private String sunset;
        private String pressure;
        private String humidity;

        public String getWindDirection() {
            return windDirection;
        }

        public String getWindPower() {
            return windPower;
        }

        public String getSunrise() {
            return sunrise;
        }

        public String getSunset() {
            return sunset;
        }

        public String getPressure() {
            return pressure;
        }

        public String getHumidity() {
            return humidity;
        }
    }

    public static class CityInfo {
        private String cityName;
        private int uvIndex;
        private String uvIndexUrl;
        private String pm25Url;

        public String getCityName() {
            return cityName;
        }

        public int getUvIndex() {
            return uvIndex;
        }

        public String getUvIndexUrl() {
            return uvIndexUrl;
        }

        public String getPm25Url() {
            return pm25Url;
        }
    }

    public static class Air {
        private String airUrl;
        private String pm25;
        private String aqi;

        public String getAirUrl() {
            return airUrl;
        }

        public String getPm25() {
            return pm25;
        }

        public String getAqi() {
            return aqi;
        }
    }
}
