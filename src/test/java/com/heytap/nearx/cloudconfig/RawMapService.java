package com.heytap.nearx.cloudconfig;

import com.heytap.nearx.cloudconfig.anotation.QueryMap;
import com.heytap.nearx.cloudconfig.observable.Observable;

import java.util.List;
import java.util.Map;

/** A service with a raw Map parameter, which only Java can declare. */
@SuppressWarnings("rawtypes")
public interface RawMapService {
    Observable<List<Object>> raw(@QueryMap Map map);
}
