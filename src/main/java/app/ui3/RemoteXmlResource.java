/*
 * Downloads a remote XML configuration and parses the root's child elements into the logged-in
 * player's stats and the consent manager, then refreshes consent and ad counts. The cached file is
 * removed at construction, so each new instance downloads again. tryParse runs either from
 * onLoaded, after storeData has written the bytes, or from refreshState when a file exists.
 */
package app.ui3;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import app.battle.DailyChallengeState;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import calnenix.AdManager;
import calnenix.ConsentManager;

public class RemoteXmlResource extends CachedFileResource {
    // 12 hours
    private static long refreshIntervalMs = 43200000L;
    /**
     * Player captured from the canvas at construction; parsed values go into its stats map.
     */
    private DailyChallengeState player;

    public RemoteXmlResource(String url) {
        super(url);
        // With any cached copy removed, refreshState reports DOWNLOAD_REQUIRED.
        if (this.file.exists()) {
            this.file.delete();
        }

        this.player = UiFactory.getCanvas().loggedPlayer;
    }

    private void tryParse() {
        try {
            this.parseXml();
            // LOADED only if parsing ran to the end; any exception, including one from a malformed
            // document, gives FAILED.
            this.state = ResourceState.LOADED;
        } catch (Exception e) {
            e.printStackTrace();
            this.state = ResourceState.FAILED;
        }

    }

    private void parseXml() throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // the document comes from the network: do not resolve external entities
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // not supported by this parser
        }
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(this.file.file());
        NodeList l = doc.getDocumentElement().getChildNodes();
        AdManager.resetPrecached();

        // Only direct children of the root element are inspected, and other element names are
        // ignored.
        for (int i = 0; i < l.getLength(); ++i) {
            Node n = l.item(i);
            NamedNodeMap attributes;
            if (n.getNodeName().endsWith("allocation")) {
                attributes = n.getAttributes();
                // Allocation elements count only with share_allocation, no for_version, and
                // for_bundle_id absent or ending in "calnenix".
                if (attributes.getNamedItem("share_allocation") != null && attributes.getNamedItem("for_version") == null && (attributes.getNamedItem("for_bundle_id") == null || attributes.getNamedItem("for_bundle_id").getNodeValue().endsWith("calnenix"))) {
                    // The share value is stored under the element's own name only when
                    // AdManager.isPrecached accepts that name, whereas nemc2 is stored under
                    // "ecpm" plus the name in either case.
                    if (AdManager.isPrecached(n.getNodeName())) {
                        this.player.loadStats().put(n.getNodeName(), attributes.getNamedItem("share_allocation").getNodeValue());
                    }

                    if (attributes.getNamedItem("nemc2") != null) {
                        this.player.loadStats().put("ecpm" + n.getNodeName(), attributes.getNamedItem("nemc2").getNodeValue());
                    }
                }
            } else if (n.getNodeName().equals("ip_country_bigram")) {
                attributes = n.getAttributes();
                if (attributes.getNamedItem("value") != null) {
                    this.player.loadStats().put(n.getNodeName(), attributes.getNamedItem("value").getNodeValue());
                }
            } else if (n.getNodeName().equals("generic_server_side_key")) {
                attributes = n.getAttributes();
                boolean region = true;
                // A for_country that differs from the stored ip_country_bigram (default "") makes
                // the element ignored for GDPR and CCPA; an element without for_country always
                // applies.
                if (attributes.getNamedItem("for_country") != null && !attributes.getNamedItem("for_country").getNodeValue().equals(this.player.getString("ip_country_bigram", ""))) {
                    region = false;
                }

                if (attributes.getNamedItem("gdpr_region") != null && region) {
                    // The flag becomes true only for the value "true" in any letter case; anything
                    // else sets it false.
                    ConsentManager.getInstance().setGdprRegion(attributes.getNamedItem("gdpr_region").getNodeValue().equalsIgnoreCase("true"));
                }

                if (attributes.getNamedItem("ccpa_region") != null && region) {
                    ConsentManager.getInstance().setCcpaRegion(attributes.getNamedItem("ccpa_region").getNodeValue().equalsIgnoreCase("true"));
                }
            }
        }

        // Runs after the loop so that consent and ad counts reflect every element just parsed.
        ConsentManager.getInstance().refreshConsent();
        UiFactory.getCanvas().adManager.loadPrecachedCounts();
        // After parsing, a file older than refreshIntervalMs by its modification time is deleted,
        // while the parsed values stay in place.
        if (System.currentTimeMillis() - this.file.file().lastModified() > refreshIntervalMs) {
            this.file.file().delete();
        }
    }

    /**
     * Nothing to free: parsed results live in the player's stats and the consent manager, not in
     * value.
     */
    public void unload() {
    }

    public void onLoaded(byte[] result) {
        this.tryParse();
    }

    public ResourceState refreshState() {
        if (this.state != ResourceState.LOADED && this.state != ResourceState.FAILED) {
            if (this.existsLocally()) {
                this.tryParse();
            } else {
                this.state = ResourceState.DOWNLOAD_REQUIRED;
            }
        }

        return this.state;
    }
}
