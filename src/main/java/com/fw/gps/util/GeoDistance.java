/*
 * Computes the great-circle distance between two latitude/longitude points given in degrees and
 * returns it in metres.
 */
package com.fw.gps.util;

public class GeoDistance {
	 private static double earthRadiusKm = 6378.137;  
	  
	    // Haversine distance in metres
	    public static double distance(double lat1,  
	            double lng1, double lat2, double lng2) {  
	        double radLat1 = toRadians(lat1);  
	        double radLat2 = toRadians(lat2);  
	        double a = radLat1 - radLat2;  
	        double b = toRadians(lng1) - toRadians(lng2);  
	        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)  
	                + Math.cos(radLat1) * Math.cos(radLat2)  
	                * Math.pow(Math.sin(b / 2), 2)));  
	        // Example: two points one degree of latitude apart give s ≈ 0.017453 radians, so
	        // 0.017453 × 6378.137 ≈ 111.32 km, about 111320 m after the next line.
	        s = s * earthRadiusKm;  
	        s = s * 1000;  
	        return s;  
	    }  
	  
	    private static double toRadians(double degrees){
	    return degrees * Math.PI/180.0;
	    }  

}
