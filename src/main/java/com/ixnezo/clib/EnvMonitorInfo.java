/*
 * Plain data holder, public fields and no behaviour, for air quality, AQI, PM2.5 and weather
 * readings with their update times.
 */
package com.ixnezo.clib;

public class EnvMonitorInfo 
{ 
    public long sn; 
    public String air_quality;
    public int aqi; 
    public String  city;
    public String  weather;
    public int temperature;
    public int temp_min;
    public int temp_max;
    public int humidity;
    public int pm25;
    public boolean get_air_done;
    public boolean get_weather_done;
    public String weather_up_time;
    public String aqi_up_time;
}
