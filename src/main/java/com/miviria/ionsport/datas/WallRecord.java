/*
 * Parses a JSON list of shared workouts through the MallOrder Gson. JSON keys such as user_name
 * map to camel-case fields such as userName, and each record's comments array becomes a list of
 * Comment objects.
 */
package com.miviria.ionsport.datas;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * A workout someone shared on the wall, with its likes and comments.
 */
public class WallRecord {
    private long id;
    private String userName;
    private String title;
    private double distance;
    private int likes;
    /**
     * Gson leaves this null when the JSON has no comments key, so callers cannot count on a list
     * being present.
     */
    private ArrayList<Comment> comments;

    public long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getTitle() {
        return title;
    }

    public double getDistance() {
        return distance;
    }

    public int getLikes() {
        return likes;
    }

    public ArrayList<Comment> getComments() {
        return comments;
    }

    /**
     * A comment, with the name of its photo when it has one.
     */
    public static class Comment {
        private String from;
        private String text;
        private String photo;

        public String getFrom() {
            return from;
        }

        public String getText() {
            return text;
        }

        /**
         * Null when the JSON has no photo for this comment.
         */
        public String getPhoto() {
            return photo;
        }
    }

    /**
     * Gson returns null, not an empty list, for null or empty text.
     */
    public static ArrayList<WallRecord> getInstances(String json) {
        return MallOrder.GSON.fromJson(json, new TypeToken<ArrayList<WallRecord>>() {}.getType());
    }
}
