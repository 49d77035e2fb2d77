/*
 * Models a route reply as routes, each with legs of steps, where every step and each route's
 * overview carries a PolyLine string; toString re-encodes the whole tree with Gson.
 */
package com.torvabex.izicabpro.server.response;

import com.google.gson.Gson;

import java.util.List;

public class DirectionsResponse {
   public List<Route> routes;
    public String status;

    public String toString() {
        return new Gson().toJson(this);
    }

    public static class PolyLine {
       public String points;
    }
    public static class Step {
        public PolyLine polyline;
    }
    public static class Leg {
        public List<Step> steps;
    }
    public static class Route {
        public PolyLine overview_polyline;
        public List<Leg> legs;
    }
}
