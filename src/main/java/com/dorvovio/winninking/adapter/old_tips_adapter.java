/*
 * Turns daily_items_model entries into list-view rows for past tips, one row per entry, using the
 * result layout. For each row, getView fills the match texts, shows the result in both the score
 * and textm views, and loads both team badges with Picasso. It then hides the wa8 image and
 * colours the row green or blue from the entry's id field. A tap on the row's button is passed to
 * the owning OldTips_fragment with the row's position. The list and fragment come from the
 * constructor and are the only state rows read.
 */
package com.dorvovio.winninking.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvovio.winninking.R;
import com.dorvovio.winninking.fragment.OldTips_fragment;
import com.dorvovio.winninking.model.daily_items_model;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class old_tips_adapter extends BaseAdapter {
    private Context mContext;
    private List<daily_items_model> mProductList;
    OldTips_fragment fragment;
    SharedPreferences pref;
    String text;

    public old_tips_adapter(Context mContext, List<daily_items_model> mProductList, OldTips_fragment fragment) {
        this.mContext = mContext;
        this.mProductList = mProductList;
        this.fragment=fragment;

        // Reads "text" from the private "MyPref" store once, giving "View Match" if it was never
        // saved.
        pref = mContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        text=pref.getString("text","View Match");




    }

    @Override
    public int getCount() {
        // Row count is the live size of the list passed in at construction.
        return mProductList.size();
    }

    @Override
    public Object getItem(int position) {
        return mProductList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position as the id, so ids move when entries shift.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows here use reult_tips_design rather than the daily layout, and a new row is inflated
        // on each call.
        View view = View.inflate(mContext, R.layout.reult_tips_design, null);
        TextView tournament = view.findViewById(R.id.tor);
        TextView time = view.findViewById(R.id.timee);
        TextView home_team=view.findViewById(R.id.home_team);
        TextView away_team=view.findViewById(R.id.away_team);
        TextView description=view.findViewById(R.id.dess);
        TextView odds=view.findViewById(R.id.odds);
        TextView score=view.findViewById(R.id.score);
        TextView res=view.findViewById(R.id.textm);


        CircleImageView h_img=view.findViewById(R.id.h_img);
        CircleImageView a_img=view.findViewById(R.id.a_img);



        tournament.setText(mProductList.get(position).getTor_name());
        time.setText(mProductList.get(position).getTime());
        home_team.setText(mProductList.get(position).getTeam_a());
        away_team.setText(mProductList.get(position).getTeam_b());
        description.setText(mProductList.get(position).getDescription());
        odds.setText(mProductList.get(position).getOdds());
        // The score and textm views both receive the same result string.
        score.setText(mProductList.get(position).getResult());
        res.setText(mProductList.get(position).getResult());

        // The badge URL joins the ip resource, "upload_images/" and the file name with no added
        // separator, e.g. "<ip>upload_images/b.png".
        String img_url=mContext.getString(R.string.ip)+"upload_images/"+ mProductList.get(position).getH_img();
        Picasso.with(mContext).load(img_url).into(h_img);
        String img_url2=mContext.getString(R.string.ip)+"upload_images/"+ mProductList.get(position).getA_img();
        Picasso.with(mContext).load(img_url2).into(a_img);
        RelativeLayout re1=view.findViewById(R.id.re1);
        ImageView w=view.findViewById(R.id.wa8);
        // The wa8 image is hidden on every row, whatever the entry holds.
        w.setVisibility(View.GONE);
        // The id field carries the win flag: green for "Yes", blue otherwise
        if(mProductList.get(position).getId().equals("Yes")){
            // equals is called on getId(), so an entry with a null id throws here; the match is
            // exact and case-sensitive, so "yes" gets blue.
            re1.setBackgroundColor(Color.parseColor("#28a41d"));

        }
        else {
            re1.setBackgroundColor(Color.parseColor("#1d37c5"));

        }
        RelativeLayout view_match_btn=view.findViewById(R.id.view_match_btn);




        // position is final so each row's listener reports its own index to the fragment.
        view_match_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.view_match_click(position);
            }
        });

        return view;
    }
}
