/*
 * Builds the JSON replies returned to the calling script. Each reply carries code, data and msg
 * keys, with code 0 for success and a caller-chosen code (-1 by default) for failure. Event
 * payloads are wrapped under a detail key instead. Each build call also overwrites the instance's
 * three fields, so one object keeps only its last reply.
 */
package cn.cylatra.floatweb.plugindata;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ResultJsonObject {

    private int code;
    private Object data;
    private String message;

    public ResultJsonObject() {
    }

    public JSONObject returnSuccess(Object data, String message) {
        this.code = 0;
        this.data = data;
        this.message = message;
        JSONObject object = new JSONObject();
        object.put("code", this.code);
        object.put("data", this.data);
        object.put("msg", this.message);

        return object;
    }

    /**
     * The overloads without data put an empty map in data, so the reply carries an empty object
     * rather than null.
     */
    public JSONObject returnSuccess() {
        return returnSuccess(new HashMap<>(), "");
    }

    public JSONObject returnSuccess(String message) {
        return returnSuccess(new HashMap<>(), message);
    }

    public JSONObject returnFailed(int code, Object data, String message) {
        this.code = code;
        this.data = data;
        this.message = message;
        JSONObject object = new JSONObject();
        object.put("code", this.code);
        object.put("data", this.data);
        object.put("msg", this.message);

        return object;
    }

    public JSONObject returnFailed(int code, String message) {
        return returnFailed(code, new HashMap<>(), message);
    }

    public JSONObject returnFailed(String message) {
        return returnFailed(-1, new HashMap<>(), message);
    }

    // 用于事件的返回
    public Map<String, Object> returnEventData(Object data) {
        Map<String, Object> re = new HashMap<>();
        re.put("detail", data);
        return re;
    }
}
