/*
 * Fetches a list of tips from the server by HTTP POST on a background task, turns the flat JSON
 * answer into tip models and shows them in a pull-to-refresh list. Tapping a row shows an
 * interstitial ad when one is loaded and then opens match_detail with that tip. The fetched text
 * travels through jsonResult, which the background task writes and drawList reads on the main
 * thread. positions carries the tapped row from view_match_click to openDetail, which may run only
 * after the ad is dismissed. A refresh clears the list and fetches again, or, when offline,
 * replaces the screen with error_activity.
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
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.dorvovio.winninking.R;
import com.dorvovio.winninking.activity.error_activity;
import com.dorvovio.winninking.activity.match_detail;
import com.dorvovio.winninking.adapter.vip_tips_adapter;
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

/**
 * Tab that lists VIP tips from the server in the daily tab's layout. Tapping a row opens
 * match_detail, and an interstitial ad is shown first when one is loaded.
 */
public class VipTips_fragment extends Fragment {
    ListView listView;
    private InterstitialAd interstitialAd;
    private final String TAG = VipTips_fragment.class.getSimpleName();
    /**
     * Only drawList adds to this list and only a refresh empties it, so each fetch must start from
     * an empty list or the tips appear twice.
     */
    private List<daily_items_model> mProductList;
    private String url;
    /**
     * The raw server answer, or null when the request failed; it is set on the background thread
     * and read after that thread finishes.
     */
    private String jsonResult;
    private vip_tips_adapter adapter;
    SwipeRefreshLayout mySwipeRefreshLayout;

    /**
     * Index of the row to open; openDetail reads it, so it must be set before the ad step starts.
     */
    int positions = 0;
    SharedPreferences pref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_daily__tips, container, false);

        // The interstitial placement id is read from the MyPref preferences under the key inter,
        // so it must be stored before this tab is created.
        pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        String inter_id = pref.getString("inter", "");

        interstitialAd = new InterstitialAd(getActivity(), inter_id);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // The detail opens only once the ad is dismissed, and a new ad is requested for
                // the next tap.
                loadAd();
                openDetail();
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(TAG, "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(TAG, "Interstitial ad impression logged!");
            }
        });

        // Requested at once so that an ad may be ready by the first tap.
        loadAd();

        mySwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        mySwipeRefreshLayout.setOnRefreshListener(new RefreshListener());
        // The fetch address is the ip string resource followed by app_vip_tips.php.
        url = getString(R.string.ip) + "app_vip_tips.php";

        listView = view.findViewById(R.id.daily_lst);

        mySwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GRAY);
        if (mySwipeRefreshLayout.isRefreshing()) {
            mySwipeRefreshLayout.setRefreshing(false);
            mySwipeRefreshLayout.setEnabled(false);
        }

        // The list must exist before the fetch starts, because drawList appends to it.
        mProductList = new ArrayList<daily_items_model>();
        accessWebService();
        return view;
    }

    private void showInterstitial() {
        // A loaded ad is shown and the detail waits for its dismissal; otherwise another load is
        // requested and the detail opens at once.
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        } else {
            try {
                loadAd();
            } catch (Exception e) {
            }
            openDetail();
        }
    }

    /** Opens match_detail with the tapped row's fields, on both the ad path and the direct one. */
    private void openDetail() {
        // Needs positions to be a valid index into the current mProductList.
        daily_items_model tip = mProductList.get(positions);
        Intent i = new Intent(getActivity(), match_detail.class);
        i.putExtra("tor", tip.getTor_name());
        i.putExtra("time", tip.getTime());
        i.putExtra("home", tip.getTeam_a());
        i.putExtra("away", tip.getTeam_b());
        i.putExtra("des", tip.getDescription());
        i.putExtra("odds", tip.getOdds());
        i.putExtra("icon1", tip.getH_img());
        i.putExtra("icon2", tip.getA_img());
        i.putExtra("res", tip.getResult());
        startActivity(i);
    }

    private void loadAd() {
        // Skipped while an ad is already loaded, so a ready ad is not replaced.
        if (!interstitialAd.isAdLoaded()) {
            interstitialAd.loadAd();
        }
    }

    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Null when the device has no active network; a network that is still connecting counts as
        // online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public void accessWebService() {
        // A fresh task on every call, since an AsyncTask instance can be executed only once.
        new JsonReadTask().execute(new String[]{url});
    }

    public void drawList() {
        JSONArray arr;
        JSONObject object;
        String[] items;
        try {
            // A failed request takes the same toast path as a malformed answer.
            if (jsonResult == null) {
                throw new JSONException("No answer from the server");
            }
            object = new JSONObject(jsonResult);
            // Throws when the answer has no tbl_client array, as with the answer {}.
            arr = object.getJSONArray("tbl_client");

            int counter = 0;
            items = new String[10];
            // Every ten consecutive objects make one tip and any remainder is ignored: 19 objects
            // give 19 / 10 = 1 tip, and the last 9 are never read.
            for (int i = 0; i < (arr.length() / 10); i++) {
                for (int j = 0; j < 10; j++) {
                    JSONObject json_data = arr.getJSONObject(counter);

                    // Each object is expected to hold one of the ten keys, and optString gives an
                    // empty string for the others, so the join is that key's value; the j-th
                    // object of a group fills the j-th model field.
                    items[j] = json_data.optString("id") + json_data.optString("tornament") + json_data.optString("timee") + json_data.optString("home") + json_data.optString("away")
                            + json_data.optString("h_img") + json_data.optString("a_img")
                            + json_data.optString("odds") + json_data.optString("result") + json_data.optString("windes");

                    counter++;
                }
                mProductList.add(new daily_items_model(items));
            }
        } catch (JSONException e) {
            // Tips added before the failing object stay in the list; only the partly read group is
            // dropped.
            Toast.makeText(getActivity(), "Error" + e.toString(), Toast.LENGTH_SHORT).show();
        }

        // The adapter is rebuilt even after an error, so the list shows whatever was parsed, which
        // may be nothing.
        adapter = new vip_tips_adapter(getActivity(), mProductList, this);

        listView.setAdapter(adapter);

        // Stops the spinner on every path, including a failed fetch.
        mySwipeRefreshLayout.setRefreshing(false);
    }

    private class JsonReadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            // A new client for each fetch; its connections are shut down after the read and before
            // returning.
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(strings[0]);
            JSONObject holder = new JSONObject();

            try {
                // The request body and the json header both carry an empty JSON object, {}.
                httpPost.setEntity(new ByteArrayEntity(holder.toString().getBytes("UTF8")));

                httpPost.setHeader("json", holder.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                // Cleared first so that a failed request leaves null rather than the previous
                // answer.
                jsonResult = null;
                HttpResponse response = httpClient.execute(httpPost);

                jsonResult = inputStreamToString(
                        response.getEntity().getContent()).toString();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            httpClient.getConnectionManager().shutdown();
            // The answer is carried in jsonResult instead, so onPostExecute does not use its
            // argument.
            return null;
        }

        private StringBuilder inputStreamToString(InputStream is) {
            String rLine = "";
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            try {
                // readLine strips the line ends, so the lines are joined with nothing between
                // them; JSON parsing does not need them.
                while ((rLine = rd.readLine()) != null) {
                    answer.append(rLine);
                }
            } catch (final IOException e) {
                // This runs in the background, so the toast is made on the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(),
                                "Error..." + e.toString(), Toast.LENGTH_LONG).show();
                    }
                });
            }
            // After a read error, whatever arrived before it is returned and then parsed.
            return answer;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Runs on the main thread after doInBackground, so drawList may touch the views.
                drawList();
            } catch (Exception e) {
            }
        }
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            if (isOnline()) {
                // Emptied before refetching because drawList only appends.
                mProductList.clear();
                accessWebService();
            } else {
                // When offline, the error screen replaces the whole host activity, which is
                // finished.
                startActivity(new Intent(getActivity(), error_activity.class));
                getActivity().finish();
            }
        }
    }

    public void view_match_click(int position) {
        // Stored before the ad step, because on the ad path openDetail runs later, from the
        // dismiss callback.
        positions = position;
        showInterstitial();
    }
}
