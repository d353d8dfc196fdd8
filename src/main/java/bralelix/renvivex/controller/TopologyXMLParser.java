package bralelix.renvivex.controller;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.evvizo.model.upnp.IUpnpDevice;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

/**
 * Static helpers that read attributes from the start tags of the topology XML using a pull parser.
 */
public class TopologyXMLParser {
    public static final String COORDINATOR = "Coordinator";
    private static final String TAG = "TopologyXMLParser";
    /**
     * A null namespace makes require skip the namespace check.
     */
    private static final String ns = null;
    /**
     * Static and reset by every parseInvisibleSpeakers call, so it reflects only the most recent
     * parse.
     */
    private static int totalSpeakers;
    public static final String INVISIBLE = "Invisible";
    public static final String UUID = "UUID";
    public static final String ZONE_GROUP = "ZoneGroup";
    public static final String ZONE_GROUP_MEMBER = "ZoneGroupMember";
    public static final String ZONE_GROUP_MEMBER_SATELLITE = "Satellite";


    public static int getTotalSpeakers() { return totalSpeakers; }


    /**
     * Collects the UUIDs of members and satellites that carry an Invisible attribute, whatever its
     * value. All others are counted in totalSpeakers. A tag with no UUID attribute adds null.
     */
    public static Collection<String> parseInvisibleSpeakers(String xmlString)
            throws XmlPullParserException, IOException {
        Collection<String> invisibleSpeakers = new ArrayList<>();
        totalSpeakers = 0;

        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing is off, so getName returns the raw tag and attribute lookups with a
        // null namespace match plain attributes.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xmlString));

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Only start tags carry the attributes read here, so every other event is skipped.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the ZoneGroupMembers tag
            if (name.equals(ZONE_GROUP_MEMBER)) {
                parser.require(XmlPullParser.START_TAG, ns, ZONE_GROUP_MEMBER);
                if (getInvisibleValue(parser) != null) {
                    invisibleSpeakers.add(readUUId(parser));
                }
                else
                    totalSpeakers += 1;
            }
            // looks for any satellite speakers
            if (name.equals(ZONE_GROUP_MEMBER_SATELLITE)) {
                parser.require(XmlPullParser.START_TAG, ns, ZONE_GROUP_MEMBER_SATELLITE);
                if (getInvisibleValue(parser) != null) {
                    invisibleSpeakers.add(readUUId(parser));
                }
                else
                    totalSpeakers += 1;
            }
        }
        Timber.d("parseInvisibleSpeakers: Number of total speakers: " + totalSpeakers);
        return invisibleSpeakers;
    }

    /**
     * Returns a Boolean indicating if the device is a group coordinator
     * @param xmlString the topology XML
     * @param uuid the identifier of the speaker
     * @return true if a ZoneGroup names this speaker as its coordinator
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static boolean isCoordinator(String xmlString, String uuid)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xmlString));
        String coordinatorId;

        // Returns on the first ZoneGroup whose Coordinator attribute exactly matches uuid.
        // contentEquals is case-sensitive.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Looks for the ZoneGroup tags
            if (name.equals(ZONE_GROUP)) {
                parser.require(XmlPullParser.START_TAG, ns, ZONE_GROUP);
                coordinatorId = getCoordinator(parser);
                if ((coordinatorId != null) && (coordinatorId.contentEquals(uuid))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the attribute is absent.
     */
    private static String getInvisibleValue(XmlPullParser parser) {
        return parser.getAttributeValue(null, INVISIBLE);
    }

    private static String getCoordinator(XmlPullParser parser) {
        return parser.getAttributeValue(null, COORDINATOR);
    }

    /**
     * Returns the uuid of the coordinator for the specified speaker
     * @param xmlString the topology XML
     * @param uuid the identifier of the speaker
     * @return uuid of the coordinator
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static String getGroup(String xmlString, String uuid)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xmlString));
        // Holds the coordinator of the most recently opened ZoneGroup. This relies on members
        // appearing after their group's start tag. Satellites are never matched.
        String coordinatorId = null;
        String foundUuidId = null;

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Remembers the coordinator of the current ZoneGroup
            if (name.equals(ZONE_GROUP)) {
                parser.require(XmlPullParser.START_TAG, ns, ZONE_GROUP);
                coordinatorId = getCoordinator(parser);
            }
            if (name.equals(ZONE_GROUP_MEMBER)) {
                parser.require(XmlPullParser.START_TAG, ns, ZONE_GROUP_MEMBER);
                foundUuidId = readUUId(parser);
                if ((foundUuidId.contentEquals(uuid)) && (coordinatorId != null))
                    return coordinatorId;
            }
        }

        // Null when uuid never appears as a ZoneGroupMember.
        return null;
    }

    private static String readUUId(XmlPullParser parser) {
        return parser.getAttributeValue(null, UUID);
    }

    /**
     * Marks each speaker as coordinator or not and maps each non-coordinator speaker to its
     * group coordinator.
     * @param rawTopologyXml the topology XML
     * @param speakers the known speakers
     * @throws IOException
     * @throws XmlPullParserException
     */
    public void parseCoordinatorsAndGroups(String rawTopologyXml,
                                           Collection<IUpnpDevice> speakers)
            throws IOException, XmlPullParserException {

        final Map<String, IUpnpDevice> uuidDeviceMap = new HashMap<>();

        // Build map of uuid->UpnpDevice
        for (IUpnpDevice speaker : speakers) {
            // If two speakers share a UID, the later one wins.
            uuidDeviceMap.put(speaker.getUID(), speaker);
        }

        // Try to detect if this device is a group coordinator
        for (IUpnpDevice speaker : speakers) {
            // Parses the whole XML again for every speaker, once more for each non-coordinator.
            speaker.setIsCoordinator(TopologyXMLParser.isCoordinator(rawTopologyXml, speaker.getUID()));
            // The group of a coordinator is left as it was.
            if (!speaker.getIsCoordinator()) {
                // lookup the device's topology
                final String groupId =
                        TopologyXMLParser.getGroup(rawTopologyXml, speaker.getUID());
                // getGroup returns null for speakers not found in the XML. A null key then yields
                // null unless some speaker has a null UID.
                final IUpnpDevice group = uuidDeviceMap.get(groupId);
                // null if the coordinator is not among the known speakers
                speaker.setGroup(group);
            }
        }
    }
}
