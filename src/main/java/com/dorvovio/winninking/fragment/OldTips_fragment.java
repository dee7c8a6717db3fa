/*
 * Fetches a list of tips from the server, shows them in a swipe-to-refresh list, and opens a match
 * detail screen for a chosen item, showing an interstitial ad first when one is loaded.
 * JsonReadTask POSTs to the endpoint on a background thread and stores the raw response in
 * jsonResult. drawList then parses that response on the main thread, appends items to mProductList
 * and rebuilds the adapter. view_match_click records the chosen index in positions before
 * showInterstitial runs. The detail screen is opened either directly, when no ad is ready, or from
 * the ad's dismissal callback, so both paths read the same mProductList entry. A refresh clears
 * the list and fetches again when a network is available; otherwise it opens the error screen.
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
import com.dorvovio.winninking.adapter.old_tips_adapter;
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

public class OldTips_fragment extends Fragment{




    ListView listView;
    SwipeRefreshLayout mySwipeRefreshLayout;

    private final String TAG = OldTips_fragment.class.getSimpleName();
    /**
     * The ad unit id comes from the "MyPref" preferences under key "inter"; the one instance is
     * reused for every load, show and dismissal.
     */
    private InterstitialAd interstitialAd;

    /**
     * Created before the first fetch and only appended to by drawList; the ad callback and
     * showInterstitial index into it with positions.
     */
    private List<daily_items_model> mProductList;

    private old_tips_adapter adapter;
    /**
     * Written by the background task and read by drawList on the main thread; null means the
     * request failed or has not finished.
     */
    private String jsonResult;
    private String url;
    /**
     * Index of the tapped item, kept in a field because the ad dismissal callback runs later and
     * must open the same item.
     */
    int positions;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_old_tips, container, false);


        pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        editor = pref.edit();

        String intr=pref.getString("inter","");
        interstitialAd = new InterstitialAd(getActivity(), intr);

        // Set listeners for the Interstitial Ad
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.e(TAG, "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Once the ad closes, another ad is requested so the next tap may show one, and
                // then the detail screen opens with the stored item's fields as extras.
                loadAd();
                Intent intent = new Intent(getActivity(), match_detail.class);
                intent.putExtra("tor", mProductList.get(positions).getTor_name());
                intent.putExtra("time", mProductList.get(positions).getTime());
                intent.putExtra("home", mProductList.get(positions).getTeam_a());
                intent.putExtra("away", mProductList.get(positions).getTeam_b());
                intent.putExtra("des", mProductList.get(positions).getDescription());
                intent.putExtra("odds", mProductList.get(positions).getOdds());
                intent.putExtra("icon1", mProductList.get(positions).getH_img());
                intent.putExtra("icon2", mProductList.get(positions).getA_img());
                intent.putExtra("res", mProductList.get(positions).getResult());
                startActivity(intent);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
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

        // The first request starts as soon as the view is built, so an ad may already be ready by
        // the first tap.
        loadAd();





        mySwipeRefreshLayout=view.findViewById(R.id.swipeRefreshLayout);
        mySwipeRefreshLayout.setOnRefreshListener(new OldTips_fragment.RefreshListener());
        // The endpoint is the base address from the ip string resource followed by the script
        // name.
        url = getString(R.string.ip)+ "app_old_tips.php";
        listView = view.findViewById(R.id.daily_lst);
        mySwipeRefreshLayout.setColorSchemeColors(Color.RED, Color.BLUE, Color.GRAY);

        if(mySwipeRefreshLayout.isRefreshing()){

            mySwipeRefreshLayout.setRefreshing(false);
            mySwipeRefreshLayout.setEnabled(false);
        }
        // The list must exist before the fetch, because drawList and the ad callbacks read it.
        mProductList = new ArrayList<>();
        // The fetch is asynchronous, so the view is returned with an empty list and is filled
        // later by drawList.
        accessWebService();
        return view;
    }
    private void showInterstitial() {
        // Check if interstitialAd has been loaded successfully
        if(interstitialAd == null || !interstitialAd.isAdLoaded()) {
            try {
                loadAd();
            }catch (Exception e){

            }
            Intent intent = new Intent(getActivity(), match_detail.class);
            intent.putExtra("tor", mProductList.get(positions).getTor_name());
            intent.putExtra("time", mProductList.get(positions).getTime());
            intent.putExtra("home", mProductList.get(positions).getTeam_a());
            intent.putExtra("away", mProductList.get(positions).getTeam_b());
            intent.putExtra("des", mProductList.get(positions).getDescription());
            intent.putExtra("odds", mProductList.get(positions).getOdds());
            intent.putExtra("icon1", mProductList.get(positions).getH_img());
            intent.putExtra("icon2", mProductList.get(positions).getA_img());
            intent.putExtra("res", mProductList.get(positions).getResult());
            startActivity(intent);
            return;

        }

        // Show the ad

        interstitialAd.show();
    }
    private void loadAd(){

        // Loads the ad if it is not loaded yet
        if(!interstitialAd.isAdLoaded()) {
            interstitialAd.loadAd();
        }

    }

    protected boolean isOnline() {

        ConnectivityManager cm =(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // A network that is still connecting counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;

        }
        else
        {
            return false;
        }
    }
    public void accessWebService() {

        // The url field becomes params[0] of doInBackground.
        new JsonReadTask().execute(new String[]{url});

    }

    // Async Task to access the web
    private class JsonReadTask extends AsyncTask<String, Void, String> {
        @SuppressWarnings("deprecation")
        @Override
        protected String doInBackground(String... params) {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(params[0]);
            // The request body and the "json" header both carry this serialized JSON object, which
            // has no fields.
            JSONObject holder = new JSONObject();

            try {
                httppost.setEntity(new ByteArrayEntity(holder.toString().getBytes("UTF8")));
                httppost.setHeader("json", holder.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // execute POST request to the given URL and read the response as a string
            try {
                // Reset first so a failed request leaves null behind rather than an earlier
                // response, and drawList then reports it as an error.
                jsonResult = null;
                HttpResponse httpResponse = httpclient.execute(httppost);
                jsonResult = inputStreamToString(httpResponse.getEntity().getContent()).toString();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The result travels through the jsonResult field, not the return value; onPostExecute
            // ignores its argument.
            httpclient.getConnectionManager().shutdown();
            return null;
        }

        private StringBuilder inputStreamToString(InputStream is) {
            String rLine = "";
            StringBuilder answer = new StringBuilder();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));

            try {
                // readLine drops line breaks, so lines are joined without separators, which does
                // not change how the JSON parses.
                while ((rLine = rd.readLine()) != null)
                    answer.append(rLine);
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
            return answer;
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                // Any exception thrown by drawList is discarded here.
                drawList();
            } catch (Exception e) {
            }

        }
    }

    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener{
        @Override
        public void onRefresh() {


            if(isOnline()) {
                // The list is cleared first because drawList appends to it, and a refresh would
                // otherwise duplicate every item.
                mProductList.clear();
                accessWebService();
            }else{
                // When offline, a refresh opens the error screen and closes the host activity.
                startActivity(new Intent(getActivity(), error_activity.class));
                getActivity().finish();
            }


        }
    }

    // Parse the response in groups of 10 entries and fill the list view
    public void drawList() {

        try {

            // A missing response is turned into a JSONException so that it shares the toast path
            // with parse errors.
            if (jsonResult == null) {
                throw new JSONException("No answer from the server");
            }

            JSONObject jsonResponse = new JSONObject(jsonResult);
            JSONArray jsonMainNode = jsonResponse.getJSONArray("tbl_client");

            // Entries are read in whole groups of ten, and each group makes one list item; for
            // example, 25 entries give 2 items from entries 0 to 19, and entries 20 to 24 are not
            // read.
            int lengthJsonArr = jsonMainNode.length() / 10;


            int k = 0;int x=0;
            String[] values=new String[10];

            for(int i=0; i < lengthJsonArr ; i++)
            {
                for (int j = 0; j < 10; j++)
                {
                    JSONObject jsonChildNode = jsonMainNode.getJSONObject(k);

                    // Each entry contributes one string made by joining its fields in this order;
                    // optString yields nothing for a missing key instead of throwing.
                    values[x++]=jsonChildNode.optString("id")+jsonChildNode.optString("tornament")+jsonChildNode.optString("timee")+jsonChildNode.optString("home")+
                            jsonChildNode.optString("away")+jsonChildNode.optString("h_img")+jsonChildNode.optString("a_img")+jsonChildNode.optString("odds")+
                            jsonChildNode.optString("result")+jsonChildNode.optString("windes");

                    k = k + 1;
                }
                // The slot index restarts at 0 for the next group of ten, while k keeps advancing
                // through the whole array.
                x=0;
                mProductList.add(new daily_items_model(values));



            }

        } catch (JSONException e)
        {
            Toast.makeText(getActivity(), "Error" + e.toString(),
                    Toast.LENGTH_SHORT).show();
        }

        // The adapter is rebuilt even after an error, so the list shows whatever mProductList
        // holds; it is given this fragment as its third argument.
        adapter = new old_tips_adapter(getActivity(), mProductList,OldTips_fragment.this);
        listView.setAdapter(adapter);




        // The refresh spinner stops whether parsing succeeded or failed.
        mySwipeRefreshLayout.setRefreshing(false);


    }
    public void view_match_click(int pos){

        // The position is stored before the ad is shown, because the dismissal callback reads it
        // afterwards.
        positions=pos;
        showInterstitial();

    }

}
