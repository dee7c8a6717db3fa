/*
 * Feeds daily_items_model entries into a list view for the daily tips screen, one row per entry.
 * The list view calls getCount for the total and getView per row. getView fills the match texts,
 * loads the home and away badges with Picasso, and forwards a button tap to the owning
 * Daily_Tips_fragment by position. The constructor stores the list and fragment and reads one
 * preference value; rows use only the list and fragment.
 */
package com.dorvovio.winninking.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvovio.winninking.R;
import com.dorvovio.winninking.fragment.Daily_Tips_fragment;
import com.dorvovio.winninking.model.daily_items_model;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class daily_tips_adapter extends BaseAdapter {
    private Context mContext;
    private List<daily_items_model> mProductList;
    Daily_Tips_fragment  fragment;
    SharedPreferences pref;
    String text;

    public daily_tips_adapter(Context mContext, List<daily_items_model> mProductList,Daily_Tips_fragment fragment) {
        this.mContext = mContext;
        this.mProductList = mProductList;
        this.fragment=fragment;

        // Reads "text" from the private "MyPref" store a single time, yielding "View Match" when
        // the key is absent.
        pref = mContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        text=pref.getString("text","View Match");




    }

    @Override
    public int getCount() {
        // The caller's list is held by reference, so its current size is returned on each call.
        return mProductList.size();
    }

    @Override
    public Object getItem(int position) {
        return mProductList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, so it is not stable across changes to the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call builds a new row from daily_tips_design and never reuses convertView.
        View view = View.inflate(mContext, R.layout.daily_tips_design, null);
        TextView tournament = view.findViewById(R.id.tor);
        TextView time = view.findViewById(R.id.timee);
        TextView home_team=view.findViewById(R.id.home_team);
        TextView away_team=view.findViewById(R.id.away_team);
        TextView description=view.findViewById(R.id.dess);
        TextView odds=view.findViewById(R.id.odds);
        TextView score=view.findViewById(R.id.score);
        TextView res=view.findViewById(R.id.textm);


        RelativeLayout view_match_btn=view.findViewById(R.id.view_match_btn);
        CircleImageView h_img=view.findViewById(R.id.h_img);
        CircleImageView a_img=view.findViewById(R.id.a_img);



        tournament.setText(mProductList.get(position).getTor_name());
        time.setText(mProductList.get(position).getTime());
        home_team.setText(mProductList.get(position).getTeam_a());
        away_team.setText(mProductList.get(position).getTeam_b());
        description.setText(mProductList.get(position).getDescription());
        odds.setText(mProductList.get(position).getOdds());
        // The result text goes into the textm view; ordering among these setText calls has no
        // effect.
        res.setText(mProductList.get(position).getResult());

        // The URL is built as the ip resource + "upload_images/" + the entry's file name; for a
        // file "a.png" that gives "<ip>upload_images/a.png", so the resource needs its trailing
        // slash.
        String img_url=mContext.getString(R.string.ip)+"upload_images/"+ mProductList.get(position).getH_img();
        Picasso.with(mContext).load(img_url).into(h_img);
        String img_url2=mContext.getString(R.string.ip)+"upload_images/"+ mProductList.get(position).getA_img();
        Picasso.with(mContext).load(img_url2).into(a_img);



        // The captured position tells view_match_click which entry was tapped, so fragment must be
        // set before any row is tapped.
        view_match_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.view_match_click(position);
            }
        });

        return view;
    }
}
