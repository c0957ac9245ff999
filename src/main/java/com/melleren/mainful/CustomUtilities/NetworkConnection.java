package com.melleren.mainful.CustomUtilities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Synchronous HTTP helper for use inside doInBackground. The requests carry the same headers as
 * the hand-written requests of the screens: Content-Type, Authorization only for a non-empty
 * token, City only for a non-empty city, and PhoneSpec.
 * Each request returns the body on HTTP 200, exactly "Maintenance" on HTTP 503, and "" on any
 * other status or I/O error, never null.
 */
public class NetworkConnection
{
    private String accessToken;
    private String phoneSpec;

    public NetworkConnection(String accessToken, String phoneSpec)
    {
        this.accessToken = accessToken;
        this.phoneSpec = phoneSpec;
    }

    public String SendGetRequest(String url, String city)
    {
        return SendRequest("GET", null, url, city);
    }

    public String SendPostRequest(JSONObject body, String url, String city)
    {
        return SendRequest("POST", body, url, city);
    }

    /**
     * Plain GET without headers, as the image downloads of the app do. Returns null when the
     * answer is not HTTP 200 or cannot be decoded.
     */
    public Bitmap SendDownloadImageRequest(String url)
    {
        Bitmap bitmap = null;

        try
        {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setConnectTimeout(100000);
            httpURLConnection.setReadTimeout(100000);

            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                InputStream in = httpURLConnection.getInputStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return bitmap;
    }

    private String SendRequest(String method, JSONObject body, String url, String city)
    {
        String serverResponse = "";

        try
        {
            HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();

            httpURLConnection.setRequestMethod(method);
            httpURLConnection.setUseCaches(false);
            // Both timeouts are in milliseconds: 100000 ms is 100 seconds.
            httpURLConnection.setConnectTimeout(100000);
            httpURLConnection.setReadTimeout(100000);

            httpURLConnection.setRequestProperty("Content-Type", "application/json");

            if (accessToken != null && !accessToken.isEmpty())
            {
                httpURLConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }

            if (city != null && !city.isEmpty())
            {
                httpURLConnection.setRequestProperty("City", city);
            }

            httpURLConnection.setRequestProperty("PhoneSpec", phoneSpec);

            if (body != null)
            {
                httpURLConnection.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream(), "utf-8");
                out.write(body.toString());
                out.close();
            }

            int HttpResult = httpURLConnection.getResponseCode();

            if (HttpResult == HttpURLConnection.HTTP_OK)
            {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));

                String line;

                while ((line = br.readLine()) != null)
                {
                    sb.append(line + "\n");
                }

                br.close();

                serverResponse = sb.toString();
            }
            else if (HttpResult == HttpURLConnection.HTTP_UNAVAILABLE)
            {
                serverResponse = "Maintenance";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return serverResponse;
    }
}
