/*
 * Loads citys.json from the app assets on the first getInstance call and indexes every city in one
 * map under both its id and its name, giving lookups in either direction.
 */
package com.lordara.lordara.cache;

import com.lordara.lordara.app.OutingApplication;
import com.lordara.lordara.model.City;
import com.lordara.lordara.utils.JsonBeanUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 城市信息
 */
public class CityDataUtil {

	private static CityDataUtil  helper;
	private Map<Object,City> cacheMap;

	private CityDataUtil(){}

	public static CityDataUtil getInstance(){
		if(helper == null){
			helper = new CityDataUtil();
			helper.cacheMap = new HashMap<Object,City>();
			JSONObject mJsonObj = JsonBeanUtil.getJoFromAssets(OutingApplication.getInstance(), "citys.json");
			List<City> cityList = JsonBeanUtil.listFrom(mJsonObj, City.class,"citys");

			for(int i= 0, j = cityList.size();i<j;i++){
				City city = cityList.get(i);
				helper.cacheMap.put(city.id,city);
				helper.cacheMap.put(city.name,city);
			}
		}
		return helper;
	}

	public String getCity(int cid){
		// The int is boxed to Integer, matching the boxed id keys; an unknown id gives an empty
		// string.
		City city = cacheMap.get(cid);
		return city != null ? city.name : "";
	}
	public int getCityId(String name){
		// An unknown name falls back to id 1.
		City city = cacheMap.get(name);
		return city != null ? city.id : 1;
	}
}
