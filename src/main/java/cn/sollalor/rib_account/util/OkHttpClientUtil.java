/*
 * Shares one OkHttpClient, package-visible for DownloadUtil, and wraps a blocking GET that parses
 * the body as fastjson and never returns null.
 */
package cn.sollalor.rib_account.util;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpClientUtil {
    static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * GET 请求，返回解析后的 JSON；请求失败时返回空对象
     * @param url 地址
     * @return 响应体
     */
    public static JSONObject getRequest(String url) {
        Request request = new Request.Builder().url(url).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            // A non-2xx status, or a body that parses to null, falls through to an empty
            // JSONObject. Parse errors reach the catch.
            JSONObject json = response.isSuccessful() ? JSON.parseObject(response.body().string()) : null;
            return json == null ? new JSONObject() : json;
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
