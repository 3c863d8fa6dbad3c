package zenbeza.rcg.com.zenbeza.model;

public class Weather {
    public CurrentCondition currentCondition = new CurrentCondition();
    public Location location = new Location();

    public static class CurrentCondition {
        private String descr;

        public String getDescr() {
            return descr;
        }

        public void setDescr(String descr) {
            this.descr = descr;
        }
    }

    public static class Location {
        private String city;
        private long sunrise;
        private long sunset;
        private double latitude;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        /**
         * @return sunrise in seconds since the epoch
         */
        public long getSunrise() {
            return sunrise;
        }

        public void setSunrise(long sunrise) {
            this.sunrise = sunrise;
        }

        /**
         * @return sunset in seconds since the epoch
         */
        public long getSunset() {
            return sunset;
        }

        public void setSunset(long sunset) {
            this.sunset = sunset;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }
    }
}
