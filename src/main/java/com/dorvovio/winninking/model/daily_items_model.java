/*
 * Holds one tip as ten strings, set once in the constructor and read only through the getters.
 */
package com.dorvovio.winninking.model;

/**
 * One tip, built from the ten values that drawList reads for it, in the server's order: id,
 * tornament, timee, home, away, h_img, a_img, odds, result, windes. The fragments reuse one array
 * for every tip, so the strings are copied here and the array itself is not kept.
 */
public class daily_items_model {
    private String id;
    private String tor_name;
    private String time;
    private String team_a;
    private String team_b;
    private String h_img;
    private String a_img;
    private String odds;
    private String result;
    private String description;

    /**
     * Needs an array of at least ten entries, or the indexing throws
     * ArrayIndexOutOfBoundsException. Entries past the tenth are ignored. Each index maps to
     * exactly one field, so values[9], the windes value, becomes the description that match_detail
     * shows through the des extra.
     */
    public daily_items_model(String[] values) {
        id = values[0];
        tor_name = values[1];
        time = values[2];
        team_a = values[3];
        team_b = values[4];
        h_img = values[5];
        a_img = values[6];
        odds = values[7];
        result = values[8];
        description = values[9];
    }

    public String getId() {
        return id;
    }

    public String getTor_name() {
        return tor_name;
    }

    public String getTime() {
        return time;
    }

    public String getTeam_a() {
        return team_a;
    }

    public String getTeam_b() {
        return team_b;
    }

    public String getH_img() {
        return h_img;
    }

    public String getA_img() {
        return a_img;
    }

    public String getOdds() {
        return odds;
    }

    public String getResult() {
        return result;
    }

    public String getDescription() {
        return description;
    }
}
