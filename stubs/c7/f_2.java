package c7;

/**
 * Stand-in for Matomo's tracker builder (as the code names it).
 */
public class f_2 {
    private final String apiUrl;
    private final String siteId;

    private f_2(String apiUrl, String siteId) {
        this.apiUrl = apiUrl;
        this.siteId = siteId;
    }

    public static f_2 b(String apiUrl, Object siteId) {
        return new f_2(apiUrl, String.valueOf(siteId));
    }

    public e_2 a(b_2 matomo) {
        return new e_2(apiUrl, siteId);
    }
}
