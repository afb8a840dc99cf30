/*
 * Fetches a text response over HTTP GET. getRemoteData first has signUrl append a signature
 * obtained by reflection. It then has encodeUrl transform the URL through a cipher object created
 * by reflection. Finally it decrypts the body with decodeResult, but only when the URL was
 * actually transformed. Every failure is logged and collapses into a null return, so callers
 * cannot tell a network error from a non-200 status.
 */
package com.evmerel.calendar.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import logging.StackTraceUtil;

import util.ReflectUtil;

public class NetUtils {
    public static final String TAG = "NetUtils";

    /**
     * Creates a new cipher instance on each call by reflection, passing the Context to its
     * constructor. It returns whatever the cipher's decrypt-response method yields for the raw
     * body.
     */
    private static String decodeResult(Context context, String result) {
        Object object = ReflectUtils.newInstance("com.vivo.security.VivoSecurityCipher", new Object[]{context},
                new Class[]{Context.class});
        return (String) ReflectUtil.invokeMethod(object, "aesDecryptResponse", result);
    }

    /**
     * If the cipher returns an empty or null string, the original URL is returned unchanged.
     * getRemoteData reads that as no encryption and skips decryption.
     */
    private static String encodeUrl(Context context, String url) {
        Object obj = ReflectUtils.newInstance("com.vivo.security.VivoSecurityCipher", new Object[]{context}, new Class[]{Context.class});
        String result = (String) ReflectUtil.invokeMethod(obj, "aesEncryptUrl", url);
        return TextUtils.isEmpty(result) ? url : result;
    }

    public static String getRemoteData(Context context, String url, HashMap<String, String> params) {
        String signedUrl = signUrl(context, url, params);
        String encodedUrl = encodeUrl(context, signedUrl);
        // The body is decrypted only if encoding changed the URL. For example, when encodeUrl
        // falls back to signedUrl, the two strings are equal and the body is used as read.
        boolean requiresDecryption = !TextUtils.equals(encodedUrl, signedUrl);

        StringBuilder contentBuilder = new StringBuilder();
        InputStream inputStream = null;
        BufferedReader reader = null;
        String responseContent = null;
        HttpURLConnection connection = null;

        try {
            URL requestUrl = new URL(encodedUrl);
            connection = (HttpURLConnection) requestUrl.openConnection();
            // Redirects are not followed, so a 3xx reply is not a 200 and leads to a null result.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(5000); // 连接超时时间为5秒
            // Connecting and reading each wait at most 5000 ms.
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);

            StackTraceUtil.debug(TAG, "getResponseCode==" + connection.getResponseCode());
            // Any status other than 200 leaves responseContent null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                if (inputStream != null) {
                    reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    String line;
                    // readLine drops line terminators, so a multi-line body is joined into one
                    // line with no separators before any decryption.
                    while ((line = reader.readLine()) != null) {
                        contentBuilder.append(line);
                    }
                }
                responseContent = requiresDecryption
                        ? decodeResult(context, contentBuilder.toString())
                        : contentBuilder.toString();
            }
        } catch (Exception e) {
            // Any exception, including one thrown while decrypting, leaves responseContent null,
            // so the method returns null.
            contentBuilder.delete(0, contentBuilder.length()); // 清空内容
            StackTraceUtil.error(TAG, "fail to get remote data, exception is " + e.getMessage(), e);
        } finally {
            // Each resource is closed in its own try, so one failing close does not stop the
            // others, and the connection is disconnected whenever it was opened.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    StackTraceUtil.error(TAG, "fail to close reader, exception is ", e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    StackTraceUtil.error(TAG, "fail to close inputStream, exception is ", e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return responseContent;
    }

    /**
     * Returns null for a null URL and uses an empty map for null params. It then asks a static
     * method, found by reflection, for a signature over the context, URL and params.
     */
    private static String signUrl(Context context, String url, HashMap<String, String> params) {
        if (url == null) return null;
        if (params == null) params = new HashMap<>();

        String signature = (String) ReflectUtils.invokeStaticMethod("com.vivo.security.Wave", "getValueForPostRequest",
                new Class[]{Context.class, String.class, HashMap.class}, new Object[]{context, url, params});
        if (!TextUtils.isEmpty(signature)) {
            // The signature is appended as an "s" parameter after an ampersand, so "path?a=1" with
            // signature "xyz" becomes "path?a=1&s=xyz".
            return url + "&s=" + signature;
        } else {
            StackTraceUtil.debug(TAG, "sign empty");
            // Without a signature the request still goes out, using the unsigned URL.
            return url;
        }
    }
}
