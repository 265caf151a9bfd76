package com.garbeto.sopcastsdk.utils;

import com.alibaba.fastjson.JSON;

public class FastJsonTools {
    public static <T> T deserialize(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
