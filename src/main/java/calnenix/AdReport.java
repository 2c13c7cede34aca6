/*
 * Collects one session's ad, in-app purchase, placement no-fill and game-mode round statistics in
 * this JSON object and serializes them with the app version and session length. initReport fills
 * the fixed fields, a hashed device id and empty arrays, and restarts the session clock. Each add
 * method looks up its array by a key, adds the incoming counts to any stored counts, removes the
 * old entry and appends a merged one, so each key appears at most once. toString writes two more
 * fields before serializing, and resetReport clears everything and rebuilds the base fields.
 */
package calnenix;

import app.config.GameConfig;

import app.render.AppInstance;

import app.render.GameApplication;

import app.util2.Md5;

import json.JsonArray;

import json.JsonObject;

public class AdReport extends JsonObject {

    public static final String sessionKey = GameConfig.getSessionKey();
    /** Where the report is posted. */
    public static final String endpoint = GameConfig.getHostUrl() + "ad_statistics.page";
    /**
     * Start time of the session being measured; toString subtracts it from the current time to get
     * session_length_seconds.
     */
    private long sessionStartMillis = System.currentTimeMillis();

    public AdReport() {
        initReport();
    }

    public void initReport() {

        // Resetting the clock here means every resetReport also restarts the session length.
        sessionStartMillis = System.currentTimeMillis();
        this.put("RequestedFunction", "SubmitAdStatisticsReport");
        this.put("secret", "YOUR_REPORT_SECRET");
        this.put("sessions_count", "1");
        // The report carries an MD5 hash of the device id rather than the id itself.
        this.put("uuid", Md5.hash(AppInstance.getInstance().getDeviceId()));
        this.put("ReportData", new JsonArray());
        this.put("ReportDataPlacements", new JsonArray());
        this.put("ReportDataIAPs", new JsonArray());
        this.put("bundle_id", AppInstance.getInstance().getPlatform().getBundleId());
        this.put("platform", AppInstance.getInstance().getPlatform().getPlatformName());
        this.put("ReportData", new JsonArray());
        this.put("ReportDataPlacements", new JsonArray());
        this.put("ReportDataIAPs", new JsonArray());
        this.put("GameModeRounds", new JsonArray());
        this.put("dau_count", "0");
        this.put("wau_count", "0");
        this.put("mau_count", "0");
    }

    /**
     * Stored counts are strings, so they are parsed back with Integer.valueOf; a non-numeric
     * stored value throws NumberFormatException. Example: a stored entry with RoundsLength "120"
     * and RoundsNum "3", merged with 30 and 1, is replaced by "150" and "4".
     */
    public void addRoundsStat(String gameMode, int roundsLen, int roundNum) {
        JsonArray data = (JsonArray) this.get("GameModeRounds");
        JsonObject stat;
        for (int i = 0; i < data.size(); ++i) {
            stat = (JsonObject) data.get(i);
            // Entries without a GameMode key are skipped; only the first matching entry is merged.
            if (stat.containsKey("GameMode")
                    && stat.get("GameMode").equals(gameMode)) {
                //stat found update it
                roundsLen += Integer.valueOf(
                        stat.get("RoundsLength").toString());
                roundNum += Integer.valueOf(
                        stat.get("RoundsNum").toString());
                // Removing inside the index loop is harmless only because the loop breaks right
                // after it.
                data.remove(i);
                break;
            }
        }
        //update or add new json object
        stat = new JsonObject();
        stat.put("GameMode", gameMode);
        stat.put("RoundsLength", String.valueOf(roundsLen));
        stat.put("RoundsNum", String.valueOf(roundNum));
        data.add(stat);
    }

    /**
     * Same merge as addRoundsStat, keyed by Product and summing coins and quantity.
     */
    public void addIapStat(String id, int coins, int quantity) {
        JsonArray data = (JsonArray) this.get("ReportDataIAPs");
        JsonObject stat;
        for (int i = 0; i < data.size(); ++i) {
            stat = (JsonObject) data.get(i);
            if (stat.containsKey("Product")
                    && stat.get("Product").equals(id)) {
                //stat found update it
                coins += Integer.valueOf(
                        stat.get("coins").toString());
                quantity += Integer.valueOf(
                        stat.get("quantity").toString());
                data.remove(i);
                break;
            }
        }
        //update or add new json object
        stat = new JsonObject();
        stat.put("Product", id);
        stat.put("coins", String.valueOf(coins));
        stat.put("quantity", String.valueOf(quantity));
        data.add(stat);
    }

    /**
     * Merges by AdUnitType, summing clicks, impressions and requests; fill_num and the two
     * conversion fields are rewritten as "0" on every call because a fresh object replaces the old
     * one.
     */
    public void addAdUnitStat(String kind, int impNum, int reqNum, int click) {
        JsonArray data = (JsonArray) this.get("ReportData");
        // Keeps this call's impression count before merging, so that the stored count can be
        // recovered below.
        int addedImpressions = impNum;
        JsonObject stat;
        for (int i = 0; i < data.size(); ++i) {
            stat = (JsonObject) data.get(i);
            if (stat.containsKey("AdUnitType")
                    && stat.get("AdUnitType").equals(kind)) {
                //stat found update it
                click += Integer.valueOf(
                        stat.get("clicks_num").toString());
                impNum += Integer.valueOf(
                        stat.get("impressions_num").toString());
                reqNum += Integer.valueOf(
                        stat.get("requests_num").toString());
                data.remove(i);
                break;
            }
        }
        //update or add new json object
        stat = new JsonObject();
        stat.put("AdUnitType", kind);
        stat.put("clicks_num", String.valueOf(click));
        stat.put("impressions_num", String.valueOf(impNum));
        stat.put("requests_num", String.valueOf(reqNum));
        stat.put("fill_num", "0");
        stat.put("conversions_into_money", "0");
        stat.put("conversions_into_coins", "0");
        data.add(stat);

        // Notify the platform on the first impression of this ad unit
        int impressions = impNum - addedImpressions;
        // impressions is the count stored before this call. A notice fires only when that is 0 and
        // this call adds some. Example: first call with impNum 1 leaves impressions 0, which
        // notifies; a second call with 1 gives impNum 2 and impressions 1, so there is no notice.
        if (impressions == 0 && addedImpressions > 0) {
            AppInstance.getInstance().getPlatform().onFirstImpression(kind);
        }
    }

    /**
     * Accumulates no-fill counts per placement, keyed by the enum name.
     */
    public void addPlacementStat(
            AdManager.AdPlacementKind placement,
            int fill) {
        JsonArray data = (JsonArray) this.get("ReportDataPlacements");
        JsonObject stat;
        for (int i = 0; i < data.size(); ++i) {
            stat = (JsonObject) data.get(i);
            if (stat.containsKey("AdPlacementType")
                    && stat.get("AdPlacementType").equals(placement.name())) {
                //stat found update it
                fill += Integer.valueOf(
                        stat.get("no_fills_num").toString());
                data.remove(i);
                break;
            }
        }
        //update or add new json object
        stat = new JsonObject();
        stat.put("AdPlacementType", placement.name());
        stat.put("no_fills_num", String.valueOf(fill));
        data.add(stat);
        // The platform hears about a no-fill on every call, even when fill is 0.
        AppInstance.getInstance().getPlatform().onNoFill(placement.name());
    }

    /** Time spent in a mode, in seconds, as rounds of the mode. */
    public void resetReport() {
        // Clearing also drops the version and session_length_seconds that toString added;
        // initReport then rebuilds the base fields and restarts the clock.
        this.clear();
        initReport();
    }

    //adds the version and the length of session
    @Override
    public String toString() {
        // Serializing mutates the report by overwriting these two keys. Length is in whole
        // seconds, so 90,500 ms elapsed gives "90".
        this.put("version", GameApplication.get().appVersion);
        this.put("session_length_seconds", String.valueOf(
                (int) ((System.currentTimeMillis() - sessionStartMillis) / 1000))
        );
        return super.toString();
    }
}
