/*
 * Shows a pull-to-refresh list of bonus tips fetched as JSON from the server, and opens a match
 * detail screen for a chosen row, putting a Facebook interstitial in front when one is ready.
 * onCreateView builds the ad, requests it and starts JsonReadTask, whose background step POSTs to
 * app_bonus_tips.php and stores the body in jsonResult. onPostExecute then calls drawList on the
 * main thread to parse that body into mProductList and bind it to the adapter. view_match_click
 * stores the row index in positions, and either showInterstitial or the ad's dismiss callback
 * reads that row to fill the detail intent.
 */
package com.dorvovio.winninking.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dorvovio.winninking.R;
import com.dorvovio.winninking.activity.error_activity;
import com.dorvovio.winninking.activity.match_detail;
import com.dorvovio.winninking.adapter.bonus_tips_adapter;
import com.dorvovio.winninking.model.daily_items_model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bonus_tips_fragment extends Fragment {
    ListView listView;
    private InterstitialAd interstitialAd;
    /**
     * Log tag taken from the class's simple name, shared by every log call in this fragment.
     */
    private final String TAG = Bonus_tips_fragment.class.getSimpleName();
    /**
     * Rows shown by the list. It is created once per view, appended to by drawList and cleared by
     * RefreshListener before each refetch.
     */
    private List<daily_items_model> mProductList;
    private String url;
    /**
     * Raw response body written by the background task and read by drawList on the main thread.
     * Null means the last request produced no body.
     */
    private String jsonResult;
    private bonus_tips_adapter adapter;
    SwipeRefreshLayout mySwipeRefreshLayout;
    RelativeLayout secondlay;
    /**
     * Row index of the latest tap. It is read later by the ad dismiss callback, so it must stay
     * valid until the ad closes.
     */
    int positions;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Button video_ad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bonus_tips, container, false);

        // The interstitial placement id is stored under "inter", and the empty
        // default still builds the ad object.
        pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = pref.edit();
        String inter_id = pref.getString("inter", "");
        // The "video" id is only logged here and is not passed to any ad object.
        String video_id = pref.getString("video", "");
        Log.d(TAG, "onCreateView: ........................................"+video_id);
        secondlay = view.findViewById(R.id.lay1);
        video_ad = view.findViewById(R.id.ad_btn);
        video_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        // The ad is built per view with the stored placement id; one listener below handles all of
        // its events.
        interstitialAd = new InterstitialAd(getActivity(), inter_id);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                Log.e(TAG, "Interstitial ad displayed.");
            }

            // On the ad path, navigation happens here, after the user closes the ad. loadAd runs
            // first to request the next ad so a later tap can show one.
            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                loadAd();
                // Copies nine fields of the tapped row into string extras whose keys match between
                // this path and the no-ad path in showInterstitial.
                Intent i = new Intent(getActivity(),
                        match_detail.class);
                i.putExtra("tor", mProductList.get(positions).getTor_name());
                i.putExtra("time", mProductList.get(positions).getTime());
                i.putExtra("home", mProductList.get(positions).getTeam_a());
                i.putExtra("away", mProductList.get(positions).getTeam_b());
                i.putExtra("des", mProductList.get(positions).getDescription());
                i.putExtra("odds", mProductList.get(positions).getOdds());
                i.putExtra("icon1", mProductList.get(positions).getH_img());
                i.putExtra("icon2", mProductList.get(positions).getA_img());
                i.putExtra("res", mProductList.get(positions).getResult());
                startActivity(i);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
                Log.d(TAG, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d(TAG, "Interstitial ad impression logged!");
            }
        });


        // First ad request, made at view creation so an ad may be ready before the first tap.
        loadAd();

        mySwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);


        mySwipeRefreshLayout.setOnRefreshListener(new RefreshListener());
        // The endpoint is the server base from the "ip" string resource with the script name
        // appended, so the resource must end where a path can follow.
        url = getString(R.string.ip) + "app_bonus_tips.php";


        listView = view.findViewById(R.id.daily_lst);


        mySwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GRAY);
        // Only acts if the layout already reports a refresh in progress; then it stops the spinner
        // and also turns off pull-to-refresh for this view.
        if (mySwipeRefreshLayout.isRefreshing()) {
            mySwipeRefreshLayout.setRefreshing(false);
            mySwipeRefreshLayout.setEnabled(false);
        }

        // This list must exist before the fetch, because drawList and RefreshListener both use it.
        mProductList = new ArrayList<daily_items_model>();

        // Any exception raised while starting the fetch is dropped, and the view is still returned
        // without rows.
        try {
            accessWebService();
        } catch (Exception e) {

        }
        return view;
    }


    /**
     * Two outcomes: with a loaded ad it only shows the ad, and navigation waits for
     * onInterstitialDismissed; otherwise it asks for a new ad and opens the detail screen at once,
     * so the user is never held up by a missing ad.
     */
    private void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();

        } else {
            try {
                loadAd();
            } catch (Exception e) {

            }
            Intent i = new Intent(getActivity(),
                    match_detail.class);
            i.putExtra("tor", mProductList.get(positions).getTor_name());
            i.putExtra("time", mProductList.get(positions).getTime());
            i.putExtra("home", mProductList.get(positions).getTeam_a());
            i.putExtra("away", mProductList.get(positions).getTeam_b());
            i.putExtra("des", mProductList.get(positions).getDescription());
            i.putExtra("odds", mProductList.get(positions).getOdds());
            i.putExtra("icon1", mProductList.get(positions).getH_img());
            i.putExtra("icon2", mProductList.get(positions).getA_img());
            i.putExtra("res", mProductList.get(positions).getResult());


            startActivity(i);
        }

    }


    /**
     * Requests an ad only when none is loaded, so calling it again never replaces an ad that is
     * ready to show.
     */
    private void loadAd() {

        if (!interstitialAd.isAdLoaded()) {

            interstitialAd.loadAd();


        }


    }

    /**
     * Counts a network that is still connecting as online; with no active network the answer is
     * false.
     */
    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {

            return false;
        }
    }


    /**
     * Each call makes a new task because an AsyncTask instance can be executed only once.
     */
    public void accessWebService() {
        // passes values for the urls string array
        new JsonReadTask().execute(new String[]{url});
    }


    /**
     * Runs on the main thread after the fetch and both parses the response and rebuilds the
     * adapter, so it must not be called before the list view and swipe layout exist.
     */
    public void drawList() {

        // Extract JSON array from the response
        JSONArray arr;
        JSONObject object;
        String[] items;
        try {

            // Turning a missing body into a JSONException sends it down the same toast path as bad
            // JSON, and the adapter is still set afterwards.
            if (jsonResult == null) {
                throw new JSONException("No answer from the server");
            }

            object = new JSONObject(jsonResult);
            arr = object.getJSONArray("tbl_client");

            int counter = 0;
            items = new String[10];
            // Objects are read in blocks of ten and each block yields one model. For example, 23
            // objects give 23 / 10 = 2 models from objects 0 to 19, and objects 20 to 22 are not
            // read.
            for (int i = 0; i < (arr.length() / 10); i++) {
                for (int j = 0; j < 10; j++) {
                    JSONObject json_data = arr.getJSONObject(counter);

                    // Each slot holds all ten fields of one object joined with no separator; a
                    // missing key contributes an empty string through optString.
                    items[j] = json_data.optString("id") + json_data.optString("tornament") + json_data.optString("timee") + json_data.optString("home") + json_data.optString("away")
                            + json_data.optString("h_img") + json_data.optString("a_img")
                            + json_data.optString("odds") + json_data.optString("result") + json_data.optString("windes");

                    counter++;

                }
                mProductList.add(new daily_items_model(items));
            }

        } catch (JSONException e) {

            // After the toast, execution carries on, so the adapter is rebuilt from whatever rows
            // were added before the error.
            Toast.makeText(getActivity(), "Error" + e.toString(), Toast.LENGTH_SHORT).show();
        }


        // A new adapter is made on every draw and given this fragment as well as the shared list.
        adapter = new bonus_tips_adapter(getActivity(), mProductList, this);

        // display the tips by setting the adapter
        listView.setAdapter(adapter);

        // Ends the pull-to-refresh spinner on both the success and the error path.
        mySwipeRefreshLayout.setRefreshing(false);

    }


    /**
     * Performs the blocking HTTP call off the main thread and returns nothing through its result
     * value.
     */
    private class JsonReadTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... strings) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(strings[0]);
            // An empty JSON object is sent both as the request body and in a "json" header.
            JSONObject holder = new JSONObject();


            try {
                httpPost.setEntity(new ByteArrayEntity(holder.toString().getBytes("UTF8")));

                httpPost.setHeader("json", holder.toString());

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
// Making HTTP Request
            try {
                jsonResult = null;
                HttpResponse response = httpClient.execute(httpPost);

                // The response is kept in the field rather than returned, and onPostExecute reads
                // it on the main thread. If the request fails, the field stays null and
                // drawList shows an error.
                jsonResult = inputStreamToString(
                        response.getEntity().getContent()).toString();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The client is shut down after every request, whether or not it succeeded.
            httpClient.getConnectionManager().shutdown();
            return null;
        }

        // convert inputstream to String
        private StringBuilder inputStreamToString(InputStream is) {
            String rLine = "";
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            try {
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            }

            catch (final IOException e) {
                // This runs in the background, so the toast is made on the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),
                                "Error..." + e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            // On a read error the text gathered so far is returned, and it may then fail to parse
            // in drawList.
            return answer;
        }

        @Override
        protected void onPostExecute(String result) {


            try {
                // Any exception from drawList is dropped here, so a failure may leave the spinner
                // showing.
                drawList();

            } catch (Exception e) {

            }
        }

    }

    /**
     * Adds nothing beyond the base class; the ad object is not released here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

/**
 * Inner class, so it reaches the fragment's list, fetch method and activity directly.
 */
class RefreshListener implements SwipeRefreshLayout.OnRefreshListener
{

@Override
public void onRefresh() {
        if (isOnline())
        {

        // Cleared first because drawList appends rather than replaces.
        mProductList.clear();
        accessWebService();

        }

        else {


        // When offline, a refresh leaves this screen for the error activity and closes the host
        // activity.
        startActivity(new Intent(getActivity(), error_activity.class));
        getActivity().finish();
        }

        }
        }

    /**
     * Public entry point taking a row index into mProductList; the index must be in range, because
     * both navigation paths read that row.
     */
    public void view_match_click(int position) {

        positions = position;
        showInterstitial();


    }
}
