// Stand-in for the AMap SDK: an address; every part is "" until GeocodeSearch fills it (no real AMap code).
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    String province = "";
    String city = "";
    String district = "";
    String township = "";
    String neighborhood = "";
    String building = "";

    public RegeocodeAddress() {
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getTownship() {
        return township;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public String getBuilding() {
        return building;
    }
}
