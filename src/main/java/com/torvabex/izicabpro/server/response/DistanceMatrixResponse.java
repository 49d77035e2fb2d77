/*
 * Models a distance-matrix reply as rows of elements, where each element gives a distance and a
 * duration as Value pairs plus its own status.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

import java.util.List;

public class DistanceMatrixResponse {
    public List<String> destination_addresses;
    public List<String> origin_addresses;
    public List<Row> rows;
    public String status;

    public String toString(){
        return new Gson().toJson(this);
    }

    /**
     * Shared by distance and duration: a number and its display text.
     */
    public static class Value {
        public double value;
        public String text;
    }
    public static class Element {
        public Value distance;
        public Value duration;
        public String status;
    }
    public static class Row {
        public List<Element> elements;
    }
}
