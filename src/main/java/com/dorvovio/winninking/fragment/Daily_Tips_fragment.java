/*
 * Shows a pull-to-refresh list of daily tips loaded from app_daily_tips.php and opens a match
 * detail screen for the chosen row, putting a Facebook interstitial first when one is loaded.
 * onCreateView creates and requests the ad, then launches JsonReadTask, which POSTs off the main
 * thread and leaves the response in jsonResult. onPostExecute hands control back to drawList,
 * which parses that text into mProductList and attaches a new adapter. A tap arrives through
 * view_match_click, which sets positions before showInterstitial, and the detail intent is built
 * either there or in the dismiss callback from the same row.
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
import com.dorvovio.winninking.adapter.daily_tips_adapter;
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

public class Daily_Tips_fragment extends Fragment {

    ListView listView;
    private InterstitialAd interstitialAd;
    /**
     * Tag for all log output from this fragment, derived from the class name.
     */
    private final String TAG = Daily_Tips_fragment.class.getSimpleName();
    /**
     * Backing list of rows; drawList adds to it and RefreshListener empties it before fetching
     * again.
     */
    private List<daily_items_model> mProductList;
    private String url;
    /**
     * Handoff slot between the background request and drawList; null when the request produced no
     * body.
     */
    private String jsonResult;
    private daily_tips_adapter adapter;
    SwipeRefreshLayout mySwipeRefreshLayout;

    /**
     * Index of the last tapped row, kept in a field because the dismiss callback reads it after
     * the ad closes.
     */
    int positions = 0;
    SharedPreferences pref;
    SharedPreferences.Editor editor;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_daily__tips, container, false);

        // The placement id is stored under "inter", and an empty default still
        // builds the ad object.
        pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = pref.edit();
        String inter_id = pref.getString("inter", "");


        // One ad object per view, built from the stored placement id, with a single listener
        // covering all its events.
        interstitialAd = new InterstitialAd(getActivity(), inter_id);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                Log.e(TAG, "Interstitial ad displayed.");
            }

            // Navigation for the ad path waits until the ad is closed. loadAd requests the next ad
            // before leaving.
            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                loadAd();
                // Fills nine string extras from the row at positions, using the same keys as the
                // direct path in showInterstitial.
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


        // Requests an ad at creation time so one may be loaded before the first tap.
        loadAd();


        mySwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);


        mySwipeRefreshLayout.setOnRefreshListener(new RefreshListener());
        // Base address from the "ip" string resource followed by the script name; the resource
        // must end where a path can be joined.
        url = getString(R.string.ip) + "app_daily_tips.php";


        listView = view.findViewById(R.id.daily_lst);


        mySwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GRAY);
        // Acts only if a refresh is already showing, then hides the spinner and disables
        // pull-to-refresh for this view.
        if (mySwipeRefreshLayout.isRefreshing()) {
            mySwipeRefreshLayout.setRefreshing(false);
            mySwipeRefreshLayout.setEnabled(false);
        }

        // Created before the fetch because drawList and RefreshListener both use it. Unlike the
        // bonus tab, a failure starting the fetch is not caught here.
        mProductList = new ArrayList<daily_items_model>();
        accessWebService();
        return view;
    }

    /**
     * With an ad loaded, only the ad is shown and the dismiss callback navigates; otherwise a new
     * ad is requested and the detail screen opens immediately.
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
     * Skips the request when an ad is already loaded, so repeated calls cannot discard a ready ad.
     */
    private void loadAd() {

        if (!interstitialAd.isAdLoaded()) {

            interstitialAd.loadAd();


        }


    }

    /**
     * A connecting network counts as online; no active network gives false.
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
     * Starts a fresh task on every call, since an AsyncTask can run only once.
     */
    public void accessWebService() {
        // passes values for the urls string array
        new JsonReadTask().execute(new String[]{url});
    }


    /**
     * Parses jsonResult on the main thread and rebinds the list; it relies on listView and the
     * swipe layout set in onCreateView.
     */
    public void drawList() {

        // Extract JSON array from the response
        JSONArray arr;
        JSONObject object;
        String[] items;
        try {

            // A null body becomes a JSONException so it shares the toast handling with unparsable
            // JSON.
            if (jsonResult == null) {
                throw new JSONException("No answer from the server");
            }

            object = new JSONObject(jsonResult);
            arr = object.getJSONArray("tbl_client");

            int counter = 0;
            items = new String[10];
            // One model is built per full block of ten objects. With 15 objects, 15 / 10 = 1, so
            // one model uses objects 0 to 9 and objects 10 to 14 are skipped.
            for (int i = 0; i < (arr.length() / 10); i++) {
                for (int j = 0; j < 10; j++) {
                    JSONObject json_data = arr.getJSONObject(counter);

                    // Every slot is one object's ten fields concatenated without separators;
                    // absent keys give empty strings.
                    items[j] = json_data.optString("id") + json_data.optString("tornament") + json_data.optString("timee") + json_data.optString("home") + json_data.optString("away")
                            + json_data.optString("h_img") + json_data.optString("a_img")
                            + json_data.optString("odds") + json_data.optString("result") + json_data.optString("windes");

                    counter++;

                }
                mProductList.add(new daily_items_model(items));
            }

        } catch (JSONException e) {

            // Execution continues after the toast, so rows parsed before the error are still
            // shown.
            Toast.makeText(getActivity(), "Error" + e.toString(), Toast.LENGTH_SHORT).show();
        }


        // The adapter is replaced on every draw and receives this fragment together with the list.
        adapter = new daily_tips_adapter(getActivity(), mProductList, this);

        // display the tips by setting the adapter
        listView.setAdapter(adapter);

        // Stops the refresh spinner whether parsing succeeded or not.
        mySwipeRefreshLayout.setRefreshing(false);

    }


    /**
     * Does the network request in the background; its return value is always null.
     */
    private class JsonReadTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... strings) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(strings[0]);
            // The request carries an empty JSON object as the body and as a "json" header.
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

                // The result goes into the field, not the return value, and onPostExecute reads it
                // after this finishes. On a failed request it stays null and drawList shows an
                // error.
                jsonResult = inputStreamToString(
                        response.getEntity().getContent()).toString();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Releases the client's connections once the request is finished or has failed.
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
            // After a read error the partial text is returned, which drawList may then fail to
            // parse.
            return answer;
        }

        @Override
        protected void onPostExecute(String result) {


            // Every exception from drawList is swallowed, which may leave the spinner running.
            try {
                drawList();

            } catch (Exception e) {

            }
        }

    }

    /**
     * Inner class with direct access to the fragment's list, fetch and host activity.
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            if (isOnline()) {

                // Emptied before the fetch because drawList only appends.
                mProductList.clear();
                accessWebService();

            } else {


                // With no connection, a pull opens the error activity and finishes the current
                // activity.
                startActivity(new Intent(getActivity(), error_activity.class));
                getActivity().finish();
            }

        }
    }

    /**
     * The index must point at an existing row in mProductList, since both navigation paths read
     * it.
     */
    public void view_match_click(int position) {
        positions = position;

        showInterstitial();

    }
}
