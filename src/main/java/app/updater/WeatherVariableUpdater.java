/*
 * Mirrors weather data from the system weather provider into the widget root's variable store and
 * reports outcomes through weather_code and weather_exception_text. resume and the three actions
 * accepted by onNotify all go through scheduleUpdate, which keeps at most one run pending on the
 * engine worker thread. That run calls updateWeather, which checks in turn that the weather app is
 * installed, that rendering is supported, that the provider version is current and that the query
 * returns usable data, then fills the variables or falls back to resetWeatherVariables, and
 * finally requests a render. The provider is created once and cached.
 */
package app.updater;

import app.engine.data.StringVariable;
import app.engine.data.DoubleVariable;

import util.TextFormatUtil;
import util.EngineUtils;
import util.IntentJumpUtils;
import util.GsonUtils;
import util.EffectEngineLog;

import model.Forecast;
import model.WeatherInfo;

import provider.WeatherProvider;
import provider.WeatherProviderFactory;

import query.RequestFilter;
import query.RequestParams;

import result.WeatherResult;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vivo.effectengine.EngineWidgetRoot;
import com.vivo.effectengine.R;
import com.vivo.effectengine.widget.WidgetMessageBean;

import java.util.List;

/**
 * 天气相关的实时变量更新
 */
public class WeatherVariableUpdater extends BaseUpdater {

  /**
   * Created by WeatherProviderFactory on the first supported update and reused for later queries.
   */
  private WeatherProvider weatherProvider;
  private RequestParams weatherRequestParams;
  private RequestFilter weatherRequestFilter;

  /**
   * 天气相关变量
   */
  private StringVariable cityVar, conditionVar, curTempVar, highTempVar, lowTempVar, windPowerVar, windDirVar, sunriseVar, sunsetVar,
          pm25Var, airValueVar, pressureVar, humidityVar, exceptionTextVar, conditionCodeVar, airUrlVar, pm25UrlVar, uvIndexUrlVar,
          pm25TextVar, airTextVar, uvIndexTextVar,
          airTextColorVar;
  /**
   * weather_code carries the outcome of the last update: 0 success, 2 app needs update, 3 provider
   * returned no data, 4 empty data or an exception, 5 missing first record.
   */
  private DoubleVariable iconVar, uvIndexVar, weatherCodeVar, backgroundCodeVar;


  /**
   * Written by the caller of scheduleUpdate and by the worker thread, so it is volatile to make
   * each write visible to the other thread.
   */
  private volatile boolean updateScheduled = false;

  private EngineWidgetRoot widgetRoot;


  public WeatherVariableUpdater(EngineWidgetRoot widgetRoot) {
    // The base updater gets the weather change action as its name, the same action onNotify
    // accepts.
    super("com.vivo.weather.data.change", widgetRoot.getContext());

    this.widgetRoot = widgetRoot;

    cityVar = new StringVariable("weather_city", widgetRoot.getVariables());
    conditionVar = new StringVariable("weather_condition", this.widgetRoot.getVariables());
    curTempVar = new StringVariable("weather_cur_temp", this.widgetRoot.getVariables());
    highTempVar = new StringVariable("weather_high_temp", this.widgetRoot.getVariables());
    lowTempVar = new StringVariable("weather_low_temp", this.widgetRoot.getVariables());
    windPowerVar = new StringVariable("weather_wind_pow", this.widgetRoot.getVariables());
    windDirVar = new StringVariable("weather_wind_dir", this.widgetRoot.getVariables());
    sunriseVar = new StringVariable("weather_sunrise", this.widgetRoot.getVariables());
    sunsetVar = new StringVariable("weather_sunset", this.widgetRoot.getVariables());
    iconVar = new DoubleVariable("weather_icon", this.widgetRoot.getVariables());
    pm25Var = new StringVariable("weather_pm_2_5", this.widgetRoot.getVariables());
    uvIndexVar = new DoubleVariable("weather_uv_index", this.widgetRoot.getVariables());
    airValueVar = new StringVariable("weather_air_value", this.widgetRoot.getVariables());
    pressureVar = new StringVariable("weather_pressure", this.widgetRoot.getVariables());
    humidityVar = new StringVariable("weather_humidity", this.widgetRoot.getVariables());
    weatherCodeVar = new DoubleVariable("weather_code", this.widgetRoot.getVariables());
    exceptionTextVar = new StringVariable("weather_exception_text", this.widgetRoot.getVariables());
    backgroundCodeVar = new DoubleVariable("weather_background_code", this.widgetRoot.getVariables());
    conditionCodeVar = new StringVariable("weather_condition_code", this.widgetRoot.getVariables());
    airUrlVar = new StringVariable("weather_air_url", this.widgetRoot.getVariables());
    pm25UrlVar = new StringVariable("weather_pm_2_5_url", this.widgetRoot.getVariables());
    uvIndexUrlVar = new StringVariable("weather_uv_index_url", this.widgetRoot.getVariables());
    pm25TextVar = new StringVariable("weather_pm_2_5_text", this.widgetRoot.getVariables());
    airTextVar = new StringVariable("weather_air_text", this.widgetRoot.getVariables());
    uvIndexTextVar = new StringVariable("weather_uv_index_text", this.widgetRoot.getVariables());
    airTextColorVar = new StringVariable("weather_air_text_color", this.widgetRoot.getVariables());
  }

  private void updateWeather() {
    // status only feeds the final log line; the not-installed and unsupported paths set it and
    // send a widget message but leave weather_code and the weather variables as they were.
    int status = 4;
    try {
      if (!EngineUtils.isPackageInstalled(widgetRoot.getContext(), "com.vivo.weather")) { // 天气应用未安装
        status = 1;

        WidgetMessageBean bean = new WidgetMessageBean();
        // The widget id string is parsed with -1 as fallback; code 1006 is sent when the weather
        // app is missing and 1005 below when it lacks support.
        bean.widgetId = EngineUtils.parseIntOrDefault(widgetRoot.getWidgetId(), -1);
        bean.dependAppNotSupportCode = String.valueOf(1006);
        IntentJumpUtils.sendWidgetMessage(widgetRoot.getContext(), widgetRoot.getWidgetType(), GsonUtils.toJson(bean));
      } else {

        // Rendering is allowed outright overseas; otherwise the provider package must declare the
        // support meta-data with value 1.
        if (EngineUtils.isOverseas() ||
                EngineUtils.getIntMetaData(widgetRoot.getContext().getPackageManager(), "com.vivo.weather.provider", "vivo.weather.data.support.effectengine") == 1) {

          if (weatherProvider == null) {
            weatherProvider = WeatherProviderFactory.create(widgetRoot.getContext());
          }

          int result = weatherProvider.getVersionState();
          // A version state of 2 skips the query, writes placeholders and shows the
          // update-required string from resources.
          if (result == 2) {
            weatherCodeVar.setValue(2);
            exceptionTextVar.setValue(widgetRoot.getContext().getString(R.string.Weather_app_need_update));
            resetWeatherVariables();
            status = 2;
          } else {
            weatherRequestFilter = new RequestFilter(1);
            weatherRequestParams = new RequestParams(29);
            WeatherResult weatherInfo = weatherProvider.queryWeather(weatherRequestFilter, weatherRequestParams);
            // A null result sets status 0 but writes nothing, so the variables keep their previous
            // values.
            if (weatherInfo == null) {
              status = 0;
            } else if (weatherInfo.getData() == null) {
              status = 3;
              weatherCodeVar.setValue(3);
              EffectEngineLog.logDebug("WeatherVariableUpdater", "code:" + weatherInfo.getCode());
              exceptionTextVar.setValue(widgetRoot.getContext().getString(R.string.weather_provider_over));
              resetWeatherVariables();
            } else {
              // Only the first entry of the result data is used, cast to WeatherInfo; an exception
              // here, such as a wrong entry type, lands in the catch block below.
              WeatherInfo weatherVariableInfo = (WeatherInfo) weatherInfo.getData().get(0);
              if (weatherVariableInfo == null) {
                EffectEngineLog.logDebug("WeatherVariableUpdater", "weatherInfo is null !");
                status = 5;
                weatherCodeVar.setValue(5);
                exceptionTextVar.setValue("--");
                resetWeatherVariables();
              } else {

                String conditionText = weatherVariableInfo.getCondition().getText();
                String conditionCode = weatherVariableInfo.getCondition().getCode();
                List<Forecast> forecasts = weatherVariableInfo.getForecasts();// 天气预报
                String windDirection = weatherVariableInfo.getDetail().getWindDirection(); // 风向

                // Data counts as empty only when condition text, condition code, forecasts and
                // wind direction are all missing; any one present leads to the fill branch, which
                // substitutes placeholders per field.
                if (TextUtils.isEmpty(conditionText) && TextUtils.isEmpty(conditionCode) && forecasts == null && TextUtils.isEmpty(windDirection)) { // 获取数据为空
                  status = 4;
                  weatherCodeVar.setValue(4);
                  exceptionTextVar.setValue(widgetRoot.getContext().getString(R.string.weather_data_null));
                  resetWeatherVariables();
                } else {
                  // If a getter below throws, the catch block sets code 4 again, but fields
                  // already written in this pass keep their new values.
                  exceptionTextVar.setValue("");
                  weatherCodeVar.setValue(0d);
                  // 城市信息
                  String cityValue = weatherVariableInfo.getCityInfo().getCityName();
                  if (TextUtils.isEmpty(cityValue)) {
                    cityValue = "--";
                  }

                  cityVar.setValue(cityValue);

                  if (TextUtils.isEmpty(conditionText)) {
                    conditionText = "--";
                  }
                  conditionVar.setValue(conditionText);
                  if (TextUtils.isEmpty(conditionCode)) {
                    conditionCode = "--";
                  }
                  conditionCodeVar.setValue(conditionCode);
                  backgroundCodeVar.setValue(weatherVariableInfo.getCondition().getBackgroundCode());


                  String curTemp = weatherVariableInfo.getCondition().getTemperature();
                  // Widget mode formats through TextFormatUtil; otherwise the unit is appended, so
                  // "25" becomes "25℃".
                  curTempVar.setValue(widgetRoot.isWidget() ? TextFormatUtil.formatTemperature(curTemp) : curTemp + "℃");
                  // High and low come from the first forecast; with no forecasts both keep the
                  // values they held before.
                  if (forecasts != null && forecasts.size() > 0) { //  max min 每日温度
                    String highTemp = forecasts.get(0).getHighTemp();
                    String lowTemp = forecasts.get(0).getLowTemp();
                    highTempVar.setValue(widgetRoot.isWidget() ? TextFormatUtil.formatTemperature(highTemp) : highTemp + "℃");
                    lowTempVar.setValue(widgetRoot.isWidget() ? TextFormatUtil.formatTemperature(lowTemp) : lowTemp + "℃");
                  }


                    // URL values are written as received, without the "--" fallback the other
                    // fields get.
                    uvIndexUrlVar.setValue(weatherVariableInfo.getCityInfo().getUvIndexUrl()); // 紫外线指数url
                    pm25UrlVar.setValue(weatherVariableInfo.getCityInfo().getPm25Url()); // PM2.5 url
                    airUrlVar.setValue(weatherVariableInfo.getAir().getAirUrl()); // 空气质量url


                  String windPower = weatherVariableInfo.getDetail().getWindPower(); // 风
                  if (TextUtils.isEmpty(windPower)) {
                    windPower = "--";
                  }
                  windPowerVar.setValue(windPower);

                  if (TextUtils.isEmpty(windDirection)) {
                    windDirection = "--";
                  }
                  windDirVar.setValue(windDirection);
                  // Sunrise and sunset are reformatted from the "yyyy-MM-dd HH:mm" pattern to
                  // "HH:mm"; an empty result falls back to 06:00 or 18:00, the same defaults
                  // resetWeatherVariables writes.
                  String sunrise = TextFormatUtil.formatDate(weatherVariableInfo.getDetail().getSunrise(), "yyyy-MM-dd HH:mm", "HH:mm");
                  if (TextUtils.isEmpty(sunrise)) {
                    sunrise = "06:00";
                  }
                  sunriseVar.setValue(sunrise);
                  String sunset = TextFormatUtil.formatDate(weatherVariableInfo.getDetail().getSunset(), "yyyy-MM-dd HH:mm", "HH:mm");
                  if (TextUtils.isEmpty(sunset)) {
                    sunset = "18:00";
                  }
                  sunsetVar.setValue(sunset);
                  iconVar.setValue(weatherVariableInfo.getCondition().getIcon());
                  // 空气质量
                  String pm25Value = weatherVariableInfo.getAir().getPm25();
                  if (TextUtils.isEmpty(pm25Value)) {
                    pm25Value = "--";
                  }
                  pm25Var.setValue(pm25Value);
                  uvIndexVar.setValue(weatherVariableInfo.getCityInfo().getUvIndex());
                  String airValue = weatherVariableInfo.getAir().getAqi();
                  if (TextUtils.isEmpty(airValue)) {
                    airValue = "--";
                  }
                  airValueVar.setValue(airValue);
                  // Level texts are derived from the raw provider values, not from the "--"
                  // substitutes set above.
                  pm25TextVar.setValue(TextFormatUtil.getPm25LevelText(weatherVariableInfo.getAir().getPm25(), widgetRoot.getContext()));
                  airTextVar.setValue(TextFormatUtil.getAirLevelText(weatherVariableInfo.getAir().getAqi(), widgetRoot.getContext()));
                  uvIndexTextVar.setValue(TextFormatUtil.getLevelText(weatherVariableInfo.getCityInfo().getUvIndex(), widgetRoot.getContext()));
                  // A pressure of "1013" is shown as "1013 hPa"; an empty one as "--".
                  String pressureText = TextUtils.isEmpty(weatherVariableInfo.getDetail().getPressure()) ? "--" : weatherVariableInfo.getDetail().getPressure() + " hPa";
                  pressureVar.setValue(pressureText);

                  String humidityText = weatherVariableInfo.getDetail().getHumidity();
                  if (TextUtils.isEmpty(humidityText)) {
                    humidityText = "--";
                  }
                  humidityVar.setValue(humidityText);


                  // Text color comes from the raw AQI; the reset path writes "#000000" instead.
                  airTextColorVar.setValue(TextFormatUtil.getAqiColor(weatherVariableInfo.getAir().getAqi()));
                  status = 0;
                }
              }

            }

          }
        } else { // 天气应用不支持渲染

          status = 5;
          WidgetMessageBean bean = new WidgetMessageBean();
          bean.widgetId = EngineUtils.parseIntOrDefault(widgetRoot.getWidgetId(), -1);
          bean.dependAppNotSupportCode = String.valueOf(1005);
          IntentJumpUtils.sendWidgetMessage(widgetRoot.getContext(), widgetRoot.getWidgetType(), GsonUtils.toJson(bean));
        }
      }
    } catch (Exception ex) {
      // Only the code and exception text change here; every other variable keeps the value it had
      // before the failed update.
      EffectEngineLog.logInfo("WeatherVariableUpdater", "get weather info error， ex：" + ex.getMessage());
      weatherCodeVar.setValue(4);
      exceptionTextVar.setValue("--");

    }
    EffectEngineLog.logInfo("WeatherVariableUpdater", "status:" + status);
  }


  /**
   * 重置weather相关变量
   */
  private void resetWeatherVariables() {


    // Writes the same placeholders the fill branch uses for missing fields; URL variables,
    // weather_code and the exception text are not touched here, and each caller sets the last two
    // itself.
    cityVar.setValue("--");
    conditionVar.setValue("--");
    conditionCodeVar.setValue("--");
    backgroundCodeVar.setValue(0d);
    curTempVar.setValue("--");
    highTempVar.setValue("--");
    lowTempVar.setValue("--");
    windPowerVar.setValue("--");
    windDirVar.setValue("--");
    sunriseVar.setValue("06:00");
    sunsetVar.setValue("18:00");
    iconVar.setValue(0d);
    pm25Var.setValue("--");
    uvIndexVar.setValue(0d);
    airValueVar.setValue("--");
    pm25TextVar.setValue("--");
    airTextVar.setValue("--");
    uvIndexTextVar.setValue("--");

    pressureVar.setValue("--");
    humidityVar.setValue("--");
    airTextColorVar.setValue("#000000");
  }

  @Override
  public void onNotify(Context context, final Intent intent, final Object obj) {
    //监听天气广播
    if (intent.getAction() != null) {
      // Only the weather change action and the system time and time-zone changes trigger a
      // refresh; any other action is ignored.
      switch (intent.getAction()) {
        case "com.vivo.weather.data.change":
        case "android.intent.action.TIME_SET":
        case "android.intent.action.TIMEZONE_CHANGED":
          EffectEngineLog.logDebug("WeatherVariableUpdater", "onNotify weather action:" + intent.getAction());
          scheduleUpdate();
          break;
      }
    }
  }


  @Override
  public void resume() {
    super.resume();
    // Each resume queues a fresh weather read, merged with any run still pending.
    scheduleUpdate();
  }

  public void scheduleUpdate() {

    // While one update is pending, further requests are dropped. The flag clears when the run
    // starts, so a broadcast arriving during updateWeather queues one more run.
    if (!updateScheduled) {
      updateScheduled = true;
      widgetRoot.getEngineWorkerThread().getHandler().post(new Runnable() {
        @Override
        public void run() {
          EffectEngineLog.logDebug("WeatherVariableUpdater", "updateRunnable.. run...start");
          updateScheduled = false;
          updateWeather();

          // A render is requested after every run, whichever path updateWeather took.
          widgetRoot.requestRender();
        }
      });
    } else {
      // The request is dropped because a run is already pending, and that run will query current
      // data when it starts.
      EffectEngineLog.logDebug("WeatherVariableUpdater", "updateRunnable.. run...return");
    }
  }
}
